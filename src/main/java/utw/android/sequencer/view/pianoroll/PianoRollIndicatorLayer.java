/*
 * Draws the overlay markers on top of the piano roll: a playback line, the edit cursor bar with a
 * triangular knob at its top, and a line where the finger is. Each marker's position is a field
 * set by a setter that calls invalidate. onDraw applies only the pane's horizontal transform,
 * converts ticks to x through the pane, and draws each marker across the full view height.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import utw.android.midsequer.R;
import utw.android.sequencer.model.MBT;

public class PianoRollIndicatorLayer extends View {

    private PianoRollBasePane mPane;

    private final Path mKnobPath;
    private final Path mKnobTempPath;
    private final Matrix mKnobMatrix;
    private final Paint mCursorPaint;
    private final Paint mPlayingTickPaint;

    /**
     * Drawn as a 4 px bar centered on its x; setter clamps negatives to 0.
     */
    private int mCursorTick;
    /**
     * Any negative value hides the playback line.
     */
    private int mPlayingTick;
    /**
     * Integer.MIN_VALUE means no finger line, as it is never right of the cursor.
     */
    private int mFingerX;

    /**
     * Side length used to scale the unit knob shape.
     */
    private final int mConductorHeight;

    public PianoRollIndicatorLayer(Context ctx, PianoRollBasePane parent) {
        super(ctx);

        mKnobPath = createKnobPath();
        mKnobTempPath = new Path();
        mKnobMatrix = new Matrix();

        mCursorPaint = new Paint();
        mCursorPaint.setStyle(Paint.Style.FILL);
        mCursorPaint.setColor(Color.argb(128, 84, 164, 232));

        mPlayingTickPaint = new Paint();
        mPlayingTickPaint.setStyle(Paint.Style.STROKE);
        mPlayingTickPaint.setStrokeWidth(4);
        mPlayingTickPaint.setColor(Color.argb(64, 255, 0, 0));

        mCursorTick = 0;
        mPlayingTick = Integer.MIN_VALUE;
        mFingerX = Integer.MIN_VALUE;
        mPane = parent;

        mConductorHeight = Math.round(ctx.getResources().getDimension(R.dimen.pianoroll_north_tool_height));
    }

    /**
     * Leaves mPane null; setBasePane must run before the first draw, since onDraw dereferences it.
     */
    public PianoRollIndicatorLayer(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        mKnobPath = createKnobPath();
        mKnobTempPath = new Path();
        mKnobMatrix = new Matrix();

        mCursorPaint = new Paint();
        mCursorPaint.setStyle(Paint.Style.FILL);
        mCursorPaint.setColor(Color.argb(128, 84, 164, 232));

        mPlayingTickPaint = new Paint();
        mPlayingTickPaint.setStyle(Paint.Style.STROKE);
        mPlayingTickPaint.setStrokeWidth(4);
        mPlayingTickPaint.setColor(Color.argb(64, 255, 0, 0));

        mCursorTick = 0;
        mPlayingTick = Integer.MIN_VALUE;
        mFingerX = Integer.MIN_VALUE;

        mConductorHeight = Math.round(ctx.getResources().getDimension(R.dimen.pianoroll_north_tool_height));
    }

    /**
     * Shape in a unit square: (0,0) to (0.5,0) to (0.5,0.5) to (0,1), a flag hanging from the top.
     */
    private static Path createKnobPath() {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0.5f, 0);
        path.lineTo(0.5f, 0.5f);
        path.lineTo(0, 1);
        path.close();

        return path;
    }

    void setBasePane(PianoRollBasePane basePane) {
        mPane = basePane;
    }

    public void updatePlayingTick(MBT playingPos) {
        // Null maps to -1, which onDraw treats as no playback line.
        mPlayingTick = playingPos != null ? playingPos.totalTicks : -1;
        invalidate();
    }

    public void setCursorTick(int tick) {
        if (tick < 0) {
            tick = 0;
        }

        mCursorTick = tick;
        invalidate();
    }

    public int getCursorTick() {
        return mCursorTick;
    }

    public void setFingerX(int x) {
        mFingerX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        mPane.transformCanvasHorizontally(canvas);

        if (mPlayingTick >= 0) {
            final float playingTickPos = mPane.util.tickToX(mPlayingTick);
            canvas.drawLine(playingTickPos, 0, playingTickPos, getHeight(), mPlayingTickPaint);
        }

        final int cursor = mPane.util.tickToX(mCursorTick);
        canvas.drawRect(cursor - 2, 0, cursor + 2, getHeight(), mCursorPaint);

        mKnobMatrix.reset();
        // Scaling before translating keeps the offset unscaled; height 48 and cursor 100 put the
        // knob at x 102 to 126, y 0 to 48.
        mKnobMatrix.postScale(mConductorHeight, mConductorHeight);
        mKnobMatrix.postTranslate(cursor + 2, 0);
        mKnobPath.transform(mKnobMatrix, mKnobTempPath);
        canvas.drawPath(mKnobTempPath, mCursorPaint);

        // The finger line is drawn only when it lies right of the cursor.
        if (cursor < mFingerX) {
            mPane.util.xToTick(cursor + 2);
            canvas.drawRect(mFingerX, 0, mFingerX + 1, getHeight(), mCursorPaint);
        }

    }
}
