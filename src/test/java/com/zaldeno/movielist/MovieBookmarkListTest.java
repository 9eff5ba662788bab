/*
 * Checks that the bookmark list shows bookmarks only for videos that still have a history row,
 * with each time as minutes and seconds plus an optional note, and that picking one starts
 * MovieView at that position. The history row is written through Util and the bookmarks through
 * BookMark before the activity is built, so it finds them when it loads.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeno.movieview.BookMark;
import com.zaldeno.movieview.MovieView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieBookmarkListTest {

	/**
	 * Builds a fresh row view for the position from the adapter and reads one of its TextViews.
	 */
	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheSavedBookmarksAndPlaysFromOne() {
		Context ctx = RuntimeEnvironment.getApplication();
		// the player saves the video's row, then bookmarks it by that row's id
		Util.updateVideoInfo(ctx, "/sdcard/trip.mp4", 0, 600000, 0, "trip");
		Util.VideoInfo info = new Util.VideoInfo();
		// The history row's id is read back so the bookmarks can point at it.
		Util.getVideoInfo(ctx, "/sdcard/trip.mp4", info);
		// 125000 ms shows as 02:05 with its note after two spaces; the 5000 ms bookmark without a
		// note shows as 00:05 alone.
		BookMark.addBookmark(ctx.getContentResolver(), 1, info.id, 125000, "Hello there");
		BookMark.addBookmark(ctx.getContentResolver(), 1, info.id, 5000, null);
		// a video whose history was deleted is left out
		BookMark.addBookmark(ctx.getContentResolver(), 1, info.id + 100, 7000, "gone");

		// as MainActivity.openBookmarks() starts it
		Intent start = new Intent().setClassName("com.zaldeno.movieview", MovieBookmarkList.class.getName());
		MovieBookmarkList act = Robolectric.buildActivity(MovieBookmarkList.class, start).setup().get();
		ListView list = act.getListView();
		// Two rows: the bookmark pointing at an id with no history row is not listed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("trip", text(list, 1, android.R.id.text1));
		assertEquals("00:05", text(list, 0, android.R.id.text2));
		assertEquals("02:05  Hello there", text(list, 1, android.R.id.text2));

		// Row 1 holds the 125000 ms bookmark, so MovieView must get the video's file URI and that
		// position in PARAM_POS.
		list.performItemClick(null, 1, 1);
		Intent played = shadowOf(act).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), played.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File("/sdcard/trip.mp4")), played.getData());
		assertEquals(125000L, played.getLongExtra(MovieView.PARAM_POS, 0));
	}
}
