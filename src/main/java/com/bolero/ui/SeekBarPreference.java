/*
 * A dialog preference whose seek bar runs from 0 to max minus min, with min added back to get the
 * value, which is stored as a String. onSetInitialValue loads mValue first, because
 * onCreateDialogView parses it to place the bar. onProgressChanged keeps the label in step, and
 * onDialogClosed turns the progress back into a value and saves it on OK. setMax lets a subclass
 * such as CaptionPosPreference change the top at run time.
 */
package com.bolero.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A number setting chosen on a seek bar in a dialog, between android:min and android:max of its
 * XML. The value is stored as a String, the way the player reads it.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMin;
	private int mMax;
	private String mValue;
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read by raw namespace, so a missing attribute falls back to 0 or 100.
		mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/**
	 * Takes effect only when the dialog is next created, because the bar's range is set there.
	 */
	protected void setMax(int max) {
		mMax = max;
	}

	public void setValue(String value) {
		mValue = value;
		persistString(value);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is persisted, the current mValue, which is null on first load, is kept.
		if (restorePersistedValue)
			mValue = getPersistedString(mValue);
		else
			setValue((String) defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		mValueText = new TextView(getContext());
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(24);
		layout.addView(mValueText);

		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax - mMin);
		// mValue must hold an integer string here, or parseInt throws. With min 10 and max 50 the
		// bar runs from 0 to 40, and a value of 25 gives progress 15.
		int value = Integer.parseInt(mValue);
		mSeekBar.setProgress(value - mMin);
		mValueText.setText(Integer.toString(value));
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String value = Integer.toString(mSeekBar.getProgress() + mMin);
			// A change listener may veto the new value, and then nothing is stored.
			if (callChangeListener(value))
				setValue(value);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mValueText.setText(Integer.toString(progress + mMin));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
