/* Stand-in for the ad library's configuration (com.rentanix.adlib.AdlibConfig), whose ad service is
 * not rebuilt here: a dialog counts as available when it has an id. */
package com.rentanix.adlib;

public class AdlibConfig {
	private static AdlibConfig sInstance;

	public static synchronized AdlibConfig getInstance() {
		if (sInstance == null)
			sInstance = new AdlibConfig();
		return sInstance;
	}

	public boolean isDialogAvailable(String adId) {
		return adId != null;
	}
}
