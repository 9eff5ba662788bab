/* Stand-in for the ad library's platform helper (com.rentanix.adlib.platform.AdlibPlatform), whose
 * ad service is not rebuilt here: screen sizes, dp conversion, a close image, the display date kept
 * in SharedPreferences, and the callback handlers the library's manager would register (setHandler,
 * the counterpart of getHandler). There is no exit ad to clear. */
package com.rentanix.adlib.platform;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import java.util.HashMap;

public class AdlibPlatform {
	private static AdlibPlatform sInstance;
	private final HashMap<String, Handler> mHandlers = new HashMap<String, Handler>();

	public static synchronized AdlibPlatform getInstance() {
		if (sInstance == null)
			sInstance = new AdlibPlatform();
		return sInstance;
	}

	public void setPreference(Context context, String key, String mediaKey, String value) {
		context.getSharedPreferences("adlib", 0).edit().putString(key + "_" + mediaKey, value).commit();
	}

	public void setHandler(String key, Handler handler) {
		mHandlers.put(key, handler);
	}

	public Handler getHandler(String key) {
		return mHandlers.get(key);
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public void loadCloseImage(Context context, ImageView view) {
		view.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
	}

	public void clearExitAd() {
	}
}
