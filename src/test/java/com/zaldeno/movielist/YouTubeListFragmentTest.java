/*
 * Hosts YouTubeListFragment alone in a plain FragmentActivity and checks what it lists from
 * YouTubeStandIn: the popular chart with paging, a saved query, related and author lists, retries
 * against an unreachable server, the Wi-Fi-only warning, stored categories and the intents for
 * playing and sharing. The fragment loads on background worker threads, so settle reads those
 * threads by reflection, joins them and drains the main looper, and each check follows a settle.
 * Tests steer requests to local sockets through the youtube.api.root system property, which
 * tearDown resets.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bolero.youtube.YouTubeVideo;
import com.zaldeno.movieview.R;
import com.zaldeno.movieview.YoutubeView;
import com.zaldeno.stubs.YouTubeStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class YouTubeListFragmentTest {
	private ActivityController<FragmentActivity> mController;
	private FragmentActivity mActivity;
	private YouTubeListFragment mFragment;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		YouTubeStandIn.start();
		// Tests write preferences here before show, so the fragment reads them when it is created.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		System.setProperty("youtube.api.root", "http://127.0.0.1/");
	}

	/** The pager's second page, hosted on its own. */
	private void show() throws Exception {
		// commitNow attaches the fragment at once, so its view and first load exist before settle
		// runs.
		mController = Robolectric.buildActivity(FragmentActivity.class).setup();
		mActivity = mController.get();
		mFragment = new YouTubeListFragment();
		mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
		settle();
	}

	private Thread worker(String name) throws Exception {
		// Reads a private Thread field by reflection; the value is null when that worker has not
		// been started.
		Field f = YouTubeListFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Thread) f.get(mFragment);
	}

	/** Lets the search and thumbnail workers finish and runs what they post. */
	private void settle() throws Exception {
		// Up to ten rounds: join each worker for at most ten seconds, run what they posted, and
		// stop once neither is alive. The fields are read again each round, so a worker started by
		// a posted task is waited for as well.
		for (int i = 0; i < 10; i++) {
			for (String name : new String[] { "mWorkerThread", "mThumbnailWorkerThread" })
				if (worker(name) != null)
					worker(name).join(10000);
			shadowOf(Looper.getMainLooper()).idle();
			boolean alive = false;
			for (String name : new String[] { "mWorkerThread", "mThumbnailWorkerThread" })
				alive |= worker(name) != null && worker(name).isAlive();
			if (!alive)
				return;
		}
	}

	private ListView list() {
		return mFragment.getListView();
	}

	private String ids() {
		StringBuilder sb = new StringBuilder();
		for (YouTubeVideo v : ((YouTubeVideoAdapter) mFragment.getListAdapter()).getFeed())
			sb.append(sb.length() > 0 ? " " : "").append(v.id.substring(3).replaceFirst("^0+", ""));
		return sb.toString();
	}

	private View status() {
		// The retry button; its parent is the status row that the paging checks expect to be gone.
		return list().findViewById(R.id.btn_retry);
	}

	@Test
	public void chartListsFirstPageAndLoadsTheNextAtTheEnd() throws Exception {
		show();
		// mostPopular in the locale's region (US): 21 videos, 20 a page
		assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20", ids());
		YouTubeVideo first = (YouTubeVideo) list().getItemAtPosition(0);
		assertEquals("Morning Guitar Lesson", first.title);
		assertNotNull(first.mThumbBitmap);

		// Selecting the last of the 20 rows and reporting an idle scroll makes the fragment load
		// the next page, which brings row 21.
		list().setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		mFragment.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21", ids());

		// nothing more to load
		list().setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		mFragment.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(21, mFragment.getListAdapter().getCount());
		assertEquals(View.GONE, ((View) status().getParent()).getVisibility());
	}

	@Test
	public void searchAuthorAndRelatedVideosListWhatTheCatalogueHolds() throws Exception {
		// The saved query replaces the chart as the first load.
		mPrefs.edit().putString("key_youtube_query", "guitar").commit();
		show();
		assertEquals("1 5 10 15 20", ids());

		// related to "Morning Guitar Lesson": the other music videos
		mFragment.relatedVideos(0);
		settle();
		assertEquals("2 5 7 10 12 15 17 20 23", ids());
		assertEquals("vid00000001", mPrefs.getString("key_youtube_videoid", null));

		// the author of "Evening Piano Jazz"
		mFragment.authorVideos(0);
		settle();
		assertEquals("2 7 12 17 23", ids());
		assertEquals(null, mPrefs.getString("key_youtube_videoid", null));
	}

	@Test
	public void aSearchLeftLoadingNeitherBlocksTheNextNorAddsToIt() throws Exception {
		show();
		// the author's videos are asked of a server that answers only when told to
		final ServerSocket slow = new ServerSocket(0);
		final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		new Thread() {
			public void run() {
				try (Socket s = slow.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					// Reads the request headers up to the blank line that ends them, then signals
					// that the request arrived.
					while (in.readLine().length() > 0) {
					}
					asked.countDown();
					answer.await(10, TimeUnit.SECONDS);
					// The late answer lists video 99, which must never reach the list.
					byte[] body = ("{\"pageInfo\":{\"totalResults\":1,\"resultsPerPage\":1},"
							+ "\"items\":[{\"id\":{\"videoId\":\"vid00000099\"},\"snippet\":{\"title\":\"Old\"}}]}").getBytes("UTF-8");
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
							+ body.length + "\r\n\r\n").getBytes("UTF-8"));
					s.getOutputStream().write(body);
				} catch (Exception e) {
				}
			}
		}.start();
		System.setProperty("youtube.api.root", "http://127.0.0.1:" + slow.getLocalPort() + "/");
		mFragment.authorVideos(0);
		// Kept so the test can wait for this worker after the fragment has loaded anew.
		Thread left = worker("mWorkerThread");
		assertTrue(asked.await(10, TimeUnit.SECONDS));

		// the user leaves and comes back while it loads: the list is loaded anew
		System.setProperty("youtube.api.root", "http://127.0.0.1/");
		mController.pause().resume();
		settle();
		// Only now does the slow server answer; the old worker finishes after the reload, and the
		// list must still hold what the reload brought.
		answer.countDown();
		left.join(10000);
		settle();
		slow.close();
		assertEquals("1 5 10 15 20", ids());
	}

	@Test
	public void aFailingServerShowsRetryAfterTheRetriesAndRetryLoads() throws Exception {
		// A port bound and closed at once, so connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("youtube.api.root", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		closed.close();
		show();
		// Three rounds of 1.5 s of looper time: the retry view stays hidden while the fragment
		// tries again, and after the last round it shows with its message and an empty list.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, status().getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			settle();
		}
		assertEquals(View.VISIBLE, status().getVisibility());
		assertEquals("Could not reach YouTube.",
				((TextView) list().findViewById(R.id.msg_text)).getText().toString());
		assertEquals(0, mFragment.getListAdapter().getCount());

		System.setProperty("youtube.api.root", "http://127.0.0.1/");
		status().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertEquals(20, mFragment.getListAdapter().getCount());
		assertEquals(View.GONE, ((View) status().getParent()).getVisibility());
	}

	@Test
	public void wifiOnlyWithoutWifiShowsTheWarningUntilWifiConnects() throws Exception {
		// With Wi-Fi only set and no Wi-Fi connection, the warning shows, the list is hidden and
		// nothing is loaded.
		mPrefs.edit().putBoolean("key_youtube_wifi", true).commit();
		show();
		assertEquals(View.VISIBLE, mFragment.getView().findViewById(R.id.wifi_only).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(0, mFragment.getListAdapter().getCount());

		// A connected Wi-Fi network is put into the connectivity manager and announced with the
		// network-state broadcast; one second of looper time then lets any delayed reaction run
		// before the load is settled.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		mActivity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertEquals(View.GONE, mFragment.getView().findViewById(R.id.wifi_only).getVisibility());
		assertEquals(20, mFragment.getListAdapter().getCount());
	}

	@Test
	public void categoriesAreFetchedAndStored() throws Exception {
		show();
		mFragment.mYouTubeCategories.get();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences sp = mActivity.getSharedPreferences(YouTubeConstants.PREFERENCES_YOUTUBE, 0);
		assertEquals("Music", sp.getString(Utils.KEY_EDIT_CATEGORY + "10", null));
		assertEquals("Film & Animation", sp.getString(Utils.KEY_EDIT_CATEGORY + "1", null));
		// not assignable
		assertTrue(!sp.contains(Utils.KEY_EDIT_CATEGORY + "30"));
		assertEquals(4, sp.getAll().size());
		boolean told = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			told |= YouTubeListFragment.YOUTUBE_CATEGORIES_COMPLETE.equals(i.getAction());
		assertTrue(told);
	}

	@Test
	public void aClickOpensYoutubeViewOrAnotherAppAndShareSendsTheWatchUrl() throws Exception {
		show();
		list().performItemClick(null, 1, 1);
		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(YoutubeView.class.getName(), play.getComponent().getClassName());
		assertEquals("vnd.youtube:vid00000002", play.getDataString());

		// the settings' list click method 1: another app
		mPrefs.edit().putString("click_list_method", "1").commit();
		// The click method is read again on resume.
		mController.pause().resume();
		list().performItemClick(null, 1, 1);
		play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(null, play.getComponent());
		assertEquals("vid00000002", play.getStringExtra("VIDEO_ID"));

		mFragment.shareFile(1);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.youtube.com/watch?v=vid00000002", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Evening Piano Jazz", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
