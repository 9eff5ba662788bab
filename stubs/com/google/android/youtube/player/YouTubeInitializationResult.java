/* Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the stand-in player always
 * initializes, so this only names the outcome. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/**
	 * Only SUCCESS exists here; the real enum also lists the failure reasons.
	 */
	SUCCESS
}
