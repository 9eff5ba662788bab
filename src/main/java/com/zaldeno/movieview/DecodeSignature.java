package com.zaldeno.movieview;

import android.app.Activity;

/**
 * Made by MovieView's YouTubeChangeUrlThread; the stream addresses of the video-info document
 * carry no signature to decode, so it has nothing to do.
 */
public class DecodeSignature {
	/**
	 * Takes the activity only to match its caller; nothing is kept.
	 */
	public DecodeSignature(Activity activity) {
	}
}
