/*
 * Robolectric tests of FileCommander. delete runs in place and returns a boolean, while copy, move
 * and unzip run on a worker thread and report through a Handler whose last message is 100 on
 * success or an error code. The test Handler overrides sendMessageAtTime, which sendMessage and
 * its delayed forms reach, so messages are caught on the worker thread itself. waitForEnd joins
 * that thread before reading the final code.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileCommanderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Collects what the worker thread sends, as it sends it. */
	private final BlockingQueue<Integer> mMessages = new LinkedBlockingQueue<Integer>();
	/**
	 * Set inside sendMessageAtTime, so it holds the thread doing the work; volatile because the
	 * test thread reads it.
	 */
	private volatile Thread mWorker;
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// Returns true without queueing anything, so handleMessage never runs and only the
			// code is kept.
			mWorker = Thread.currentThread();
			mMessages.add(msg.what);
			return true;
		}
	};

	/** Waits for the worker to end and returns its last message: 100 when done, else an error. */
	private int waitForEnd() throws InterruptedException {
		// The first poll waits up to 10 seconds, and its message also ensures mWorker has been set
		// before the join.
		Integer last = mMessages.poll(10, TimeUnit.SECONDS);
		mWorker.join();
		// After the join no more messages can arrive, so the queue is drained down to the last
		// code and left empty for the next run in the same test.
		for (Integer what; (what = mMessages.poll()) != null;) {
			last = what;
		}
		return last;
	}

	private File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void deleteRemovesFilesAndFoldersWithTheirContents() throws Exception {
		File dir = tmp.newFolder("dir");
		write(new File(tmp.newFolder("dir", "sub"), "a.mp4"), "a");
		File file = write(tmp.newFile("b.srt"), "b");

		// Includes a path that doesn't exist; delete still returns true, so a missing target
		// doesn't count as a failure.
		FileCommander fc = new FileCommander(new String[] { dir.getPath(), file.getPath(), new File(tmp.getRoot(), "gone").getPath() });
		assertTrue(fc.delete());
		assertFalse(dir.exists());
		assertFalse(file.exists());
	}

	@Test
	public void copyWritesTheFileIntoTheFolder() throws Exception {
		File src = write(tmp.newFile("a.srt"), "caption");
		File dest = tmp.newFolder("dest");

		// The result comes asynchronously, so waitForEnd must return before the files are checked.
		new FileCommander(src).copy(dest.getPath(), mHandler);
		assertEquals(100, waitForEnd());
		assertEquals("caption", read(new File(dest, "a.srt")));
		assertTrue(src.exists());
		// No a.srt.copying file may be left in the folder after a successful copy.
		assertFalse(new File(dest, "a.srt.copying").exists());
	}

	@Test
	public void moveTakesTheFileAwayAndStopsAtAnExistingOne() throws Exception {
		File src = write(tmp.newFile("a.mp4"), "video");
		File other = write(tmp.newFile("b.mp4"), "new");
		File dest = tmp.newFolder("dest");
		write(new File(dest, "b.mp4"), "old");

		new FileCommander(src).move(dest.getPath(), mHandler);
		assertEquals(100, waitForEnd());
		assertFalse(src.exists());
		assertEquals("video", read(new File(dest, "a.mp4")));

		// with no overwrite choice, an existing file stops the run and is kept
		FileCommander fc = new FileCommander(other);
		// The same FileCommander is reused below once its overwrite setting changes, and
		// getLastError keeps the code the worker reported.
		fc.move(dest.getPath(), mHandler);
		assertEquals(FileCommander.ERROR_FILE_EXISTS, waitForEnd());
		assertEquals(FileCommander.ERROR_FILE_EXISTS, fc.getLastError());
		assertEquals("old", read(new File(dest, "b.mp4")));
		assertTrue(other.exists());

		// once allowed, it is replaced
		fc.setOverwrite(FileCommander.OVERWRITE_ONCE);
		fc.move(dest.getPath(), mHandler);
		assertEquals(100, waitForEnd());
		assertEquals("new", read(new File(dest, "b.mp4")));
	}

	@Test
	public void unzipMakesTheEntriesFoldersAndSkipsEntriesOutsideIt() throws Exception {
		File zip = tmp.newFile("subs.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// The third entry's name climbs one level above the target folder.
		String[][] entries = { { "a.srt", "one" }, { "sub/deep/b.smi", "two" }, { "../evil.txt", "bad" } };
		for (String[] e : entries) {
			zos.putNextEntry(new ZipEntry(e[0]));
			zos.write(e[1].getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.close();
		File dest = tmp.newFolder("out");

		new FileCommander(zip).unzip(dest.getPath(), mHandler);
		assertEquals(100, waitForEnd());
		assertEquals("one", read(new File(dest, "a.srt")));
		assertEquals("two", read(new File(dest, "sub/deep/b.smi")));
		// It must not land in the temporary root, the folder just above out.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		// a zip that can't be read reports an unknown error
		new FileCommander(new File(tmp.getRoot(), "gone.zip")).unzip(dest.getPath(), mHandler);
		assertEquals(FileCommander.ERROR_UNKNOWN, waitForEnd());
	}

	@Test
	public void createDirectoryMakesAFolderBesideAFileOrInsideAFolder() throws Exception {
		File dir = tmp.newFolder("dir");
		File file = tmp.newFile("dir/a.mp4");

		// Given a folder, the new directory goes inside it; given a file, it goes beside the file
		// in the same parent.
		assertTrue(new FileCommander(dir).createDirectory("new"));
		assertTrue(new File(dir, "new").isDirectory());
		assertTrue(new FileCommander(file).createDirectory("next"));
		assertTrue(new File(dir, "next").isDirectory());

		FileCommander fc = new FileCommander(dir);
		// An existing name fails with ERROR_FILE_EXISTS, and an empty target array gives
		// ERROR_NULL_TARGET, both read through getLastError.
		assertFalse(fc.createDirectory("new"));
		assertEquals(FileCommander.ERROR_FILE_EXISTS, fc.getLastError());
		fc = new FileCommander(new File[0]);
		assertFalse(fc.createDirectory("x"));
		assertEquals(FileCommander.ERROR_NULL_TARGET, fc.getLastError());
	}
}
