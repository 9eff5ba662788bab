/*
 * Lists the saved bookmarks of every video and replays one when it is clicked. Each onResume
 * rebuilds mItems from the bookmark table and then installs a new adapter over that list. Each
 * bookmark's movie_id is turned into a playable Uri and a title by a second query on the movieinfo
 * row. onListItemClick indexes the same mItems by list position, so the adapter and the list must
 * not fall out of step.
 */
package com.zaldeno.movielist;

import android.app.ListActivity;
import android.content.ContentUris;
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

import java.io.File;
import java.util.ArrayList;

/**
 * The bookmarks of all videos. A bookmark's movie_id is the video's movieinfo row, which holds its
 * path (or URI) and title; a click plays that video in MovieView from the bookmark's position.
 */
public class MovieBookmarkList extends ListActivity {

	/**
	 * One row of the list: uri and title come from the video's movieinfo row, playtime and desc
	 * from the bookmark row.
	 */
	private static class Item {
		Uri uri;
		String title;
		int playtime;
		String desc;
	}

	/**
	 * Filled by loadBookmarks and backs the adapter, so a list position is also an index into this
	 * list.
	 */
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
		// Loading comes before setListAdapter so the new adapter sees the current rows;
		// loadBookmarks clears the list first, so rows are not doubled on each resume.
		loadBookmarks();
		setListAdapter(new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Item item = getItem(position);
				((TextView)v.findViewById(android.R.id.text1)).setText(item.title);
				// playtime is in milliseconds, for example 65000 shows as "01:05", and a desc is
				// appended after two spaces.
				String time = com.zaldeno.movieview.Utils.stringForTime(item.playtime);
				((TextView)v.findViewById(android.R.id.text2)).setText(
						item.desc != null ? time + "  " + item.desc : time);
				return v;
			}
		});
	}

	private void loadBookmarks() {
		mItems.clear();
		// Sorting by movie_id keeps each video's bookmarks next to each other, so the loop queries
		// movieinfo once per video rather than once per bookmark.
		Cursor c = getContentResolver().query(MovieProvider.BOOKMARK_URI,
				new String[] { MovieProvider.MovieBookmark.MOVIE_ID, MovieProvider.MovieBookmark.PLAYTIME,
						MovieProvider.MovieBookmark.DESC },
				null, null, MovieProvider.MovieBookmark.MOVIE_ID + ", " + MovieProvider.MovieBookmark.PLAYTIME);
		if (c == null)
			return;
		try {
			// lastId, uri and title hold the movieinfo lookup for the current run of equal
			// movie_ids.
			int lastId = -1;
			Uri uri = null;
			String title = null;
			while (c.moveToNext()) {
				int id = c.getInt(0);
				if (id != lastId) {
					lastId = id;
					// Cleared before the lookup so that a video with no row does not inherit the
					// previous video's uri and title.
					uri = null;
					title = null;
					Cursor info = getContentResolver().query(
							ContentUris.withAppendedId(MovieProvider.CONTENT_URI, id),
							new String[] { MovieProvider.MovieInfo.FULLPATH, MovieProvider.MovieInfo.TITLE },
							null, null, null);
					if (info != null) {
						if (info.moveToFirst()) {
							String path = info.getString(0);
							// The player keys a video by its path, or by its URI when it has none.
							uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
							// A null title falls back to the stored path.
							title = info.getString(1) != null ? info.getString(1) : path;
						}
						info.close();
					}
				}
				// Bookmarks of videos with no movieinfo row (history deleted) are left out.
				if (uri == null)
					continue;
				Item item = new Item();
				item.uri = uri;
				item.title = title;
				item.playtime = c.getInt(1);
				item.desc = c.getString(2);
				mItems.add(item);
			}
		} finally {
			// The outer cursor is closed even when a lookup throws.
			c.close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Item item = mItems.get(position);
		Intent intent = new Intent(this, MovieView.class);
		intent.setData(item.uri);
		// The position is sent as a long, hence the cast from the int playtime.
		intent.putExtra(MovieView.PARAM_POS, (long)item.playtime);
		startActivity(intent);
	}
}
