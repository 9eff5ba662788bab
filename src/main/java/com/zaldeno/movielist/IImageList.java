package com.zaldeno.movielist;

/**
 * A list of media store items, as ImageManager builds it.
 */
public interface IImageList {
	// The bucket the list was made for, or null for all items.
	public String getBucketId();

	public int getCount();

	public boolean isEmpty();

	/**
	 * i runs from 0 to getCount() - 1.
	 */
	public IImage getImageAt(int i);

	public void removeImage(IImage image);

	// Releases what the list holds open.
	public void deactivate();
}
