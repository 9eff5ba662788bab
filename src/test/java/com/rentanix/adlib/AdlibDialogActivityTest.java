/*
 * Robolectric tests of AdlibDialogActivity. An interstitial built from intent extras shows,
 * reports through the Handler registered under its amc key, and closes from its button. A dialog
 * started by id closes when clicked. An intent with neither type nor id, or with an adMode that
 * builds no view, finishes during onCreate.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.AdlibDialogView;
import com.rentanix.adlib.platform.AdlibPlatform;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdlibDialogActivityTest {

	/**
	 * Sets the component and runs the full create, start and resume sequence through setup.
	 */
	private static ActivityController<AdlibDialogActivity> start(Intent intent) {
		intent.setClassName("com.zaldeno.movieview", AdlibDialogActivity.class.getName());
		return Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
	}

	@Test
	public void interstitialShowsThenClosesByItsButtonAndReports() {
		final List<String> got = new ArrayList<String>();
		// Registered with the platform singleton under amc1; each message is logged as what:obj so
		// order and payload can be compared as one string.
		AdlibPlatform.getInstance().setHandler("amc1", new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(msg.what + ":" + msg.obj);
			}
		});
		Intent intent = new Intent().putExtra("type", "interstitial").putExtra("adMode", 21)
				.putExtra("data", "{}").putExtra("mediaKey", "mk").putExtra("amc", "amc1");
		ActivityController<AdlibDialogActivity> c = start(intent);
		AdlibDialogActivity act = c.get();
		// Runs the queued main-looper work so the load report reaches the handler before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(act.isFinishing());
		ViewGroup content = act.findViewById(android.R.id.content);
		// The interstitial is the first child of the content frame, and its single child is the
		// button clicked below.
		AdlibInterstitialView ad = (AdlibInterstitialView) content.getChildAt(0);
		assertEquals(1, ad.getChildCount());
		// Exactly one message has arrived after showing, before any close.
		assertEquals("[8528:ADLIBr]", got.toString());

		((ImageView) ad.getChildAt(0)).performClick();
		// The view hides as soon as it is clicked; the test advances the clock 200 ms before it
		// expects the activity to be finishing.
		assertEquals(View.GONE, ad.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(act.isFinishing());
		// The second message only shows up after pause and another idle, appended after the first.
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[8528:ADLIBr, 8527:ADLIBr]", got.toString());
	}

	@Test
	public void dialogByIdShowsAndClosesOnItsCloseMessage() {
		// Only a did extra, no type.
		ActivityController<AdlibDialogActivity> c = start(new Intent().putExtra("did", "d1"));
		AdlibDialogActivity act = c.get();
		ViewGroup content = act.findViewById(android.R.id.content);
		View dialog = content.getChildAt(0);
		assertTrue(dialog instanceof AdlibDialogView);
		assertFalse(act.isFinishing());

		// Clicking the dialog view itself closes it; after 200 ms it is gone and the activity is
		// finishing.
		dialog.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, dialog.getVisibility());
		assertTrue(act.isFinishing());
	}

	@Test
	public void missingTypeAndIdOrBadDataClosesAtOnce() {
		// Finishing in onCreate, the activity gets no onStart/onResume, only onDestroy.
		Intent none = new Intent().setClassName("com.zaldeno.movieview", AdlibDialogActivity.class.getName());
		// Stops at create so finishing can be checked and destroy driven directly.
		ActivityController<AdlibDialogActivity> n = Robolectric.buildActivity(AdlibDialogActivity.class, none).create();
		assertTrue(n.get().isFinishing());
		n.destroy();

		// Only the message codes are kept here, since no payload is compared.
		final List<Integer> got = new ArrayList<Integer>();
		AdlibPlatform.getInstance().setHandler("amc2", new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		});
		// adMode other than 21 builds no view: the load fails, it closes and reports 8527 alone.
		Intent intent = new Intent().putExtra("type", "interstitial").putExtra("adMode", 1)
				.putExtra("data", "{}").putExtra("amc", "amc2");
		ActivityController<AdlibDialogActivity> c = Robolectric.buildActivity(AdlibDialogActivity.class, intent).create();
		assertTrue(c.get().isFinishing());
		// The report is posted, so the looper is idled before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[8527]", got.toString());
	}
}
