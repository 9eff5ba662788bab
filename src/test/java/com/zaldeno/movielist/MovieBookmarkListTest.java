package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zaldeno.movieview.MovieProvider;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.stubs.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieBookmarkListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void bookmark(Context ctx, int movieId, int playtime, String desc) {
		ContentValues v = new ContentValues();
		v.put(MovieProvider.MovieBookmark.ISINTERNALDB, 1);
		v.put(MovieProvider.MovieBookmark.MOVIE_ID, movieId);
		v.put(MovieProvider.MovieBookmark.PLAYTIME, playtime);
		v.put(MovieProvider.MovieBookmark.DESC, desc);
		ctx.getContentResolver().insert(MovieProvider.BOOKMARK_URI, v);
	}

	@Test
	public void listsTheSavedBookmarksAndPlaysFromOne() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new FileOutputStream(new File(tmp.getRoot(), "trip.mp4")).close();
		MediaStoreStandIn.setFolder(tmp.getRoot());
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Cursor c = ctx.getContentResolver().query(Uri.parse("content://media/external/video/media"),
				new String[] { "_id" }, null, null, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();

		// the player's movie id is the media store id; a video no longer there is left out
		bookmark(ctx, id, 125000, "Hello there");
		bookmark(ctx, id, 5000, null);
		bookmark(ctx, id + 100, 7000, "gone");

		// as MainActivity.openBookmarks() starts it
		Intent start = new Intent().setClassName("com.zaldeno.movieview", MovieBookmarkList.class.getName());
		MovieBookmarkList act = Robolectric.buildActivity(MovieBookmarkList.class, start).setup().get();
		ListView list = act.getListView();
		assertEquals(2, list.getAdapter().getCount());
		TextView second = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
		assertEquals("02:05  Hello there", second.getText().toString());
		assertEquals("trip", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

		list.performItemClick(null, 1, 1);
		Intent played = shadowOf(act).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), played.getComponent().getClassName());
		assertEquals(Uri.parse("content://media/external/video/media/" + id), played.getData());
		assertEquals(125000L, played.getLongExtra("startpos", 0));
	}
}
