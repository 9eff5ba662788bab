/*
 * Drives the main list screen under Robolectric against a temporary folder of three videos that
 * MediaStoreStandIn serves, so each assertion compares the rows the MovieList fragment renders
 * with that folder. setUp writes the files and registers the provider before any test starts the
 * activity. start grants the storage permission, builds the activity through its lifecycle and
 * drains the main looper, so it must come before list, rows, click or quickAction. Helpers turn
 * started intents back into file names through the provider, open the quick-action popup or a
 * row's context menu, and send the player's play-next broadcast. Preferences written before start,
 * or before a pause/resume pair, pick the view mode, click method and sort order each test checks.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaldeno.movieview.EditPreferences;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.OpenURL;
import com.zaldeno.movieview.R;
import com.zaldeno.movieview.WordBook;
import com.zaldeno.stubs.MediaStoreStandIn;
import com.zaldeno.stubs.YouTubeStandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher starts it, on the media-store stand-in and the file system. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A fresh folder for each test serves as the media root, so files made by one test never show
	 * in another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	SharedPreferences prefs;
	/**
	 * root is the temporary folder; a, b and c are the videos setUp writes, kept so tests can
	 * compare paths and sizes or delete them.
	 */
	File root, a, b, c;
	/**
	 * Kept so tests can pause, resume, stop or destroy the same activity instance that the helpers
	 * inspect.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		root = tmp.getRoot();
		// The modification times of 3000, 1000 and 2000 seconds give newest-first order b, c, a,
		// which sortOrderDialogReordersAndIsKept relies on; by title the order is a, b, c.
		b = video("Movies/b.mp4", 3000);
		a = video("Movies/a.mp4", 1000);
		c = video("Camera/c.mp4", 2000);
		MediaStoreStandIn.setFolder(root);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		YouTubeStandIn.start();
	}

	/**
	 * Writes a small file whose content is its own relative name, sets its modification time from
	 * seconds (1000 becomes 1,000,000 ms), and registers a 60000 ms duration with the metadata
	 * retriever shadow under the absolute path, because the file holds no real video.
	 */
	File video(String name, long time) throws IOException {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		new FileWriter(f).append(name).close();
		f.setLastModified(time * 1000);
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		return f;
	}

	void start(Intent intent) {
		// Granted before the activity is built, unlike refusedPermissionClosesIt, which builds it
		// without this permission to see the request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup() runs the activity through create, start and resume, so its fragments exist when
		// this returns.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Runs the list load and other work the activity posted while starting, so the rows exist
		// before any assertion.
		idle();
		shadowOf(activity).clearNextStartedActivities(); // the what's-new screen of a first start
	}

	void start(String viewMode) {
		// commit() writes synchronously, so the mode is stored before the activity reads it; the
		// launch intent is the one the home screen would send.
		prefs.edit().putString("list_view_mode", viewMode).commit();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Runs the tasks queued on the main looper, so posted work such as list reloads and dialog
	 * clicks takes effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks among the attached fragments for the MovieList; it returns null when none is attached,
	 * and callers then fail on the null.
	 */
	MovieList list() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof MovieList)
				return (MovieList) f;
		return null;
	}

	/**
	 * Builds a new view for position i from the adapter with no recycled view, so rows the
	 * ListView has not laid out can be read too.
	 */
	View row(int i) {
		ListView lv = list().getListView();
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * Collects each row's R.id.text in adapter order, for example "Camera", "Movies" at the top
	 * level of mode 1.
	 */
	List<String> rows() {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = list().getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			out.add(((TextView) row(i).findViewById(R.id.text)).getText().toString());
		return out;
	}

	void click(int i) {
		// Passes no view and the position as both position and id, then drains the looper so
		// whatever the click starts is queued.
		list().getListView().performItemClick(null, i, i);
		idle();
	}

	/** The file a started intent plays, by its media-store id or its path. */
	String played() {
		// Each call takes one started intent off the queue, so null means nothing was started
		// since the last call.
		Intent i = shadowOf(activity).getNextStartedActivity();
		if (i == null)
			return null;
		Uri u = i.getData();
		// The data URI is resolved through the content resolver to its _data column to get the
		// file path.
		Cursor cur = app.getContentResolver().query(u, new String[] { "_data" }, null, null, null);
		cur.moveToFirst();
		String path = cur.getString(0);
		cur.close();
		// The started class's simple name (everything up to the last dot removed), or the action
		// when no component is set, then the file name: "MovieView a.mp4", or
		// "android.intent.action.VIEW b.mp4" for another app.
		return (i.getComponent() != null ? i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getAction()) + " "
				+ new File(path).getName();
	}

	/** Opens the quick-action menu; its items' views, in order. */
	ViewGroup quickActions(boolean byKey) {
		// byKey sends a MENU key-down to the activity; otherwise the on-screen menu button is
		// clicked. Either way the items come from the latest popup window Robolectric recorded.
		if (byKey)
			activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		else
			activity.findViewById(R.id.btn_menu).performClick();
		return (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/**
	 * Reads each child of the popup as a TextView, in menu order.
	 */
	List<String> titles(ViewGroup items) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount(); i++)
			out.add(((TextView) items.getChildAt(i)).getText().toString());
		return out;
	}

	void quickAction(int title) {
		ViewGroup items = quickActions(false);
		// The item is found by its localized title; a title not in the menu gives index -1,
		// getChildAt returns null and the click throws.
		items.getChildAt(titles(items).indexOf(activity.getString(title))).performClick();
		idle();
	}

	/** Long-presses a row and picks a context menu item by title. */
	void contextMenu(int position, int title) {
		ListView lv = list().getListView();
		// getChildAt counts only laid-out children, so the position is made relative to the first
		// visible one.
		lv.showContextMenuForChild(lv.getChildAt(position - lv.getFirstVisiblePosition()));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Menu items are matched by their string form against the localized title.
			if (activity.getString(title).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Fails the test with the title that was not in the menu.
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/**
	 * Sends the broadcast that asks the list for another file: mode picks the rule (the tests use
	 * 2 for next, 3 for random and 4 for repeat all) and "backword" steps the other way.
	 */
	void playNext(int mode, boolean backward) {
		app.sendBroadcast(new Intent("com.zaldeno.movieview.playnext").putExtra("mode", mode).putExtra("backword", backward));
		idle();
		// the player closes and the list resumes
		controller.pause().resume();
		// This second drain lets the resumed list start the chosen file, which played() then
		// reads.
		idle();
	}

	@Test
	public void refusedPermissionClosesIt() {
		// Built without the permission grant, so the activity asks for it on creation.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
		// Answering denied must finish the activity and show a toast with the permission name
		// filled into the message.
		activity.onRequestPermissionsResult(10, asked, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.permission_requre, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void modeOneListsFoldersThenAFoldersVideos() {
		start("1");
		assertEquals(Arrays.asList("Camera", "Movies"), rows());
		click(1);
		// Position 1 of the top level is Movies, whose videos are listed without their extension.
		assertEquals(Arrays.asList("..", "a", "b"), rows());
		click(1);
		assertEquals("MovieView a.mp4", played());
		playNext(4, false); // repeat all in a folder: the next video, none skipped
		assertEquals("MovieView b.mp4", played());
		// Stepping back from b gives a.
		playNext(2, true);
		assertEquals("MovieView a.mp4", played());
		playNext(2, true); // before the first: nothing, and the folder stays open
		assertNull(played());
		assertEquals(Arrays.asList("..", "a", "b"), rows());
		// The ".." row goes back to the folder list.
		click(0);
		assertEquals(Arrays.asList("Camera", "Movies"), rows());
	}

	@Test
	public void modeTwoBrowsesFoldersAndShowsHiddenOnesPerSetting() throws IOException {
		new File(root, ".private").mkdir();
		new File(root, ".secret.mp4").createNewFile();
		new File(root, "notes.txt").createNewFile();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath()); // no "lastpath" saved: it starts here
		start("2");
		assertEquals(Arrays.asList("..", "Camera", "Movies", "notes.txt"), rows());
		// Position 2 is Movies, because ".." takes position 0 and Camera position 1.
		click(2);
		assertEquals(Arrays.asList("..", "a.mp4", "b.mp4"), rows());
		click(0);
		assertEquals(Arrays.asList("..", "Camera", "Movies", "notes.txt"), rows());

		prefs.edit().putBoolean("show_hidden", true).commit();
		// The list reads show_hidden again on resume, so the pause/resume pair applies the new
		// value.
		controller.pause().resume();
		idle();
		assertEquals(Arrays.asList("..", ".private", "Camera", "Movies", ".secret.mp4", "notes.txt"), rows());
	}

	@Test
	public void aClickPlaysInTheListOrAnotherAppPerSetting() {
		start("0");
		assertEquals(Arrays.asList("a", "b", "c"), rows());
		click(0);
		assertEquals("MovieView a.mp4", played());

		prefs.edit().putString("click_list_method", "1").commit();
		controller.pause().resume();
		click(1);
		assertEquals(Intent.ACTION_VIEW + " b.mp4", played());
	}

	@Test
	public void sortOrderDialogReordersAndIsKept() {
		start("0");
		quickAction(R.string.sortorder);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.sortorder_movie_items)),
				Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(2); // newest first
		idle();
		assertEquals(Arrays.asList("b", "c", "a"), rows());
		assertEquals(2, prefs.getInt("list_sort", 0));

		// The activity is destroyed and a new one started; only the stored preferences carry the
		// order over.
		controller.pause().stop().destroy();
		start("0");
		assertEquals(Arrays.asList("b", "c", "a"), rows());
		quickAction(R.string.sortorder);
		dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		dialog.clickOnItem(1); // title Z to A
		idle();
		assertEquals(Arrays.asList("c", "b", "a"), rows());
	}

	@Test
	public void contextMenuDeletesRemovesHistorySharesAndShowsDetails() throws IOException {
		// A subtitle beside a with the same base name, which the share and delete steps pick up
		// with the video.
		File caption = new File(a.getPath().replace(".mp4", ".srt"));
		new FileWriter(caption).append("1\n00:00:01,000 --> 00:00:02,000\nHi\n").close();
		// Stores a history row for b, which b's row shows as its bookmark mark until the history
		// is removed.
		Util.updateVideoInfo(app, b.getPath(), 30000, 60000, 0, "b");
		start("0");

		// remove history: b's saved position and its mark go
		View mark = row(1).findViewById(R.id.bookmark);
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals(activity.getString(R.string.mark_bookmark2), ((TextView) mark).getText().toString());
		contextMenu(1, R.string.menu_remove_history);
		assertEquals(View.GONE, row(1).findViewById(R.id.bookmark).getVisibility());

		// details: name, size, date
		contextMenu(1, R.string.details);
		// The details dialog's custom view holds the title, size and date rows; the size is
		// formatted the same way the assertion formats b's length.
		View details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("b.mp4", ((TextView) details.findViewById(R.id.details_image_title)).getText().toString());
		assertEquals(Formatter.formatFileSize(activity, b.length()),
				((TextView) details.findViewById(R.id.details_file_size_value)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.details_date_taken_row).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.details_codec_row).getVisibility());

		// share: a has a subtitle, so the video or the subtitle is chosen first
		contextMenu(0, R.string.share);
		// Item 1 of the video-or-subtitle choice picks the subtitle, as the stream ending in
		// /a.srt shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The share starts a chooser whose EXTRA_INTENT is the ACTION_SEND itself.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/a.srt"));

		// delete: the video with its subtitle, through DeleteDialog
		contextMenu(0, R.string.menu_delete);
		Intent del = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeleteDialog.class.getName(), del.getComponent().getClassName());
		assertEquals(Arrays.asList(a.getPath(), caption.getPath()), Arrays.asList(del.getStringArrayExtra("extra_path")));
		// DeleteDialog does not run here, so the test removes both files before feeding RESULT_OK
		// back; the list then reloads with only b and c.
		a.delete();
		caption.delete();
		shadowOf(activity).receiveResult(del, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList("b", "c"), rows());
	}

	@Test
	public void pickModeReturnsThePath() {
		prefs.edit().putString("list_view_mode", "0").commit();
		start(new Intent(Intent.ACTION_PICK).setType("video/*"));
		click(1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(b.getPath(), shadowOf(activity).getResultIntent().getData().toString());
	}

	@Test
	public void playNextBroadcastPlaysNextPreviousRandomAndRepeatAll() {
		start("0");
		click(0);
		assertEquals("MovieView a.mp4", played());
		click(1);
		assertEquals("MovieView b.mp4", played());
		// a and b were already played by clicks, which is why random lands on c.
		playNext(3, false); // random: the one not played yet
		assertEquals("MovieView c.mp4", played());
		playNext(2, false); // next past the end: nothing
		assertNull(played());
		playNext(4, false); // repeat all: wraps to the first
		assertEquals("MovieView a.mp4", played());
		playNext(2, false);
		assertEquals("MovieView b.mp4", played());
		playNext(2, true);
		assertEquals("MovieView a.mp4", played());
		playNext(4, true); // repeat all backward: wraps to the last
		assertEquals("MovieView c.mp4", played());
	}

	@Test
	public void playLastFile() {
		prefs.edit().putString("lastfile", b.getPath()).commit();
		start("1");
		quickAction(R.string.play_lastfile);
		assertEquals("MovieView b.mp4", played());

		// the YouTube page, by its button, has no last file of its own
		activity.findViewById(R.id.btn_youtube).performClick();
		idle();
		assertFalse(activity.findViewById(R.id.btn_youtube).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_local).isEnabled());
		assertFalse(titles(quickActions(false)).contains(activity.getString(R.string.play_lastfile)));
	}

	@Test
	public void quickActionMenuListsItsItems() {
		// Opened by the MENU key; each item but sort order starts a screen whose class is checked,
		// and the null entry marks the sort order item, which is skipped.
		start("1");
		ViewGroup items = quickActions(true);
		assertEquals(Arrays.asList(activity.getString(R.string.bookmark_title), activity.getString(R.string.wordbook_title),
				activity.getString(R.string.open_url), activity.getString(R.string.sortorder),
				activity.getString(R.string.setting)), titles(items));
		Class<?>[] screens = { MovieBookmarkList.class, WordBook.class, OpenURL.class, null, EditPreferences.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null)
				continue;
			items.getChildAt(i).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			// The menu is opened again after each click, so the next item is clicked in a fresh
			// popup.
			items = quickActions(true);
		}
	}

	@Test
	public void unmountedCardVanishedFileEmptyListAndFailedDelete() {
		prefs.edit().putString("lastfile", new File(root, "gone.mp4").getPath()).commit();
		start("0");
		// a last file that is gone: no item to play it
		assertFalse(titles(quickActions(false)).contains(activity.getString(R.string.play_lastfile)));

		// the card goes: a wait note and no rows; it comes back: the rows too
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
		idle();
		assertEquals(activity.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows().size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
		idle();
		assertEquals(Arrays.asList("a", "b", "c"), rows());

		// a delete that fails in part is reported
		contextMenu(2, R.string.menu_delete);
		// Position 2 is c; DeleteDialog.RESULT_UNKNOWN is fed back instead of RESULT_OK, and the
		// files stay.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), DeleteDialog.RESULT_UNKNOWN, null);
		idle();
		assertEquals(activity.getString(R.string.inform_fail_delete_kitkat), ShadowToast.getTextOfLatestToast());

		// no videos left: the empty note
		a.delete();
		b.delete();
		c.delete();
		// The scanner-finished broadcast makes the list reload from the folder, which no longer
		// holds any video.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(root)));
		idle();
		assertEquals(0, rows().size());
		View empty = list().getView().findViewById(R.id.no_images);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.image_gallery_NoImageView_text),
				((TextView) empty.findViewById(R.id.no_image_title)).getText().toString());
	}
}
