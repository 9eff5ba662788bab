/* Stand-in for the ad library's exchange interstitial
 * (com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange), whose ad service is
 * not rebuilt here: an AdlibInterstitialView that shows no ad. */
package com.rentanix.adlib.platform.interstitial.ads;

import android.app.Activity;

import com.rentanix.adlib.AdlibInterstitialView;

public class AdlibAdInterstitialExchange extends AdlibInterstitialView {
	public AdlibAdInterstitialExchange(Activity activity, String mediaKey) {
		super(activity);
	}
}
