/* Stand-in for the app's analytics service (com.bolero.ui.Analytics), which can't be had here:
 * it sends nothing and only logs the screen name. */
package com.bolero.ui;

import android.content.Context;
import android.util.Log;

public class Analytics {
	private static Analytics sInstance;

	public static synchronized Analytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new Analytics();
		return sInstance;
	}

	public void sendScreenView(String screenName) {
		Log.i("Analytics", "screen " + screenName);
	}
}
