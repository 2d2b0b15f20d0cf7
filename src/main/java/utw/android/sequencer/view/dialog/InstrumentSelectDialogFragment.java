/*
 * Shows a dialog that picks the program of one song track and lets the user hear each pick, but
 * changes the track itself only when OK is pressed. newInstance puts the track id in the
 * arguments, and onCreateDialog reads it, fetches the track from the host activity's song and
 * wires the selector so that each pick is sent to the track's channel and preview notes play on
 * it. mInitialProgramChange, mSelectedProgramChange and mIsCommitted are shared by the OK handler
 * and the lifecycle callbacks. onResume re-sends a pending pick, and onStop sends either the
 * committed pick or the track's original program. A nested dialog lists instrument categories and
 * hands the chosen index back through updateCategory.
 */
package utw.android.sequencer.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.view.TrackSettingsInstrumentSelector;
import utw.midi.InstrumentNames;

public class InstrumentSelectDialogFragment extends DialogFragment {
	
	/**
	 * The track id goes into the arguments bundle rather than a field, so it is still there when
	 * the framework recreates the fragment.
	 */
	public static InstrumentSelectDialogFragment newInstance(int trackId) {
		InstrumentSelectDialogFragment f = new InstrumentSelectDialogFragment();
		
		Bundle b = new Bundle();
		b.putInt(KEY_TRACK_ID, trackId);
		f.setArguments(b);
		
		return f;
	}
	
	/**
	 * KEY_TRACK_ID is used both in the arguments and in the saved state, and onCreateDialog and
	 * onViewStateRestored read it from those two places.
	 */
	private static final String KEY_PC = "SELECTED_PROGRAM_CHANGE";
	private static final String KEY_TRACK_ID = "TRACK_ID";

	private TrackSettingsInstrumentSelector mInstrumentSelector;
	/**
	 * The track's program at attach time, and the one that onStop sends back when the dialog was
	 * not confirmed.
	 */
	private int mInitialProgramChange = 0;
	/**
	 * The latest pick from the selector; OK writes it into the track.
	 */
	private int mSelectedProgramChange = 0;
	private int mTargetTrackId;
	private Track mTargetTrack;
	/**
	 * Set only by the OK button and cleared by attachTrack; onStop reads it to choose which
	 * program to send.
	 */
	private boolean mIsCommitted = false;
	/**
	 * Set in onAttach and cleared in onDetach; the selector callbacks and the lifecycle methods
	 * send MIDI through it.
	 */
	private MidSequerActivity mActivity;
	
	/**
	 * Both the initial and the selected program start at the track's current program, and the flag
	 * is cleared, so a freshly attached dialog means "no change". It uses mInstrumentSelector, so
	 * it can run only after onCreateDialog has looked the selector up.
	 */
	private void attachTrack(Track track) {
		mIsCommitted = false;
		mTargetTrack = track;
		mInitialProgramChange = track.getProgramChange();
		mInstrumentSelector.setProgramChange(mInitialProgramChange);
		mSelectedProgramChange = mInitialProgramChange;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MidSequerActivity, or this cast throws ClassCastException.
		mActivity = (MidSequerActivity)context;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Falls back to track 0 if the arguments carry no id.
		mTargetTrackId = getArguments().getInt(KEY_TRACK_ID, 0);
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        final View dialogView = inflater.inflate(R.layout.track_settings_dialog, null);

        // set up the instrument selector
        mInstrumentSelector = (TrackSettingsInstrumentSelector)dialogView.findViewById(R.id.track_settings_dialog_instrument_selector);
        mInstrumentSelector.setOnInstrumentChangedListener(new TrackSettingsInstrumentSelector.OnInstrumentChangedListener() {
            @Override
            public void onInstrumentChange(int programChange) {
                // The pick is recorded even when no track is attached, but it is sent to a channel
                // only when there is one.
                mSelectedProgramChange = programChange;
                if (mTargetTrack != null) {
                    mActivity.sendProgramChange(mTargetTrack.getChannel(), programChange);
                }
            }

            @Override
            public void onPreviewBegin(int note) {
                if (mTargetTrack != null) {
                    // Starts the preview note at velocity 100; onPreviewEnd ends it by sending the
                    // same note with velocity 0.
                    mActivity.noteOn(mTargetTrack, note, 100);
                }
            }

            @Override
            public void onPreviewEnd(int note) {
                if (mTargetTrack != null) {
                    mActivity.noteOn(mTargetTrack, note, 0);
                }
            }
        });

        // The track is attached before the saved pick is read back because attachTrack overwrites
        // mSelectedProgramChange with the track's own program.
        attachTrack(mActivity.getSong().getTrack(mTargetTrackId));
        if (savedInstanceState != null) {
            // This dialog fragment has no view of its own, so onViewStateRestored isn't called:
            // the pick made before a recreation is taken back here.
            mSelectedProgramChange = savedInstanceState.getInt(KEY_PC, mInitialProgramChange);
        }
        
        // set dialog
        updateView();
        // Cancel has no listener, so mIsCommitted stays false and onStop sends the initial program
        // again.
        return new AlertDialog.Builder(getContext())
         .setTitle(R.string.instrument_select_string_title)
         .setView(dialogView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
         	public void onClick(DialogInterface dialog, int whichButton){
             	// The pick is written into the track only here, and mIsCommitted tells onStop to
             	// keep it on the channel.
             	if (mTargetTrack != null) {
                     mTargetTrack.setProgramChange(mSelectedProgramChange);
                     mIsCommitted = true;

                 }
         	}
         })
         .setNegativeButton(android.R.string.cancel, null)
         .create();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists only after the dialog is created, so the full-width layout is
        // applied in onStart rather than in onCreateDialog.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // preview
        if (mInitialProgramChange != mSelectedProgramChange) {
            // Re-sends a pick that has not been committed so the channel plays it again after
            // returning, e.g. initial 0 and selected 24 sends 24.
            mActivity.sendShortMessage(mTargetTrack.getChannel(), 192, mSelectedProgramChange);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel or apply
        int programChangeToApply = (mIsCommitted ? mSelectedProgramChange : mInitialProgramChange);
        // With initial 0 and selected 24, OK leaves 24 on the channel and Cancel or dismissal
        // sends 0.
        mActivity.sendShortMessage(mTargetTrack.getChannel(), 192, programChangeToApply);
    }
	
	@Override
	public void onDestroy() {
		// Releases the track; the selector callbacks check it for null before sending anything.
		mTargetTrack = null;
		super.onDestroy();
	}
	
	/**
     * Show the selector, or hide it when there is no target track
     * or the target track is the drum track.
     */
    private void updateView() {
        // Track id 9 is the drum track, as the mixer's "(drums)" label also treats it, so it gets
        // no instrument selector.
        if (mTargetTrack == null || mTargetTrack.id == 9) {
            mInstrumentSelector.setVisibility(View.GONE);
        } else {
            mInstrumentSelector.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pick and the track id are stored so that both onCreateDialog and onViewStateRestored
        // can rebuild the same state.
        outState.putInt(KEY_PC, mSelectedProgramChange);
        outState.putInt(KEY_TRACK_ID, mTargetTrackId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the track id from saved state and falls back to 0, then attaches that track
            // again.
            mTargetTrackId = savedInstanceState.getInt(KEY_TRACK_ID, 0);
            attachTrack(mActivity.getSong().getTrack(mTargetTrackId));
            // attachTrack makes the track's own program the one to restore on Cancel; the pick
            // made before the recreation stays the one that OK commits.
            mSelectedProgramChange = savedInstanceState.getInt(KEY_PC, 0);
        }
    }

	/**
	 * This fragment is passed as the target so that the category dialog can report back to
	 * updateCategory.
	 */
	public void showCategorySelectDialog() {
		CategorySelectDialogFragment newFragment = CategorySelectDialogFragment.newInstance(this);
		newFragment.show(getFragmentManager(), CategorySelectDialogFragment.TAG);
	}

	/**
	 * i is the list row minus one, so -1 stands for the "- All -" row and 0 onward for
	 * InstrumentNames.categoryNames; the value is passed unchanged to the selector.
	 */
	void updateCategory(int i){
		mInstrumentSelector.setCategory(i);
	}

	/**
	 * Lists "- All -" followed by the category names. Tapping a row calls the target fragment's
	 * updateCategory and closes the list.
	 */
	public static class CategorySelectDialogFragment extends DialogFragment {
		public static final String TAG = "CategorySelectDialogFragment";

		public static CategorySelectDialogFragment newInstance(Fragment targetFragment) {
			CategorySelectDialogFragment f = new CategorySelectDialogFragment();
			// The request code is unused; the target fragment is the only way the pick gets back.
			f.setTargetFragment(targetFragment, 0);

			return f;
		}

		/**
		 * Builds each row in code as a LinearLayout holding one centred TextView, and caches the
		 * TextView in the row's tag.
		 */
		private static class CategoryNamesAdapter extends BaseAdapter {
			private static class ViewHolder {
				TextView textView;
			}

			private final String[] array;
			private Context context;

			CategoryNamesAdapter(Context context, String[] array) {
				this.array = array;
				this.context = context;
			}

			@Override
			public int getCount() {
				return this.array.length;
			}

			@Override
			public Object getItem(int position) {
				return this.array[position];
			}

			@Override
			public long getItemId(int position) {
				// The position serves as the id because the array never changes after
				// construction.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String category = (String)this.getItem(position);

				CategoryNamesAdapter.ViewHolder viewHolder;

				// Builds a new row only when no recycled one is offered; a recycled row gets its
				// TextView back from the tag.
				if (convertView == null) {
					convertView = new LinearLayout(this.context);
					viewHolder = new CategoryNamesAdapter.ViewHolder();
					viewHolder.textView = new TextView(this.context);
					viewHolder.textView.setTextSize(18.0f);
					viewHolder.textView.setTextColor(
							this.context.getResources().getColor(R.color.listmenu_textcolor));
					viewHolder.textView.setGravity(Gravity.CENTER);
					((ViewGroup)convertView).addView(viewHolder.textView);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (CategoryNamesAdapter.ViewHolder)convertView.getTag();
				}

				viewHolder.textView.setText(category);

				return convertView;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Context context = this.getContext();

			// One slot longer than the category list so that index 0 can hold the "- All -" entry
			// and the categories shift up by one.
			String[] categoryNames = new String[InstrumentNames.categoryNames.length + 1];
			categoryNames[0] = "- All -";
			System.arraycopy(
					InstrumentNames.categoryNames, 0,
					categoryNames, 1, InstrumentNames.categoryNames.length);

			CategoryNamesAdapter adapter = new CategoryNamesAdapter(context, categoryNames);

			return new AlertDialog.Builder(context).
					setTitle(R.string.instrument_select_category_select_dialog_title).
					setAdapter(adapter, (dialog, which) -> {
						InstrumentSelectDialogFragment fragment = (InstrumentSelectDialogFragment)this.getTargetFragment();
						// Undoes the shift: row 0 gives -1 for all categories, and row 3 gives
						// category index 2.
						fragment.updateCategory(which - 1);
					}).
					setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel()).
					create();
		}
	}

}
