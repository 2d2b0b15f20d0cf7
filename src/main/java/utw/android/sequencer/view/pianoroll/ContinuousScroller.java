/*
 * Produces per-frame scroll distances that ease toward a target speed. init starts a run, and
 * computeTravel is called once per frame to step the speed and turn the time since its last call
 * into a distance, which getTravel reads. finish ramps the speed to zero so that a later
 * computeTravel reports completion. Speed is in units per animation millisecond, and the invert
 * flag only flips the sign of the reported travel.
 */
package utw.android.sequencer.view.pianoroll;

import android.view.animation.AnimationUtils;

public class ContinuousScroller {
    /**
     * The speed changes by a fixed step per computeTravel call, not per millisecond, so speeding
     * up is ten times slower than slowing down.
     */
    private static final float SCROLL_ACCELERATION = 0.01f;
    private static final float SCROLL_DECELERATION = 0.10f;

    private float mTargetVelocity;
    private float mScrollVelocity;
    private boolean mIsFinished = true;
    private boolean mIsInvert = false;
    private boolean mTransitionToFinish;
    private int mTravel;
    private long mPrevTime;

    public int getTravel() {
        return mIsInvert ? -mTravel :  mTravel;
    }
    public boolean isFinished() { return mIsFinished; }
    public boolean isInvert() { return mIsInvert; }
    public boolean isMovingForward() {
        return !mIsFinished && !mIsInvert;
    }
    public boolean isMovingBackward() {
        return !mIsFinished && mIsInvert;
    }

    public void init (float targetVelocity, boolean invert) {
        mScrollVelocity = 0;
        mPrevTime = AnimationUtils.currentAnimationTimeMillis();
        mIsFinished = false;
        mTransitionToFinish = false;
        mTravel = 0;
        mTargetVelocity = targetVelocity;
        mIsInvert = invert;
    }

    public void finish() {
        if (!mIsFinished) {
            mTargetVelocity = 0;
            mTransitionToFinish = true;
        }
    }
    public void setTargetVelocity(float targetVelocity) {
        // Once finish has been requested, new targets are ignored so the ramp down to zero cannot
        // be undone.
        if (mTransitionToFinish || mIsFinished) return;
        mTargetVelocity = targetVelocity;
    }

    public boolean computeTravel (){
        if (mIsFinished) return false;

        if (mScrollVelocity < mTargetVelocity) {
            mScrollVelocity += SCROLL_ACCELERATION;
            if (mTargetVelocity < mScrollVelocity) mScrollVelocity = mTargetVelocity;
        } else if (mTargetVelocity < mScrollVelocity) {
            mScrollVelocity -= SCROLL_DECELERATION;
            if (mScrollVelocity < mTargetVelocity) mScrollVelocity = mTargetVelocity;
        }

        long now = AnimationUtils.currentAnimationTimeMillis();

        // For example, a speed of 0.5 over a 16 ms frame gives round(8.0) = 8.
        mTravel = Math.round(mScrollVelocity * (now - mPrevTime));

        mPrevTime = now;

        // Reaching zero is exact because the deceleration step is clamped to the zero target set
        // by finish.
        mIsFinished = mTransitionToFinish && mScrollVelocity == 0;
        if (mIsFinished) {
            mTargetVelocity = 0;
            mTransitionToFinish = false;
        }
        return mIsFinished;
    }


}
