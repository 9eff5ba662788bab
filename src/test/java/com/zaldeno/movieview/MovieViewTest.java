/*
 * Runs the video player end to end under Robolectric. setUp writes a text file named as a video
 * and a three-cue subtitle file beside it, indexes them through MediaStoreStandIn, and registers
 * the video with the shadow media player. start opens the player with an intent and does
 * VideoView's part through host: it prepares the Uri the view received and calls the view's
 * prepared or error listener, then waits for the caption parser thread. Tests move the main
 * looper's clock so that timed caption and repeat work runs, and read private fields by reflection
 * where the screen offers no other handle.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.MovieBookmarkList;
import com.zaldeno.stubs.MediaStoreStandIn;
import com.zaldeno.stubs.YouTubeStandIn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The player, started as the video list starts it, on a video indexed by the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MovieViewTest {
	/**
	 * Length in ms given both to the metadata retriever and to the media player shadow, so the
	 * player and the host agree on it.
	 */
	static final int DURATION = 60000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	File video;
	/**
	 * Reassigned by every start, so a test that restarts the player acts on the newest instance
	 * afterwards.
	 */
	ActivityController<MovieView> controller;
	MovieView player;
	VideoViewEx view;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File folder = tmp.newFolder("Movies");
		video = new File(folder, "movie.mp4");
		write(video, "not really a video");
		// Cues run 1–4 s, 5–8 s and 10–14 s, and the first carries ruby markup; the file shares
		// the video's base name.
		write(new File(folder, "movie.srt"), "1\n00:00:01,000 --> 00:00:04,000\n<RUBY>Hello<RT>hi</RT></RUBY> world\n\n"
				+ "2\n00:00:05,000 --> 00:00:08,000\nThe quick brown fox\n\n"
				+ "3\n00:00:10,000 --> 00:00:14,000\nJumps over the lazy dog\n\n");
		// The retriever reports DURATION for this path even though the file holds plain text.
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// another video is numbered first, so this one's media-store id is not its first movieinfo row's 1
		File other = tmp.newFolder("Other");
		write(new File(other, "other.mp4"), "x");
		MediaStoreStandIn.setFolder(other);
		// The query makes the provider index the other folder first; the cursor is closed at once.
		app.getContentResolver().query(Uri.parse("content://media/external/video/media"), null, null, null, null).close();
		MediaStoreStandIn.setFolder(folder);
		// Registers DURATION for the exact data source the player will be given, the content Uri
		// listIntent builds, so host can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, listIntent().getData()),
				new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	static void write(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** The intent MovieList sends for a row: the media store's content Uri of the video. */
	Intent listIntent() {
		Uri media = Uri.parse("content://media/external/video/media");
		// Looks the video's row up by its _data path; the assertion fails the test if the provider
		// has not indexed it.
		Cursor c = app.getContentResolver().query(media, new String[] { "_id" }, "_data = ?",
				new String[] { video.getPath() }, null);
		assertTrue(c.moveToFirst());
		Intent player = new Intent(app, MovieView.class);
		player.putExtra("android.intent.extra.screenOrientation", 0);
		player.setData(Uri.parse(media + "/" + c.getInt(0)));
		c.close();
		return player;
	}

	/** Starts the player; the host's media player then prepares the Uri it was given. */
	MovieView start(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(MovieView.class, intent).setup();
		player = controller.get();
		view = (VideoViewEx) player.findViewById(R.id.surface_view);
		// Lets the player's posted start-up work run. A player that finished while starting is
		// returned without hosting.
		idle();
		if (player.isFinishing())
			return player;
		// The Uri the player handed to the view is what gets prepared, so a wrong Uri surfaces as
		// an error instead of playback.
		host(Uri.parse(shadowOf(view).getVideoURIString()));
		// The caption parser runs on mSmiThread. Joining it before the second idle means the
		// caption list is loaded when assertions read it; the field is null when no thread was
		// started.
		Field f = MovieView.class.getDeclaredField("mSmiThread");
		f.setAccessible(true);
		Thread parse = (Thread) f.get(player);
		if (parse != null)
			parse.join();
		idle();
		return player;
	}

	/** What VideoView does on a device: open the Uri in a MediaPlayer, then report prepared or error. */
	void host(Uri uri) {
		ShadowVideoView shadow = shadowOf(view);
		MediaPlayer mp = new MediaPlayer();
		try {
			// Any prepare failure, including exceptions registered on the shadow, takes the error
			// path with MEDIA_ERROR_UNKNOWN and never reports prepared.
			mp.setDataSource(app, uri);
			mp.prepare();
		} catch (Exception e) {
			shadow.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		// The duration is set before onPrepared, so it is in place when the listener runs.
		shadow.setDuration(mp.getDuration());
		shadow.getOnPreparedListener().onPrepared(mp);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int ms) {
		// Advances the looper clock by ms, running delayed callbacks that fall due in that time,
		// such as the caption refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String caption() {
		return ((TextView) player.findViewById(R.id.caption)).getText().toString();
	}

	/** Index in the caption list of the line holding text. */
	int captionIndex(String text) throws Exception {
		Field f = MovieView.class.getDeclaredField("mSmi");
		f.setAccessible(true);
		CaptionManager smi = (CaptionManager) f.get(player);
		// Returns the first caption whose text contains text; throws if none does.
		for (int i = 0; i < smi.getCount(); i++)
			if (smi.getCaptionByIndex(i).mCaption.contains(text))
				return i;
		throw new AssertionError(text);
	}

	/** Clicks the item titled title in the latest popup menu. */
	void clickPopupItem(String title) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// The popup's content view is expected to hold one TextView per menu item.
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = (TextView) items.getChildAt(i);
			if (item.getText().toString().equals(title)) {
				item.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(title);
	}

	/** Long-clicks the caption line holding text in the caption list and picks title from its menu. */
	void captionMenu(String text, String title) throws Exception {
		ListView list = (ListView) player.findViewById(R.id.grid);
		int i = captionIndex(text);
		// The listener is called directly with position and id both i, as a long press on that row
		// would call it.
		list.getOnItemLongClickListener().onItemLongClick(list, list, i, i);
		clickPopupItem(title);
	}

	@Test
	public void playsAndPauses() throws Exception {
		start(listIntent());
		// The title shown is the file name without its extension.
		assertEquals("movie", ((TextView) player.findViewById(R.id.title)).getText().toString());
		// the battery panel sits below the volume button, clear of it
		assertTrue(player.findViewById(R.id.batterypanel).getTop() >= player.findViewById(R.id.volumebutton).getBottom());
		assertTrue(view.isPlaying());
		player.findViewById(R.id.pause).performClick();
		assertFalse(view.isPlaying());
		player.findViewById(R.id.pause).performClick();
		assertTrue(view.isPlaying());
	}

	@Test
	public void subtitleShowsInSyncAndCaptionListSeeks() throws Exception {
		start(listIntent());
		// 6000 ms lies in the second cue (5000–8000), and 300 ms of clock lets the caption update.
		view.seekTo(6000);
		idleFor(300);
		assertEquals("The quick brown fox", caption());
		view.seekTo(2000); // a line with ruby text above it
		idleFor(300);
		View inner = player.findViewById(R.id.innercaptionpanel);
		// At 2000 ms the ruby cue is current, and the inner caption panel is hidden.
		assertEquals(View.GONE, inner.getVisibility());

		player.findViewById(R.id.caplist).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.listpanel).getVisibility());
		ListView list = (ListView) player.findViewById(R.id.grid);
		int i = captionIndex("lazy dog");
		// Choosing a row seeks to that cue's start, 10000 ms for the third cue.
		list.performItemClick(list, i, i);
		assertEquals(10000, view.getCurrentPosition());
		idleFor(300);
		assertEquals("Jumps over the lazy dog", caption());
		// the seek cleared the ruby line, and the plain line shows
		assertEquals(View.VISIBLE, inner.getVisibility());
		assertEquals(1, ((ViewGroup) player.findViewById(R.id.captionpanel)).getChildCount());
	}

	@Test
	public void abRepeatReturnsToA() throws Exception {
		start(listIntent());
		view.seekTo(2000);
		// The first click marks A at 2000 ms, and the second click below marks B at 5000 ms.
		player.findViewById(R.id.abrepeat).performClick();
		view.seekTo(5000);
		player.findViewById(R.id.abrepeat).performClick();
		idle();
		// 5300 is past B, so within 600 ms the player jumps back to A.
		view.seekTo(5300);
		idleFor(600);
		assertEquals(2000, view.getCurrentPosition());
	}

	@Test
	public void leavingSavesThePositionAndANewStartResumes() throws Exception {
		start(listIntent());
		view.seekTo(30000);
		// Tearing the player down stores the 30000 ms position for the video.
		controller.pause().stop().destroy();

		// With ask_resume set to "1", the next start asks before resuming.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ask_resume", "1").commit();
		start(listIntent());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		controller.windowFocusChanged(true);
		idleFor(200);
		// Resume lands 2000 ms before the saved 30000, at 28000.
		assertEquals(28000, view.getCurrentPosition());
		assertTrue(view.isPlaying());
	}

	@Test
	public void aWordFromACaptionLandsInWordBook() throws Exception {
		start(listIntent());
		captionMenu("quick brown", app.getString(R.string.caption_context_menu_dictionary));
		// Item 3 is the fourth word of "The quick brown fox", counting from 0, which is fox; the
		// dictionary intent carries it as the query.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent dictionary = shadowOf(player).getNextStartedActivity();
		assertEquals("http://m.endic.naver.com/search.nhn?query=fox", dictionary.getDataString());
		// Looking the same word up again raises its count instead of adding a second row.
		captionMenu("quick brown", app.getString(R.string.caption_context_menu_dictionary));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

		// on the next play: one row, counted twice, under this video
		controller.pause().stop().destroy();
		start(listIntent());
		player.findViewById(R.id.btn_menu).performClick();
		clickPopupItem(app.getString(R.string.wordbook_title));
		Intent wordbook = shadowOf(player).getNextStartedActivity();
		WordBook book = Robolectric.buildActivity(WordBook.class, wordbook).setup().get();
		ListView list = book.getListView();
		assertEquals(1, list.getCount());
		Cursor c = (Cursor) list.getItemAtPosition(0);
		assertEquals("fox", c.getString(c.getColumnIndex("word")));
		assertEquals("The quick brown fox", c.getString(c.getColumnIndex("desc")));
		assertEquals(2, c.getInt(c.getColumnIndex("viewcount")));
		assertEquals("movie", c.getString(c.getColumnIndex("title")));
	}

	@Test
	public void aBookmarkLandsInBookMarkAndChoosingItSeeks() throws Exception {
		start(listIntent());
		captionMenu("lazy dog", app.getString(R.string.caption_context_menu_bookmark));
		// those watching the bookmarks hear of the new one
		assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
				.anyMatch(n -> n.uri.equals(MovieProvider.BOOKMARK_URI)));

		// on the next play
		controller.pause().stop().destroy();
		start(listIntent());
		player.findViewById(R.id.btn_menu).performClick();
		clickPopupItem(app.getString(R.string.bookmark_title));
		// BookMark is started for a result, so the chosen mark comes back through the player's
		// result callback.
		Intent sent = shadowOf(player).getNextStartedActivityForResult().intent;
		BookMark marks = Robolectric.buildActivity(BookMark.class, sent).setup().get();
		ListView list = marks.getListView();
		assertEquals(1, list.getCount());
		list.performItemClick(list, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(marks).getResultCode());

		// The result is delivered between pause and resume, as the framework delivers it, and the
		// window gets focus before the position is read.
		controller.pause();
		shadowOf(player).receiveResult(sent, Activity.RESULT_OK, shadowOf(marks).getResultIntent());
		controller.resume();
		controller.windowFocusChanged(true);
		idleFor(200);
		// The bookmark was made on the third cue, so playback resumes at that cue's 10000 ms
		// start.
		assertEquals(10000, view.getCurrentPosition());

		// the main screen's bookmark list shows it under this video and plays it
		MovieBookmarkList all = Robolectric.buildActivity(MovieBookmarkList.class).setup().get();
		list = all.getListView();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("movie", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		list.performItemClick(row, 0, 0);
		// The main list plays the video through its file Uri, not through the media store's
		// content Uri.
		assertEquals(Uri.fromFile(video), shadowOf(all).getNextStartedActivity().getData());
	}

	@Test
	public void aYouTubeUrlPlaysTheChosenStream() throws Exception {
		YouTubeStandIn.start();
		// AsyncTasks run inline on the calling thread, so the stream parsing finishes inside
		// setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String url = "http://www.youtube.com/watch?v=vid00000001";
		// Parsing the same URL in the test gives the stream list and title the player is expected
		// to show.
		DownloadUrlParser.YouTubePlayInfo info = DownloadUrlParser.ParseDownloadURL(url);

		// as OpenURL sends it
		Intent intent = new Intent(app, MovieView.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
		player = Robolectric.buildActivity(MovieView.class, intent).setup().get();
		idle();
		AlertDialog resolutions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.urlList.size(), resolutions.getListView().getCount());
		// Item 1 picks the second stream, whose url must reach the view.
		shadowOf(resolutions).clickOnItem(1);
		idle();
		view = (VideoViewEx) player.findViewById(R.id.surface_view);
		assertEquals(info.urlList.get(1).url, shadowOf(view).getVideoURIString());
		assertEquals(info.title, ((TextView) player.findViewById(R.id.title)).getText().toString());
		assertEquals(640 * 360, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_youtube_last_resolution", 0));

		// a video with no streams goes to the YouTube app
		String none = "http://www.youtube.com/watch?v=vid00000003";
		intent = new Intent(app, MovieView.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(none));
		player = Robolectric.buildActivity(MovieView.class, intent).setup().get();
		idle();
		Intent youtube = shadowOf(player).getNextStartedActivity();
		// With no streams to offer, the player hands the video id to the YouTube app through the
		// vnd.youtube scheme and closes.
		assertEquals("vnd.youtube:vid00000003", youtube.getDataString());
		assertEquals("com.google.android.youtube", youtube.getPackage());
		assertTrue(player.isFinishing());
	}

	@Test
	public void errorPaths() throws Exception {
		// no data: the player closes
		assertTrue(start(new Intent(app, MovieView.class)).isFinishing());

		// a file that isn't there: the host's player fails and the player says so
		Uri gone = Uri.fromFile(new File(tmp.getRoot(), "gone.mp4"));
		// addException makes setDataSource throw for that source, so host reports
		// MEDIA_ERROR_UNKNOWN.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new FileNotFoundException());
		start(new Intent(app, MovieView.class).setData(gone));
		assertEquals(app.getString(R.string.VideoView_error_text_unknown), ShadowToast.getTextOfLatestToast());
		// The loading indicator is hidden once the error is handled.
		assertEquals(View.GONE, player.findViewById(R.id.progress_indicator).getVisibility());

		// a player error while playing a stream the device can't take
		start(listIntent());
		// The error comes with a null MediaPlayer, and the expected toast matches the error code.
		shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
		assertEquals(app.getString(R.string.VideoView_error_text_invalid_progressive_playback),
				ShadowToast.getTextOfLatestToast());
	}
}
