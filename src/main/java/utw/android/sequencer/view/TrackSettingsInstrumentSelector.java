/*
 * Shows a single-choice list of General MIDI instruments, optionally narrowed to one category
 * picked through a dialog opened by the category button, and reports picks and preview presses to
 * one OnInstrumentChangedListener. setCategory refills the adapter from the category's
 * InstrumentNames array, then selectInstrumentList checks the row whose program equals mPgm, so
 * mPgm, mCurrentIndex and mInstrumentNames must be kept in step. Only a row click fires
 * onInstrumentChange; the setters do not notify.
 */
package utw.android.sequencer.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import utw.android.midsequer.R;
import utw.android.sequencer.view.dialog.InstrumentSelectDialogFragment;
import utw.midi.InstrumentNames;

public class TrackSettingsInstrumentSelector extends RelativeLayout {
    public interface OnInstrumentChangedListener {
        void onInstrumentChange(int pgm);
        void onPreviewBegin(int noteNo);
        void onPreviewEnd(int noteNo);
    }

    private static final String KEY_PARENT = "Parent";
    private static final String KEY_CATEGORY = "Category";
    private static final String KEY_CURRENT_INDEX = "CurrentIndex";
    private static final String KEY_PROGRAM_CHANGE = "ProgramChange";

    /**
     * Negative means all GM instruments; otherwise an index into InstrumentNames.categoryNames.
     */
    private int mCategory;
    /**
     * Checked row in mInstrumentNames, -1 for none; mPgm holds that row's program and is the key
     * used to find the row again.
     */
    private int mCurrentIndex = -1;
    private int mPgm;

    private Button mCategorySelectButton;
    private ListView mInstrumentList;
    private ArrayAdapter<InstrumentNames> mInstAdapter;

    private InstrumentNames[] mInstrumentNames = InstrumentNames.gmInstruments;
    private OnInstrumentChangedListener mListener;

    public TrackSettingsInstrumentSelector(Context context) {
        super(context);
        init(context);
    }

    public TrackSettingsInstrumentSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnInstrumentChangedListener(OnInstrumentChangedListener listener) {
        mListener = listener;
    }

    /**
     * Swaps the array, resets mCurrentIndex to -1 and refills the adapter, then relabels the
     * button and re-checks the row for the existing mPgm. If mPgm is not in the new category, no
     * row is checked and the index stays -1.
     */
    public void setCategory(int category) {
        mCategory = category;

        mInstrumentNames = (category < 0)
                ? InstrumentNames.gmInstruments
                : InstrumentNames.fromCategory(category)
                ;

        mCurrentIndex = -1;

        mInstAdapter.clear();

        // Bulk addAll needs API 11; older versions add the entries one by one with the same
        // result.
        if (11 <= Build.VERSION.SDK_INT) {
            mInstAdapter.addAll(mInstrumentNames);
        } else {
            for (final InstrumentNames instName : mInstrumentNames) {
                mInstAdapter.add(instName);
            }
        }

        mInstAdapter.notifyDataSetChanged();

        // Drops the old checked position, which would otherwise highlight a row of the new list.
        mInstrumentList.clearChoices();
        updateCategorySelectButton();
        selectInstrumentList();
    }

    /**
     * Copies the program at mCurrentIndex into mPgm and notifies; an out-of-range index such as -1
     * changes nothing.
     */
    private void updateState() {
        if (0 <= mCurrentIndex && mCurrentIndex < mInstrumentNames.length) {
            mPgm = mInstrumentNames[mCurrentIndex].program;

            if (mListener != null) {
                mListener.onInstrumentChange(mPgm);
            }
        }
    }

    private void updateCategorySelectButton() {
        // A negative category gets the all-instruments label; otherwise categoryNames must have an
        // entry at mCategory.
        final String categoryName = (mCategory < 0) ? "- All -" : InstrumentNames.categoryNames[mCategory];

        mCategorySelectButton.setText(categoryName);
    }

    /**
     * mPgm is set before setCategory so its selection step finds this program inside its own
     * category; pgm must index gmInstruments or the lookup throws.
     */
    public void setProgramChange(final int pgm) {
        mPgm = pgm;

        setCategory(InstrumentNames.gmInstruments[pgm].category);
        selectInstrumentList();
    }

    /**
     * The first row whose program equals mPgm wins; with no match mCurrentIndex keeps its previous
     * value. The getCount check keeps setItemChecked inside the list's real size.
     */
    private void selectInstrumentList() {
        for (int i = 0; i < mInstrumentNames.length; ++i) {
            if (mInstrumentNames[i].program == mPgm) {
                mCurrentIndex = i;
                break;
            }
        }

        if (mCurrentIndex >= 0 && mCurrentIndex < mInstrumentList.getCount()) {
            mInstrumentList.setItemChecked(mCurrentIndex, true);
        }
    }

    private void init(Context context) {
        final View rootLayout = inflate(context, R.layout.track_settings_instrument_selector, this);

        //
        // Category selection div.
        //
        mCategorySelectButton = rootLayout.findViewById(R.id.track_settings_instrument_select_category_button);
        mCategorySelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an AppCompatActivity holding an
                // InstrumentSelectDialogFragment under the lookup tag, else the cast fails or the
                // fragment is null.
                final AppCompatActivity activity = (AppCompatActivity) getContext();
                final InstrumentSelectDialogFragment f = instrumentSelectDialogFragment(activity);

                f.showCategorySelectDialog();
            }
        });

        //
        // Instrument list.
        //
        mInstAdapter = new InstrumentListArrayAdapter(
                context,
                R.layout.small_list_item,
                android.R.id.text1
        );
        mInstrumentList = rootLayout.findViewById(R.id.track_settings_instrument_list);
        mInstrumentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mInstrumentList.setAdapter(mInstAdapter);
        mInstrumentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-clicking the checked row is ignored, so onInstrumentChange fires only when
                // the selection moves.
                if (position >= 0 && mCurrentIndex != position) {
                    mCurrentIndex = position;
                    updateState();
                }
            }
        });

        //
        // Instrument preview.
        //
        final OnTouchListener previewTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Each preview button's tag must be a String integer counted in octaves from note
                // 60: tag "1" gives 72, tag "-1" gives 48.
                final int noteNo = 60 + Integer.parseInt((String) v.getTag()) * 12;

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mListener != null) {
                            mListener.onPreviewBegin(noteNo);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    // Cancel also ends the preview, so a gesture taken over by scrolling still
                    // gets an end call for the same note.
                    case MotionEvent.ACTION_CANCEL:
                        if (mListener != null) {
                            mListener.onPreviewEnd(noteNo);
                        }
                        break;

                    default:
                        // noop
                        break;
                }

                // Returning false leaves the button's normal pressed-state handling in place.
                return false;
            }
        };

        final LinearLayout previewButtonGroup
                = rootLayout.findViewById(R.id.instrument_preview_button_group);
        final int previewButtonCount = previewButtonGroup.getChildCount();
        for (int i = 0; i < previewButtonCount; ++i) {
            previewButtonGroup.getChildAt(i).setOnTouchListener(previewTouchListener);
        }

        //
        // Initialize state.
        //
        updateState();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Super's state is nested under KEY_PARENT, so onRestoreInstanceState must unwrap it
        // before passing it to super.
        final Parcelable superWroteState = super.onSaveInstanceState();
        final Bundle extraState = new Bundle();

        extraState.putParcelable(KEY_PARENT, superWroteState);
        extraState.putInt(KEY_CATEGORY, mCategory);
        extraState.putInt(KEY_CURRENT_INDEX, mCurrentIndex);
        extraState.putInt(KEY_PROGRAM_CHANGE, mPgm);

        return extraState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. setCategory runs first so the index
        // check below uses the restored category's array; a category above the category count
        // falls back to -1.
        final Bundle extraState = (Bundle) state;
        int category;

        category = extraState.getInt(KEY_CATEGORY);
        setCategory((InstrumentNames.categoryNames.length < category) ? -1 : category);

        mCurrentIndex = extraState.getInt(KEY_CURRENT_INDEX);
        if (mCurrentIndex < 0 || mInstrumentNames.length < mCurrentIndex) {
            mCurrentIndex = 0; // reset
        }

        mPgm = extraState.getInt(KEY_PROGRAM_CHANGE);

        super.onRestoreInstanceState(extraState.getParcelable(KEY_PARENT));
    }

    /**
     * Returns null when no fragment is registered under this tag.
     */
    private InstrumentSelectDialogFragment instrumentSelectDialogFragment(AppCompatActivity activity) {
        return (InstrumentSelectDialogFragment)
                activity.getSupportFragmentManager()
                .findFragmentByTag("InstrumentSelectDialogFragment");
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE CLASS
    //
    /////////////////////////////////////////////////////////////////////////////////////
    private final class InstrumentListArrayAdapter
            extends ArrayAdapter<InstrumentNames>
            implements OnTouchListener
    {
        private final int PREVIEW_NOTE = 60;

        InstrumentListArrayAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so the listener is attached again on every bind.
            final View viewItem = super.getView(position, convertView, parent);

            viewItem.setOnTouchListener(this);

            return viewItem;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // The row layout's root must implement Checkable. Only the checked row previews and
            // consumes its touches; unchecked rows return false so normal list handling still
            // selects them.
            if (((Checkable) v).isChecked()) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mListener != null) {
                            mListener.onPreviewBegin(PREVIEW_NOTE);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mListener != null) {
                            mListener.onPreviewEnd(PREVIEW_NOTE);
                        }
                        break;

                    default:
                        // noop
                        break;
                }

                return true;
            }

            return false;
        }
    }
}
