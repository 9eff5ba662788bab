/*
 * Drives the settings screen through Robolectric the way a user would. open starts it with the
 * main menu's intent, tap finds a preference's row in the screen's list and clicks it, and choose
 * picks an entry from the dialog that opens. Each test then reads the stored values back in the
 * same form the list and player parse them, and checks the summaries and enabled states the screen
 * shows. The main looper is idled after each click so that dialogs, listeners and commits have run
 * before anything is asserted.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movielist.UpdateNotify;
import com.zaldeno.movielist.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {

	/** Started from the main screen's menu, the way MainActivity.settings() starts it. */
	private static EditPreferences open() {
		// The explicit class name plus the call_from extra set to MainActivity.TAG mark the screen
		// as opened from the main menu. The player-side test passes caption_lang instead, which
		// changes which entries are enabled.
		Intent intent = new Intent().setClassName("com.zaldeno.movieview", EditPreferences.class.getName());
		intent.putExtra("call_from", MainActivity.TAG);
		// setup() runs create, start, post-create and resume, so the preference list is built and
		// shown before the test taps it.
		return Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
	}

	/** A tap on the settings entry with the key, as the user makes it. */
	@SuppressWarnings("deprecation")
	private static Dialog tap(EditPreferences act, String key) {
		Preference pref = act.findPreference(key);
		ListView list = act.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity against the Preference object, so the key must belong
			// to a preference shown as a row. Otherwise the loop ends and the key is thrown in an
			// AssertionError.
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				// The click is handled through the main looper; idling it lets the preference open
				// its dialog before the latest one is fetched.
				shadowOf(Looper.getMainLooper()).idle();
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError(key);
	}

	private static void choose(EditPreferences act, String key, int index) {
		AlertDialog d = (AlertDialog) tap(act, key);
		// Position and id are both the entry index, so index 2 picks the third entry of the list
		// preference.
		d.getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Searches depth-first, checking the view itself before its children, so the first match
		// in layout order is returned; null when no view in the tree has the class.
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsChangedHereAreWhatTheListAndPlayerRead() {
		EditPreferences act = open();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

		choose(act, "list_view_mode", 2);
		// MovieList: Integer.parseInt(getString("list_view_mode", "1")); hidden files only in mode 2
		assertEquals(2, Integer.parseInt(prefs.getString("list_view_mode", "1")));
		assertTrue(act.findPreference("show_hidden").isEnabled());
		// Going back to mode 0 must switch the entry off again, so the enabled state follows each
		// change, not just the first.
		choose(act, "list_view_mode", 0);
		assertFalse(act.findPreference("show_hidden").isEnabled());

		choose(act, "repeatmode", 3);
		// MovieView: Integer.parseInt(getString("repeatmode", "0"))
		assertEquals(3, Integer.parseInt(prefs.getString("repeatmode", "0")));
		// Entry 3 stores the text "3", and the summary is rewritten from the chosen entry's label.
		assertEquals("Play at random", act.findPreference("repeatmode").getSummary());

		// Entry 1 stores the hex text FFFFFF00, which parsed in base 16 gives 0xFFFFFF00; the
		// summary puts "Colour: " before the entry's label.
		choose(act, "captioncolor", 1);
		// MovieView: Long.parseLong(getString("captioncolor", "FFFFFFFF"), 16) as AARRGGBB
		assertEquals(0xFFFFFF00L, Long.parseLong(prefs.getString("captioncolor", "FFFFFFFF"), 16));
		assertEquals("Colour: Yellow", act.findPreference("captioncolor").getSummary());

		Dialog d = tap(act, "caption_size");
		SeekBar bar = find(d.getWindow().getDecorView(), SeekBar.class);
		// The bar counts from 14, so progress 16 stands for text size 14 + 16 = 30; the test then
		// clicks the positive button to store it.
		bar.setProgress(30 - 14);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// MovieView: Float.parseFloat(getString("caption_size", "20"))
		assertEquals(30f, Float.parseFloat(prefs.getString("caption_size", "20")), 0f);
		assertEquals("Text size: 30", act.findPreference("caption_size").getSummary());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void fromThePlayerCaptionLanguagesAreOfferedAndEncodingIsLocked() {
		Intent intent = new Intent().setClassName("com.zaldeno.movieview", EditPreferences.class.getName());
		// Passing caption_lang marks the screen as opened from the player, and the codes given
		// become the entry values of the caption language list.
		intent.putExtra("caption_lang", new String[] { "ENCC", "KRCC" });
		EditPreferences act = Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
		ListPreference lang = (ListPreference) act.findPreference("caption_lang");
		assertTrue(lang.isEnabled());
		assertEquals("KRCC", lang.getEntryValues()[1]);
		assertFalse(act.findPreference("caption_encode").isEnabled());

		// Opened from the main menu with no caption_lang extra, the language entry stays disabled.
		assertFalse(open().findPreference("caption_lang").isEnabled());
	}

	@Test
	public void deleteHistoryEmptiesTheSavedPositions() {
		EditPreferences act = open();
		// Stores a position of 30000 in a 60000 video for the path; getVideoInfo returning true
		// shows the row exists before the deletion.
		Util.updateVideoInfo(act, "/sdcard/a.mp4", 30000, 60000, 0, "a");
		assertTrue(Util.getVideoInfo(act, "/sdcard/a.mp4", new Util.VideoInfo()));

		AlertDialog d = (AlertDialog) tap(act, "delete_history");
		// Confirming the dialog clears the saved positions, so the same lookup afterwards finds no
		// row.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Util.getVideoInfo(act, "/sdcard/a.mp4", new Util.VideoInfo()));
	}

	@Test
	public void versionEntryAndFirstStartOpenTheWhatsNewScreen() {
		EditPreferences act = open();
		assertEquals("1.0", act.findPreference("package_version").getSummary());
		tap(act, "package_version");
		// getNextStartedActivity consumes the intent it returns, so each later call sees only
		// activities started after it.
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(UpdateNotify.class.getName(), it.getComponent().getClassName());

		UpdateNotify notify = Robolectric.buildActivity(UpdateNotify.class, it).setup().get();
		assertEquals("Version 1.0", ((TextView) notify.findViewById(R.id.update_version)).getText().toString());
		notify.findViewById(R.id.update_close).performClick();
		assertTrue(notify.isFinishing());

		// a first start (as MovieList calls it) opens it once
		EditPreferences.ShowUpdate(act, false);
		assertEquals(UpdateNotify.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// A second call on the same context starts nothing, so the null below shows the screen
		// appears only the first time.
		EditPreferences.ShowUpdate(act, false);
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
