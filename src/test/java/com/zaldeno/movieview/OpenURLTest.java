/*
 * Checks the URL entry screen. The play button refuses an empty field with a toast and keeps the
 * screen open; with a URL typed, it starts the player with ACTION_VIEW on that Uri and finishes.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenURLTest {

	@Test
	public void playsTheTypedUrlAndRefusesAnEmptyOne() {
		// as MainActivity.openURL() starts it
		Intent start = new Intent().setClassName("com.zaldeno.movieview", OpenURL.class.getName());
		OpenURL act = Robolectric.buildActivity(OpenURL.class, start).setup().get();

		act.findViewById(R.id.url_play).performClick();
		assertEquals("Type a URL first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(act.isFinishing());

		((EditText) act.findViewById(R.id.url)).setText(" http://www.youtube.com/watch?v=abc ");
		act.findViewById(R.id.url_play).performClick();
		Intent played = shadowOf(act).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), played.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, played.getAction());
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=abc"), played.getData());
		assertTrue(act.isFinishing());
	}
}
