/*
 * Keeps a two-axis content offset, which is the negation of the viewport's top-left corner, and
 * moves it in three ways: directly by location, by a pointer drag, or by animation. Drags run
 * through ManualOperatingTransaction. Two ScrollHandler instances, one for timed scrolls and one
 * for flings, each re-post a message to themselves on every step, read a Scroller's displacement
 * and add it to a base offset. All three paths clamp the offset, report changes through the
 * listener and write mOffsetX/mOffsetY directly. A viewport must be set before any method that
 * reads its size.
 */
package utw.android.sequencer.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.widget.Scroller;

public class OffsetScroller {
	
	public static interface ScrollerCallback {
		public void onScrollFinished();
	}

	public interface OnOffsetChangedListener {
		public void onOffsetChanged(int x, int y);
	}
	
	public interface Viewport {
		public int getWidth();
		public int getHeight();
		
		public interface SizeChangedHandler {
			public void handleSizeChanged(int width, int height, int oldWidth, int oldHeight);
		}
		public void setSizeChangedHandler(SizeChangedHandler handler);
	}

	private OnOffsetChangedListener mOnOffsetChangedListener = null;

	public void setOnOffsetChangedListener(OnOffsetChangedListener listener) {
		mOnOffsetChangedListener = listener;
	}

	/**
	 * The drag and animation paths keep these at zero or below: an offset of -300 means the
	 * viewport's left edge sits 300 units into the content.
	 */
	private int mOffsetX;
	private int mOffsetY;
	
	/**
	 * Content size used for clamping until setContentWidth or setContentHeight replaces it.
	 */
	private int mContentWidth = 2450;
	private int mContentHeight = 2450;
	private Viewport mViewport;
	
	/**
	 * Set while a horizontal auto-scroll drives X. The next pointer update after that scroll ends
	 * re-bases the drag's X origin, so the content does not jump to where the finger would have
	 * dragged it.
	 */
	private boolean mNeedToResumeX;
	
	/**
	 * Separate handlers give a fling and a timed scroll independent Scroller state. isFinished and
	 * the scroll methods use this one; isFlingWorking and the fling methods use mFlingHandler.
	 */
	private final ScrollHandler mScrollHandler;
	private final ScrollHandler mFlingHandler;
	
	
	public OffsetScroller(Context context) {
		mScrollHandler = new ScrollHandler(this, context);
		mFlingHandler = new ScrollHandler(this, context);
	}


	public int getOffsetX() {
		return mOffsetX;
	}

	public int getOffsetY() {
		return mOffsetY;
	}
	
	public int viewportLeft() {
		return -mOffsetX;
	}
	
	public int viewportTop() {
		return -mOffsetY;
	}

	public int viewportRight() {
		return viewportLeft() + viewportWidth();
	}
	
	public int viewportBottom() {
		return viewportTop() + viewportHeight();
	}
	
	/**
	 * Takes a viewport corner in content coordinates. X is only raised to 0. Y is limited to the
	 * range 0 to contentHeight - viewportHeight, with a floor of 0. Example: content height 2450,
	 * viewport 450 and loc_y 2200 give 2650 > 2450, so loc_y becomes 2000 and the offset -2000.
	 * The listener fires even when nothing changed.
	 */
	public void setViewportLocation(int loc_x, int loc_y) {
		if (loc_x < 0) {
			loc_x = 0;
		}
		
		if (loc_y >= 0) {
			int ch = getContentHeight();
			int vh = mViewport.getHeight();
			if (ch < loc_y + vh) {
				loc_y = ch - vh;
				if (loc_y < 0) {
					loc_y = 0;
				}
			}
		} else {
			loc_y = 0;
		}
		mOffsetX = -loc_x;
		mOffsetY = -loc_y;
		onOffsetChanged(mOffsetX, mOffsetY);
	}

	
	public void setViewportLeft(int x) {
		setViewportLocation(x, viewportTop());
	}
	
	
	public void setViewportTop(int y) {
		setViewportLocation(viewportLeft(), y);
	}
	
	private void onOffsetChanged(int new_x, int new_y) {
		if (mOnOffsetChangedListener != null) {
			mOnOffsetChangedListener.onOffsetChanged(new_x, new_y);
		}
	}	
	
	public float getContentWidth() {
		return mContentWidth;
	}
	
	/**
	 * Zero is accepted. The current offset is not re-clamped here, only on the next drag or
	 * animation step.
	 */
	public void setContentWidth(int width) {
		if (width < 0f) {
			throw new IllegalArgumentException();
		}
		mContentWidth = width;
	}

	
	public int getContentHeight() {
		return mContentHeight;
	}

	public void setContentHeight(int height) {
		if (height < 0f) {
			throw new IllegalArgumentException();
		}
		mContentHeight = height;
	}

	
	public void setViewport(Viewport viewport) {
		if (viewport == null) {
			throw new IllegalArgumentException();
		}

		// Detaches the handler from the previous viewport so that its size changes no longer move
		// this scroller.
		if (mViewport != null) {
			mViewport.setSizeChangedHandler(null);
		}
		
		mViewport = viewport;
		
		// Re-clamp the current location whenever the viewport size changes
		mViewport.setSizeChangedHandler(new Viewport.SizeChangedHandler() {
			@Override
			public void handleSizeChanged(int width, int height, int oldWidth, int oldHeight) {
				setViewportLocation(viewportLeft(), viewportTop());
			}
		});
	}
	
	/**
	 * mViewport starts null, so setViewport must have been called before this.
	 */
	public int viewportWidth() {
		return mViewport.getWidth();
	}

	public int viewportHeight() {
		return mViewport.getHeight();
	}

	public void startFling(int vx, int vy) {
		mFlingHandler.startFling(vx, vy);
	}
	
	public void startFlingY(int vy, ScrollerCallback callback) {
		mFlingHandler.startFlingY(vy, callback);
	}
	
	/**
	 * Aborting the fling also fires any pending startFlingY callback.
	 */
	public void stopFling() {
		mFlingHandler.stopScroll();
	}

	void stopScroll() {
		mScrollHandler.stopScroll();
	}

	public boolean isFinished() {
		return mScrollHandler.isFinished();
	}
	
	public boolean isAutoScrolling() {
		return mScrollHandler.isAutoScrolling();
	}
	
	public boolean isAutoScrollingX() {
		return mScrollHandler.isAutoScrollingX();
	}
	
	public boolean isFlingWorking() {
		return !mFlingHandler.isFinished();
	}
	
	/**
	 * Reads the operated flags rather than the Scrollers, so this turns false as soon as a handler
	 * finishes or is stopped.
	 */
	boolean isAnyHandlerWorking() {
		return mScrollHandler.isAutoScrolling() || mFlingHandler.isAutoScrolling();
	}

	/**
	 * The delta is the target offset minus the current offset. With offset -300 and loc_x 500, dx
	 * = 300 - 500 = -200, which ends at offset -500 and a viewport left of 500.
	 */
	public void scrollToX(int loc_x) {
		mScrollHandler.startScrollX(-mOffsetX - loc_x, 1000);
	}
	
	/**
	 * dx is applied to the offset unchanged, unlike scroll(), which negates it.
	 */
	public void scrollByDistanceX(int dx) {
		mScrollHandler.startScrollX(dx, 1000);
	}
	
	/**
	 * Both axes are marked operated even though dx is 0. msg is sent to its target when the scroll
	 * finishes.
	 */
	public void scrollToY(int loc_y, int duration, Message msg) {
		mScrollHandler.startScroll(0, -mOffsetY - loc_y, duration, msg);
	}
	
	public void scroll(int dx, int dy, int duration, Message msg) {
		mScrollHandler.startScroll(-dx, -dy, duration, msg);
	}
	
	public void scrollTo(int loc_x, int loc_y) {
		mScrollHandler.startScroll(-mOffsetX - loc_x, -mOffsetY - loc_y, 1000);
	}
	
	public int scrollerTimePassed() {
		return mScrollHandler.timePassed();
	}
	
	/**
	 * While the timed scroll drives X, pointer X only nudges its base. Once that scroll ends, the
	 * first call re-bases both the drag and the interference origin at the current pointer before
	 * the normal update runs. Returns whether the offset moved.
	 */
	public boolean updateManualOperatingPointer(int x, int y) {
		if (mScrollHandler.isAutoScrollingX()) {
			mNeedToResumeX = true;
			mScrollHandler.interfereHorizontalScroll(x);
		} else if (mNeedToResumeX) {
			mManualOperatingTransaction.resetX(x);
			mScrollHandler.resetHorizontalInterferenceOrigin(x);
			mNeedToResumeX = false;
		}
		
		return mManualOperatingTransaction.update(x, y);
	}
	
	public void resetHorizontalScrollInterferenceOrigin(int x) {
		mScrollHandler.resetHorizontalInterferenceOrigin(x);
	}

	public void interfereHorizontalScroll(int x) {
		mScrollHandler.interfereHorizontalScroll(x);
	}
	
	private final ManualOperatingTransaction mManualOperatingTransaction = new ManualOperatingTransaction();
	
	/**
	 * The interference origin takes the scroll handler's base, so a drag begun mid-animation
	 * nudges that animation instead of fighting it. Always returns true.
	 */
	public boolean beginManualOperating(int x, int y) {
		mManualOperatingTransaction.reset(x, y);
		mScrollHandler.resetInterferenceOrigin(x, y);
	    
	    updateManualOperatingPointer(x, y);
		
		return true;
	}
	
	/**
	 * Remembers where a pointer started, what the offset was at that moment and where the pointer
	 * is now. Subclasses turn pointer moves into offset changes.
	 */
	private abstract class OperatorTransaction {
		protected final Point mInitial = new Point();
		protected final Point mInitialOffset = new Point();
		protected final Point mCurrent = new Point();
		
		/**
		 * doScroll uses this to take the last pointer position as its interference origin.
		 */
		public void setCurrentTo(Point point) {
			point.set(mCurrent.x, mCurrent.y);
		}
		
		public void reset(int x, int y) {
			resetX(x);
			resetY(y);
		}
		
		public void resetX(int x) {
			mInitial.x = x;
			mInitialOffset.x = mOffsetX;
			mCurrent.x = x;
		}
		
		public void resetY(int y) {
			mInitial.y = y;
			mInitialOffset.y = mOffsetY;
			mCurrent.y = y;
		}

		public boolean update(int px, int py) {
		    mCurrent.set(px, py);
		    return onUpdate(px, py);
		}
		
		protected abstract boolean onUpdate(int px, int py);
	}
	
	private class ManualOperatingTransaction extends OperatorTransaction {

		@Override
		protected boolean onUpdate(int px, int py) {
			boolean needScrolling = false;

			// Offsets range from min(0, viewport - content) up to 0. Content smaller than the
			// viewport pins the offset at 0.
			int min_offset_x = Math.min(0, mViewport.getWidth() - mContentWidth);
			int min_offset_y = Math.min(0, mViewport.getHeight() - mContentHeight);

			int new_offset_x = mOffsetX;
			int new_offset_y = mOffsetY;

			// While an automatic horizontal scroll is running, only the vertical axis follows the pointer
			if (!mScrollHandler.isAutoScrollingX()) {
				new_offset_x = mInitialOffset.x + (px - mInitial.x);
				// When the offset hits a bound, the drag origin moves to the pointer, so reversing
				// direction moves the content at once. Example: viewport 800 and content 2450 give
				// a minimum of -1650. From offset -1600 at x 500, pointer 400 gives -1700, which
				// is clamped to -1650 with origin 400; pointer 420 then gives -1630.
				if (new_offset_x < min_offset_x) {
					new_offset_x = min_offset_x;
					mInitial.x = px;
					mInitialOffset.x = new_offset_x;
				} else if (new_offset_x > 0) {
					new_offset_x = 0;
					mInitial.x = px;
					mInitialOffset.x = 0;
				}
				if (mOffsetX != new_offset_x) {
					mOffsetX = new_offset_x;
					needScrolling = true;
				}				
			}

			new_offset_y = mInitialOffset.y + (py - mInitial.y);
			if (new_offset_y < min_offset_y) {
				new_offset_y = min_offset_y;
				mInitial.y = py;
				mInitialOffset.y = new_offset_y;
			} else if (new_offset_y > 0) {
				new_offset_y = 0;
				mInitial.y = py;
				mInitialOffset.y = 0;
			}

			if (mOffsetY != new_offset_y) {
				mOffsetY = new_offset_y;
				needScrolling = true;
			}
			
			// Reported on every update, even when neither axis moved. The return value says
			// whether one did.
			onOffsetChanged(mOffsetX, mOffsetY);
			
			return needScrolling;
		}		
	}
	
    /**
     * The implicit Handler() constructor binds this to the Looper of the thread that creates the
     * OffsetScroller, so every step and finish notification runs on that thread.
     */
    final static class ScrollHandler extends Handler {
    	
    	private Message mScrollFinishedMessage;
    	private ScrollerCallback mCallback;
    	
    	private final OffsetScroller mOwner;
    	private final Scroller mScroller;
    	
        private static final int MSG_DO_SCROLL = 0;
        
        /**
         * Select which axes updateOffset drives. Both clear when the animation finishes or is
         * stopped.
         */
        private boolean mIsXOperated;
        private boolean mIsYOperated;
        
        /**
         * Base offsets that the Scroller's displacement is added to. Interference and clamping
         * move them.
         */
        private int mInitialOffsetX, mInitialOffsetY;

        
        /**
         * Pointer position and base offset from which pointer interference is measured.
         */
        private final Point mInterferenceOrigin = new Point();
        private final Point mInterferenceOffsetOrigin = new Point();
        
        ScrollHandler(OffsetScroller owner, Context context) {
        	mOwner = owner;
        	mScroller = new Scroller(context);
        }
        
        public boolean isFinished() {
        	return mScroller.isFinished();
        }
        
        public boolean isAutoScrolling() {
        	return mIsXOperated || mIsYOperated;
        }

        public boolean isAutoScrollingX() {
        	return mIsXOperated;
        }
        
        void startScroll(int dx, int dy, int duration) {
        	stopScroll();
            mIsXOperated = true;
            mIsYOperated = true;
        	doScroll(dx, dy, duration);
        }

        void startScrollX(int dx, int duration) {
        	stopScroll();
            mIsXOperated = true;
            mIsYOperated = false;
        	doScroll(dx, 0, duration);
        }

        /**
         * stopScroll leaves mScrollFinishedMessage untouched, so the message set here carries into
         * the new scroll.
         */
        void startScroll(int dx, int dy, int duration, Message finishedMessage) {
        	mScrollFinishedMessage = finishedMessage;
        	startScroll(dx, dy, duration);
        }

        /**
         * The Scroller runs from (0,0), so getCurrX and getCurrY are displacements added to the
         * snapshot base. The message sent at the end starts the step loop.
         */
        private void doScroll(int dx, int dy, int duration) {
            mInitialOffsetX = mOwner.mOffsetX;
            mInitialOffsetY = mOwner.mOffsetY;
            mOwner.mManualOperatingTransaction.setCurrentTo(mInterferenceOrigin);
            mInterferenceOffsetOrigin.set(mOwner.mOffsetX, mOwner.mOffsetY);
            if (mIsXOperated) {
            	mOwner.mNeedToResumeX = true;
            }
            mScroller.startScroll(0, 0, dx, dy, duration);
            sendEmptyMessage(MSG_DO_SCROLL);
        }
        
        /**
         * X is unbounded here and clamped in updateOffset. The Y bounds keep offset plus
         * displacement between -contentHeight and 0. Example: offset -500 and content 2450 give
         * miny -1950 and maxy 500, so the offset can span -2450 to 0 before updateOffset applies
         * its tighter limit that accounts for the viewport.
         */
        void startFling(int vx, int vy) {
        	stopScroll();
            mIsXOperated = true;
            mIsYOperated = true;
            doFling(
        			vx, 
        			vy,
        			Integer.MIN_VALUE,
        			Integer.MAX_VALUE,
        			-mOwner.mOffsetY - mOwner.mContentHeight,
        			-mOwner.mOffsetY,
        			null
        	);
        }
        
        /**
         * X bounds of 0 keep the horizontal displacement at 0. stopScroll runs first, so any
         * previous callback fires before this one is stored.
         */
        void startFlingY(int vy, ScrollerCallback callback) {
        	stopScroll();
            mIsXOperated = false;
            mIsYOperated = true;
            doFling(
        			0, 
        			vy,
        			0,
        			0,
        			-mOwner.mOffsetY - mOwner.mContentHeight,
        			-mOwner.mOffsetY,
        			callback
        	);
        }
        
        private void doFling(int vx, int vy, int minx, int maxx, int miny, int maxy, ScrollerCallback callback) {
            mInitialOffsetX = mOwner.mOffsetX;
            mInitialOffsetY = mOwner.mOffsetY;
            
            mCallback = callback;
            
        	mScroller.fling(
        			0, 
        			0,
        			vx, 
        			vy,
        			minx,
        			maxx,
        			miny,
        			maxy
        	);
        	sendEmptyMessage(MSG_DO_SCROLL);
        }
        
        /**
         * Removing queued messages ends the step loop. The callback is still invoked, so a fling
         * that is cut short notifies its caller. The finished message is neither sent nor cleared.
         */
        void stopScroll() {
            removeMessages(MSG_DO_SCROLL);
            mScroller.abortAnimation();
            mIsXOperated = false;
            mIsYOperated = false;
            if (mCallback != null) {
            	mCallback.onScrollFinished();
            	mCallback = null;
            }
        }
        
        int timePassed() {
        	return mScroller.timePassed();
        }
        
        public void interfereScroll(int px, int py) {
        	interfereHorizontalScroll(px);
        	interfereVerticalScroll(py);
        }
        
        // Pointer movement during an automatic scroll shifts the scroll base at half speed
        void interfereHorizontalScroll(int px) {
        	if (mIsXOperated) {
	        	// Example: origin x 200, base origin -300 and pointer 260 give -300 + round(60 /
	        	// 2) = -270.
	        	mInitialOffsetX = mInterferenceOffsetOrigin.x + Math.round((px - mInterferenceOrigin.x) / 2f);
        	}
        }
        
        void interfereVerticalScroll(int py) {
        	if (mIsYOperated) {
	        	mInitialOffsetY = mInterferenceOffsetOrigin.y + Math.round((py - mInterferenceOrigin.y) / 2f);
        	}
        }
        
        void resetInterferenceOrigin(int px, int py) {
        	resetHorizontalInterferenceOrigin(px);
        	resetVerticalInterferenceOrigin(py);
        }
        
        /**
         * Later interference is measured from px and the current base, so earlier nudges are kept.
         */
        void resetHorizontalInterferenceOrigin(int px) {
        	mInterferenceOrigin.x = px;
        	mInterferenceOffsetOrigin.x = mInitialOffsetX;
        }

        void resetVerticalInterferenceOrigin(int py) {
        	mInterferenceOrigin.y = py;
        	mInterferenceOffsetOrigin.y = mInitialOffsetY;
        }
        
        private void updateOffset(int x, int y) {
        	boolean shouldInvalidate = false;

        	int offset;
        	if (mIsXOperated) {
    			int min_offset_x = Math.min(0, mOwner.mViewport.getWidth() - mOwner.mContentWidth);
    			offset = mInitialOffsetX + x;
    			// When the offset hits a bound, the base itself moves to that bound. Example: base
    			// -100 and displacement 150 give 50, which is clamped to 0, and the base becomes
    			// 0.
    			if (offset < min_offset_x) {
    				mInitialOffsetX = min_offset_x;
    				offset = min_offset_x;
    			} else if (offset > 0) {
    				offset = 0;
    				mInitialOffsetX = 0;
    			}
    			if (mOwner.mOffsetX != offset) {
    				mOwner.mOffsetX = offset;
    				shouldInvalidate = true;
    			}
        	}
        	
        	if (mIsYOperated) {
    			int min_offset_y = Math.min(0, mOwner.mViewport.getHeight() - mOwner.mContentHeight);
    			offset = mInitialOffsetY + y;
				if (offset < min_offset_y) {
					mInitialOffsetY = min_offset_y;
					offset = min_offset_y;
				} else if (offset > 0) {
					offset = 0;
					mInitialOffsetY = 0;
				}
				if (mOwner.mOffsetY != offset) {
    				mOwner.mOffsetY = offset;
    				shouldInvalidate = true;
    			}
        	}
			
			if (shouldInvalidate) {
				mOwner.onOffsetChanged(mOwner.mOffsetX, mOwner.mOffsetY);
			}
        }
        
        

		@Override  
        public void handleMessage(Message msg) {
    		// computeScrollOffset advances the Scroller to the current time before its position is
    		// read.
    		mScroller.computeScrollOffset();
    		
    		updateOffset(mScroller.getCurrX(), mScroller.getCurrY());
    		
        	if (mScroller.isFinished()) {
                mIsXOperated = false;
                mIsYOperated = false;
                // The finish notifications run after the flags clear, so isAutoScrolling() reads
                // false inside them.
                if (mScrollFinishedMessage != null) {
                	mScrollFinishedMessage.sendToTarget();
                	mScrollFinishedMessage = null;
                }
                if (mCallback != null) {
                	mCallback.onScrollFinished();
                	mCallback = null;
                }
        	} else {
                // Re-posts with no delay, so steps run as fast as the message queue delivers them
                // until the Scroller finishes.
                sendEmptyMessage(MSG_DO_SCROLL);		
        	}
        }
    }
	
}
