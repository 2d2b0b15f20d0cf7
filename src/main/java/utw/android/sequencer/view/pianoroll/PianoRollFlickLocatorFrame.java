/*
 * Wraps a PianoRollFlickLocator with a glass overlay that blinks while a finger is down. The
 * locator's touch listener forwards each event to an optional interceptor and then shows or hides
 * the overlay. It returns false, so the locator's own gesture handling still runs. On each layout
 * the frame passes its left position to the locator for the pinch focus calculation.
 */
package utw.android.sequencer.view.pianoroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import utw.android.midsequer.R;

public class PianoRollFlickLocatorFrame extends FrameLayout {

    private OnTouchInterceptor mOnTouchInterceptor;
    private final PianoRollFlickLocator mFlickLocator;
    private final View mGlassView;

    void setOnTouchInterceptor(OnTouchInterceptor onTouchInterceptor) {
        mOnTouchInterceptor = onTouchInterceptor;
    }

    @SuppressLint("ClickableViewAccessibility")
    public PianoRollFlickLocatorFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        Animation blinker = AnimationUtils.loadAnimation(context, R.anim.ui_blink);

        mGlassView = new View(context, attrs);
        mGlassView.setBackgroundResource(R.drawable.locator_pad_blinker);
        mGlassView.setVisibility(INVISIBLE);

        mFlickLocator = new PianoRollFlickLocator(context, attrs);

        // Needs the SuppressLint above because the listener never calls performClick.
        mFlickLocator.setOnTouchListener((v, event) -> {
                    if (null != mOnTouchInterceptor) {
                        mOnTouchInterceptor.onTouch(v, event);
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mGlassView.startAnimation(blinker);
                            mGlassView.setVisibility(VISIBLE);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            mGlassView.clearAnimation();
                            mGlassView.setVisibility(INVISIBLE);
                            break;
                    }
                    // Returning false lets dispatch continue to
                    // PianoRollFlickLocator.onTouchEvent.
                    return false;
                }
        );

        this.addView(mFlickLocator);
        // Added after the locator, so it draws on top.
        this.addView(mGlassView);


    }

    void setBasePane(PianoRollBasePane pbp) {
        mFlickLocator.setBasePane(pbp);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshed on every layout so the locator's focus adjuster follows the frame's current
        // position.
        mFlickLocator.setParentLeft(this.getLeft());
    }

    interface OnTouchInterceptor {
        void onTouch(View view, MotionEvent motionEvent);
    }

}
