/*
 * Dialog preference that edits an int with a seek bar. The bar's max, its default and an optional
 * suffix for the value label come from XML attributes in the app's namespace. mValue is set when
 * the preference initializes and reloaded when the dialog view is created. The bar is set from
 * mValue when the dialog binds. The bar's progress is persisted and passed to change listeners
 * only on a positive close. The reset button only moves the bar to the default; nothing is saved
 * until the dialog closes positively.
 */
package utw.android.sequencer.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import utw.android.midsequer.R;

public class SeekBarPreference extends DialogPreference {

	private int mDefault = 0, mMax = 100, mValue = 0;
	private String mPostfix;
	private SeekBar mSeekBar;
	private TextView mMessageText, mValueText;

	private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seek, int value,
				boolean fromTouch) {
			// the value label is optional and may not be set
			if (mValueText == null)
				return;
			String t = String.valueOf(value);
			// For example, a value of 50 with the suffix "%" shows "50%".
			mValueText.setText(mPostfix == null ? t : t + mPostfix);
		}

		public void onStartTrackingTouch(SeekBar seek) {
		}

		public void onStopTrackingTouch(SeekBar seek) {
		}
	};

	public SeekBarPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		String ns = "http://schemas.android.com/apk/res/"
				+ context.getPackageName();
		// Missing attributes fall back to no suffix, a default of 0 and a max of 100.
		mPostfix = attrs.getAttributeValue(ns, "postfix");
		mDefault = attrs.getAttributeIntValue(ns, "defaultValue", 0);
		mMax = attrs.getAttributeIntValue(ns, "max", 100);
	}

	@Override
	protected View onCreateDialogView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_preference, null);
		mMessageText = (TextView) view
				.findViewById(R.id.seekbar_preference_message_text);
		mMessageText.setText(getSummary());
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar_preference_seekbar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

		if (shouldPersist())
			mValue = getPersistedInt(mDefault);

		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);

		view.findViewById(R.id.seekbar_preference_reset).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSeekBar.setProgress(mDefault);
					}
				});

		return view;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// mSeekBar is assigned in onCreateDialogView. The max is set before the progress so that
		// the progress falls within it.
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// Restoring without persistence gives 0. Otherwise defaultValue is cast, so it must be an
		// Integer.
		if (restore)
			mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
		else
			mValue = (Integer) defaultValue;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult && shouldPersist()) {

			int progress = mSeekBar.getProgress();
			persistInt(progress);
			callChangeListener(progress);
		}

		super.onDialogClosed(positiveResult);
	}
}
