package com.zaldeno.movielist;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeno.movieview.MovieProvider;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.R;

import java.util.ArrayList;

/**
 * The bookmarks of all videos. A bookmark's movie_id is the media store id the player had for the
 * video; a click plays that video in MovieView from the bookmark's position.
 */
public class MovieBookmarkList extends ListActivity {
	private static final Uri VIDEO_URI = Uri.parse("content://media/external/video/media");

	private static class Item {
		Uri uri;
		String title;
		int playtime;
		String desc;
	}

	private ArrayList<Item> mItems = new ArrayList<Item>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_bookmark_list);
		setTitle(R.string.bookmark_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadBookmarks();
		setListAdapter(new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Item item = getItem(position);
				((TextView)v.findViewById(android.R.id.text1)).setText(item.title);
				String time = com.zaldeno.movieview.Utils.stringForTime(item.playtime);
				((TextView)v.findViewById(android.R.id.text2)).setText(
						item.desc != null ? time + "  " + item.desc : time);
				return v;
			}
		});
	}

	private void loadBookmarks() {
		mItems.clear();
		Cursor c = getContentResolver().query(MovieProvider.BOOKMARK_URI,
				new String[] { MovieProvider.MovieBookmark.MOVIE_ID, MovieProvider.MovieBookmark.PLAYTIME,
						MovieProvider.MovieBookmark.DESC },
				null, null, MovieProvider.MovieBookmark.MOVIE_ID + ", " + MovieProvider.MovieBookmark.PLAYTIME);
		if (c == null)
			return;
		try {
			int lastId = -1;
			Uri uri = null;
			String title = null;
			while (c.moveToNext()) {
				int id = c.getInt(0);
				if (id != lastId) {
					lastId = id;
					uri = Uri.withAppendedPath(VIDEO_URI, Integer.toString(id));
					title = getVideoTitle(this, uri);
				}
				// Bookmarks of videos that are gone from the media store are left out.
				if (title == null)
					continue;
				Item item = new Item();
				item.uri = uri;
				item.title = title;
				item.playtime = c.getInt(1);
				item.desc = c.getString(2);
				mItems.add(item);
			}
		} finally {
			c.close();
		}
	}

	private static String getVideoTitle(Context context, Uri uri) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { "title", "_data" }, null, null, null);
			if (c != null && c.moveToFirst())
				return c.getString(0) != null ? c.getString(0) : c.getString(1);
		} catch (RuntimeException e) {
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Item item = mItems.get(position);
		Intent intent = new Intent(this, MovieView.class);
		intent.setData(item.uri);
		intent.putExtra(MovieView.PARAM_POS, (long)item.playtime);
		startActivity(intent);
	}
}
