package com.zaldeno.movieview;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Window;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

/**
 * Static helpers shared by the player, the caption parser and the lists.
 */
public class Utils {

	/**
	 * h:mm:ss when there are hours, else mm:ss; a negative time (a seek back) gets a "-".
	 */
	public static String stringForTime(long timeMs) {
		// The sign is taken first and the magnitude formatted, so -65000 gives "-01:05" and
		// 3725000 gives "1:02:05".
		String sign = timeMs < 0 ? "-" : "";
		// Leftover ms are dropped, not rounded: 1999 shows as 00:01.
		long totalSeconds = Math.abs(timeMs) / 1000;

		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;

		// A new Formatter per call, so concurrent callers share no state.
		Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
		if (hours > 0) {
			return formatter.format("%s%d:%02d:%02d", sign, hours, minutes, seconds).toString();
		} else {
			return formatter.format("%s%02d:%02d", sign, minutes, seconds).toString();
		}
	}

	/**
	 * Height of the status bar, taken from the top of the window's visible frame; 0 when unknown.
	 */
	public static int getStatusBarHeight(Window window) {
		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// 0 before the window is laid out, or when no status bar is shown.
		return rect.top;
	}

	public static float convertDipToPixel(Context context, float dip) {
		return com.zaldeno.movielist.Utils.convertDipToPixel(context, dip);
	}

	/**
	 * Opens a chooser for ACTION_SEND with either a text or a stream; only one of them is given.
	 */
	public static void launchSendFile(Context context, String chooserTitle, String subject, String text, Uri stream) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// When text is given it wins and the stream is ignored.
		if (text != null) {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
		} else {
			intent.setType(context.getContentResolver().getType(stream));
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			// Lets the chosen app read the stream's content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		context.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * Removes the saved play history of a file, or of all files when path is null.
	 */
	public static void removeHistory(Context context, String path) {
		ContentResolver cr = context.getContentResolver();
		if (path == null) {
			// A null where clause deletes every row.
			cr.delete(MovieProvider.CONTENT_URI, null, null);
		} else {
			cr.delete(MovieProvider.CONTENT_URI, MovieProvider.MovieInfo.FULLPATH + " = ?", new String[] { path });
		}
	}

	/**
	 * Opens the dictionary chosen in the settings (a URL prefix) for a word in the browser.
	 * Returns true when it was opened.
	 */
	public static boolean showDictionary(Context context, String word) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String url = sp.getString(EditPreferences.KEY_DICTIONARY_MODE, EditPreferences.DEFAULT_DICTIONARY_URL);
		try {
			// The word is appended encoded, so spaces become '+'. The saved prefix must end where
			// the word belongs, e.g. with "q=".
			url += URLEncoder.encode(word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Saves a looked-up word with its caption line and play position; a word already in the book
	 * is updated and its view count raised.
	 */
	public static void AddWordToWordbook(Context context, int movieId, String word, String desc, long posMs) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MovieProvider.Words.DESC, desc);
		values.put(MovieProvider.Words.MOVIE_ID, movieId);
		values.put(MovieProvider.Words.PLAYTIME, posMs);
		values.put(MovieProvider.Words.MODIFIED, System.currentTimeMillis());

		String where = MovieProvider.Words.WORD + " = ?";
		String[] args = new String[] { word };
		// Looked up first so that each word keeps one row: a word looked up twice ends with
		// VIEWCOUNT 2.
		Cursor c = cr.query(MovieProvider.WORDS_URI, new String[] { MovieProvider.Words.VIEWCOUNT }, where, args, null);
		try {
			if (c != null && c.moveToFirst()) {
				values.put(MovieProvider.Words.VIEWCOUNT, c.getInt(0) + 1);
				// Overwrites desc, movie_id, playtime and modified with this lookup; the word and
				// IMPORTANT stay as they were.
				cr.update(MovieProvider.WORDS_URI, values, where, args);
				return;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Reached only when no row had the word, or the query returned null.
		values.put(MovieProvider.Words.WORD, word);
		values.put(MovieProvider.Words.VIEWCOUNT, 1);
		values.put(MovieProvider.Words.IMPORTANT, 0);
		cr.insert(MovieProvider.WORDS_URI, values);
	}
}
