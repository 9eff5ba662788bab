/* Stand-in for the YouTube Android Player API's YouTubeBaseActivity (com.google.android.youtube.player), which no
 * registry serves: a plain Activity that hosts YouTubePlayerView. */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Unlike the real base activity, this one passes no lifecycle calls on to its player views.
 */
public class YouTubeBaseActivity extends Activity {
}
