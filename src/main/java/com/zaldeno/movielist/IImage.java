package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.InputStream;

/**
 * One item of an IImageList: a row of the media store.
 */
public interface IImage {
	/**
	 * The file path the media store records for the item.
	 */
	public String getDataPath();

	public Uri fullSizeImageUri();

	public String getTitle();

	public String getDisplayName();

	public long getDateTaken();

	// in milliseconds
	public long getDuration();

	// The media store's own thumbnail, or null when it has none.
	public Bitmap miniThumbBitmap();

	public InputStream fullSizeImageData();
}
