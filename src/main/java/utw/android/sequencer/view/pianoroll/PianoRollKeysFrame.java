/*
 * Stacks the keyboard view under a thin scroll-position bar and fades that bar in and out around
 * touches and flings. A touch listener on the keyboard shows the bar on ACTION_DOWN and, on up or
 * cancel, posts a hide check. The scroller callback posts the same check 200ms after a fling
 * finishes. The check hides the bar only when no fling is running, no finger is down and the bar
 * is visible. setBasePane must be called before the first draw or scroller event, because the bar
 * and the hide check read mBasePane.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import utw.android.midsequer.R;
import utw.android.sequencer.view.OffsetScroller;

public class PianoRollKeysFrame extends FrameLayout {
    
    /** スクロールバーが見えなくなるまでの時間(ミリ秒) */
    private static final int SCROLLBAR_INVISIBLE_DELAY= 200;
    
    private class ScrollBar extends View {
        private final Paint mPaint;
        private final Rect mRect;
        
        {
            mPaint= new Paint();
            mPaint.setARGB(156, 156, 156, 156);
            mPaint.setStyle(Paint.Style.FILL);
        }

        public ScrollBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            mRect= new Rect();
        }
        
        /**
         * The thumb maps the viewport onto the bar's height. Example: a 400px bar, 2000px of
         * content and a 500px viewport at top 1000 give scale 0.2, so the thumb is 100px tall and
         * starts at 200.
         */
        @Override protected void onDraw(Canvas canvas) {
            // 位置とスケールを合わせる。
            float scale= (float)getHeight()
                / (float)mBasePane.offsetScroller.getContentHeight();
            
            int scaledHeight= Math.round(
                mBasePane.offsetScroller.viewportHeight() * scale);
            int scaledTop= Math.round(
                mBasePane.offsetScroller.viewportTop() * scale);
            
            Rect rect= mRect;
            rect.left= 0;
            rect.top= scaledTop;
            rect.bottom= scaledTop + scaledHeight;
            rect.right= getWidth();
            
            canvas.drawRect(rect, mPaint);
        }
    }
    
    private final PianoRollKeys mPianoRollKeys;
    private final ScrollBar mScrollBar;
    
    private PianoRollBasePane mBasePane;
    private boolean mIsTouching= false;
    
    private final Animation mAnimFadeIn;
    private final Animation mAnimFadeOut;

    public PianoRollKeysFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimFadeIn= AnimationUtils.loadAnimation(
            context, R.anim.ui_fade_in);
        mAnimFadeOut= AnimationUtils.loadAnimation(
            context, R.anim.ui_fade_out);
        
        mPianoRollKeys= new PianoRollKeys(context, attrs);
        mScrollBar= new ScrollBar(context, attrs);
        mScrollBar.setVisibility(View.INVISIBLE);
        
        // Both callers remove a pending copy before posting this, so at most one hide check is
        // queued at a time.
        final Runnable scrollBarDelayedOff= new Runnable() {
            public void run() {
                if(!mBasePane.offsetScroller.isFlingWorking() &&
                   !mIsTouching && mScrollBar.getVisibility() == View.VISIBLE)
                {
                    mScrollBar.clearAnimation();
                    mScrollBar.startAnimation(mAnimFadeOut);
                    mScrollBar.setVisibility(View.INVISIBLE);
                }
            }
        };
        
        mPianoRollKeys.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                int act= ev.getAction();
                
                if(act == MotionEvent.ACTION_DOWN) {
                    if(mScrollBar.getVisibility() == View.INVISIBLE) {
                        // Cancels any pending hide so it cannot fade out the bar that is about to
                        // be shown.
                        removeCallbacks(scrollBarDelayedOff);
                        mScrollBar.clearAnimation();
                        mScrollBar.startAnimation(mAnimFadeIn);
                        mScrollBar.setVisibility(View.VISIBLE);
                    }
                    mIsTouching= true;
                }else if(act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    removeCallbacks(scrollBarDelayedOff);
                    post(scrollBarDelayedOff);
                    mIsTouching= false;
                }
                // Returning false lets PianoRollKeys.onTouchEvent still handle every event; this
                // listener only observes.
                return false;
            }
        });
        mPianoRollKeys.setScrollerCallback(new OffsetScroller.ScrollerCallback() {
            public void onScrollFinished() {
                // While a finger is down, hiding is left to the up/cancel path.
                if(!mIsTouching) {
                    removeCallbacks(scrollBarDelayedOff);
                    postDelayed(scrollBarDelayedOff, SCROLLBAR_INVISIBLE_DELAY);
                }
            }
        });

        addView(mPianoRollKeys);
        addView(mScrollBar);
    }
    
    void setBasePane(PianoRollBasePane pane) {
    	mBasePane= pane;
        mPianoRollKeys.setBasePane(mBasePane);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int top= mScrollBar.getTop();
        int right= mScrollBar.getRight();
        int bottom= mScrollBar.getBottom();
        // Keeps the bar's top and bottom but moves it to the left edge, with a width of one eighth
        // of its laid-out right edge.
        mScrollBar.layout(0, top, (right-0)/8, bottom);
    }
    
    public void repaintAll() {
        mPianoRollKeys.invalidate();
        mScrollBar.invalidate();
    }
}
