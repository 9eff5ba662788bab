package com.zaldeno.movielist;

import java.io.File;

public class FilePath {

	/**
	 * Makes the folders a file path needs, so the file can then be opened for writing.
	 */
	public static void createPathDirectories(String path) {
		// A bare file name has no parent, so nothing is made.
		File parent = new File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}
}
