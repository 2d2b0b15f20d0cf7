package utw.android.sequencer.view.pianoroll;

import utw.android.sequencer.view.OffsetScroller;

/**
 * Forwards scroller offset changes to the pane's handler, passing the new X and Y offsets
 * unchanged.
 */
public final class PianoRollBasePaneOffsetListener implements OffsetScroller.OnOffsetChangedListener {
    private final PianoRollBasePane pane;

    public PianoRollBasePaneOffsetListener(PianoRollBasePane pane) {
        this.pane = pane;
    }

    @Override
    public final void onOffsetChanged(int oldOffset, int newOffset) {
        this.pane.onOffsetChanged(oldOffset, newOffset);
    }
}
