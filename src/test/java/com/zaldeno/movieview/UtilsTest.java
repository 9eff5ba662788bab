/*
 * Checks that showDictionary opens the URL prefix stored under dictionarymode with the word
 * appended, and that it reports whether an activity could be started.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void theDictionaryOpensTheSettingsUrlWithTheWord() {
		// the player's word dialog opens it
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(player).edit()
				.putString("dictionarymode", "https://dict.example.org/?q=").commit();
		assertTrue(Utils.showDictionary(player, "caf\u00e9"));
		// The word is UTF-8 percent-encoded before it is appended, so é becomes %C3%A9.
		assertEquals("https://dict.example.org/?q=caf%C3%A9", shadowOf(player).getNextStartedActivity().getDataString());

		// nothing can show it: the word is not to be saved
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, starting an activity that nothing resolves fails, and
		// showDictionary then returns false.
		assertFalse(Utils.showDictionary(player, "word"));
	}
}
