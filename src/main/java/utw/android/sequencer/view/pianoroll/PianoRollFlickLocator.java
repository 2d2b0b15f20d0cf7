/*
 * A touch pad that scrolls the piano roll with single-finger drags and flings, and zooms it
 * horizontally with two-finger pinches around the focus point. onTouchEvent feeds multi-pointer
 * events to ScaleMotionDetector and, while no scale is in progress, feeds events to
 * GestureDetector. Down begins a manual operation on the base pane's offset scroller, scroll
 * updates its pointer, and fling starts inertial scrolling. When a pinch drops to one finger,
 * manual operation restarts at that finger so dragging continues. setBasePane must be called
 * before touch.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import utw.android.common.view.ScaleMotionDetector;

/**
 * The PianoRollFlickLocator is the View which adjusts the location in Canvas drawing.
 * You can change the scroll of canvas drawing by horizontal flicking and pinching.
 */
public class PianoRollFlickLocator
        extends View {

    private final GestureDetector mGestureDetector;
    private PianoRollBasePane mPane;
    private int mPrevPointerCount;
    private final ScaleMotionDetector mScaleMotionDetector;
    private int mParentLeft = 0;

    public PianoRollFlickLocator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A running fling is stopped on touch down, so a new touch grabs the content
                // immediately.
                if (mPane.offsetScroller.isFlingWorking()) {
                    mPane.offsetScroller.stopFling();
                }
                return mPane.offsetScroller.beginManualOperating(
                        Math.round(e.getX()), Math.round(e.getY())
                );
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // do nothing
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // do nothing
                return false;
            }

            @Override
            public boolean onScroll(
                    MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Multi-finger drags are left to the scale detector.
                if (1 < e2.getPointerCount()) {
                    return false;
                }
                return mPane.offsetScroller.updateManualOperatingPointer(
                        Math.round(e2.getX()), Math.round(e2.getY())
                );
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // do nothing
            }

            @Override
            public boolean onFling(
                    MotionEvent e1, MotionEvent e2, float velocityX, float velocityY
            ) {
                // While horizontal auto-scroll is running, only the vertical fling is applied.
                if (mPane.offsetScroller.isAutoScrollingX()) {
                    int vY = Math.round(velocityY);
                    mPane.offsetScroller.startFlingY(vY, null);
                } else {
                    int vX = Math.round(velocityX);
                    int vY = Math.round(velocityY);
                    mPane.offsetScroller.startFling(vX, vY);
                }
                return true;
            }
        });

        mScaleMotionDetector = new ScaleMotionDetector(
                context,
                new ScaleMotionDetector.OnScaleMotionListener() {
                    private float mPreviousFocusX;
                    private int mFocusXAdjuster;
                    private boolean mNeedToResetScaleFactorX = false;

                    @Override
                    public boolean onScaleBegin(
                            ScaleMotionDetector detector, MotionEvent event) {
                        // Converts a focus X inside this view into the pane's X: this view's left
                        // minus the keys width. mParentLeft is used when non-zero and getLeft()
                        // otherwise.
                        mFocusXAdjuster
                                = ((mParentLeft != 0) ? mParentLeft : getLeft())
                                - mPane.getPianoRollKeysWidth();
                        mPreviousFocusX = detector.getFocusX();
                        mPane.offsetScroller.resetHorizontalScrollInterferenceOrigin(
                                mPane.offsetScroller.viewportLeft());
                        return true;
                    }

                    @Override
                    public boolean onScale(
                            ScaleMotionDetector detector, MotionEvent event) {
                        float scaleFactorX = detector.getScaleFactorX();

                        // The tick under the previous focus is taken before zooming. After a zoom
                        // the viewport is moved so that same tick sits under the new focus, which
                        // keeps the pinched content under the fingers.
                        int focusPositionX
                                = mPane.util.xToTick(
                                mPreviousFocusX
                                            + mPane.offsetScroller.viewportLeft()
                                            + mFocusXAdjuster
                        );
                        float focusX = detector.getFocusX();
                        // Zoom is skipped during horizontal auto-scroll, but the focus is still
                        // updated so the next step does not jump.
                        if (!mPane.offsetScroller.isAutoScrollingX()) {
                            if (mPane.multiplyHorizontalZoomRatio(scaleFactorX)) {
                                int scrollX = mPane.util.tickToX(focusPositionX);
                                mPane.offsetScroller.setViewportLeft(
                                        scrollX - Math.round(mFocusXAdjuster + focusX)
                                );
                            }
                        }
                        mPreviousFocusX = focusX;
                        return true;
                    }

                    @Override
                    public void onScaleEnd(
                            ScaleMotionDetector detector, MotionEvent event) {
                        // do nothing
                    }
                }
        );
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void setParentLeft(int left) {
        mParentLeft = left;
    }

    void setBasePane(PianoRollBasePane pbp) {
        mPane = pbp;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setPressed(false);
        }

        // Moving from several pointers to one restarts manual operation at the remaining finger,
        // avoiding a jump from the stale drag origin.
        if (1 < mPrevPointerCount) {
            if (event.getPointerCount() == 1) {
                mPane.offsetScroller.beginManualOperating(
                        Math.round(event.getX()), Math.round(event.getY())
                );
            }
        }
        boolean scaleProcessed = false;
        if (1 < event.getPointerCount()) {
            scaleProcessed = mScaleMotionDetector.onTouchEvent(event);
        }
        if ((!mScaleMotionDetector.isInProgress() && mGestureDetector.onTouchEvent(event))
                || scaleProcessed
        ) {
            result = true;
        }
        mPrevPointerCount = event.getPointerCount();
        // Falls back to View's own handling, so press state and clicks still work when no gesture
        // consumed the event.
        if (result || super.onTouchEvent(event)) {
            result = true;
        }

        return result;
    }

}
