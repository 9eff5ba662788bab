/*
 * Starts the main activity the way the launcher does, over four empty video files under
 * target/start-videos that MediaStoreStandIn serves, then prints each row of the main list and
 * writes a PNG of the whole window to target/start.png. It asserts nothing; its printed rows and
 * image are for a person to inspect. Native graphics mode lets drawing the decor view into the
 * bitmap produce real pixels.
 */
package com.zaldeno.movielist;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaldeno.movieview.R;
import com.zaldeno.stubs.MediaStoreStandIn;
import com.zaldeno.stubs.YouTubeStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Host harness (mvn -B test -Pstart): starts the launcher activity as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both storage permissions are granted first, so the activity does not stop to request
		// them.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		File videos = new File("target/start-videos").getAbsoluteFile();
		for (String name : new String[] { "Movies/Big Buck Bunny.mp4", "Movies/Sintel.mkv",
				"Camera/VID_0001.mp4", "Camera/VID_0002.3gp" }) {
			File f = new File(videos, name);
			f.getParentFile().mkdirs();
			// Zero-byte files: only their names and folders feed the listing, and no duration is
			// registered for them.
			new FileOutputStream(f).close();
		}
		MediaStoreStandIn.setFolder(videos);
		// The folder is set before the provider is registered under the "media" authority.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		YouTubeStandIn.start();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs the work the activity posted while starting, such as the list load, before the rows
		// are read.
		shadowOf(Looper.getMainLooper()).idle();

		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof MovieList) {
				ListView lv = ((MovieList) f).getListView();
				ListAdapter ad = lv.getAdapter();
				System.out.println("main list: " + ad.getCount() + " rows");
				for (int i = 0; i < ad.getCount(); i++) {
					// Each row is built fresh from the adapter and printed as its R.id.text and
					// R.id.desc text.
					View row = ad.getView(i, null, lv);
					System.out.println("  " + ((TextView) row.findViewById(R.id.text)).getText()
							+ "  " + ((TextView) row.findViewById(R.id.desc)).getText());
				}
			}
		}
		View v = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size from the layout done during setup, so the PNG
		// covers the whole window.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("wrote target/start.png " + v.getWidth() + "x" + v.getHeight());
	}
}
