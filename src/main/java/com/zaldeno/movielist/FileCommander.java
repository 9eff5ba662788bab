/*
 * Keeps a list of target files and runs file operations on it: creating a directory, renaming and
 * deleting run at once on the caller's thread, while move, copy and unzip run on a new thread
 * through CommandRunner. The worker sends Handler messages whose what value is a progress
 * percentage, 101 with a name in obj, 99 after each unzipped entry, 100 when all targets are done,
 * or a negative error code. Targets that are finished are removed from mTargetList, so a stopped
 * command can be called again for what is left. mCancel, mCommanding, mOverwrite and mLastError
 * are shared between the caller and the worker thread.
 */
package com.zaldeno.movielist;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCommander {
	private final static String TAG = "FileCommander";

	/**
	 * Command codes stored by CommandRunner and used in command() to choose moveFile, copyFile or
	 * unzipFile.
	 */
	public final static int NONE = 0;
	public final static int MOVE = 1;
	public final static int COPY = 2;
	public final static int UNZIP = 3;

	/**
	 * Read by CommandRunner only when a move or copy destination already exists; OVERWRITE_ONCE is
	 * reset to OVERWRITE_INVALID after one use.
	 */
	public final static int OVERWRITE_INVALID = -1;
	public final static int OVERWRITE_ONCE = 0;
	public final static int OVERWRITE_YES_TO_ALL = 1;
	public final static int OVERWRITE_NO_TO_ALL = 2;

	/**
	 * Apart from NO_ERROR these are negative, so a Handler receiver can tell them from progress
	 * values 0 to 100 and codes 99 and 101 by sign alone.
	 */
	public final static int NO_ERROR = 0;
	public final static int ERROR_UNKNOWN = -2;
	public final static int NO_ERROR_BUT_CANCELED = -1;
	public final static int ERROR_FILE_EXISTS = -3;
	public final static int ERROR_FILE_NOT_EXISTS = -4;
	public final static int ERROR_FILE_UNWRITABLE = -5;
	public final static int ERROR_FILE_UNREADABLE = -6;
	public final static int ERROR_NULL_TARGET = -7;
	public final static int ERROR_NULL_DESINATION = -8;

	private int mOverwrite = OVERWRITE_INVALID;
	private int mLastError = NO_ERROR;

	/**
	 * Single-target operations use only the last element, while delete and background commands
	 * walk the whole list and remove entries as they finish.
	 */
	private List<File> mTargetList = new ArrayList<File>();
	private Handler mCallerHandler;

	/**
	 * Volatile because the worker thread and the caller's thread both read and write these flags.
	 */
	private volatile boolean mCommanding;
	private volatile boolean mCancel;

	private Context mContext = null;

	public FileCommander(Context context, String targetPath) {
		this(context, new File(targetPath));
	}

	/**
	 * A null file is ignored, which leaves the list empty.
	 */
	public FileCommander(Context context, File file) {
		mContext = context;
		if (file != null) {
			mTargetList.add(file);
		}
	}

	public FileCommander(Context context, File[] fileArray) {
		mContext = context;
		if (fileArray != null) {
			for (int i = 0; i < fileArray.length; i++) {
				mTargetList.add(fileArray[i]);
			}
		}
	}

	public FileCommander(Context context, String[] pathArray) {
		mContext = context;
		if (pathArray != null) {
			for (int i = 0; i < pathArray.length; i++) {
				mTargetList.add(new File(pathArray[i]));
			}
		}
	}

	public FileCommander(String targetPath) {
		this((Context) null, targetPath);
	}

	public FileCommander(File file) {
		this((Context) null, file);
	}

	public FileCommander(File[] fileArray) {
		this((Context) null, fileArray);
	}

	public FileCommander(String[] pathArray) {
		this((Context) null, pathArray);
	}

	/**
	 * If the last target is a file, the new directory goes beside it: target /a/b.mp4 with path
	 * "x" creates /a/x. Only a failed mkdir sends the error to the Handler; an empty target list
	 * sets ERROR_NULL_TARGET without sending a message.
	 */
	public boolean createDirectory(String path) {
		boolean result;
		int error;
		File directory;
		File target = getLastTarget();

		if (target == null) {
			setLastError(ERROR_NULL_TARGET);
			return false;
		} else if (target.isFile()) {
			target = target.getParentFile();
		}

		directory = new File(target, path);
		result = directory.mkdir();
		if (result) {
			error = NO_ERROR;
			setLastError(error);
		} else {
			error = getErrorCause(target, directory);
			setLastError(error);
			if (mCallerHandler != null) {
				mCallerHandler.sendEmptyMessage(error);
			}
		}

		return result;
	}

	/**
	 * Renames the last target within its own parent directory; with no targets it returns false
	 * and leaves mLastError unchanged.
	 */
	public boolean rename(String newName) {
		boolean result;
		int error;
		File target = getLastTarget();
		if (target == null) {
			return false;
		}

		File newFile = new File(target.getParentFile(), newName);

		result = target.renameTo(newFile);

		if (result) {
			error = NO_ERROR;
			setLastError(error);
		} else {
			error = getErrorCause(target, newFile);
			setLastError(error);
			if (mCallerHandler != null) {
				mCallerHandler.sendEmptyMessage(error);
			}
		}

		return result;
	}

	/**
	 * Best-effort delete: a target that no longer exists counts as deleted, and a directory's
	 * contents are removed first so the directory itself can go. Targets that fail stay in the
	 * list, so the return value is true only when every target went.
	 */
	public boolean delete() {
		List<File> deletedList = new ArrayList<File>();

		for (File target : mTargetList) {
			if (!target.exists()) {
				deletedList.add(target);
				continue;
			}
			// try to delete even if a directory is not emptied
			if (target.isDirectory()) {
				delete(target.listFiles());
			}

			if (delete(target)) {
				deletedList.add(target);
			}
		}

		mTargetList.removeAll(deletedList);

		return mTargetList.isEmpty();
	}

	/**
	 * From KitKat on, deletion goes through Util.deleteVideoFile and counts only if that returns a
	 * positive count and the file is gone; on older versions the file is deleted directly, and for
	 * a video MIME type its media entry is then removed too.
	 */
	private boolean delete(File target) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Util.deleteVideoFile(mContext, target.getAbsolutePath()) > 0 && !target.exists()) {
				result = true;
			}
		} else {
			result = target.delete();
			if (result && mContext != null) {
				// delete media item
				String mime = Util.chooseMimeTypeFromFilename(target.getName());
				if (mime != null && mime.toLowerCase().startsWith("video/")) {
					Util.deleteVideoFile(mContext, target.getAbsolutePath());
				}
			}
		}
		return result;
	}

	/**
	 * Deletes depth-first and ignores each child's result; null, as listFiles gives for an
	 * unreadable directory, returns false.
	 */
	private boolean delete(File[] targetList) {
		if (targetList == null) {
			return false;
		}

		for (int i = 0; i < targetList.length; i++) {
			if (targetList[i].isDirectory()) {
				delete(targetList[i].listFiles());
			}
			delete(targetList[i]);
		}
		return true;
	}

	/**
	 * Stops at the first failure and returns false before the list is trimmed, so targets already
	 * deleted in this call stay in mTargetList. An empty directory gives an empty child array and
	 * passes.
	 */
	public boolean deleteExitOnFailure() {
		List<File> deletedList = new ArrayList<File>();

		for (File target : mTargetList) {
			if (target.isDirectory()) {
				if (deleteExitOnFailure(target.listFiles())) {
					if (delete(target)) {
						deletedList.add(target);
					} else {
						return false; // failed to delete directory
					}
				} else {
					return false; // failed to delete a child
				}
			} else {
				if (delete(target)) {
					deletedList.add(target);
				} else {
					return false; // failed to delete a file
				}
			}
		}

		mTargetList.removeAll(deletedList);

		return mTargetList.isEmpty();
	}

	/**
	 * A directory's children must all be deleted before the directory, and a null child array
	 * counts as a failure.
	 */
	private boolean deleteExitOnFailure(File[] targetList) {
		if (targetList == null) {
			return false;
		}

		for (int i = 0; i < targetList.length; i++) {
			if (targetList[i].isDirectory()) {
				if (!deleteExitOnFailure(targetList[i].listFiles())) {
					return false; // failed to delete a child
				}
			}
			if (!delete(targetList[i])) {
				return false; // failed to delete a file or directory
			}
		}
		return true;
	}


	/**
	 * Returns at once; the outcome arrives through the Handler and getLastError once the worker
	 * thread ends.
	 */
	public void move(String destPath, Handler notificationReceiver) {
		mCallerHandler = notificationReceiver;
		Thread t = new Thread(new CommandRunner(destPath, MOVE));
		t.start();
	}

	/**
	 * Uses only File.renameTo, with no copy fallback when the rename fails.
	 */
	private boolean moveFile(File source, File dest) {
		return source.renameTo(dest);
	}

	public void copy(String destPath, Handler notificationReceiver) {
		mCallerHandler = notificationReceiver;
		Thread t = new Thread(new CommandRunner(destPath, COPY));
		t.start();
	}

	private boolean copyFile(File source, File dest) {
		boolean result = false;

		// Example: a 5 MB file is copied through channels and a 20 MB file through streams.
		if(source.length() < CHANNEL_COPY_LIMIT ) {
			result = copyFileViaChannels(source, dest);
		} else {
			result = copyFileViaStreams(source, dest);
		}
		return result;
	}

	private static final long CHANNEL_COPY_LIMIT = 10 * 1024 * 1024; // = 10MB

	private boolean copyFileViaChannels(File source, File dest) {
		mCommanding = true;
		FileChannel sourceChannel = null;
		FileChannel destChannel = null;
		File tmp = null;

		try {
			// Data goes to a ".copying" file that is renamed to dest only if not cancelled, so a
			// partial copy never has the final name. A cancelled copy still returns true.
			tmp = new File(dest.getAbsolutePath() + ".copying");
			sourceChannel = new FileInputStream(source).getChannel();
			destChannel = new FileOutputStream(tmp).getChannel();

			long sourceSize = sourceChannel.size();
			long offset = 0l;
			while (offset < sourceSize && !mCancel) {
				// transferTo may move fewer than 64 KB, so offset grows by the count it actually
				// returns.
				offset += sourceChannel.transferTo(offset, 64 * 1024, destChannel);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		} finally {
			try {
				if (sourceChannel != null) {
					sourceChannel.close();
				}
				if (destChannel != null) {
					destChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mCancel) {
			tmp.delete();
		} else {
			tmp.renameTo(dest);
		}
		mCommanding = false;
		return true;
	}

	private boolean copyFileViaStreams(File source, File dest) {
		mCommanding = true;
		FileInputStream sourceStream = null;
		FileOutputStream destStream = null;
		File tmp = null;

		try {
			tmp = new File(dest.getAbsolutePath() + ".copying");
			sourceStream = new FileInputStream(source);
			destStream = new FileOutputStream(tmp);

			byte[] buf = new byte[1024 * 64]; // = 64KB
			int count = 0;
			// read returns -1 at end of file, and a zero-byte read yields instead of writing.
			// mCancel is checked after each read, so the bytes of that read are dropped.
			while ((count = sourceStream.read(buf, 0, buf.length)) >= 0 && !mCancel) {
				if (count == 0) {
					Thread.yield();
					continue;
				}
				destStream.write(buf, 0, count);
			}
			destStream.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		} finally {
			try {
				if (sourceStream != null) {
					sourceStream.close();
				}
				if (destStream != null) {
					destStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mCancel) {
			tmp.delete();
		} else {
			tmp.renameTo(dest);
		}
		mCommanding = false;
		return true;
	}

	public void unzip(String destPath, Handler notificationReceiver) {
		mCallerHandler = notificationReceiver;
		Thread t = new Thread(new CommandRunner(destPath, UNZIP));
		t.start();
	}

	/**
	 * Each entry is written as name + ".unzipping" and renamed when complete. Before each entry
	 * the Handler gets 101 with the entry and then 0, and 99 after it.
	 */
	private boolean unzipFile(File zipFile, File destDir) {
		mCommanding = true;
		String destPath = destDir.getAbsolutePath();
		File destFile = null;

		try {
			FileInputStream fis = new FileInputStream(zipFile.getAbsolutePath());
			CheckedInputStream check = new CheckedInputStream(fis, new Adler32());
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(check));
			// The trailing separator stops a sibling such as /sd/outside from matching /sd/out.
			// Entry "../x" under /sd/out resolves to /sd/x and is skipped.
			String canonicalDestPath = destDir.getCanonicalPath() + File.separator;
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String destFileName = destPath + File.separator + zipEntry.getName();
				// skip entries that would be written outside the destination directory
				if (!new File(destFileName).getCanonicalPath().startsWith(canonicalDestPath)) {
					continue;
				}
				destFile = new File(destFileName + ".unzipping"); // tmp file name
				FilePath.createPathDirectories(destFileName);

				FileOutputStream fos = new FileOutputStream(destFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);

				int count;
				byte buf[] = new byte[2048];

				if (mCallerHandler != null) {
					mCallerHandler.sendMessage(mCallerHandler.obtainMessage(101, zipEntry.toString()));
					mCallerHandler.sendEmptyMessage(0);
				}

				// Cancelling stops mid-entry; the partial temp file is deleted and no later
				// entries are read.
				while ((count = zis.read(buf, 0, buf.length)) != -1 && !mCancel) {
					dest.write(buf, 0, count);
				}
				dest.flush();
				dest.close();

				if (!mCancel) {
					destFile.renameTo(new File(destFileName));

					if (mCallerHandler != null) {
						mCallerHandler.sendEmptyMessage(99);
					}
				} else {
					destFile.delete();
					break;
				}
			}
			zis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (destFile != null) {
				destFile.delete();
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (destFile != null) {
				destFile.delete();
			}
			return false;
		}
		mCommanding = false;
		return true;
	}

	public int getLastError() {
		return mLastError;
	}

	private void setLastError(int error) {
		mLastError = error;
	}

	/**
	 * The list is created with the object and never reassigned, so this returns true even when it
	 * is empty.
	 */
	public boolean canPaste() {
		return (mTargetList != null);
	}

	public void setOverwrite(int overwrite) {
		mOverwrite = overwrite;
	}

	public boolean isCommanding() {
		return mCommanding;
	}

	/**
	 * Loops check this flag between chunks and targets. The shown code never sets it back to
	 * false, so later commands on this object stop at once.
	 */
	public void cancel() {
		mCancel = true;
	}

	private File getLastTarget() {
		int listSize = mTargetList.size();
		if (listSize == 0) {
			return null;
		}

		return mTargetList.get(listSize - 1);
	}

	/**
	 * Checks run in order and the first match wins. File.canRead and canWrite return false for a
	 * path that does not exist, so a missing source gives ERROR_FILE_UNREADABLE and a destination
	 * not yet created gives ERROR_FILE_UNWRITABLE.
	 */
	private int getErrorCause(File source, File dest) {
		if (source == null) {
			return ERROR_NULL_TARGET;
		}
		if (!source.canRead()) {
			return ERROR_FILE_UNREADABLE;
		}
		if (!source.exists()) {
			return ERROR_FILE_NOT_EXISTS;
		}
		if (dest == null) {
			return ERROR_NULL_DESINATION;
		}
		if (!dest.canWrite()) {
			return ERROR_FILE_UNWRITABLE;
		}
		if (dest.exists()) {
			return ERROR_FILE_EXISTS;
		}

		return ERROR_UNKNOWN;
	}

	private interface Commandable {
		public boolean command(File source, File dest);
	}

	/**
	 * Runs one command over every target on the worker thread.
	 */
	private class CommandRunner implements Runnable, Commandable {
		private int command;
		private String dirPath;

		public CommandRunner(String dirPath, int command) {
			this.dirPath = dirPath;
			this.command = command;
		}

		@Override
		public boolean command(File target, File dest) {
			if (command == MOVE)
				return moveFile(target, dest);
			else if (command == COPY)
				return copyFile(target, dest);
			else if (command == UNZIP)
				return unzipFile(target, dest);
			return false;
		}

		@Override
		public void run() {
			mCommanding = true;
			int error = NO_ERROR;
			File dirFile = null;
			List<File> finishedList = new ArrayList<File>();
			dirFile = new File(dirPath);

			int complete = 0;
			// total is fixed before the loop. mTargetList changes inside the loop only just before
			// a return, so the iteration is never resumed after a change.
			int total = mTargetList.size();
			for (File target : mTargetList) {
				if (mCancel) {
					break;
				}

				if (mCallerHandler != null) {
					mCallerHandler.sendMessage(mCallerHandler.obtainMessage(101, target.getName()));
				}

				File dest = null;
				if (command == MOVE || command == COPY) {
					// Move and copy targets keep their names inside the destination directory,
					// while unzip uses the directory itself.
					dest = new File(dirFile, target.getName());
					if (dest.exists()) {
						// With no overwrite decision, finished targets are trimmed so the
						// conflicting one comes first in the list, and the file name is sent with
						// ERROR_FILE_EXISTS. The caller can then call setOverwrite and run the
						// command again.
						if (mOverwrite == OVERWRITE_INVALID) {
							mTargetList.removeAll(finishedList);
							setLastError(ERROR_FILE_EXISTS);
							if (mCallerHandler != null) {
								mCallerHandler.sendMessage(mCallerHandler.obtainMessage(ERROR_FILE_EXISTS, target.getName()));
							}
							mCommanding = false;
							return;
						} else if (mOverwrite == OVERWRITE_NO_TO_ALL) {
							finishedList.add(target);
							complete++;
							continue;
						} else if (mOverwrite == OVERWRITE_ONCE) {
							mOverwrite = OVERWRITE_INVALID;
						}
					}
				} else if (command == UNZIP) {
					dest = dirFile;
				}

				if (command(target, dest)) {
					finishedList.add(target);
					complete++;
					// Example: 2 of 3 targets done gives (int) 66.67 = 66; the last target gives
					// 100, so 100 also arrives before the final success message.
					int percent = (int) ((double) complete / (double) total * 100);
					if (mCallerHandler != null) {
						mCallerHandler.sendEmptyMessage(percent);
					}
				} else {
					// unzipFile reports no cause, so every unzip failure becomes ERROR_UNKNOWN. On
					// this path finished targets stay in the list.
					if (command == UNZIP) {
						error = ERROR_UNKNOWN;
					} else {
						error = getErrorCause(target, dest);
					}
					setLastError(error);
					if (mCallerHandler != null) {
						mCallerHandler.sendEmptyMessage(error);
					}
					// On failure the run returns without removing finished targets.
					mCommanding = false;
					return;
				}
			}

			// Targets finished before a cancel are still removed from the list below.
			if (mCancel) {
				setLastError(NO_ERROR_BUT_CANCELED);
				if (mCallerHandler != null) {
					mCallerHandler.sendEmptyMessage(NO_ERROR_BUT_CANCELED);
				}
			} else {
				setLastError(NO_ERROR);
				if (mCallerHandler != null) {
					mCallerHandler.sendEmptyMessage(100);
				}
			}
			mTargetList.removeAll(finishedList);
			mCommanding = false;
		}
	}

}
