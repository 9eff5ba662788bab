/*
 * Lists the saved words from MovieProvider's words view, most recently modified first, with the
 * word and its description on two lines. The cursor queried in onCreate backs the adapter, is read
 * again on each click and is closed in onDestroy.
 */
package com.zaldeno.movieview;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The saved words, newest first. A click does what the click_wordlist setting says: "0" shows the
 * word with the caption line it came from, "1" looks it up in the dictionary.
 */
public class WordBook extends ListActivity {
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wordbook);
		setTitle(R.string.wordbook_title);

		mCursor = getContentResolver().query(MovieProvider.WORDSVIEW_URI, null, null, null,
				MovieProvider.Words.MODIFIED + " DESC");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[] { MovieProvider.Words.WORD, MovieProvider.Words.DESC },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position matches the cursor row because the adapter walks this same cursor in
		// order.
		mCursor.moveToPosition(position);
		String word = mCursor.getString(mCursor.getColumnIndex(MovieProvider.Words.WORD));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference counts as "1", the dictionary; any other value shows a dialog whose
		// message is the DESC column.
		if ("1".equals(prefs.getString("click_wordlist", "1"))) {
			Utils.showDictionary(this, word);
		} else {
			new AlertDialog.Builder(this).setTitle(word)
					.setMessage(mCursor.getString(mCursor.getColumnIndex(MovieProvider.Words.DESC)))
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The query may return null, so the cursor is checked before it is closed.
		if (mCursor != null)
			mCursor.close();
		super.onDestroy();
	}
}
