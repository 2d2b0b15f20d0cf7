/*
 * Shows a mixer with one row per song track. Each row has a number button that makes the track
 * current in the shared piano-roll view model and closes the dialog, a volume text that opens a
 * numeric entry dialog, a seek bar that writes the volume straight into the track, a lamp for the
 * current track and the instrument name. The volumes at first opening are kept in a bundle so that
 * Restore can put them back, and that bundle, the scroll position and the current track survive
 * recreation. Numeric entry results come back through onActivityResult, keyed by track id, and go
 * through the row's seek bar so the track and the text change together. On dismiss the scroll
 * position goes to the activity, and newInstance takes a scroll position to start from.
 */
package utw.android.sequencer.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.view.dialog.number2.NumberInputDialogFragment;
import utw.android.sequencer.view.pianoroll.PianoRollViewModel;
import utw.midi.InstrumentNames;

public class MixerDialogFragment extends DialogFragment {
	public static final String TAG = "MixerDialogFragment";
	
	private static final String SELECTED_TRACK_ID = "SelectedTrackId";
	private static final String KEY_TRACK_ID = "KEY_TRACK_ID";
	private static final String SCROLL_Y = "ScrollY";
	/**
	 * The bundle under this key maps each track id, as a string, to that track's volume when the
	 * mixer was first opened.
	 */
	private static final String KEY_INITIAL_TRACK_VOLUMES = "InitialTrackVolumes";

	/**
	 * Request code that onActivityResult checks to recognise results from the numeric entry
	 * dialog.
	 */
	private static final int REQ_CODE_NUMBER_INPUT_DIALOG = 0;
	
	private MidSequerActivity mActivity;
	
	/**
	 * One mixer row, inflated into itself from mixer_dialog_row. Every volume change goes through
	 * the seek bar, whose listener updates both the text and the track.
	 */
	private static class TrackParamRow extends RelativeLayout {
		private final Track mTrack;
		private final View mActiveLamp;
		private final Drawable mMixerTrackLampOn;
		private final Drawable mMixerTrackLampOff;
		private final SeekBar mSeekBar;
		
		/**
		 * Moving the seek bar fires its listener, which writes the value into the track, so
		 * Restore, Reset and numeric entry all go through here.
		 */
		void setVolume(int value) {
			mSeekBar.setProgress(value);
		}
		
		void setLampState(boolean active) {
			mActiveLamp.setBackground((active ? mMixerTrackLampOn : mMixerTrackLampOff));
		}
		
		TrackParamRow(final Context context, final MixerDialogFragment fragment, PianoRollViewModel model, final Track track) {
			super(context);

			LayoutInflater.from(context).inflate(R.layout.mixer_dialog_row, this);

			mTrack = track;

			Resources res = context.getResources();
			mMixerTrackLampOn = res.getDrawable(R.drawable.mixer_track_lamp_on);
			mMixerTrackLampOff = res.getDrawable(R.drawable.mixer_track_lamp_off);
			
			// 認識番号
			Button button = (Button)findViewById(R.id.listButton);
			button.setText("" + (track.id+1)); // trackIdは0開始、表示上は1開始
			button.setTag(track.id);
			// Changes the current track through the view model and closes the mixer.
			button.setOnClickListener(v -> {
                // activityを経由しない
                model.setCurrentTrackId(track.id);
                fragment.dismiss();
            });
			
			final TextView txtVolume = (TextView)findViewById(R.id.mixer_dialog_row_text);
			// Reserves the width of three digits so the row does not shift as the value moves
			// between 0 and 127.
			txtVolume.setMinimumWidth(Math.round(txtVolume.getPaint().measureText("000")));
			// Opens a numeric entry dialog with range 0 to 127, the track default and the current
			// volume. The bundle carries the track id so onActivityResult can find the row.
			txtVolume.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putInt(KEY_TRACK_ID, track.id);
                DialogFragment dialog = NumberInputDialogFragment.newInstance(
                        fragment,
                        REQ_CODE_NUMBER_INPUT_DIALOG,
                        "Track " + (track.id + 1) + " volume (0-127)",
                        127, 0, Track.DEFAULT_VOLUME,
                        track.getVolume(), b);
                dialog.show(fragment.getFragmentManager(), null);
            });
			
            mActiveLamp = findViewById(R.id.mixer_dialog_row_lamp);

			// ボリューム
			mSeekBar = (SeekBar)findViewById(R.id.mixer_dialog_row_seekbar);
            // progress comes from the track, not from saved view state
            mSeekBar.setSaveEnabled(false);
            // The progress is set before the listener is attached, so this does not write back
            // into the track, and the text is filled in by hand further down.
            mSeekBar.setProgress(track.getVolume());
			mSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            txtVolume.setText("" + progress);
                            // The track changes as soon as the bar moves, with no cancel step;
                            // only the Restore button brings back the earlier volumes.
                            track.setVolume(progress);
                        }
                    });

			txtVolume.setText(""+mSeekBar.getProgress());
			
			// Instrumentの名前
			TextView txtInstName = (TextView)findViewById(R.id.mixer_dialog_instrument_name);
            // Uses the program number as an index into the GM name table for every track except id
            // 9, which shows "(drums)".
            txtInstName.setText( track.id != 9
                    ? InstrumentNames.gmInstruments[track.getProgramChange()].description()
                    : "(drums)");
		}
	}
	
	private int mSelectedTrackId;
	private Bundle mInitialTrackVolumes;
	/**
	 * Rows are added in track order from 0, so list index i is the row of track i;
	 * onActivityResult depends on this.
	 */
	private final List<TrackParamRow> mTrackParamRows = new ArrayList<>();
	private ScrollView mScrollView;
	/**
	 * A scroll position still waiting to be applied, used once after layout and then cleared to 0.
	 */
	private int mScrollY = 0;

	public static MixerDialogFragment newInstance(int scrollY) {
        MixerDialogFragment f = new MixerDialogFragment();

        Bundle b = new Bundle();
        // The literal is the same string as SCROLL_Y, which onCreateDialog reads from the
        // arguments.
        b.putInt("ScrollY", scrollY);
        f.setArguments(b);

        return f;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
        final View titleView = inflater.inflate(R.layout.mixer_dialog_title, null);
		
		View view = inflater.inflate(R.layout.mixer_dialog, null);

		LinearLayout panel = (LinearLayout)view.findViewById(R.id.mixer_dialog_panel);

		// The activity is taken from the context here, since this fragment does not override
		// onAttach.
		mActivity = (MidSequerActivity)context;
		final Song song = mActivity.getSong();
		final PianoRollViewModel model = ViewModelProviders.of(mActivity).get(PianoRollViewModel.class);
		
		// Saved state wins over the arguments. It brings back the volume bundle from the first
		// opening, so Restore still goes back to the volumes from before the recreation.
		if (savedInstanceState != null) {
			mScrollY = savedInstanceState.getInt(SCROLL_Y, 0);
			mSelectedTrackId = savedInstanceState.getInt(SELECTED_TRACK_ID, 0);
			mInitialTrackVolumes = savedInstanceState.getBundle(KEY_INITIAL_TRACK_VOLUMES);
		} else {
			Bundle args = getArguments();
			if (args != null) {
				mScrollY = args.getInt(SCROLL_Y, 0);
			}

			mSelectedTrackId = model.getCurrentTrackId();
			mInitialTrackVolumes = new Bundle();
		}
		
		// Adds a 4-pixel black border and then one row for each track, from 0 up to
		// Song.MAX_TRACKS - 1.
		for (int i=0; i<Song.MAX_TRACKS; i++) {
			View mixerDialogRowBorder = new View(context);
			mixerDialogRowBorder.setBackgroundColor(Color.BLACK);
	        mixerDialogRowBorder.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT, 4));
	        panel.addView(mixerDialogRowBorder);
	        
	        Track track = song.getTrack(i);
	        
	        TrackParamRow row = new TrackParamRow(context, this, model, track);
	        row.setLampState(i == mSelectedTrackId);
	        mTrackParamRows.add(row);
	        
	        panel.addView(row);
	        
	        // Volumes are recorded only on a fresh creation, so a recreation keeps the original
	        // values.
	        if (savedInstanceState == null) {
				mInitialTrackVolumes.putInt(""+track.id, track.getVolume());
	        }
		}
		
		titleView.findViewById(R.id.mixer_dialog_restore_button).setOnClickListener(v -> {
            for (TrackParamRow r : mTrackParamRows) {
                // Only tracks that have a recorded volume are restored; any others keep their
                // current value.
                if (mInitialTrackVolumes.containsKey("" + r.mTrack.id)) {
                    r.setVolume(mInitialTrackVolumes.getInt("" + r.mTrack.id));
                }
            }
        });
		
		titleView.findViewById(R.id.mixer_dialog_reset_button).setOnClickListener(v -> {
            for (TrackParamRow r : mTrackParamRows) {
                // The default volume is also the default shown by the numeric entry dialog.
                r.setVolume(Track.DEFAULT_VOLUME);
            }
        });
		
		mScrollView = (ScrollView)view;
		// Scrolling before layout has no effect, so it waits for a layout pass. With mScrollY 300
		// the first pass scrolls to 300 and clears it, so later layouts do not jump back.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    if (mScrollY != 0) {
                        mScrollView.scrollTo(0, mScrollY);
                        mScrollY = 0;
                    }
                });
		
		return new AlertDialog.Builder(getContext()).setCustomTitle(titleView).setView(view).create();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();

        final float widthFactor = 0.84f;
        final float heightFactor = 0.8f;

        // サイズ指定
        int orientation = context.getResources().getConfiguration().orientation;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        int width = WindowManager.LayoutParams.MATCH_PARENT, height = WindowManager.LayoutParams.MATCH_PARENT;
        // In landscape the width is 84% of the display and the height fills; in portrait the
        // height is 80%, e.g. 1920 px gives 1536. For any other orientation both fill the screen.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = Math.round(size.x * widthFactor);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = Math.round(size.y * heightFactor);
        }
        getDialog().getWindow().setLayout(width, height);
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Gives the activity the current scroll position when the dialog closes.
		mActivity.setMixerDialogScrollY(mScrollView.getScrollY());
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The live scroll position is saved rather than mScrollY, which is cleared once applied.
        outState.putInt(SCROLL_Y, mScrollView.getScrollY());
        outState.putInt(SELECTED_TRACK_ID, mSelectedTrackId);
        outState.putBundle(KEY_INITIAL_TRACK_VOLUMES, mInitialTrackVolumes);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQ_CODE_NUMBER_INPUT_DIALOG) {

            // Results with no owner bundle, no track id or no value are ignored.
            Bundle b = data.getBundleExtra("OWNER_INFO");
            if (b == null || !b.containsKey(KEY_TRACK_ID))
                return;
            if (!data.hasExtra("VALUE"))
                return;

            // ボリューム
            int trackId = b.getInt(KEY_TRACK_ID, 0);
            int value = data.getIntExtra("VALUE", 0);
            // The track id indexes the row list directly, and setVolume updates the bar, the text
            // and the track.
            mTrackParamRows.get(trackId).setVolume(value);
		}
	}
}
