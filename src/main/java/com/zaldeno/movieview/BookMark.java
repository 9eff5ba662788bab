/*
 * Shows the bookmarks of one video, chosen by isinternaldb and movie_id. The user can add a
 * bookmark at the playtime passed in, or pick one to send back. The cursor opened in onCreate
 * backs the adapter and is requeried after each add, so the new row appears in playtime order.
 * onListItemClick reads the same cursor at the clicked position, and onDestroy closes it.
 */
package com.zaldeno.movieview;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * The bookmarks of one video (extras isinternaldb and movie_id), earliest position first. The
 * button adds one at the extras' playtime with its desc; a click returns RESULT_OK with the
 * chosen int playtime.
 */
public class BookMark extends ListActivity {
	private int mIsInternalDb;
	private int mMovieId;
	private int mPlaytime;
	private String mDesc;
	private Cursor mCursor;

	/**
	 * Static so that other code can store a bookmark without opening this screen; playtimeMs is in
	 * milliseconds, the unit stringForTime formats.
	 */
	public static void addBookmark(ContentResolver cr, int isInternalDb, int movieId, int playtimeMs, String desc) {
		ContentValues values = new ContentValues();
		values.put(MovieProvider.MovieBookmark.ISINTERNALDB, isInternalDb);
		values.put(MovieProvider.MovieBookmark.MOVIE_ID, movieId);
		values.put(MovieProvider.MovieBookmark.PLAYTIME, playtimeMs);
		values.put(MovieProvider.MovieBookmark.DESC, desc);
		cr.insert(MovieProvider.BOOKMARK_URI, values);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);
		setTitle(R.string.bookmark_title);

		Intent intent = getIntent();
		mIsInternalDb = intent.getIntExtra("isinternaldb", 0);
		// Without a movie_id extra the query looks for movie_id -1.
		mMovieId = intent.getIntExtra("movie_id", -1);
		mPlaytime = intent.getIntExtra("playtime", 0);
		mDesc = intent.getStringExtra("desc");

		// The null projection selects every column, including the _id column that a CursorAdapter
		// requires.
		mCursor = getContentResolver().query(MovieProvider.BOOKMARK_URI, null,
				MovieProvider.MovieBookmark.ISINTERNALDB + " = ? AND " + MovieProvider.MovieBookmark.MOVIE_ID + " = ?",
				new String[] { String.valueOf(mIsInternalDb), String.valueOf(mMovieId) },
				MovieProvider.MovieBookmark.PLAYTIME);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[] { MovieProvider.MovieBookmark.PLAYTIME, MovieProvider.MovieBookmark.DESC },
				new int[] { android.R.id.text1, android.R.id.text2 });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Only PLAYTIME is formatted, for example 3725000 ms as "1:02:05"; returning false
				// lets the adapter bind DESC as plain text.
				if (columnIndex == cursor.getColumnIndex(MovieProvider.MovieBookmark.PLAYTIME)) {
					((TextView) view).setText(Utils.stringForTime(cursor.getInt(columnIndex)));
					return true;
				}
				return false;
			}
		});
		setListAdapter(adapter);

		Button add = (Button) findViewById(R.id.bookmark_add);
		add.setText(getString(R.string.bookmark_add, Utils.stringForTime(mPlaytime)));
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addBookmark(getContentResolver(), mIsInternalDb, mMovieId, mPlaytime, mDesc);
				// Requerying the same cursor lets the adapter show the new row in its sorted
				// place.
				mCursor.requery();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list is built on this cursor, so a list position is also a cursor row.
		mCursor.moveToPosition(position);
		Intent result = new Intent();
		result.putExtra("playtime", mCursor.getInt(mCursor.getColumnIndex(MovieProvider.MovieBookmark.PLAYTIME)));
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null)
			mCursor.close();
		super.onDestroy();
	}
}
