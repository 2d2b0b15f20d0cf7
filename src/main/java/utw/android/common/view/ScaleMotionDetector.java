/*
 * Measures a pinch from the bounding box of the fingers on each touch event and reports its begin,
 * its moves and its end to one listener. Every event that changes the set of pointers ends a
 * running pinch, and that same event may begin a new one from the fingers still down, so factors
 * compare only spans measured with the same pointers. The getters hold the values of the event
 * being reported and are meant to be read inside the listener calls.
 */
package utw.android.common.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A two-finger scale detector that keeps the horizontal and the vertical span apart, so a pinch
 * can zoom one axis. The factors are those of the last move: the current span over the span at
 * the last move the listener consumed.
 */
public class ScaleMotionDetector {
    public interface OnScaleMotionListener {
        boolean onScaleBegin(ScaleMotionDetector detector, MotionEvent event);

        boolean onScale(ScaleMotionDetector detector, MotionEvent event);

        void onScaleEnd(ScaleMotionDetector detector, MotionEvent event);
    }

    private final OnScaleMotionListener mListener;
    private boolean mInProgress;
    private float mMinimumSpan;
    private float mFocusX, mFocusY;
    private float mSpanX, mSpanY;
    private float mPrevSpanX, mPrevSpanY;

    public ScaleMotionDetector(Context context, OnScaleMotionListener listener) {
        mListener = listener;
    }

    void setMinimumSpan(float span) {
        mMinimumSpan = span;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final boolean pointerChange = action != MotionEvent.ACTION_MOVE;
        // The pointer going up no longer counts.
        final int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        final boolean ending = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        if (pointerChange && mInProgress) {
            mListener.onScaleEnd(this, event);
            mInProgress = false;
        }
        if (ending) {
            return true;
        }

        // Each span is a per-axis bounding-box extent, not a distance from the focus: fingers at
        // (100,50) and (200,60) give spanX 100 and spanY 10.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            final float x = event.getX(i), y = event.getY(i);
            sumX += x;
            sumY += y;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            count++;
        }
        // With fewer than two counted fingers (one finger down, or two with one lifting) nothing
        // is measured and the previous focus and spans stay.
        if (count < 2) {
            return true;
        }
        mFocusX = sumX / count;
        mFocusY = sumY / count;
        mSpanX = maxX - minX;
        mSpanY = maxY - minY;

        if (!mInProgress) {
            // The minimum span stays 0 until set, so then any two fingers start a pinch. The
            // baseline is set to the spans of this event, so the first onScale is measured from
            // here.
            if (Math.max(mSpanX, mSpanY) >= mMinimumSpan) {
                mPrevSpanX = mSpanX;
                mPrevSpanY = mSpanY;
                mInProgress = mListener.onScaleBegin(this, event);
            }
        } else if (mListener.onScale(this, event)) {
            mPrevSpanX = mSpanX;
            mPrevSpanY = mSpanY;
        }
        return true;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public float getSpanX() {
        return mSpanX;
    }

    public float getSpanY() {
        return mSpanY;
    }

    public float getScaleFactorX() {
        // A zero baseline, as with fingers level on that axis, would divide by zero; that axis
        // then reports 1.0.
        return mPrevSpanX > 0 ? mSpanX / mPrevSpanX : 1.0f;
    }

    public float getScaleFactorY() {
        return mPrevSpanY > 0 ? mSpanY / mPrevSpanY : 1.0f;
    }
}
