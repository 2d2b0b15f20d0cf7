/*
 * Builds a dialog entirely in code: a radio group with one button for each track up to
 * Song.MAX_TRACKS. Each button is labelled and identified by its zero-based track index. Nothing
 * here reads back the selection.
 */
package utw.android.sequencer.view.provisional;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import utw.android.sequencer.model.Song;

public class TrackSelectDialogProvisional extends Dialog {

    public TrackSelectDialogProvisional(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        // One params object is shared by the root, the group and every button: full width, with
        // height wrapping the content.
        ViewGroup.LayoutParams matchMatchLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        root.setLayoutParams(matchMatchLayoutParams);
        setContentView(root);

        RadioGroup trackSelector = new RadioGroup(context);
        trackSelector.setLayoutParams(matchMatchLayoutParams);

        root.addView(trackSelector);

        for (int i = 0; i < Song.MAX_TRACKS; i++) {
            RadioButton trackRadioButton = new RadioButton(context);
            trackRadioButton.setLayoutParams(matchMatchLayoutParams);
            if (i == 9) {
                // drum track
                trackRadioButton.setText("Track"+i+"(drum)");
            } else {
                trackRadioButton.setText("Track"+i);
            }
            // The view id equals the track index, so the group's checked id maps straight to a
            // track number, starting at 0.
            trackRadioButton.setId(i);
            trackSelector.addView(trackRadioButton);
        }
    }
}
