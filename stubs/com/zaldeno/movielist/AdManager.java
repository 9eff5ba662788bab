/* Stand-in for the app's ad manager, whose ad service is not rebuilt here: it shows no ad and
 * lets MainActivity run. */
package com.zaldeno.movielist;

import android.app.Activity;

public class AdManager {
	public void init(Activity activity, String language) {
	}

	public void startAdSolution() {
	}

	public void endAdSolution() {
	}

	public void doDestory() {
	}
}
