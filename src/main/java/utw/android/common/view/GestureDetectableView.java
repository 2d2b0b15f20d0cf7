/*
 * Turns the touches this view receives into gesture and pinch calls for a subclass. onTouchEvent
 * passes each event to the scale detector first and then, unless a pinch is running, to the
 * platform GestureDetector. Both detectors report through listeners that round coordinates and
 * forward to the protected hooks. The down point recorded in onDown is shared by every later
 * scroll and fling of that gesture, and the horizontal-scroll flag removes their X movement.
 */
package utw.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that turns its touches into gestures: a GestureDetector and a ScaleMotionDetector are
 * fed from onTouchEvent and call the protected hooks a subclass overrides, in view coordinates.
 * While a pinch is in progress the GestureDetector is not fed, so a pinch doesn't also scroll.
 */
public class GestureDetectableView extends View {
    private final GestureDetector mGestureDetector;
    private final ScaleMotionDetector mScaleMotionDetector;
    private boolean mHorizontalScrollable = true;
    /**
     * Down position of the current gesture, rounded to pixels; scroll and fling report it as their
     * start point, in place of the first event they are given.
     */
    private int mDownX, mDownY;

    public GestureDetectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mDownX = Math.round(e.getX());
                mDownY = Math.round(e.getY());
                // The hook's result becomes what onTouchEvent returns for ACTION_DOWN. A view that
                // returns false there gets no more events of that gesture, so the default true is
                // what lets scrolls and flings arrive at all.
                return GestureDetectableView.this.onDown(mDownX, mDownY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // With horizontal scrolling off, dx is 0 and currX stays at the down X, so a
                // subclass sees a purely vertical drag; e.g. a drag from (40,10) to (90,70) is
                // reported as (40,10) to (40,70).
                return GestureDetectableView.this.onScroll(mDownX, mDownY, currX(e2), Math.round(e2.getY()),
                        mHorizontalScrollable ? dx : 0, dy);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return GestureDetectableView.this.onFling(mDownX, mDownY, currX(e2), Math.round(e2.getY()),
                        mHorizontalScrollable ? velocityX : 0, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return GestureDetectableView.this.onSingleTapUp(e.getX(), e.getY());
            }
        });
        mScaleMotionDetector = new ScaleMotionDetector(context, new ScaleMotionDetector.OnScaleMotionListener() {
            @Override
            public boolean onScaleBegin(ScaleMotionDetector detector, MotionEvent event) {
                return GestureDetectableView.this.onScaleBegin(detector, event);
            }

            @Override
            public boolean onScale(ScaleMotionDetector detector, MotionEvent event) {
                return GestureDetectableView.this.onScale(detector, event);
            }

            @Override
            public void onScaleEnd(ScaleMotionDetector detector, MotionEvent event) {
                GestureDetectableView.this.onScaleEnd(detector, event);
            }
        });
    }

    /** With horizontal scrolling off, the pointer is reported at the X it went down at. */
    private int currX(MotionEvent e) {
        return mHorizontalScrollable ? Math.round(e.getX()) : mDownX;
    }

    public void setHorizontalScrollable(boolean scrollable) {
        mHorizontalScrollable = scrollable;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        mGestureDetector.setIsLongpressEnabled(enabled);
    }

    public void setMinimumScaleMotionSpan(float span) {
        mScaleMotionDetector.setMinimumSpan(span);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleMotionDetector.onTouchEvent(event);
        // The scale detector's own return value is ignored. While a pinch runs, the short-circuit
        // keeps the event from the GestureDetector and still marks it handled, so the view keeps
        // getting the pinch's events.
        boolean handled = mScaleMotionDetector.isInProgress() || mGestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    protected boolean onDown(int touchX, int touchY) {
        return true;
    }

    protected boolean onScroll(int downX, int downY, int currX, int currY, float dx, float dy) {
        return false;
    }

    protected boolean onFling(int downX, int downY, int currX, int currY, float velocityX, float velocityY) {
        return false;
    }

    protected boolean onSingleTapUp(float touchX, float touchY) {
        return false;
    }

    /**
     * Returning true starts the pinch, so from then on the GestureDetector is bypassed; a subclass
     * that returns false lets the two fingers scroll instead.
     */
    protected boolean onScaleBegin(ScaleMotionDetector detector, MotionEvent event) {
        return true;
    }

    protected boolean onScale(ScaleMotionDetector detector, MotionEvent event) {
        return false;
    }

    protected void onScaleEnd(ScaleMotionDetector detector, MotionEvent event) {
    }
}
