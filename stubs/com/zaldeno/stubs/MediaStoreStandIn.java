/* Stand-in for the device's media store (content provider authority "media"), which Robolectric does
 * not have. It indexes the real video files under the folder given to setFolder (again at every
 * query, so new and deleted files show), loads them into an in-memory SQLite table with the
 * MediaStore.Video.Media columns and runs the caller's projection, selection, arguments and sort
 * order there. Tests and the start harness register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"); it is never in the manifest. */
package com.zaldeno.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
	private static final String TABLE = "video";

	/** Video file extensions and their MIME types. */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("m4v", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("3g2", "video/3gpp2");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("webm", "video/webm");
		MIME_TYPES.put("avi", "video/avi");
		MIME_TYPES.put("wmv", "video/x-ms-wmv");
		MIME_TYPES.put("asf", "video/x-ms-asf");
		MIME_TYPES.put("flv", "video/x-flv");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("mpg", "video/mpeg");
		MIME_TYPES.put("mpeg", "video/mpeg");
		MIME_TYPES.put("ts", "video/mp2ts");
	}

	private static File sFolder;
	/** Ids stay the same for a path within one JVM. */
	private static final HashMap<String, Long> sIds = new HashMap<String, Long>();
	/** Paths whose rows were deleted while their files stayed. */
	private static final HashSet<String> sRemoved = new HashSet<String>();

	private SQLiteDatabase mDb;

	/** Names the folder whose video files are indexed (recursively). */
	public static synchronized void setFolder(File folder) {
		sFolder = folder;
		sRemoved.clear();
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
				+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, duration INTEGER, size INTEGER,"
				+ " mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT, resolution TEXT, width INTEGER,"
				+ " height INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		if (seg.size() == 2 && "none".equals(seg.get(0)) && "media_scanner".equals(seg.get(1))) {
			// no volume is being scanned
			return new MatrixCursor(new String[] { "volume" });
		}
		if (!isVideoUri(seg)) {
			return null;
		}
		synchronized (MediaStoreStandIn.class) {
			load(seg.get(0));
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(TABLE);
			if (seg.size() == 4) {
				selection = selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
				selectionArgs = prepend(seg.get(3), selectionArgs);
			}
			Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
			// copied out, so the next query may reload the table while this cursor is read
			MatrixCursor result = new MatrixCursor(c.getColumnNames(), c.getCount());
			while (c.moveToNext()) {
				Object[] row = new Object[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row[i] = c.getLong(i);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row[i] = c.getDouble(i);
						break;
					case Cursor.FIELD_TYPE_STRING:
						row[i] = c.getString(i);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row[i] = c.getBlob(i);
						break;
					default:
						row[i] = null;
					}
				}
				result.addRow(row);
			}
			c.close();
			result.setNotificationUri(getContext().getContentResolver(), uri);
			return result;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		synchronized (MediaStoreStandIn.class) {
			// the rows the same query gives are left out of every later load
			Cursor c = query(uri, new String[] { "_data" }, selection, selectionArgs, null);
			if (c == null) {
				return 0;
			}
			while (c.moveToNext()) {
				sRemoved.add(c.getString(0));
				count++;
			}
			c.close();
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type here; the platform's provider answers with the item or directory type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Always null here; the platform's provider inserts the row and returns its content Uri.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing is ever updated here, unlike the platform's provider.
		return 0;
	}

	/** volume/video/media or volume/video/media/id */
	private static boolean isVideoUri(List<String> seg) {
		if (seg.size() < 3 || seg.size() > 4 || !"video".equals(seg.get(1)) || !"media".equals(seg.get(2))) {
			return false;
		}
		return seg.size() == 3 || seg.get(3).matches("\\d+");
	}

	private static String[] prepend(String first, String[] args) {
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + 1];
		all[0] = first;
		if (n > 0) {
			System.arraycopy(args, 0, all, 1, n);
		}
		return all;
	}

	/** Fills the table with the files of the volume: the folder's for external, none for internal. */
	private void load(String volume) {
		mDb.delete(TABLE, null, null);
		if (!volume.startsWith("external") || sFolder == null) {
			return;
		}
		List<File> files = new ArrayList<File>();
		collect(sFolder, files);
		for (File f : files) {
			String path = f.getAbsolutePath();
			if (sRemoved.contains(path)) {
				continue;
			}
			Long id = sIds.get(path);
			if (id == null) {
				id = (long) (sIds.size() + 1);
				sIds.put(path, id);
			}
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			File parent = f.getParentFile();
			ContentValues v = new ContentValues();
			v.put("_id", id);
			v.put("_data", path);
			v.put("title", name.substring(0, dot));
			v.put("_display_name", name);
			v.put("date_added", f.lastModified() / 1000);
			v.put("date_modified", f.lastModified() / 1000);
			v.put("datetaken", f.lastModified());
			v.put("size", f.length());
			v.put("mime_type", MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)));
			v.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
			v.put("bucket_display_name", parent.getName());
			readMetadata(path, v);
			mDb.insert(TABLE, null, v);
		}
	}

	private static void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, out);
			} else {
				String name = f.getName();
				int dot = name.lastIndexOf('.');
				if (dot > 0 && MIME_TYPES.containsKey(name.substring(dot + 1).toLowerCase(Locale.US))) {
					out.add(f);
				}
			}
		}
	}

	/** Duration, width and height as the media retriever (ShadowMediaMetadataRetriever in tests) tells them. */
	private static void readMetadata(String path, ContentValues v) {
		long duration = 0;
		int width = 0, height = 0;
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(path);
			duration = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			width = (int) parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			height = (int) parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (RuntimeException e) {
			// not readable: left 0
		} finally {
			try {
				r.release();
			} catch (Exception e) {
			}
		}
		v.put("duration", duration);
		v.put("width", width);
		v.put("height", height);
		if (width > 0 && height > 0) {
			v.put("resolution", width + "x" + height);
		}
	}

	private static long parse(String value) {
		return value == null ? 0 : Long.parseLong(value);
	}
}
