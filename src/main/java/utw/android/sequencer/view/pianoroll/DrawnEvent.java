/*
 * Pairs a note with its on-screen rectangle and a larger touch area for hit testing; equality
 * depends on the note alone.
 */
package utw.android.sequencer.view.pianoroll;

import android.graphics.Rect;

import utw.android.sequencer.model.NoteEvent;

/**
 * 画面上にドローされているイベント
 */
class DrawnEvent {
    private static final float INSET_RATIO = 0.5f;
    final NoteEvent noteEvent;
    final Rect bounds;
    private final Rect hitTestRect;

    DrawnEvent(NoteEvent noteEvent, Rect bounds){
        this.noteEvent = noteEvent;
        this.bounds = bounds;
        // The hit area is copied from bounds once, so later changes to bounds leave it where it
        // was.
        hitTestRect = new Rect(bounds);
        // A negative inset grows the rect: a height of 20 gives -10, so the area extends 10 px
        // above and below and -10>>2 = -3, which extends it 3 px on each side.
        int inset = -Math.round(bounds.height() * INSET_RATIO);
        hitTestRect.inset((inset >> 2), inset);
    }

    boolean isHit(int x, int y) {
        return this.hitTestRect.contains(x, y);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DrawnEvent) &&
                ((DrawnEvent)o).noteEvent.equals(this.noteEvent);
    }
}
