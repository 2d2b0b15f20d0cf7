/*
 * Builds the piano-roll locator toolbar: it inflates its layout, wires four jump buttons and the
 * undo and redo buttons to the base pane and its song editor, and dims every button while the
 * flick locator is being touched. Construction only wires listeners. setBasePane must run before
 * any button is pressed, because each click handler reads mPane at click time. setBasePane also
 * passes the pane to the flick locator and keeps undo and redo enabled only while the workspace
 * history has entries to undo or redo.
 */
package utw.android.sequencer.view.pianoroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import utw.android.midsequer.R;

public class PianoRollLocatorToolsView extends ConstraintLayout {
    private Button mUndoButton;
    private Button mRedoButton;
    private PianoRollFlickLocatorFrame mFlickLocator;
    private PianoRollBasePane mPane;

    public PianoRollLocatorToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Stores the pane, passes it to the flick locator, and observes the history stack info with
     * the pane's activity as lifecycle owner. For example, undoSize 0 and redoSize 2 leave undo
     * disabled and redo enabled.
     */
    void setBasePane(PianoRollBasePane pane) {
        mPane = pane;
        mFlickLocator.setBasePane(mPane);
        mPane.getWorkSpace().getHistoryStackInfo().observe(mPane.mActivity, info -> {
            mUndoButton.setEnabled(info.undoSize > 0);
            mRedoButton.setEnabled(info.redoSize > 0);
        });
    }

    private void init(Context context) {
        // In the layout editor preview, inflation, asset fonts and listeners are all skipped, so
        // the child fields stay null.
        if (isInEditMode()) return;
        // Inflating with this as root attaches the layout's views to this view, so the lookups
        // below search this view's children.
        ConstraintLayout base = (ConstraintLayout)LayoutInflater.from(context).inflate(R.layout.pianoroll_locator_tools_view2, this);
        mFlickLocator = (PianoRollFlickLocatorFrame)base.findViewById(R.id.pianoroll_flick_locater);
        if (mPane != null) {
            mFlickLocator.setBasePane(mPane);
        }
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "mdsq.ttf");
        Typeface historyTypeface = Typeface.createFromAsset(getResources().getAssets(), "history.ttf");
        ArrayList<Button> buttons = new ArrayList<>();
        Button button = base.findViewById(R.id.locator_tools_jump_head_button);
        button.setTypeface(typeface);
        button.setOnClickListener(v-> mPane.jumpToHead());
        buttons.add(button);
        button = base.findViewById(R.id.locator_tools_prev_bar_button);
        button.setTypeface(typeface);
        button.setOnClickListener(v-> mPane.jumpPrevMeasure());
        buttons.add(button);
        button = base.findViewById(R.id.locator_tools_next_bar_button);
        button.setTypeface(typeface);
        button.setOnClickListener(v-> mPane.jumpNextMeasure());
        buttons.add(button);
        button = base.findViewById(R.id.locator_tools_jump_last_button);
        button.setTypeface(typeface);
        button.setOnClickListener(v-> mPane.jumpLast());
        buttons.add(button);
        mUndoButton = base.findViewById(R.id.locator_tools_undo_button);
        mUndoButton.setTypeface(historyTypeface);
        mUndoButton.setOnClickListener(v -> mPane.getSong().getEditor().undo());
        buttons.add(mUndoButton);
        mRedoButton = base.findViewById(R.id.locator_tools_redo_button);
        mRedoButton.setTypeface(historyTypeface);
        mRedoButton.setOnClickListener(v -> mPane.getSong().getEditor().redo());
        buttons.add(mRedoButton);
        // Consumes every touch on the two guard areas so those touches never reach views beneath
        // them.
        View.OnTouchListener guard = (v, event) -> true;
        base.findViewById(R.id.locator_tools_left_guard).setOnTouchListener(guard);
        base.findViewById(R.id.locator_tools_right_guard).setOnTouchListener(guard);
        // Shared by all six buttons: pressing the flick locator fades them from full opacity to
        // 0.4 over 200 ms, and lifting reverses the fade back to 1.0.
        final ValueAnimator buttonsAlpha = ValueAnimator.ofFloat(1.0f, 0.4f);
        buttonsAlpha.setDuration(200);
        mFlickLocator.setOnTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                buttonsAlpha.start();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                buttonsAlpha.reverse();
            }
        });
        buttonsAlpha.addUpdateListener(anim -> {
            float alpha = (float)anim.getAnimatedValue();
            for (Button b : buttons) b.setAlpha(alpha);
        });
    }
}
