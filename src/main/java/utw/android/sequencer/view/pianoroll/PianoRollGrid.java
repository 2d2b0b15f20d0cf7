/*
 * Paints the piano-roll background behind the notes: a band or line per pitch row, then vertical
 * time lines, then a margin below the lowest row. onDraw takes everything from the pane: the
 * canvas transform, the viewport offsets, the row height, the song and the tick/x conversion. It
 * walks the visible rows from the highest note downward, then steps a conductor chaser across the
 * visible ticks. Size changes are passed to whichever handler was last registered.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import utw.android.midsequer.R;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.C;
import utw.android.sequencer.view.OffsetScroller;

public class PianoRollGrid extends View implements OffsetScroller.Viewport {
    private final Paint paintTickLine = new Paint();
    private final Paint paintBeatLine = new Paint();
    private final Paint paintMiddleCLine = new Paint();
    private final Paint paintBlackKeyBackGround = new Paint();
    private final Paint marginPaint = new Paint();
    /**
     * Source of the transform, viewport, row height, song and tick/x mapping read on every draw.
     */
    private final PianoRollBasePane mPane;
    /**
     * Null until setSizeChangedHandler is called; onSizeChanged skips the callback while it is
     * null.
     */
    private OffsetScroller.Viewport.SizeChangedHandler mSizeChangedHandler;
    private final Drawable mBottomMarginDrawable;

    public PianoRollGrid(Context context, PianoRollBasePane pane) {
        super(context);
        marginPaint.setColor(Color.LTGRAY);
        mPane = pane;
        mBottomMarginDrawable = context.getResources().getDrawable(R.drawable.pianoroll_margin_background);
        init(context);
    }

    private void init(Context ctx) {
        Resources res = ctx.getResources();

        paintTickLine.setStyle(Paint.Style.FILL);
        paintTickLine.setColor(res.getColor(R.color.grid_tick_line));

        paintBeatLine.setStyle(Paint.Style.FILL);
        paintBeatLine.setColor(res.getColor(R.color.grid_beat_line));

        paintBlackKeyBackGround.setStyle(Paint.Style.FILL);
        paintBlackKeyBackGround.setColor(res.getColor(R.color.grid_black_key_bg));

        paintMiddleCLine.setStyle(Paint.Style.STROKE);
        paintMiddleCLine.setStrokeWidth(1);
        paintMiddleCLine.setColor(Color.DKGRAY);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing below uses the same space as the viewport offsets, so shapes span scrollOffsetX
        // to displayRight rather than 0 to width.
        mPane.transformCanvas(canvas);
        canvas.drawColor(Color.WHITE);

        final int unitHeight = mPane.getActualOneNoteHeight();
        final int totalHeight = unitHeight * C.KEYS_COUNT;

        final int width = getWidth();
        final int scrollOffsetX = mPane.getViewportLeft();
        final int displayRight = scrollOffsetX + width;

        final int scrollOffsetY = mPane.getViewportTop();
        // Integer division picks the row holding the viewport top, e.g. unitHeight 20 and top 130
        // give row 6, so drawing starts at y 120 and the partly hidden row is still painted; row 0
        // is MAX_NOTE_NUM.
        final int firstRow = scrollOffsetY / unitHeight;
        final int startNoteNo = C.MAX_NOTE_NUM - firstRow;
        final int topPos = firstRow * unitHeight;

        // draws background rows from the highest visible note downwards
        for (int y = topPos, note = startNoteNo
             ; (y < totalHeight) && (note >= 0)
                ; y += unitHeight, note--
                ) {
            // Rows stop at totalHeight or once the note number drops below 0, whichever comes
            // first.
            final int pitchClass = note % 12;

            // The black-key test runs first; note 59 has pitch class 11, so its own branch must
            // come before the pitch-class-11 branch to get the darker stroke on its top edge.
            if (C.BlackKeys[pitchClass]) {

                // fills the row of a black key
                canvas.drawRect(scrollOffsetX, y, displayRight, y + unitHeight, paintBlackKeyBackGround);

            } else if (note == 59) {

                // draws a thin line that indicates middle C on the keyboards.
                canvas.drawLine(scrollOffsetX, y, displayRight, y, paintMiddleCLine);

            } else if (pitchClass == 11) {

                // draws a thin line at the top of each B row, marking the octave boundary
                canvas.drawLine(scrollOffsetX, y, displayRight, y, paintBeatLine);

            } else if (pitchClass == 4) {

                // draws a thin line at the top of each E row, between E and F
                canvas.drawLine(scrollOffsetX, y, displayRight, y, paintTickLine);

            }
        }

        // draws vertical lines representing Ticks
        final Song.ConductorChaser c = mPane.getSong().createConductorChaser();
        // Starts the chaser at the tick under the left edge of the viewport.
        c.reset(mPane.util.xToTick(scrollOffsetX));

        int interval = mPane.util.getUnitTick();
        int tick;

        // Loop bound: the tick under the right edge.
        tick = mPane.util.xToTick(displayRight);

        while (c.currentTick() < tick) {

            final int x = mPane.util.tickToX(c.currentTick());

            // Measures get a 2 px beat-colored bar, beats 1 px beat-colored, other unit steps 1 px
            // tick-colored; all run from the viewport top to the bottom of the last row.
            if (c.isMeasure()) {
                canvas.drawRect(x, scrollOffsetY, x + 2, totalHeight,
                        paintBeatLine);
            } else if (c.isBeat()) {
                canvas.drawRect(x, scrollOffsetY, x + 1, totalHeight,
                        paintBeatLine);
            } else {
                canvas.drawRect(x, scrollOffsetY, x + 1, totalHeight,
                        paintTickLine);
            }

            // Advances by one edit-unit interval; the loop relies on this moving currentTick
            // forward to end.
            c.nextQuantize(interval);
        }

        // draws bottom margin
        if (totalHeight - scrollOffsetY < getHeight()) {
            canvas.drawRect(scrollOffsetX, totalHeight, displayRight, totalHeight + mPane.getBottomMargin(), marginPaint);
            // The drawable covers only the first 24 px of the gray margin.
            mBottomMarginDrawable.setBounds(scrollOffsetX, totalHeight, displayRight, totalHeight + 24);
            mBottomMarginDrawable.draw(canvas);
        }

    }

    @Override
    public void setSizeChangedHandler(SizeChangedHandler handler) {
        this.mSizeChangedHandler = handler;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedHandler != null) {
            mSizeChangedHandler.handleSizeChanged(w, h, oldw, oldh);
        }
    }
}
