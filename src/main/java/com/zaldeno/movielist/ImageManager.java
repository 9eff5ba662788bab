package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Lists of the videos in the media store's video table, all of them or those of one bucket
 * (folder), in the sort orders of R.array.sortorder_movie_items.
 */
public class ImageManager {
	/**
	 * The only value; allImages does not read it.
	 */
	public static enum DataLocation {
		NONE
	}

	// By index of R.array.sortorder_movie_items: title A-Z, title Z-A, newest first, oldest first.
	private static final String[] SORT_ORDERS = {
		MediaStore.Video.Media.TITLE + " COLLATE NOCASE ASC",
		MediaStore.Video.Media.TITLE + " COLLATE NOCASE DESC",
		MediaStore.Video.Media.DATE_MODIFIED + " DESC",
		MediaStore.Video.Media.DATE_MODIFIED + " ASC",
	};

	/**
	 * The order fixes the column indexes VideoList reads: 0 id, 1 data, 2 title, 3 display name, 4
	 * date taken, 5 duration.
	 */
	private static final String[] VIDEO_PROJECTION = {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.TITLE,
		MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.DATE_TAKEN,
		MediaStore.Video.Media.DURATION,
	};

	/**
	 * sort must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 */
	private static String sortOrder(int sort) {
		return SORT_ORDERS[sort];
	}

	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor cursor = cr.query(MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The scanner reports the volume it is scanning; only the external volume counts
				// here.
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * A new instance on each call; it holds nothing.
	 */
	public static IImageList emptyImageList() {
		return new EmptyImageList();
	}

	/**
	 * The videos of the bucket bucketId, or of all buckets when it is null. Only videos are
	 * indexed here, so inclusion (4, videos) and location choose nothing else.
	 */
	public static IImageList allImages(ContentResolver cr, DataLocation location, int inclusion,
			int sort, String bucketId) {
		return new VideoList(cr, sort, bucketId);
	}

	/**
	 * The buckets (folders) holding videos, as key bucket_id and value bucket_display_name: by name
	 * for the title orders, else by the date of their newest (or oldest) video. Null when the media
	 * store can't be read.
	 */
	public static ArrayList<FolderItem> getBucketIds(ContentResolver cr, Locale locale, final int sort) {
		String[] projection = {
			MediaStore.Video.Media.BUCKET_ID,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
		};
		// One row per video, so a bucket comes back once per video, in the video sort order.
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				sortOrder(sort));
		if (cursor == null)
			return null;
		LinkedHashMap<String, String> buckets = new LinkedHashMap<String, String>();
		try {
			while (cursor.moveToNext()) {
				String key = cursor.getString(0);
				// The first row of a bucket wins, so with sort 2 or 3 a bucket takes the place of
				// its newest or oldest video.
				if (!buckets.containsKey(key))
					buckets.put(key, cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		ArrayList<FolderItem> list = new ArrayList<FolderItem>();
		for (String key : buckets.keySet()) {
			list.add(new FolderItem(key, buckets.get(key)));
		}
		// The title orders sort videos, not folder names, so buckets are sorted again by name with
		// the locale's collator.
		if (sort == 0 || sort == 1) {
			final Collator collator = Collator.getInstance(locale);
			Collections.sort(list, new Comparator<FolderItem>() {
				public int compare(FolderItem a, FolderItem b) {
					// String.valueOf turns a null name into "null", so the collator never gets
					// null.
					int r = collator.compare(String.valueOf(a.getValue()), String.valueOf(b.getValue()));
					return sort == 1 ? -r : r;
				}
			});
		}
		return list;
	}

	public static class EmptyImageList implements IImageList {
		public String getBucketId() {
			return null;
		}

		public int getCount() {
			return 0;
		}

		public boolean isEmpty() {
			return true;
		}

		public IImage getImageAt(int i) {
			return null;
		}

		public void removeImage(IImage image) {
		}

		public void deactivate() {
		}
	}

	/**
	 * The rows are read once, when the list is made, so no cursor stays open for deactivate to
	 * close.
	 */
	private static class VideoList implements IImageList {
		private final String mBucketId;
		private ArrayList<IImage> mImages = new ArrayList<IImage>();

		VideoList(ContentResolver cr, int sort, String bucketId) {
			mBucketId = bucketId;
			String selection = null;
			String[] selectionArgs = null;
			if (bucketId != null) {
				selection = MediaStore.Video.Media.BUCKET_ID + " = ?";
				// The bucket id goes in as an argument, not joined into the selection text.
				selectionArgs = new String[] { bucketId };
			}
			Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			Cursor c = cr.query(base, VIDEO_PROJECTION, selection, selectionArgs, sortOrder(sort));
			// A failed query leaves the list empty.
			if (c == null)
				return;
			try {
				while (c.moveToNext()) {
					// Column indexes follow VIDEO_PROJECTION.
					long id = c.getLong(0);
					mImages.add(new VideoObject(cr, id, ContentUris.withAppendedId(base, id),
							c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getLong(5)));
				}
			} finally {
				c.close();
			}
		}

		public String getBucketId() {
			return mBucketId;
		}

		public int getCount() {
			return mImages.size();
		}

		public boolean isEmpty() {
			return mImages.isEmpty();
		}

		/**
		 * Throws outside 0 to getCount() - 1.
		 */
		public IImage getImageAt(int i) {
			return mImages.get(i);
		}

		public void removeImage(IImage image) {
			// Removes it from this list only; the media store row stays.
			mImages.remove(image);
		}

		public void deactivate() {
		}
	}
}
