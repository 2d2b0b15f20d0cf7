/*
 * Base for a touch gesture that also draws feedback. begin stores the start and current point and
 * marks the gesture active. move always records the latest point but forwards it only while
 * active, and draw paints only while active. EMPTY_COMMAND does nothing at any step.
 */
package utw.android.sequencer.view;

import android.graphics.Canvas;

public abstract class TouchCommand {
	
	public static final TouchCommand EMPTY_COMMAND = new TouchCommand() {
		@Override
		protected void onEnd(float touch_x, float touch_y) {}
		@Override
		protected void doDraw(Canvas c) {}
		@Override
		protected void onMove(float touch_x, float touch_y) {}
		@Override
		protected void onBegin(float touch_x, float touch_y) {}
	};
	
	protected float beginX, beginY;
	protected float touchX, touchY;
	protected boolean isTouched = false;
	
	public void begin(float touch_x, float touch_y) {
		beginX = touch_x;
		beginY = touch_y;
		
		touchX = touch_x;
		touchY = touch_y;
		
		isTouched = true;
		
		onBegin(touch_x, touch_y);
	}

	public void move(float touch_x, float touch_y) {
		touchX = touch_x;
		touchY = touch_y;
		
		if (isTouched) {
			onMove(touch_x, touch_y);
		}
	}
	
	/**
	 * The flag clears before onEnd runs, so isActive() and draw already treat the gesture as over
	 * inside onEnd.
	 */
	public void end(float touch_x, float touch_y) {
		isTouched = false;
		onEnd(touch_x, touch_y);
	}

	public void draw(Canvas c) {
		if (isTouched) {
			doDraw(c);
		}
	}
	
	public boolean isActive() {
		return isTouched;
	}
	
	protected abstract void onBegin(float touch_x, float touch_y);
	protected abstract void onMove(float touch_x, float touch_y);
	protected abstract void onEnd(float touch_x, float touch_y);
	protected abstract void doDraw(Canvas c);
}
