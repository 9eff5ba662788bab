package com.bolero.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The subtitle's distance from the bottom of the video in pixels, at most the screen height that
 * the settings screen gives.
 */
public class CaptionPosPreference extends SeekBarPreference {

	public CaptionPosPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Applies from the next dialog opened, since the seek bar range is set when built.
	 */
	public void setScreenHeight(int height) {
		setMax(height);
	}
}
