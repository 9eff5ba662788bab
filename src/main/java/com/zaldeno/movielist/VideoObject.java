/*
 * Holds the fields of one media store video row, all fixed at construction, and serves them
 * through IImage. Only two methods reach storage. miniThumbBitmap asks the media store for a
 * thumbnail by mId. fullSizeImageData opens mDataPath as a file.
 */
package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A video of the media store's video table.
 */
public class VideoObject implements IImage {
	private final ContentResolver mContentResolver;
	private final long mId;
	private final Uri mUri;
	private final String mDataPath;
	private final String mTitle;
	private final String mDisplayName;
	private final long mDateTaken;
	private final long mDuration;

	VideoObject(ContentResolver cr, long id, Uri uri, String dataPath, String title,
			String displayName, long dateTaken, long duration) {
		mContentResolver = cr;
		mId = id;
		mUri = uri;
		mDataPath = dataPath;
		mTitle = title;
		mDisplayName = displayName;
		mDateTaken = dateTaken;
		mDuration = duration;
	}

	public String getDataPath() {
		return mDataPath;
	}

	public Uri fullSizeImageUri() {
		return mUri;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public long getDateTaken() {
		return mDateTaken;
	}

	public long getDuration() {
		return mDuration;
	}

	public Bitmap miniThumbBitmap() {
		// Looks the thumbnail up by the numeric mId, not by mUri; the media store may have to
		// generate it, so this can take time.
		return MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, mId,
				MediaStore.Video.Thumbnails.MINI_KIND, null);
	}

	public InputStream fullSizeImageData() {
		try {
			// The caller gets an open stream and must close it; null when the file at mDataPath
			// cannot be opened.
			return new FileInputStream(mDataPath);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
