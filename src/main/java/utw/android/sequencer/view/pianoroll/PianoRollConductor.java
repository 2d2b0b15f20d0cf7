/*
 * Draws the time ruler strip above the piano roll and turns a drag on it into cursor positioning,
 * note scrubbing and edge auto-scroll. onTouchEvent converts view coordinates into content
 * coordinates by adding the viewport offset and an adjuster. It routes down, move and up to the
 * single location-indicator command. That command moves the base pane cursor and previews notes
 * through the activity. When the finger nears the right edge or passes the left edge it starts
 * mContinuousScroller; each step of that scroll is pumped by ScrollHandler messages, which shift
 * the viewport and replay a move with the last stored finger position. setBasePane must be called
 * before any draw or touch, since both paths dereference mBasePane.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.view.TouchCommand;
import utw.android.sequencer.view.pianoroll.util.RangeScanner;
import utw.android.sequencer.view.pianoroll.util.ScrubHandler;
import utw.musical.TimeSignature;

/**
 * The PianoRollConductor is the View which adjusts the location in Canvas drawing.
 * You can make a moving-scroll by horizontal single-dragging.
 */
public class PianoRollConductor extends View {

    private final Paint mPaintTickLine = new Paint();
    private final Paint mPaintBeatLine = new Paint();
    private final Paint mPaintMeasureText = new Paint();
    private final Paint mPaintInfoBackGround = new Paint();

    /**
     * Shared by the touch command and ScrollHandler; isFinished() means no auto-scroll loop is
     * currently running.
     */
    private final ContinuousScroller mContinuousScroller = new ContinuousScroller();
    private final ScrubHandler mScrubHandler = new ScrubHandler();
    /**
     * Its messages drive the auto-scroll loop and are also handed to scrollToY when a vertical
     * scroll is requested while the offset scroller is busy.
     */
    private final ScrollHandler mScrollHandler = new ScrollHandler();

    private PianoRollBasePane mBasePane;
    private Drawable mBgDrawable;
    private final PianoRollViewModel mPianoRollViewModel;
    private final TouchCommand mLocationIndicatorCommand
            = new TouchCommand() {
        private static final float MAX_SCROLL_VELOCITY = 1.f;
        private static final float MAX_BACK_SCROLL_VELOCITY = 5.f;
        // Width in pixels of the right-edge zone where dragging triggers forward auto-scroll: 1.5
        // times the hud half-span dimension.
        private final int mAutoScrollHandleSpan
                = Math.round(
                getResources().getDimensionPixelSize(R.dimen.hud_button_half_span) * 1.5f
        );
        // A factor of 1.25 gives getInterpolation(t) = t^2.5, so scroll speed stays low near the
        // zone's inner edge and rises sharply near the outer edge.
        private final AccelerateInterpolator mScrollVelocityInterpolator
                = new AccelerateInterpolator(1.25f);
        private Track mTrack;
        private final RangeScanner mRangeScanner = new RangeScanner();
        // Integer.MIN_VALUE means no drag is in progress; onBegin sets it to the snapped tick and
        // onMove sets it to the unsnapped tick.
        private int mPrevTick = Integer.MIN_VALUE;

        // Scans one measure of events starting at watchingTick, then scrolls vertically so the
        // scanned note range is roughly centred and the current top note stays in view.
        private void focusNearestTopNote(Track.Chaser chaser, int watchingTick) {
            Song song = mTrack.song;
            // dangerous, should have MeasureScanner or something like that.
            TimeSignature initialTimeSig = song.getInitialTimeSignature();
            // One measure of the initial time signature, minus one tick. The division happens
            // first, so with a time base of 480 in 4/4 this is 480/4*4*4-1 = 1919.
            int scanTicksDuration = song.getTimeBase()
                    / initialTimeSig.beatUnit.reciprocal * 4
                    * initialTimeSig.times - 1;
            mRangeScanner.init(watchingTick);
            chaser.eachEvents(scanTicksDuration, mRangeScanner);
            // The maximum note's Y is stored as minNoteY and the minimum note's Y as maxNoteY, so
            // minNoteY is the top of the scanned range on screen.
            int minNoteY = mBasePane.util.noteToY(mRangeScanner.getMaxNote());
            int maxNoteY = mBasePane.util.noteToY(mRangeScanner.getMinNote());
            int currentTop = mBasePane.offsetScroller.viewportTop();
            int height = mBasePane.offsetScroller.viewportHeight();
            int centeredTop = currentTop + height / 2;
            int centeredMinNoteY = (maxNoteY - minNoteY) / 2 + minNoteY;
            int scrollToY = currentTop;
            // Recentres only when the range centre is more than a quarter of the viewport off the
            // viewport centre; with a height of 800, an offset of 200 keeps the current position
            // and 201 recentres.
            if (height / 4 < Math.abs(centeredMinNoteY - centeredTop)) {
                scrollToY = centeredMinNoteY - height / 2;
            }
            int curMaxNoteY = mBasePane.util.noteToY(mRangeScanner.getCurrentMaxNote());
            int oneNoteHeight = mBasePane.getActualOneNoteHeight();
            // This clamp runs after centring and overrides it: the current top note is kept at
            // least one note height inside the top or bottom edge.
            if (curMaxNoteY < scrollToY) {
                scrollToY = curMaxNoteY - mBasePane.getActualOneNoteHeight();
            } else if (scrollToY + height - oneNoteHeight < curMaxNoteY) {
                scrollToY = curMaxNoteY - height + oneNoteHeight * 2;
            }
            if (scrollToY != currentTop) {
                // When the scroller is busy, a message from mScrollHandler is passed along; on
                // dispatch it runs a continuous-scroll step and re-posts itself while
                // mContinuousScroller is unfinished.
                if (mBasePane.offsetScroller.isFinished()) {
                    mBasePane.offsetScroller.scrollToY(scrollToY, 1000, null);
                } else {
                    mBasePane.offsetScroller.scrollToY(
                            scrollToY, 1000, mScrollHandler.obtainMessage(0));
                }
            }
        }

        // Stops playback and sends the track's program change before proceeding the chaser, so any
        // note preview uses that track's sound. The same chaser is then handed to the scrubber for
        // later moves.
        @Override
        protected void onBegin(float x, float y) {
            mTrack = mBasePane.getSong().getTrackById(mPianoRollViewModel.getCurrentTrackId());

            int measuredX = mBasePane.util.xToMeasureOrQuantizedTickInDisplay(x);
            mBasePane.setCursorTick(measuredX);

            mActivity.stopPlaying();
            Track.Chaser chaser = mTrack.getChaserIncludesNoteOff(measuredX);
            mActivity.sendProgramChange(mTrack.getChannel(), mTrack.getProgramChange());
            chaser.proceed();
            if (chaser.hasNoteOnEvents()) {
                if (mBasePane.getNotePreview()) {
                    mActivity.play(chaser);
                }
                // Undoes the offset added in onTouchEvent (viewport left plus mAdjusterX), which
                // recovers the finger's X inside this view.
                int roundedX
                        = Math.round(
                        x - mBasePane.offsetScroller.viewportLeft() - mAdjusterX);
                int maxAutoMovingSpace = getWidth() - mAutoScrollHandleSpan;
                // Vertical focusing happens only when the touch starts left of the right-edge
                // auto-scroll zone.
                if (0 <= roundedX && roundedX < maxAutoMovingSpace) {
                    focusNearestTopNote(chaser, measuredX);
                }
            }
            mScrubHandler.init(mActivity, mBasePane, chaser);
            mPrevTick = measuredX;
        }

        // The cursor follows the snapped tick, while scrubbing follows the unsnapped tick so that
        // previewed notes track the finger exactly.
        @Override
        protected void onMove(float x, float y) {
            int measuredX = mBasePane.util.xToMeasureOrQuantizedTickInDisplay(x);
            mBasePane.setCursorTick(measuredX);

            int accurateTick = mBasePane.util.xToTick(x);
            if (mBasePane.getNotePreview()) {
                // Dragging back in time resets the scrub and silences sound unless forward
                // auto-scroll is active. Forward motion advances the scrub unless backward
                // auto-scroll is active.
                if (!mContinuousScroller.isMovingForward() && (accurateTick < mPrevTick)) {
                    mScrubHandler.resetPosition(accurateTick);
                    mActivity.allSoundOff();
                } else if (!mContinuousScroller.isMovingBackward()) {
                    mScrubHandler.proceedPosition(accurateTick);
                }
            }
            mPrevTick = accurateTick;
            int roundedX
                    = Math.round(x - mBasePane.offsetScroller.viewportLeft() - mAdjusterX);

            mBasePane.setFingerX(Math.round(x));

            int maxAutoMovingSpace = getWidth() - mAutoScrollHandleSpan;
            // Example: width 1000, span 90, roundedX 955: 955-910 = 45, 45/90 = 0.5, 0.5^2.5 ≈
            // 0.177 velocity. A roundedX beyond the width is clamped to the width, giving the full
            // velocity of 1.
            if (maxAutoMovingSpace < roundedX) {
                int colVal = (getWidth() < roundedX) ? getWidth() : roundedX;
                int subtractedCol = colVal - maxAutoMovingSpace;
                float interpolatedCol
                        = mScrollVelocityInterpolator.getInterpolation(
                        (float) subtractedCol / (float) mAutoScrollHandleSpan
                );
                float velocity = MAX_SCROLL_VELOCITY * interpolatedCol;
                // Only the first entry into the zone posts a message to start the loop; later
                // moves just retarget the velocity, so only one loop runs at a time.
                if (mContinuousScroller.isFinished()) {
                    mContinuousScroller.init(velocity, false);
                    mScrollHandler.sendEmptyMessage(0);
                } else {
                    mContinuousScroller.setTargetVelocity(velocity);
                }
            } else if (roundedX < 0) {
                int maxAutoMovingSpace2
                        = getResources().getDimensionPixelSize(R.dimen.pianoroll_keys_width);
                int colVal = (-roundedX > maxAutoMovingSpace2) ? maxAutoMovingSpace2 : -roundedX;
                int subtractedCol = colVal;
                float interpolatedCol
                        = mScrollVelocityInterpolator.getInterpolation(
                        (float) subtractedCol / (float) maxAutoMovingSpace2
                );
                float velocity = MAX_BACK_SCROLL_VELOCITY * interpolatedCol;
                if (mContinuousScroller.isFinished()) {
                    mContinuousScroller.init(velocity, true);
                    mScrollHandler.sendEmptyMessage(0);
                } else {
                    mContinuousScroller.setTargetVelocity(velocity);
                }
            } else {
                // Inside the normal area any running auto-scroll stops.
                mContinuousScroller.finish();
            }
        }

        // Sets the final cursor, silences everything and clears the drag state. A finger X of
        // Integer.MIN_VALUE is what this view hands the base pane once the finger lifts.
        @Override
        protected void onEnd(float x, float y) {
            int measuredX = mBasePane.util.xToMeasureOrQuantizedTickInDisplay(x);
            mBasePane.setCursorTick(measuredX);

            mActivity.stopPlaying();
            mActivity.allSoundOff();
            mPrevTick = Integer.MIN_VALUE;
            mTrack = null;
            mContinuousScroller.finish();
            mScrubHandler.finish();
            mBasePane.setFingerX(Integer.MIN_VALUE);
        }

        @Override
        protected void doDraw(Canvas canvas) {
            // do nothing
        }
    };
    /**
     * Added to touch coordinates in onTouchEvent and ScrollHandler, and subtracted again when
     * recovering view X.
     */
    private float mAdjusterX = -10.f;
    private float mAdjusterY = -10.f;
    private TouchCommand mCurrentCommand = TouchCommand.EMPTY_COMMAND;
    /**
     * The last raw view coordinates of the finger, set only on move, so ScrollHandler can
     * recompute the content position after shifting the viewport.
     */
    private float mCurrX;
    private float mCurrY;
    private final MidSequerActivity mActivity;

    public PianoRollConductor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a MidSequerActivity, or the cast throws ClassCastException.
        mActivity = (MidSequerActivity) context;
        mPianoRollViewModel = mActivity.getPianoRollViewModel();
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        mPaintTickLine.setStyle(Paint.Style.STROKE);
        mPaintTickLine.setColor(resources.getColor(R.color.grid_tick_line));
        mPaintBeatLine.setStyle(Paint.Style.STROKE);
        mPaintBeatLine.setColor(resources.getColor(R.color.grid_beat_line));
        mPaintMeasureText.setColor(Color.WHITE);
        mPaintMeasureText.setTextSize(
                resources.getDimension(R.dimen.pianoroll_north_tool_height) / 2);
        mPaintMeasureText.setAntiAlias(true);
        mPaintInfoBackGround.setStyle(Paint.Style.FILL);
        mPaintInfoBackGround.setColor(Color.argb(64, 64, 64, 64));
        mBgDrawable
                = ResourcesCompat.getDrawable(
                resources, R.drawable.conductor_background, null);
    }

    void setBasePane(PianoRollBasePane basePane) {
        mBasePane = basePane;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After this transform the drawing uses content X, so the background is set from scrollX
        // to scrollX plus the width.
        mBasePane.transformCanvasHorizontally(canvas);
        int h = getHeight();
        int w = getWidth();
        int scrollX = mBasePane.getViewportLeft();
        int maxDrawX = scrollX + w;
        mBgDrawable.setBounds(scrollX, 0, maxDrawX, h);
        mBgDrawable.draw(canvas);

        Song s = mBasePane.getSong();
        // Grid step is a quarter of the time base, e.g. 480 gives 120 ticks.
        int tickStep = s.getTimeBase() >> 2;
        int xStep
                = mBasePane.getActualOneTickWidth() * tickStep;
        // Snaps the first line down to a multiple of xStep, e.g. xStep 30 and scrollX 100 start at
        // 90, so lines stay fixed to the content while scrolling.
        int drawStartX = xStep * (scrollX / xStep);
        int drawTick = mBasePane.util.xToTick(drawStartX);
        TimeSignature timeSig = s.getInitialTimeSignature();
        int measureTicks = timeSig.measureTicks(s.getTimeBase());
        int drawMeasure = mBasePane.getActualOneTickWidth() * measureTicks;
        int loop = timeSig.semiquaverCounts();
        // Half and three-quarter heights: beat lines run from the middle down and tick lines from
        // three quarters down.
        int h2 = h >> 1;
        int h4 = (h >> 2) + h2;
        int measure = 0;
        String info = s.getInitialTimeSignature().toString();
        float infoWidth = mPaintMeasureText.measureText(info) + 4;
        // The time-signature label is drawn only while the viewport's left edge is within the
        // label width of the start.
        if (mBasePane.offsetScroller.viewportLeft() < infoWidth) {
            canvas.drawRect(0, 0, infoWidth, h2, mPaintInfoBackGround);
            Paint.FontMetrics fontMetrics = mPaintMeasureText.getFontMetrics();
            canvas.drawText(
                    info,
                    0, h2 - (fontMetrics.ascent - fontMetrics.top),
                    mPaintMeasureText
            );
        }
        // x starts at drawTick's step index modulo loop, so its phase matches the absolute
        // position rather than the first visible line.
        for (int x = (drawTick / tickStep % loop), i = drawStartX; i < maxDrawX; i += xStep, x++) {
            if (0 == x % loop) {
                mPaintBeatLine.setStyle(Paint.Style.STROKE);
                canvas.drawLine(i, h2, i, h, mPaintBeatLine);
            } else {
                canvas.drawLine(i, h4, i, h, mPaintTickLine);
            }
            // A measure bar is drawn where the pixel X is an exact multiple of the measure width;
            // numbering is 1-based.
            if (0 == i % drawMeasure) {
                measure = (i / drawMeasure) + 1;
                mPaintBeatLine.setStyle(Paint.Style.FILL);
                canvas.drawRect(i, 0, i + 1, h, mPaintBeatLine);
                canvas.drawText(Integer.toString(measure), i, h - 4, mPaintMeasureText);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mScrollHandler.attachOwner(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScrollHandler.detachOwner();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = Math.round(event.getX() + mBasePane.getViewportLeft() + mAdjusterX);
        int y = Math.round(event.getY() + mBasePane.getViewportTop() + mAdjusterY);
        // Returns true only after down or move, while the location command is current; up and
        // cancel reset it and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentCommand = mLocationIndicatorCommand;
                mCurrentCommand.begin(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                mCurrX = event.getX();
                mCurrY = event.getY();
                mCurrentCommand.move(x, y);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mCurrentCommand.end(x, y);
                mCurrentCommand = TouchCommand.EMPTY_COMMAND;
                break;
        }

        if (mCurrentCommand == mLocationIndicatorCommand) {
            return true;
        }

        return false;
    }

    /**
     * Static, with an explicit owner set on attach and cleared on detach, so messages arriving
     * after detach only fall through to super.
     */
    private final static class ScrollHandler extends Handler {
        private PianoRollConductor mOwner;

        @Override
        public void dispatchMessage(Message msg) {
            if (mOwner != null) {
                // Each message computes travel, shifts the viewport by it, then replays a move at
                // the stored finger position so the cursor and scrub follow the scrolled content.
                // It re-posts while the scroller is unfinished.
                mOwner.mContinuousScroller.computeTravel();
                int dX = mOwner.mContinuousScroller.getTravel();
                mOwner.mBasePane.offsetScroller.setViewportLeft(
                        mOwner.mBasePane.offsetScroller.viewportLeft() + dX);
                float x = mOwner.mCurrX
                        + mOwner.mBasePane.getViewportLeft() + mOwner.mAdjusterX;
                float y = mOwner.mCurrY + mOwner.mBasePane.getViewportTop()
                        + mOwner.mAdjusterY;
                mOwner.mLocationIndicatorCommand.move(x, y);
                if (!mOwner.mContinuousScroller.isFinished()) {
                    sendEmptyMessage(0);
                }
            }
            super.dispatchMessage(msg);
        }

        void attachOwner(PianoRollConductor owner) {
            mOwner = owner;
        }

        void detachOwner() {
            mOwner = null;
        }

    }

}
