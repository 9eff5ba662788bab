package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> list(FolderBrowser fb, int sort, boolean showHidden) {
		fb.setFolder(tmp.getRoot().getPath(), sort, showHidden);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < fb.getCount(); i++) {
			names.add(fb.getFile(i).getName());
		}
		return names;
	}

	@Test
	public void foldersComeBeforeFilesInTheListsSortOrder() throws Exception {
		tmp.newFile("b.mp4").setLastModified(3000000000L);
		tmp.newFile("a.mp4").setLastModified(1000000000L);
		tmp.newFile("C.avi").setLastModified(2000000000L);
		tmp.newFolder("z").setLastModified(1000000000L);
		tmp.newFolder("y").setLastModified(2000000000L);
		tmp.newFile(".h.mp4");
		FolderBrowser fb = new FolderBrowser(Locale.US);

		assertEquals(List.of("..", "y", "z", "a.mp4", "b.mp4", "C.avi"), list(fb, 0, false));
		assertEquals(List.of("..", "z", "y", "C.avi", "b.mp4", "a.mp4"), list(fb, 1, false));
		assertEquals(List.of("..", "y", "z", "b.mp4", "C.avi", "a.mp4"), list(fb, 2, false));
		assertEquals(List.of("..", "z", "y", "a.mp4", "C.avi", "b.mp4", ".h.mp4"), list(fb, 3, true));
		// ".." opens the folder above
		assertEquals(tmp.getRoot().getParent(), fb.getFile(0).getParent());

		// the top folder has none
		fb.setFolder("/", 0, false);
		assertFalse("..".equals(fb.getFile(0).getName()));
	}
}
