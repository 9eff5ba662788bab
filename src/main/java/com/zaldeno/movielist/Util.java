package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.zaldeno.movieview.MovieProvider;

import java.io.File;

/**
 * Static helpers for the saved play history (MovieProvider's movieinfo table), the media store
 * and the settings.
 */
public class Util {

	/**
	 * One saved movieinfo row: its row id, resume position, duration and caption sync.
	 */
	public static class VideoInfo {
		public int id;
		public int bookmark;
		public int duration;
		public int sync;

		public VideoInfo() {
		}
	}

	/**
	 * Reads the saved row of a file path (or Uri string) into info; false when there is none.
	 */
	public static boolean getVideoInfo(Context context, String key, VideoInfo info) {
		boolean found = false;
		String[] projection = { MovieProvider.MovieInfo._ID, MovieProvider.MovieInfo.BOOKMARK,
				MovieProvider.MovieInfo.DURATION, MovieProvider.MovieInfo.SYNC };
		Cursor c = context.getContentResolver().query(MovieProvider.CONTENT_URI, projection,
				MovieProvider.MovieInfo.FULLPATH + " = ?", new String[] { key }, null);
		if (c != null) {
			// info is written only when a row is found, so the caller's values stay as they were
			// otherwise.
			if (c.moveToFirst()) {
				info.id = c.getInt(0);
				info.bookmark = c.getInt(1);
				info.duration = c.getInt(2);
				info.sync = c.getInt(3);
				found = true;
			}
			c.close();
		}
		return found;
	}

	/**
	 * Saves the position, duration, caption sync and title of a file path (or Uri string), with
	 * the time it was played.
	 */
	public static void updateVideoInfo(Context context, String key, int bookmark, int duration, int sync, String title) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MovieProvider.MovieInfo.BOOKMARK, bookmark);
		values.put(MovieProvider.MovieInfo.DURATION, duration);
		values.put(MovieProvider.MovieInfo.SYNC, sync);
		values.put(MovieProvider.MovieInfo.TITLE, title);
		// The save time, in ms since the epoch.
		values.put(MovieProvider.MovieInfo.PLAYDATE, System.currentTimeMillis());
		// Updates first. Only when no row has this key is a row inserted with the key added, so
		// saving a key again updates its row instead of adding another.
		if (cr.update(MovieProvider.CONTENT_URI, values, MovieProvider.MovieInfo.FULLPATH + " = ?",
				new String[] { key }) <= 0) {
			values.put(MovieProvider.MovieInfo.FULLPATH, key);
			cr.insert(MovieProvider.CONTENT_URI, values);
		}
	}

	/**
	 * Receivers read the extras under exactly the keys "mode" and "backword".
	 */
	public static void notifyChange(Context context, String action, int mode, boolean backword) {
		Intent intent = new Intent(action);
		intent.putExtra("mode", mode);
		intent.putExtra("backword", backword);
		context.sendBroadcast(intent);
	}

	/**
	 * Deletes a file or an (emptied) folder and its media store row. Returns the number of items
	 * removed, so more than 0 on success. The context may be null; the media store is then left
	 * alone.
	 */
	public static int deleteVideoFile(Context context, String path) {
		int count = 0;
		// File.delete removes a folder only when it is empty. If the delete fails, the media store
		// row is still removed.
		if (new File(path).delete()) {
			count++;
		}
		if (context != null) {
			count += context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.DATA + " = ?", new String[] { path });
		}
		// A file deleted along with one media store row gives 2.
		return count;
	}

	public static String chooseMimeTypeFromFilename(String filename) {
		// The last dot counts, so "a.tar.GZ" looks up "gz". A name without a dot gives null.
		int dot = filename.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase());
	}

	/**
	 * The folder of a media store bucket, taken from the path of one of its videos; null when the
	 * bucket has none.
	 */
	public static String getFolderFromBurketID(Context context, String bucketId) {
		String folder = null;
		Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DATA }, MediaStore.Video.Media.BUCKET_ID + " = ?",
				new String[] { bucketId }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// All videos of a bucket lie in one folder, so the first row's parent is enough.
				folder = new File(c.getString(0)).getParent();
			}
			c.close();
		}
		return folder;
	}

	/**
	 * Resets the settings to their defaults when coming from an older installed version; a fresh
	 * install (0) has nothing to reset.
	 */
	public static void resetSettings(Context context, int previousVersionCode) throws NameNotFoundException {
		int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// Clears only on an upgrade: 12 to 13 clears, a reinstall of the same code keeps the
		// settings, and 0 (a fresh install) keeps them.
		if (previousVersionCode > 0 && previousVersionCode < current) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		}
	}
}
