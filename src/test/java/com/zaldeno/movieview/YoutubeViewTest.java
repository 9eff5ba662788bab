/*
 * Runs the YouTube player screen against YouTubeStandIn with MovieProvider registered. open builds
 * the screen, gives it window focus, waits for the caption worker, and advances the clock so the
 * player connects and starts. Private fields are read by reflection to reach the player and the
 * caption state. One test follows a video from start through pause and saved position to resume;
 * the other checks how a video the server does not hold is handled.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;
import com.zaldeno.stubs.YouTubeStandIn;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YoutubeViewTest {
	@Before
	public void setUp() {
		YouTubeStandIn.start();
		Robolectric.setupContentProvider(MovieProvider.class, "com.zaldeno.movieview.MovieProvider");
	}

	/**
	 * Reads a private field declared on YoutubeView itself, so name must be one of that class's
	 * own fields.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = YoutubeView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Starts the player with the list's intent and lets it start playing; the caption worker is waited for. */
	private ActivityController<YoutubeView> open(Intent intent) throws Exception {
		ActivityController<YoutubeView> c = Robolectric.buildActivity(YoutubeView.class, intent).setup();
		c.windowFocusChanged(true);
		((Thread) field(c.get(), "mSmiThread")).join(10000);
		// the player connects and loads the video in 200 ms; PLAY waits for it and the window's focus
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return c;
	}

	@Test
	public void playsSavesItsPositionOnPauseAndResumesThere() throws Exception {
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		// The intent is captured from a plain activity, as the list would send it, and reused for
		// both opens.
		com.zaldeno.movielist.Utils.launchPlayYouTubeActivity(list, "vid00000001", true);
		Intent intent = shadowOf(list).getNextStartedActivity();

		ActivityController<YoutubeView> c = open(intent);
		YouTubePlayer player = (YouTubePlayer) field(c.get(), "mYouTubePlayer");
		assertTrue(player.isPlaying());
		// the video's caption tracks were parsed
		CaptionManager captions = (CaptionManager) field(c.get(), "mSmi");
		assertArrayEquals(new String[] { "ALL", "English", "Korean" }, captions.getClasses());
		assertEquals(true, field(c.get(), "mSmiExist"));
		// the first run stores the defaults it filled in
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(c.get()).getString("caption_encode", null));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		int at = player.getCurrentTimeMillis();
		// The video has been playing since open, so after 30 s of clock its position is between
		// 30000 and 31000, which leaves room for the start-up time.
		assertTrue(at >= 30000 && at < 31000);
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!player.isPlaying());
		Util.VideoInfo info = new Util.VideoInfo();
		// Pausing stores the position and length under the vnd.youtube form of the video id.
		assertTrue(Util.getVideoInfo(c.get(), "vnd.youtube:vid00000001", info));
		assertEquals(at, info.bookmark);
		assertEquals(192000, info.duration);
		c.stop().destroy();

		// Reopening with the same intent must seek to the saved position.
		c = open(intent);
		player = (YouTubePlayer) field(c.get(), "mYouTubePlayer");
		assertTrue(player.isPlaying());
		// it seeks to the saved position when the video starts, and plays on from there
		assertTrue(player.getCurrentTimeMillis() >= at && player.getCurrentTimeMillis() < at + 1000);
	}

	@Test
	public void aVideoTheServerDoesNotHoldShowsTheErrorAndStopsTrying() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeView.class)
				.setData(Uri.parse("vnd.youtube:vid99999999"));
		ActivityController<YoutubeView> c = open(intent);
		assertEquals(c.get().getString(R.string.VideoView_error_text_unknown), ShadowToast.getTextOfLatestToast());
		assertTrue(!((YouTubePlayer) field(c.get(), "mYouTubePlayer")).isPlaying());
		// no PLAY retry is left queued
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		// mSmiExist stays false when the video could not be loaded.
		assertEquals(false, field(c.get(), "mSmiExist"));
	}
}
