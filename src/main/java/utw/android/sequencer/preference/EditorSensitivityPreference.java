/*
 * Dialog preference that edits a float proportion with a seek bar of five positions, 0 to 4. Each
 * position maps to a percentage in steps of 30, with 100% at the middle position. Binding the
 * dialog loads the persisted value into the bar. The value is saved and passed to change listeners
 * only on a positive close.
 */
package utw.android.sequencer.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import utw.android.midsequer.R;

public class EditorSensitivityPreference extends DialogPreference {

	private SeekBar mSeekBar;
	private static final int DEFAULT_PROGRESS = 4;
	private static final int MAX_PROGRESS = 4;
	private static final int MID_PROGRESS = MAX_PROGRESS / 2;

	public EditorSensitivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.editor_touch_and_hold_sensitivity_preference);
	}

	@Override
	protected void onBindDialogView(View view) {
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar_preference_seekbar);
		mSeekBar.setMax(MAX_PROGRESS);
		// When nothing is persisted, the bar opens at the default position.
		if (shouldPersist()) {
			float prevJudgeProportion = getPersistedFloat(getDefaultProportion());
			int progress = proportionToProgress(prevJudgeProportion);
			mSeekBar.setProgress(progress);
		} else{
			mSeekBar.setProgress(DEFAULT_PROGRESS);
		}
		view.findViewById(R.id.seekbar_preference_reset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSeekBar.setProgress(DEFAULT_PROGRESS);
			}
		});
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult && shouldPersist()) {

			// 一定ずつ大きくしていく。
			float prevJudgeProportion = progressToProportion(mSeekBar.getProgress());
			persistFloat(prevJudgeProportion);

			// Listeners receive the value as a Float.
			callChangeListener(prevJudgeProportion);
		}

		super.onDialogClosed(positiveResult);
	}

	private int proportionToProgress(float prevJudgeProportion) {

		int percent = (int) (prevJudgeProportion * 100);
		// This inverts progressToProportion: a stored 0.4 gives percent 40, and (40 - 100) / 30 =
		// -2, so progress is 2 + 2 = 4.
		int progress = MID_PROGRESS - (percent - 100) / 30;
		return progress;
	}

	public static float getDefaultProportion() {
		return progressToProportion(DEFAULT_PROGRESS);
	}

	private static float progressToProportion(int progress) {
		// Each step above the middle lowers the proportion by 0.3: progress 0 gives 1.6, 2 gives
		// 1.0, and 4, the default, gives 0.4.
		int percent = 100 - (progress - MID_PROGRESS) * 30;

		float prevJudgeProportion = percent / 100.0f;
		return prevJudgeProportion;
	}
}
