/*
 * Robolectric tests of DeleteDialog started with an extra_path array. The title names the first
 * path and counts the rest. OK deletes the files and the video's media row on a worker thread and
 * finishes with RESULT_OK. Cancel keeps the files and returns RESULT_CANCELED. A path that can't
 * be deleted gives RESULT_UNKNOWN while the deletable video is still removed. setUp registers a
 * test provider for the media authority, pointed at the temporary folder.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.zaldeno.movieview.R;
import com.zaldeno.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File mVideo;
	private File mCaption;

	@Before
	public void setUp() throws Exception {
		// The provider is registered and given the folder before the files are created; the first
		// test expects movie.mp4 to appear as one video row.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		MediaStoreStandIn.setFolder(tmp.getRoot());
		mVideo = tmp.newFile("movie.mp4");
		mCaption = tmp.newFile("movie.smi");
	}

	/** Starts the dialog as MovieList does, with the video and its subtitle. */
	private DeleteDialog start(String... paths) {
		Intent intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), DeleteDialog.class)
				.putExtra("extra_path", paths);
		ActivityController<DeleteDialog> controller = Robolectric.buildActivity(DeleteDialog.class, intent);
		return controller.setup().get();
	}

	/** Presses a button and waits for the deleting thread it may start. */
	private void click(Activity activity, int index) throws InterruptedException {
		TextView name = (TextView) activity.findViewById(R.id.dialog_targetname);
		// The button bar is taken as the second child of the title's parent; in these tests index
		// 0 is OK and 1 is Cancel.
		android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) name.getParent()).getChildAt(1);
		buttons.getChildAt(index).performClick();
		// The worker is found by a class name that starts with DeleteDialog's, which matches inner
		// and anonymous classes; joining it makes the file checks deterministic.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(DeleteDialog.class.getName())) {
				t.join();
			}
		}
	}

	private int videoRows() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// The cursor is closed after counting so repeated calls across tests don't keep it open.
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void okDeletesTheVideoAndItsSubtitle() throws Exception {
		assertEquals(1, videoRows());
		DeleteDialog dialog = start(mVideo.getPath(), mCaption.getPath());
		// With two paths, the title names the first file and counts the one remaining.
		assertEquals("Delete movie.mp4 and 1 more?",
				((TextView) dialog.findViewById(R.id.dialog_targetname)).getText().toString());

		click(dialog, 0);
		assertTrue(dialog.isFinishing());
		// shadowOf reads the result code that the dialog set before it finished.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertFalse(mVideo.exists());
		assertFalse(mCaption.exists());
		assertEquals(0, videoRows());
	}

	@Test
	public void cancelKeepsTheFiles() throws Exception {
		DeleteDialog dialog = start(mVideo.getPath());
		assertEquals("Delete movie.mp4?",
				((TextView) dialog.findViewById(R.id.dialog_targetname)).getText().toString());

		click(dialog, 1);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertTrue(mVideo.exists());
		assertTrue(mCaption.exists());
	}

	@Test
	public void aFileThatCannotBeDeletedIsReported() throws Exception {
		// procfs files can't be deleted, even by root
		DeleteDialog dialog = start(mVideo.getPath(), "/proc/version");

		click(dialog, 0);
		assertTrue(dialog.isFinishing());
		// The result is RESULT_UNKNOWN rather than RESULT_OK, yet the video that could be deleted
		// is gone.
		assertEquals(DeleteDialog.RESULT_UNKNOWN, shadowOf(dialog).getResultCode());
		assertFalse(mVideo.exists());
	}
}
