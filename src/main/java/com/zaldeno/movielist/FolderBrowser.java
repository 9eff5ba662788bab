package com.zaldeno.movielist;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The entries of one folder: ".." (a file named ".." whose parent is the folder above) when there
 * is a folder above, then the folders, then the files, each sorted by the list's sort order
 * (R.array.sortorder_movie_items: 0 name A to Z, 1 name Z to A, 2 newest first, 3 oldest first).
 */
public class FolderBrowser {
	private ArrayList<File> mList = new ArrayList<File>();
	/** With no folder saved yet, browsing starts at the storage card, as FileList does. */
	private String mLastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private Collator mCollator;

	public FolderBrowser(Locale locale) {
		mCollator = Collator.getInstance(locale);
	}

	public FolderBrowser() {
		this(Locale.getDefault());
	}

	public void setFolder(String path, int sort, boolean showHidden) {
		setFolder(path, null, sort, showHidden);
	}

	/**
	 * Lists a folder; the filter, when given, chooses the files (folders are always listed).
	 * Hidden entries (named with a leading ".") are listed only when showHidden is true.
	 */
	public void setFolder(String path, FilenameFilter filter, int sort, boolean showHidden) {
		// Kept even when null or unreadable, so getLastPath gives the folder last asked for.
		mLastPath = path;
		mList.clear();
		if (path == null) {
			return;
		}
		File dir = new File(path);
		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		// Null when the folder cannot be read; the list then holds at most "..".
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (!showHidden && (f.isHidden() || f.getName().startsWith("."))) {
					continue;
				}
				if (f.isDirectory()) {
					folders.add(f);
				} else if (filter == null || filter.accept(dir, f.getName())) {
					files.add(f);
				}
			}
		}
		Comparator<File> comparator = getComparator(sort);
		Collections.sort(folders, comparator);
		Collections.sort(files, comparator);

		// ".." goes first and is not sorted; at the root, with no parent, it is left out.
		if (dir.getParent() != null) {
			mList.add(new File(dir.getParent(), ".."));
		}
		mList.addAll(folders);
		mList.addAll(files);
	}

	/**
	 * Any sort value other than 1, 2 or 3 sorts by name A to Z.
	 */
	private Comparator<File> getComparator(final int sort) {
		return new Comparator<File>() {
			public int compare(File a, File b) {
				switch (sort) {
				case 1:
					return mCollator.compare(b.getName(), a.getName());
				case 2:
					// Newest first: the larger lastModified comes first.
					return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
				case 3:
					return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				default:
					return mCollator.compare(a.getName(), b.getName());
				}
			}
		};
	}

	public String getLastPath() {
		return mLastPath;
	}

	public void clear() {
		mList.clear();
	}

	public int getCount() {
		return mList.size();
	}

	/**
	 * Index 0 is ".." whenever the folder has a parent.
	 */
	public File getFile(int index) {
		return mList.get(index);
	}

	public void remove(int index) {
		mList.remove(index);
	}
}
