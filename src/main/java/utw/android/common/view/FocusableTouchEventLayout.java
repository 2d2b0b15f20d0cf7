package utw.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layout a touch-editing pane is built on; its children are placed by RelativeLayout rules
 * in the layout the pane inflates into it.
 */
public class FocusableTouchEventLayout extends RelativeLayout {
    /**
     * This two-argument constructor is the one that layout inflation calls.
     */
    public FocusableTouchEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
