/* Stand-in for the ad library's interstitial view (com.rentanix.adlib.AdlibInterstitialView), whose
 * ad service is not rebuilt here: an empty FrameLayout that shows no ad and lets
 * AdlibDialogActivity run. */
package com.rentanix.adlib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class AdlibInterstitialView extends FrameLayout {

	public AdlibInterstitialView(Context context) {
		super(context);
	}

	/** Accepts any ad data that is there; there is no ad in it to show. */
	public boolean setAdData(JSONObject data) {
		return data != null;
	}

	public void setOptions(boolean a, boolean b) {
	}

	public void startAd() {
	}

	public void destroyAd() {
	}

	public void setAdClickListener(View.OnClickListener listener) {
		setOnClickListener(listener);
	}
}
