/*
 * Builds 13 piano-key buttons in code and reports the index of a touched key to a listener. White
 * keys form a row along the bottom, each right of the previous white key. Each black key sits
 * right of the preceding white key, pulled left by half a key width. A key's index i is stored as
 * tag i + 1 and decoded by subtracting 1, giving 0 to 12.
 */
package utw.android.sequencer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class KeyBoardView extends RelativeLayout {

	private static final int MAX_BUTTONS = 13;

	public interface OnKeyboardClickListener
	{
		void onClick(int button); // [0-(MAX_BUTTONS-1)]
	}

	private OnKeyboardClickListener listener = null;
	
	public void setOnKeyboardClickListener(OnKeyboardClickListener listener){
		this.listener= listener;
	}
	
	public KeyBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Read with a null namespace, defaulting to 60. Key height is fixed at 48 pixels.
		int width = attrs.getAttributeIntValue(null, "key_width", 60);

		Button prevWhite = null;
		for(int i = 0; i < MAX_BUTTONS; ++i)
		{
			Button b = new Button(context);
			b.setId(View.generateViewId());
			b.setTag(i + 1);
			b.setOnTouchListener(buttonTouched);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 48);
			if(C.BlackKeys[i % C.BlackKeys.length]) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Index 0 is white in the table, so prevWhite is set before the first black key.
				params.addRule(RelativeLayout.ABOVE, prevWhite.getId());
				params.addRule(RelativeLayout.RIGHT_OF, prevWhite.getId());
				params.leftMargin = -(width>>1); 
			}
			else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				if(prevWhite != null)
					params.addRule(RelativeLayout.RIGHT_OF, prevWhite.getId());
				else
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				prevWhite = b;
			}

			this.addView(b,params);
		}
	}
	
	private final View.OnTouchListener buttonTouched = new View.OnTouchListener() {
	
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN && listener != null)
			{
				listener.onClick((Integer)v.getTag() - 1);
			}
			
			// Returning false lets the button's own touch handling continue.
			return false;
		}
		
	};
}
