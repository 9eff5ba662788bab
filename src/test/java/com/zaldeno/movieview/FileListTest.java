/*
 * Starts the subtitle file chooser after seeding the last folder and the hidden-files setting in
 * the default preferences, then reads the rows back as the adapter renders them. One test checks
 * which entries are listed, in what order, and that picking a subtitle returns its path. The other
 * walks folders from a saved path that no longer exists, checks that the folder left is saved, and
 * checks that a recreated screen lists it again with its own rows.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<FileList> start(String lastPath, boolean showHidden) {
		// commit() writes synchronously, so the values are in place when the activity reads them
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lastcaptionpath", lastPath).putBoolean("show_hidden", showHidden).commit();
		// as the player asks for a subtitle file
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileList.class);
		return Robolectric.buildActivity(FileList.class, intent).setup();
	}

	private List<String> names(FileList activity) {
		ListView list = (ListView) activity.findViewById(R.id.filelist);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are rendered fresh with a null convertView, so each name comes from the
			// adapter's data and not from a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.text)).getText().toString());
		}
		return names;
	}

	@Test
	public void returnsTheChosenSubtitle() throws Exception {
		File dir = tmp.newFolder("videos");
		tmp.newFolder("videos", "sub");
		tmp.newFile("videos/b.SMI");
		File srt = tmp.newFile("videos/a.srt");
		tmp.newFile("videos/a.mp4");
		tmp.newFile("videos/.hidden.srt");

		FileList activity = start(dir.getPath(), false).get();
		// The parent entry comes first, then folders, then subtitle files by name. a.mp4 and the
		// dot-named file are left out, and b.SMI is kept although its extension is upper case.
		assertEquals(List.of("..", "sub", "a.srt", "b.SMI"), names(activity));

		ListView list = (ListView) activity.findViewById(R.id.filelist);
		// Position 2 is a.srt in the list asserted above.
		shadowOf(list).performItemClick(2);
		assertTrue(activity.isFinishing());
		// The chooser finishes with result code 5 and puts the file's absolute path under
		// CAPTION_FILE.
		assertEquals(5, shadowOf(activity).getResultCode());
		assertEquals(srt.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra(FileList.CAPTION_FILE));
	}

	@Test
	public void browsesFoldersFromTheNearestExistingOne() throws Exception {
		File dir = tmp.newFolder("videos");
		tmp.newFolder("videos", "sub");
		tmp.newFile("videos/sub/c.sbv");
		tmp.newFile("videos/.hidden.srt");

		// the saved folder is gone: its nearest existing parent opens, hidden files shown
		ActivityController<FileList> controller = start(dir.getPath() + "/gone/deeper", true);
		FileList activity = controller.get();
		TextView path = (TextView) activity.findViewById(R.id.textdir);
		assertEquals(dir.getPath(), path.getText().toString());
		assertEquals(List.of("..", "sub", ".hidden.srt"), names(activity));

		ListView list = (ListView) activity.findViewById(R.id.filelist);
		// Row 1 is sub; entering it lists only its subtitle below the parent entry.
		shadowOf(list).performItemClick(1);
		assertEquals(dir.getPath() + "/sub", path.getText().toString());
		assertEquals(List.of("..", "c.sbv"), names(activity));
		// Row 0 is the parent entry; going up also stores the folder now shown as lastcaptionpath.
		shadowOf(list).performItemClick(0);
		assertEquals(dir.getPath(), path.getText().toString());
		assertEquals(dir.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("lastcaptionpath", null));

		// turned: the new screen lists the folder with rows of its own
		activity = controller.recreate().get();
		list = (ListView) activity.findViewById(R.id.filelist);
		assertEquals(List.of("..", "sub", ".hidden.srt"), names(activity));
		// The row's context must be the new activity, so rows are built for the recreated screen
		// and not for the destroyed one.
		assertEquals(activity, list.getAdapter().getView(0, null, list).getContext());
	}
}
