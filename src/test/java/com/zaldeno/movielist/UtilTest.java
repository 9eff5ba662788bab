package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.zaldeno.movieview.MovieProvider;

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
}
