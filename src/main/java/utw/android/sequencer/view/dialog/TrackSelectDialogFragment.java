/*
 * Shows a single-choice list of the song's tracks, each row pairing a track name with the
 * instrument chosen by its program change, and makes the tapped row the piano roll's current
 * track. The host activity is captured on attach and cleared on detach, and it supplies both the
 * song and the piano-roll view model, so onCreateDialog needs the fragment attached to a
 * MidSequerActivity. Rows are maps that SimpleAdapter binds to the two text views of each list
 * item, and a row's index doubles as its track id.
 */
package utw.android.sequencer.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.pianoroll.PianoRollViewModel;
import utw.android.sequencer.view.provisional.TrackNames;
import utw.midi.InstrumentNames;

public class TrackSelectDialogFragment extends DialogFragment {

    public static TrackSelectDialogFragment newInstance() {
        return new TrackSelectDialogFragment();
    }

    /**
     * Both keys must match the from-array given to SimpleAdapter, so that each map value lands in
     * text1 or text2.
     */
    private static final String KEY_TRACK_NAME = "tn";  // track names
    private static final String KEY_INST_NAME = "in";   // instrument names

    private Map<String, ?> createItem(String trackName, String instName) {
        Map<String, Object> item = new HashMap<>();
        item.put(KEY_TRACK_NAME, trackName);
        item.put(KEY_INST_NAME, instName);
        return item;
    }

    private MidSequerActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MidSequerActivity.
        mActivity = (MidSequerActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        final PianoRollViewModel pianoRollViewModel = mActivity.getPianoRollViewModel();

        int currentTrack = pianoRollViewModel.getCurrentTrackId();

        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.track_select_dialog, null);

        ListView listView = contentView.findViewById(R.id.track_name_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Position i is used directly as the track id, which holds because rows are added in track
        // order starting at 0; dismissing right away means no OK button is needed.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            pianoRollViewModel.setCurrentTrackId(i);
            dismiss();
        });

        List<Map<String, ?>> list = new ArrayList<>();
        Song song = mActivity.getSong();
        for (int trackno = 0; trackno < Song.MAX_TRACKS; trackno++) {
            // The program change indexes the instrument table below, so a value outside the
            // array's range would throw ArrayIndexOutOfBoundsException.
            int progChange = song.getTrack(trackno).getProgramChange();

            String instName;
            // For this track the program change is never looked up.
            if (trackno == 9) {  // drum track
                instName = "(drums)";
            }
            else {
                instName = InstrumentNames.gmInstruments[progChange].description();
            }

            Map<String, ?> item = createItem(TrackNames.names[trackno], instName);
            list.add(item);
        }
        ListAdapter adapter = new SimpleAdapter(getContext(),
                list,
                R.layout.track_select_list_item,
                new String[]{KEY_TRACK_NAME, KEY_INST_NAME},
                new int[]{android.R.id.text1, android.R.id.text2});

        listView.setAdapter(adapter);

        // Checking the current track's row highlights it in single-choice mode; this runs after
        // setAdapter so that the row exists.
        listView.setItemChecked(currentTrack, true);

        // Only Cancel is offered, because a selection is made by tapping a row.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.track_select_strings_title)
                .setView(contentView)
                .setNegativeButton(context.getText(android.R.string.cancel), null)
                .create();
    }

}
