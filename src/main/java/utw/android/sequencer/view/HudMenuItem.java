/*
 * Text view used as a menu item whose hit test can treat any of its four edges as unbounded. Each
 * edge is set by a boolean styled attribute, so an edge item can catch touches past its own
 * bounds.
 */
package utw.android.sequencer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import utw.android.midsequer.R;

public class HudMenuItem extends AppCompatTextView {

	private boolean mLeftAsInfinity = false;
	private boolean mTopAsInfinity = false;
	private boolean mRightAsInfinity = false;
	private boolean mBottomAsInfinity = false;

	public HudMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HudMenuItem);
		mLeftAsInfinity = a.getBoolean(R.styleable.HudMenuItem_left_as_inf, false);
		mTopAsInfinity = a.getBoolean(R.styleable.HudMenuItem_top_as_inf, false);
		mRightAsInfinity = a.getBoolean(R.styleable.HudMenuItem_right_as_inf, false);
		mBottomAsInfinity = a.getBoolean(R.styleable.HudMenuItem_bottom_as_inf, false);
		a.recycle();
	}

	public boolean contains(float x, float y) {
		int left = mLeftAsInfinity ? Integer.MIN_VALUE : getLeft();
		int top = mTopAsInfinity ? Integer.MIN_VALUE : getTop();

		int right = mRightAsInfinity ? Integer.MAX_VALUE : getRight();
		int bottom = mBottomAsInfinity ? Integer.MAX_VALUE : getBottom();

		// The comparison uses layout bounds in the parent's coordinates, with both edges
		// inclusive. For example, with left_as_inf and bounds 100 to 200, x = -50 is accepted.
		return left <= x && x <= right && top <= y && y <= bottom;
	}
}
