package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.zaldeno.movieview.MovieProvider;
import com.zaldeno.movieview.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private Context mContext;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MovieProvider.class, "com.zaldeno.movieview.MovieProvider");
		mContext = RuntimeEnvironment.getApplication();
	}

	private long playdate(String path) {
		Cursor c = mContext.getContentResolver().query(MovieProvider.CONTENT_URI,
				new String[] { MovieProvider.MovieInfo.PLAYDATE }, MovieProvider.MovieInfo.FULLPATH + " = ?",
				new String[] { path }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long date = c.getLong(0);
		c.close();
		return date;
	}

	@Test
	public void theSavedPositionIsReadBack() {
		// as the player saves it on leaving and reads it on the next start
		long before = System.currentTimeMillis();
		Util.updateVideoInfo(mContext, "/sdcard/Movies/a.mp4", 65000, 600000, -500, "a.mp4");
		Util.updateVideoInfo(mContext, "/sdcard/Movies/a.mp4", 70000, 600000, 1500, "a.mp4");

		Util.VideoInfo info = new Util.VideoInfo();
		assertTrue(Util.getVideoInfo(mContext, "/sdcard/Movies/a.mp4", info));
		assertEquals(70000, info.bookmark);
		assertEquals(600000, info.duration);
		assertEquals(1500, info.sync);
		assertTrue(info.id > 0);
		assertTrue(playdate("/sdcard/Movies/a.mp4") >= before);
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
