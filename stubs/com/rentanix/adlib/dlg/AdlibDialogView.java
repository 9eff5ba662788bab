/* Stand-in for the ad library's dialog ad view (com.rentanix.adlib.dlg.AdlibDialogView), whose ad
 * service is not rebuilt here: an empty view of the given size in dp that shows no ad; a click on
 * it sends the close message (10) to its handler. */
package com.rentanix.adlib.dlg;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

public class AdlibDialogView extends View {
	private Handler mHandler;

	public AdlibDialogView(Activity activity, String type, String adId, int wDp, int hDp) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (wDp * density));
		setMinimumHeight((int) (hDp * density));
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mHandler != null)
					mHandler.sendEmptyMessage(10);
			}
		});
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void onDestroy() {
		mHandler = null;
	}
}
