/*
 * Touch-driven menu that picks its HudMenuItem children by position. Down and move events hit-test
 * the items and mark the first one that contains the point as selected. The listener is told only
 * when that item's child index differs from the last one reported. An up event hides the menu.
 * mSelectedIndex is not reset by hide or showWithAnim, so touching the same item after reopening
 * reports nothing.
 */
package utw.android.sequencer.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import utw.android.midsequer.R;

/**
 * 水平のHUDメニュー。<br />
 * タッチもしくはドラッグした項目がアクティブになる。<br />
 * UIのサイズはアイテム数と選択用の(touch hit用の)余白を想定している。<br />
 *
 */
public class HorizontalHudMenuView extends RelativeLayout {
	
	public interface OnItemSelectedListener{
		void onItemSelected(HorizontalHudMenuView menu, HudMenuItem selected, int itemIndex);
	}

	private Animation mShowAnim;
	private Animation mHideAnim;
	private OnItemSelectedListener mListener;
	/**
	 * -1 means nothing has been reported yet. The index counts all children, not only menu items.
	 */
	private int mSelectedIndex = -1;
	
	public void setOnItemSelectedListener(OnItemSelectedListener l)
	{
		mListener = l;
	}
	
	public HorizontalHudMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mShowAnim = AnimationUtils.loadAnimation(context, R.anim.horizontal_hud_menu_show);
		mHideAnim = AnimationUtils.loadAnimation(context, R.anim.ui_fade_out);
	}

	public void setMenuItemTypeface(Typeface typeface) {
		for(int i = 0, c = getChildCount(); i < c; ++i)
		{
			View child = getChildAt(i);
			if(child instanceof HudMenuItem) {
				((HudMenuItem) child).setTypeface(typeface);
			}
		}
	}
	
	public void selectMenuItem(int menuItemId) {
		for(int i = 0, c = getChildCount(); i < c; ++i)
		{
			View child = getChildAt(i);
			if(child instanceof HudMenuItem) {
				HudMenuItem menuItem = (HudMenuItem) child;
				// Selects by view id. It does not update mSelectedIndex or call the listener.
				menuItem.setSelected(menuItem.getId() == menuItemId);
			}
		}
	}

	public void hide() {
		this.startAnimation(mHideAnim);
		this.setVisibility(View.INVISIBLE);
	}

	public void showWithAnim() {
		this.startAnimation(mShowAnim);
		this.setVisibility(View.VISIBLE);
	}

	public void onMove(float x, float y) {
		HudMenuItem focus = null;
		int itemIndex = -1;
		for(int i = 0, c = getChildCount(); i < c; ++i)
		{
			View child = getChildAt(i);
			if(child instanceof HudMenuItem) {
				HudMenuItem menuItem = (HudMenuItem) child;
				// Only the first item that contains the point wins, since items with unbounded
				// edges can overlap.
				if(focus == null && menuItem.contains(x, y)) {
					focus = menuItem;
					itemIndex = i;
				}
			// Each menu item is cleared here, the focused one included; it is selected again
			// below. Other children are left alone.
			child.setSelected(false);
			}
		}
		
		// When the point hits no item, all items end up deselected, but mSelectedIndex keeps its
		// old value and the listener is not called.
		if(focus != null) {
			focus.setSelected(true);
			updateSelectedItem(focus, itemIndex);
		}
	}

	/**
	 * The coordinates are ignored; the gesture always ends by hiding the menu.
	 */
	public boolean onActionUp(float x, float y) {
		hide();
		return true;
	}

	protected void updateSelectedItem(HudMenuItem selected, int index) {
		if(mSelectedIndex != index) {
			mSelectedIndex = index;
			if(mListener != null) {
				mListener.onItemSelected(this, selected, index);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			onMove(event.getX(), event.getY());
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			onMove(event.getX(), event.getY());
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			return onActionUp(event.getX(), event.getY());
		}
		
		// Other actions fall through to the default handling.
		return super.onTouchEvent(event);
	}
}
