package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zaldeno.movielist.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private Application mContext;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MovieProvider.class, "com.zaldeno.movieview.MovieProvider");
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void timesShowHoursOnlyWhenThereAreSome() {
		assertEquals("00:00", Utils.stringForTime(999));
		assertEquals("59:59", Utils.stringForTime(3599000));
		assertEquals("1:00:05", Utils.stringForTime(3605000));
		assertEquals("-01:05", Utils.stringForTime(-65000));
	}

	@Test
	public void theDictionaryOpensTheSettingsUrlWithTheWord() {
		// the player's word dialog opens it
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(Utils.showDictionary(player, "ice cream"));
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://m.endic.naver.com/search.nhn?query=ice+cream", intent.getDataString());

		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("dictionarymode", "https://dict.example.org/?q=").commit();
		assertTrue(Utils.showDictionary(player, "caf\u00e9"));
		assertEquals("https://dict.example.org/?q=caf%C3%A9", shadowOf(player).getNextStartedActivity().getDataString());

		// nothing can show it: the word is not to be saved
		shadowOf(mContext).checkActivities(true);
		assertFalse(Utils.showDictionary(player, "word"));
	}

	@Test
	public void historyIsRemovedPerFileOrAll() {
		Util.VideoInfo info = new Util.VideoInfo();
		assertFalse(Util.getVideoInfo(mContext, "http://example.com/v.mp4", info));
		Util.updateVideoInfo(mContext, "http://example.com/v.mp4", 20000, 0, 0, null);
		Util.updateVideoInfo(mContext, "/sdcard/b.mp4", 30000, 90000, 0, "b");

		Utils.removeHistory(mContext, "/sdcard/b.mp4");
		assertFalse(Util.getVideoInfo(mContext, "/sdcard/b.mp4", info));
		assertTrue(Util.getVideoInfo(mContext, "http://example.com/v.mp4", info));
		Utils.removeHistory(mContext, null);
		assertFalse(Util.getVideoInfo(mContext, "http://example.com/v.mp4", info));
	}

	@Test
	public void aWordLookedUpAgainIsCountedOnce() {
		Utils.AddWordToWordbook(mContext, 3, "apple", "An apple a day.", 12000);
		Utils.AddWordToWordbook(mContext, 3, "apple", "Apple pie.", 15000);

		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(MovieProvider.WORDS_URI, new String[] { MovieProvider.Words.DESC,
				MovieProvider.Words.VIEWCOUNT, MovieProvider.Words.PLAYTIME }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Apple pie.", c.getString(0));
		assertEquals(2, c.getInt(1));
		assertEquals(15000, c.getLong(2));
		c.close();
	}
}
