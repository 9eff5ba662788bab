package com.zaldeno.movielist;

/**
 * A media store bucket (folder) in the list: its bucket id as key and its name as value.
 */
public class FolderItem {
	private String mKey;
	private String mValue;

	/**
	 * Both are stored as given; nothing is checked.
	 */
	public FolderItem(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
