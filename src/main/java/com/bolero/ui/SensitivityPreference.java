package com.bolero.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * How far in pixels a drag goes before the player acts on it.
 */
public class SensitivityPreference extends SeekBarPreference {

	/**
	 * Range and default come from android:min, android:max and the default in its XML.
	 */
	public SensitivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
