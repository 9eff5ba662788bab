package com.zaldeno.movieview;

import android.app.Activity;

/**
 * Kept by the YouTube URL task for the activity it works for; the stream URLs it reads need no
 * signature decoding.
 */
public class DecodeSignature {
	private Activity mActivity;

	public DecodeSignature(Activity activity) {
		mActivity = activity;
	}
}
