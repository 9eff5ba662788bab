/*
 * Shows a scrolling list of YouTube videos for one feed at a time: a keyword search, a channel,
 * videos related to one video, a chart or a category. From the list the user can play, share or
 * open a new feed. The feed choice lives in mQuery, mAuthor, mVideoID, mIsStandard and
 * mStandardFeeds, is saved to default SharedPreferences on every change, and is reloaded when the
 * activity is created. A background search thread fetches one page through doSearch, and the
 * handler thread applies it through init, which appends rows, advances the page token and starts a
 * second thread that loads thumbnails. Retries, paging and Wi‑Fi changes all send
 * MSG_RETRY_CONNECT to mHandler, which aborts the current worker and starts a new one, while
 * NextPlay only records the next index for onResume to resolve and play.
 */
package com.zaldeno.movielist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.bolero.youtube.YouTubeVideo;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.zaldeno.movieview.EditPreferences;
import com.zaldeno.movieview.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

/**
 * Implements OnScrollListener only so that an idle scroll at the end of the list can request the
 * next page.
 */
public class YouTubeListFragment extends ListFragment implements AbsListView.OnScrollListener
{
    /**
     * Broadcast key passed to Util.notifyChange after freshly fetched categories have been stored.
     */
    public static final String YOUTUBE_CATEGORIES_COMPLETE = "com.zaldeno.movieview.youtubecomplete";
    private static final String TAG = YouTubeListFragment.class.getSimpleName();

    /**
     * What codes for mHandler: MSG_RETRY_CONNECT restarts the search worker and
     * MSG_RECEIVE_YOUTUBE_CATEGORIES stores the fetched categories.
     */
    private static final int MSG_RETRY_CONNECT  = 1;
    private static final int MSG_RECEIVE_YOUTUBE_CATEGORIES  = 2;
    /**
     * Order values for the context menu items.
     */
    public static final int POSITION_VIEWPLAY   = 1;
    public static final int POSITION_SHARE      = 2;
    public static final int POSITION_AUTHOR     = 3;

    /**
     * Values of mRetryStatus. updateProgress maps LOADING to status mode 0, ERROR to mode 1, and
     * NONE to a hidden status view. LOADING (0) is also the arg1 of every MSG_RETRY_CONNECT sent
     * in this class.
     */
    private static final int RETRY_STAUS_LOADING    = 0;
    private static final int RETRY_STAUS_ERROR      = 1;
    private static final int RETRY_STAUS_NONE       = 2;

    /**
     * Set while a search thread is running, so we don't start another one.
     */
    private boolean mWorkerThreadExist = false;
    // Search can fail, for example because the network connection
    // is failing. In such a case we retry a few times after a short
    // delay. This is the retry count as of now and the status.
    private int mRetryCount = 0;
    private int mRetryStatus = RETRY_STAUS_LOADING;

    /**
     * Used to indicate that the thread needs to abort.
     */
    volatile boolean mAbort = true;
    /**
     * Set and cleared by the thumbnail thread itself inside checkThumbBitmap, so
     * startThumbnailWorker does not start a second pass while one runs.
     */
    private boolean mThumbnailWorkerThreadExist = false;
    /**
     * Set by abortThumbnailWorker and polled by checkThumbBitmap after each thumbnail load.
     */
    volatile boolean mAbortThumbnail = false;

    /**
     * The current search thread. abortWorker sets it to null, and results posted by any other
     * thread are then dropped by the identity check in doSearch.
     */
    private Thread mWorkerThread;
    private Thread mThumbnailWorkerThread;
    private YouTubeVideoAdapter mAdapter;
    private ListView mListView;
    private View mLoading;
    private View mWiFiWarning;
    /**
     * Paging state: the total results reported by the last page, a 1-based start index that grows
     * by each page's resultsPerPage, and the token for the next page. clearList resets all three.
     */
    private int mTotalFeedCount = 0;
    private int mStartIndex = 1;
    private String mNextPageToken = null;
    static int mChoiceButton = POSITION_SHARE;
    private String mQuery = null;
    private String mAuthor = null;
    /**
     * A chart name when mIsStandard is true; otherwise a category id passed to the search.
     */
    private String mStandardFeeds = "mostPopular";
    private boolean mIsStandard = true;
    private String mVideoID = null;
    private boolean mUseCountry = true;
    private Locale mLocale;
    private boolean mUseWiFi = false;
    /**
     * Parsed from the click_list_method preference in onResume; the player launch is told only
     * whether it equals 0.
     */
    private int mListClickMethod;
    /**
     * Index of the last played list row, or -1 if no row has played.
     */
    private int mPlayIndex = -1;
    /**
     * Row to play on the next onResume: -1 for none, or MovieList.RANDOMPLAY_INDEX for a pending
     * random pick.
     */
    private int mNextPlayIndex = -1;
    /**
     * Holds the video id of the last launched video, which playLastFile relaunches.
     */
    private String mLastPlayFileFullPath = null;
    /**
     * Rows played so far; getNextRandomPlayIndex avoids them until every row has been played.
     */
    private ArrayList<Integer> mPlayedIndexArray = new ArrayList<Integer>();
    /**
     * Set by NextPlay in repeat-all mode so that onResume wraps mNextPlayIndex into the list
     * range.
     */
    private boolean mbNeedRepeatAllCheck = false;
    YouTubeCategoryAsyncTask mYouTubeCategories = null;

    /**
     * Bound to the looper of the thread that constructs the fragment, so worker threads post here
     * instead of touching the adapter and views themselves.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_RETRY_CONNECT:
                    // Aborting first detaches the old worker, so a late result from it is ignored,
                    // and sets mAbort, which lets startWorker's guard pass. Every message sent in
                    // this class has arg1 0, so startWorker gets false and keeps the retry count.
                    abortWorker();
                    startWorker(msg.arg1 == 1);
                    break;
                case MSG_RECEIVE_YOUTUBE_CATEGORIES:
                    // Copies the categories from mYouTubeCategories into storage.
                    updateYoutubeCategories();
                    break;                
                default: 
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    
    private View.OnClickListener mRetryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same restart as a Wi‑Fi change or a scroll to the end, but sent with no delay. arg1
            // is 0, so the retry count is not reset.
            final Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, RETRY_STAUS_LOADING, 0);
            mHandler.sendMessage(msg);
        }
    };

    private BroadcastReceiver mWiFiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Wi‑Fi network state changes trigger a restart; other network types are ignored.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    // Removing pending restarts first collapses a burst of broadcasts into one
                    // restart, one second after the last broadcast.
                    mHandler.removeMessages(MSG_RETRY_CONNECT);
                    final Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, RETRY_STAUS_LOADING, 0);
                    mHandler.sendMessageDelayed(msg, 1000);
                } else {
                    // A disconnect matters only in Wi‑Fi-only mode. The restart then reaches
                    // checkWifiConnection in startWorker, which hides the list and shows the Wi‑Fi
                    // warning instead of searching.
                    if (mUseWiFi) {
                        mHandler.removeMessages(MSG_RETRY_CONNECT);
                        final Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, RETRY_STAUS_LOADING, 0);
                        mHandler.sendMessageDelayed(msg, 1000);
                    }
                }
            }
        }
    };

    /**
     * Takes no arguments; the feed state comes from preferences in onActivityCreated.
     */
    static YouTubeListFragment newInstance()
    {
        return new YouTubeListFragment();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        // The layout holds the list and the wifi_only warning view that onActivityCreated looks
        // up.
        return inflater.inflate(R.layout.results_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read here as well as in onResume, because checkWifiConnection below needs the value
        // before the first onResume.
        mUseWiFi = sp.getBoolean("key_youtube_wifi", false);

        View v = getView();
        mListView = getListView();
        mWiFiWarning = v.findViewById(R.id.wifi_only);

        // The status view shows either loading or an error with a retry button; updateProgress
        // switches between them.
        mLoading = Utils.addStatusView(getActivity(), mListView);
        ((Button)mLoading.findViewById(R.id.btn_retry)).setOnClickListener(mRetryClickListener);
        mListView.setOnScrollListener(this);
        mListView.setDivider(null);
        mListView.setOnCreateContextMenuListener(new CreateContextMenuListener());

        // The adapter is kept when the view is recreated, so loaded videos survive and onResume
        // skips the reload while the adapter is not empty.
        if (mAdapter == null) {
            mAdapter = new YouTubeVideoAdapter(getActivity());
        } 

        this.setListAdapter(mAdapter);
        
        // Its country code becomes the region for chart requests when mUseCountry is set.
        mLocale = getResources().getConfiguration().locale;

        // Restores the last saved feed before onResume starts the first search.
        loadFeedInfo();

        // The category fetch runs only when the Wi‑Fi-only rule does not block the network.
        mYouTubeCategories = new YouTubeCategoryAsyncTask(mLocale);
        if (!checkWifiConnection()) {
            mYouTubeCategories.execute() ;
        }

    }

    public void onPause() {

        super.onPause();

        // Pairs with the registration at the end of onResume.
        getActivity().unregisterReceiver(mWiFiChangeReceiver);
        // Drops pending restarts, posted page results and thumbnail updates, so none of them touch
        // the views while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        abortWorker();
    }

    public void onResume() {

        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored as a string preference, so it is parsed; a non-numeric value would throw
        // NumberFormatException.
        mListClickMethod = Integer.parseInt(sp.getString("click_list_method", "0"));
        mUseWiFi = sp.getBoolean("key_youtube_wifi", false);

        // True means Wi‑Fi is required but missing. The call also swaps the list for the warning
        // view.
        boolean bWiFiMissing = checkWifiConnection();
        if (mUseWiFi && bWiFiMissing) {
            abortWorker();
            clearList();
        }

        // Changing the country setting invalidates the loaded chart, so the list is cleared and
        // reloaded.
        boolean bUseCountry = sp.getBoolean("key_youtube_use_country", true);
        boolean bNeedStartWorker = false;        
        if (mUseCountry != bUseCountry) {
            mUseCountry = bUseCountry;
            abortWorker();
            clearList();
            bNeedStartWorker = true;
        }

        // A reload also starts when the list is empty. This covers the first resume and a list
        // cleared for missing Wi‑Fi; startWorker itself returns early while Wi‑Fi is still
        // missing.
        if (mAdapter != null 
                && (bNeedStartWorker || (mAdapter.getCount() < 1))) {
            startWorker(true);
        }
        
        // RANDOMPLAY_INDEX marks a pending random pick
        if (mNextPlayIndex == MovieList.RANDOMPLAY_INDEX) {
            mNextPlayIndex = getNextRandomPlayIndex();
        } else if (mbNeedRepeatAllCheck) {
            mbNeedRepeatAllCheck = false;
            mNextPlayIndex = getRepeatAllPlayIndex(mNextPlayIndex);
        }
        // A negative index here means there is nothing to play, for example -1 after stepping up
        // from row 0 without repeat-all. In that case, if a row was played before, the list is
        // only redrawn.
        if (mNextPlayIndex >= 0) {
            playVideo(mNextPlayIndex);
        } else if (mPlayIndex >= 0) {
            mAdapter.notifyDataSetInvalidated();
        }

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("ConnectivityManager.CONNECTIVITY_ACTION");
        iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mWiFiChangeReceiver, iFilter);
        
    }

    /**
     * Looks up the row's video and hands a watch link built from its id to the send helper. A
     * position with no item does nothing.
     */
    public void shareFile(int position) {
        
        YouTubeVideo thumb = null;
        try {
            thumb = (YouTubeVideo)this.getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException ex) {
        }

        if (thumb != null) {
            final String message = "http://www.youtube.com/watch?v=" + thumb.id;
            com.zaldeno.movieview.Utils.launchSendFile(getActivity(), getString(R.string.share_video), thumb.title, message, null);
        }
    }

    /**
     * Switches the feed to videos related to the row's video. The other feed fields are cleared so
     * that doSearch takes its related-video branch, and the choice is saved before the list
     * reloads.
     */
    public void relatedVideos(int position) {
        
        YouTubeVideo thumb = null;
        try {
            thumb = (YouTubeVideo)this.getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException ex) {
        }

        if (thumb != null) {
            abortWorker();
            mVideoID = thumb.id;
            mQuery = null;
            mAuthor = null;
            mStandardFeeds = null;
            saveFeedInfo();
            clearList();
            startWorker(true);
        }
    }

    /**
     * Switches the feed to the channel of the row's video. It is saved and reloaded the same way
     * as relatedVideos.
     */
    public void authorVideos(int position) {
        
        YouTubeVideo thumb = null;
        try {
            thumb = (YouTubeVideo)this.getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException ex) {
        }

        if (thumb != null) {
            abortWorker();
            mVideoID = null;
            mQuery = null;
            mAuthor = thumb.channelId;
            mStandardFeeds = null;
            saveFeedInfo();
            clearList();
            startWorker(true);
        }
    }

    /**
     * Launches the player for a row and records the row as the current and played index. A
     * position without a video leaves mPlayIndex unchanged.
     */
    public void playVideo(int position) {
        
        // Cleared first, so a pending next-play request is used up even when this row has no
        // video.
        mNextPlayIndex = -1;
        
        YouTubeVideo thumb = null;
        try {
            thumb = (YouTubeVideo)this.getListView().getItemAtPosition(position);
        } catch (IndexOutOfBoundsException ex) {
        }

        if (thumb != null) {
            mLastPlayFileFullPath = thumb.id;
            Utils.launchPlayYouTubeActivity(getActivity(), mLastPlayFileFullPath, mListClickMethod == 0);
        } else {
            // Marks the failure so that the index bookkeeping below is skipped.
            position = -1;
        }
        if (position >= 0) {
            mPlayIndex = position;
            mPlayedIndexArray.add(mPlayIndex);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        this.playVideo(position);
    }

    /**
     * Unlike relatedVideos and authorVideos, mStandardFeeds is kept here. doSearch checks mAuthor
     * before it, so the channel still takes priority.
     */
    public void setAuthor(String search) {
        
        abortWorker();
        mQuery = null;
        mAuthor = search;
        mVideoID = null;
        saveFeedInfo();
        clearList();
        startWorker(true);
        
    }

    /**
     * Search text takes priority over every other feed field in doSearch.
     */
    public void setSearchKeyword(String search) {
        
        abortWorker();
        mQuery = search;
        mAuthor = null;
        mVideoID = null;
        saveFeedInfo();
        clearList();
        startWorker(true);
    }

    /**
     * Clearing the three search fields lets doSearch fall through to the chart or category branch,
     * chosen by isStandard.
     */
    public void setStandardFeeds(boolean isStandard, String standardFeeds) {
        
        abortWorker();
        mQuery = null;
        mAuthor = null;
        mVideoID = null;
        mIsStandard = isStandard;
        mStandardFeeds = standardFeeds;
        saveFeedInfo();
        clearList();
        startWorker(true);

    }

    /**
     * Writes the five feed fields with commit, which writes synchronously, so loadFeedInfo sees
     * them on the next creation. A null string given to the editor removes that key.
     */
    private void saveFeedInfo() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("key_youtube_isstandard", mIsStandard);
        e.putString("key_youtube_feed", mStandardFeeds);
        e.putString("key_youtube_query", mQuery);
        e.putString("key_youtube_author", mAuthor);
        e.putString("key_youtube_videoid", mVideoID);
        e.commit();

    }

    /**
     * The defaults describe the mostPopular chart with no search. Because a saved null removes the
     * key, a null mStandardFeeds comes back as mostPopular.
     */
    private void loadFeedInfo() {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mIsStandard = sp.getBoolean("key_youtube_isstandard", true);
        mStandardFeeds = sp.getString("key_youtube_feed", "mostPopular");
        mQuery = sp.getString("key_youtube_query", null);
        mAuthor = sp.getString("key_youtube_author", null);
        mVideoID = sp.getString("key_youtube_videoid", null);

    }

    /**
     * Builds one request from the feed fields and runs it on the worker thread. The priority order
     * is query, channel, related video, chart, then category.
     */
    private void doSearch() throws IOException {

        // Captured so the posted result can be matched against mWorkerThread when it runs on the
        // handler thread.
        final Thread worker = Thread.currentThread();
        try {
            YouTube.Search.List searchVideoOperation = null;
            YouTube.Videos.List videoOperation = null;
            if (mQuery != null && mQuery.length() > 0) {
                searchVideoOperation = Utils.getYouTubeSearch();
                searchVideoOperation.setQ(mQuery);
            } else if (mAuthor != null && mAuthor.length() > 0) {
                searchVideoOperation = Utils.getYouTubeSearch();
                searchVideoOperation.setChannelId(mAuthor);
            } else if (mVideoID != null && mVideoID.length() > 0) {
                searchVideoOperation = Utils.getYouTubeSearch();
                searchVideoOperation.setRelatedToVideoId(mVideoID);
            } else if (mIsStandard) {
                videoOperation = Utils.getYouTubeVideos();
                if (mUseCountry) {
                    // The region is the country code of the device locale, for example US for
                    // en_US.
                    videoOperation.setRegionCode(mLocale.getCountry());
                }
                videoOperation.setChart(mStandardFeeds);
            } else {
                searchVideoOperation = Utils.getYouTubeSearch();
                searchVideoOperation.setVideoCategoryId(mStandardFeeds);
            }

            if (searchVideoOperation != null) {
                // Each page holds at most MAX_VIDEOS_TO_SHOW rows; a null token requests the first
                // page.
                searchVideoOperation.setMaxResults(YouTubeConstants.MAX_VIDEOS_TO_SHOW);
                searchVideoOperation.setPageToken(mNextPageToken);

                final SearchListResponse searchFeed = searchVideoOperation.execute();
                if (searchFeed != null) {
                    // The response is handed to the UI thread so that adapter and paging fields
                    // are changed only there, and dropped there if this worker was aborted.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (worker == mWorkerThread) init(searchFeed); 
                        }
                    });
                }
            } else if (videoOperation != null) {
                videoOperation.setMaxResults(YouTubeConstants.MAX_VIDEOS_TO_SHOW);
                // The chart request is given a token only when one exists.
                if (mNextPageToken != null) {
                    videoOperation.setPageToken(mNextPageToken);
                }

                final VideoListResponse videoFeed = videoOperation.execute();
                if (videoFeed != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (worker == mWorkerThread) init(videoFeed); 
                        }
                    });
                }
            }

        } catch (HttpResponseException e) {
            // HttpResponseException is an IOException, so after it is logged it reaches the retry
            // path in workerRun.
            e.printStackTrace();
            throw e;
        } catch (IllegalArgumentException e) {
            // Bad request arguments become an IOException so that they take the same retry path.
            e.printStackTrace();
            throw new IOException();
        }
    }

    /**
     * Applies one search page on the handler thread: paging state first, then the rows, then a
     * thumbnail pass for rows without a drawable.
     */
    public void init(final SearchListResponse searchFeed) {
        
        if (mAdapter == null) {
            return;
        }

        if (searchFeed == null)
            return;

        PageInfo pageInfo = searchFeed.getPageInfo();
        mTotalFeedCount = pageInfo.getTotalResults().intValue();
        mNextPageToken = searchFeed.getNextPageToken();
        // Example: with 45 total results and 20 per page, mStartIndex goes 1, 21, 41, 61.
        // Scrolling to the end therefore asks for more after the first and second pages but not
        // after the third.
        mStartIndex += pageInfo.getResultsPerPage();
        mAdapter.addFeeds(searchFeed);
        startThumbnailWorker();
    }

    /**
     * Same steps as the search overload, applied to a chart page.
     */
    public void init(final VideoListResponse videoFeed) {
        
        if (mAdapter == null) {
            return;
        }

        if (videoFeed == null)
            return;

        PageInfo pageInfo = videoFeed.getPageInfo();
        mTotalFeedCount = pageInfo.getTotalResults().intValue();
        mNextPageToken = videoFeed.getNextPageToken();
        mStartIndex += pageInfo.getResultsPerPage();
        mAdapter.addFeeds(videoFeed);
        startThumbnailWorker();
    }

    /**
     * Stops both workers and resets paging. With mTotalFeedCount 0 and mStartIndex 1, scrolling
     * cannot request a page until the first page arrives.
     */
    public void clearList() {
        
        abortWorker();

        mTotalFeedCount = 0;
        mStartIndex = 1;
        mNextPageToken = null;

        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.updateDisplay();
        }
    }

    /**
     * Returns true when Wi‑Fi is required and not connected, and shows either the warning or the
     * list to match. Both views are null-checked before use.
     */
    private boolean checkWifiConnection() {
        
        if (mUseWiFi && !Utils.isWIFIConnected(getActivity())) {
           if (mListView != null) mListView.setVisibility(View.GONE);
           if (mWiFiWarning != null) mWiFiWarning.setVisibility(View.VISIBLE);
           return true;
        } else {
           if (mListView != null) mListView.setVisibility(View.VISIBLE);
           if (mWiFiWarning != null) mWiFiWarning.setVisibility(View.GONE);
           return false;
        }
    }

    /**
     * Starts a search thread for the current feed and page token. bReset zeroes the retry count;
     * restarts sent through mHandler pass false.
     */
    private void startWorker(boolean bReset) {
        
        if (checkWifiConnection()) 
            return;

        // An aborted worker may still be running; it no longer blocks a new one.
        if (mWorkerThreadExist && !mAbort)
            return;

        if (bReset) mRetryCount = 0;
        // Cleared before the thread starts, so the guard above blocks further starts until
        // abortWorker runs or the worker ends.
        mAbort = false;
        mWorkerThread = new Thread("SearchActivity Worker") {
            public void run() {
                workerRun();
            }
        };
        // Show the loading status.
        updateProgress(RETRY_STAUS_LOADING);
        mWorkerThread.start();
    }

    /**
     * Stops the thumbnail pass and detaches the search thread. The thread keeps running, but its
     * posted result no longer matches mWorkerThread and is dropped.
     */
    private void abortWorker() {
        
        abortThumbnailWorker();

        if (mWorkerThread != null) {
            // Note that we don't join. The interruption may take time.
            mAbort = true;
            mWorkerThread = null;
            mHandler.removeMessages(0);
        }
    }

    /**
     * Body of the search thread. It runs one doSearch, schedules a retry on failure, and always
     * posts a step that hides the loading view and refreshes the adapter.
     */
    private void workerRun() {
        mWorkerThreadExist = true;
        try {
            doSearch();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Failures up to MAX_RETRY_COUNT each schedule a restart 1.5 seconds later; the next
            // failure shows the error view. If the limit is 3, for example, the fourth failure
            // gives up.
            mRetryCount ++ ;
            if (mRetryCount > Utils.MAX_RETRY_COUNT) {
                // Give up and show the retry button.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(RETRY_STAUS_ERROR);
                    }
                });
                // The finally block still runs. Its post is queued after the error post, so it
                // sees RETRY_STAUS_ERROR and leaves the retry button shown.
                return;
            }
            final Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, RETRY_STAUS_LOADING, 0);
            mHandler.sendMessageDelayed(msg, 1500);
        } finally {
            // After a scheduled retry, this hides the loading view until the restart shows it
            // again.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRetryStatus != RETRY_STAUS_ERROR) {
                        updateProgress(RETRY_STAUS_NONE);
                    }
                    mAdapter.updateDisplay();
                }
            });
            // Cleared on the worker thread itself, after the posts have been queued.
            mWorkerThreadExist = false;
        }
    }

    /**
     * Starts one thumbnail pass over the adapter's rows. It does nothing when Wi‑Fi is required
     * and missing, or when a pass is already running.
     */
    private void startThumbnailWorker() {
        if (checkWifiConnection()) 
            return;
        if (mThumbnailWorkerThreadExist)
            return;

        mAbortThumbnail = false;
        mThumbnailWorkerThread = new Thread("startThumbnailWorker") {
            public void run() {
                checkThumbBitmap();
            }
        };
        // Registers the thread with BitmapManager for decoding; abortThumbnailWorker cancels that
        // registration.
        BitmapManager.instance().allowThreadDecoding(mThumbnailWorkerThread);
        mThumbnailWorkerThread.start();
    }

    private void abortThumbnailWorker() {
        if (mThumbnailWorkerThread != null) {
            // Note that we don't join. The interruption may take time.
            mAbortThumbnail = true;
            BitmapManager.instance().cancelThreadDecoding(mThumbnailWorkerThread);
            mThumbnailWorkerThread = null;
        }
    }

    /**
     * Runs on the thumbnail thread. For each row without a drawable, it loads the default
     * thumbnail through ThumbnailLoader and posts the assignment to the handler thread. The abort
     * flag is checked after each load, so an abort takes effect at most one load late.
     */
    private void checkThumbBitmap() {
        if (mAdapter == null) return;
        mThumbnailWorkerThreadExist = true;
        final LinkedList<YouTubeVideo> list = mAdapter.getFeed();
        if (list != null ) {
           try {
                for (int i=0; i<list.size();i++) {   
                    final YouTubeVideo item = list.get(i);
                    if (item != null) {
                        if (item.mThumbBitmap != null) {
                            continue;
                        }
                        if (item.thumbnails != null) {
                            String url = item.thumbnails.getDefault().getUrl();
                            if (url != null) {
                                final Drawable thumbDr = ThumbnailLoader.getCachedArtwork(url);
                                if (mAbortThumbnail) {
                                    mThumbnailWorkerThreadExist = false;
                                    return;
                                }
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        updateThumbBitmap(item, thumbDr);
                                    }
                                });
                            }
                        }
                    }
                }   
            } catch (IndexOutOfBoundsException ex) {
                // An out-of-range index in the adapter's feed list ends the pass; the exception is
                // only logged.
                Log.e(TAG, ex.toString());
            }
        }
        mThumbnailWorkerThreadExist = false;
    }

    /**
     * Stores the drawable on the row and refreshes the adapter so the row redraws.
     */
    private void updateThumbBitmap(YouTubeVideo item, Drawable thumbDr) {
        item.mThumbBitmap = thumbDr;
        if (mAdapter != null) {
            mAdapter.updateDisplay();
        }
    }

    /**
     * Records the status before touching the view, so the finally post in workerRun can still read
     * it when the status view is null.
     */
    private void updateProgress(int retryStatus) {
        
        mRetryStatus = retryStatus;
        if (mLoading != null) {
            if (mRetryStatus == RETRY_STAUS_LOADING) {
                Utils.setStatusViewMode(mLoading, 0);
                mLoading.setVisibility(View.VISIBLE);
            } else if (mRetryStatus == RETRY_STAUS_ERROR) {
                Utils.setStatusViewMode(mLoading, 1);
                mLoading.setVisibility(View.VISIBLE);
            } else {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
       
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops at the end of the list, request the
        // next page if there is more content.
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                && (view.getLastVisiblePosition() >= view.getCount() - 1)
                && (mStartIndex <= mTotalFeedCount)) {
            // Reaching the end triggers a worker restart that fetches the next page using
            // mNextPageToken. Because arg1 is RETRY_STAUS_LOADING (0), the retry count is kept
            // rather than reset.
            mHandler.removeMessages(MSG_RETRY_CONNECT);
            final Message msg = mHandler.obtainMessage(MSG_RETRY_CONNECT, RETRY_STAUS_LOADING, 0);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the long-press menu for a row. Each item reads the row position from its menu info
     * and calls the matching fragment method.
     */
    private class CreateContextMenuListener implements View.OnCreateContextMenuListener 
    {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Without adapter menu info there is no row position, so no menu is built.
            if (info == null) {                
                return;
            } 

            menu.setHeaderTitle(R.string.video_context_menu_header);            

            // Add the play item
            menu.add(0, 0, POSITION_VIEWPLAY, R.string.video_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onViewPlayClicked(item);
                }
                
            }).setIcon(R.drawable.ic_media_play);

            menu.add(0, 0, POSITION_SHARE, R.string.share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onShareClicked(item);
                }
                
            }).setAlphabeticShortcut('s');

            menu.add(0, 0, 2, R.string.related_videos).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onRelatedVideosClicked(item);
                }
                
            }).setAlphabeticShortcut('r');

            menu.add(0, 0, POSITION_AUTHOR, R.string.author_videos).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onAuthorVideosClicked(item);
                }
                
            }).setAlphabeticShortcut('r');
        }

        protected boolean onViewPlayClicked(MenuItem item) {
            final AdapterView.AdapterContextMenuInfo menuInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            playVideo(menuInfo.position);
            return true;
        }

        protected boolean onShareClicked(MenuItem item) {
            final AdapterView.AdapterContextMenuInfo menuInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            shareFile(menuInfo.position);
            return true;
        }

        protected boolean onRelatedVideosClicked(MenuItem item) {
            final AdapterView.AdapterContextMenuInfo menuInfo =
               (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            relatedVideos(menuInfo.position);
            return true;
        }

        protected boolean onAuthorVideosClicked(MenuItem item) {
            final AdapterView.AdapterContextMenuInfo menuInfo =
               (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            authorVideos(menuInfo.position);
            return true;
        }

    }

    public String getCurrentStandardFeed() {
        return mStandardFeeds;
    }

    public boolean isStandard() {
        return mIsStandard;
    }
    
    /**
     * When isUp is true, the index goes down by one, and when false it goes up. Mode 3 defers a
     * random pick and mode 4 requests wrap-around. Either way the result is applied on the next
     * onResume.
     */
    public void NextPlay(int repeatMode, boolean isUp) {

        if (repeatMode == EditPreferences.REPEAT_RANDOM) {
            // Random pick is resolved in onResume.
            mNextPlayIndex = MovieList.RANDOMPLAY_INDEX;
            return;
        }

        // Steps from the last played row, not from any pending index.
        int nextPlayIndex = mPlayIndex;
        if (isUp) {
            nextPlayIndex -= 1;
        } else {
            nextPlayIndex += 1;
        }
        mNextPlayIndex = nextPlayIndex;
        if (repeatMode == EditPreferences.REPEAT_ALL) {
            mbNeedRepeatAllCheck = true;
        }

        // Stepping clears the played history. Random mode returns before this point, so
        // consecutive random picks keep adding to the history.
        mPlayedIndexArray.clear();
    }

    /**
     * Picks a random row that has not been played. With one row or none, it returns the current
     * index. Once the history is as long as the list, it is cleared. Example: with 3 rows and
     * history [0, 2], only 1 can be drawn.
     */
    private int getNextRandomPlayIndex() {
        int index = mPlayIndex;
        int total = (mAdapter != null)?mAdapter.getCount():0;
        if (total <= 1) {
            return index;
        }

        if (mPlayedIndexArray.size() >= total) {
            mPlayedIndexArray.clear();
        }

        // Pick a random index that has not been played yet
        Random rand = new Random();
        // Loops until an unplayed index comes up. The clear above leaves the history shorter than
        // the list, so at least one such index exists.
        do {
            index = rand.nextInt(total);
        } while (mPlayedIndexArray.contains(index));
        return index;
    }

    /**
     * Wraps an index that stepped past either end: with 10 rows, 10 becomes 0 and -1 becomes 9.
     * With no rows, -1 stays -1 and nothing plays.
     */
    private int getRepeatAllPlayIndex(int nextIndex) {
        int total = (mAdapter != null)?mAdapter.getCount():0;
        int index = nextIndex;
        if (index >= total) {
            index = 0;
        } else if (index < 0) {
            index = total - 1;
        }
        return index;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getVideoID() {
        return mVideoID;
    }

    public String getLastPlayFileFullPath() {
        return mLastPlayFileFullPath;
    }

    /**
     * Relaunches the last video without touching the play indices.
     */
    public void playLastFile() {
        if (mLastPlayFileFullPath != null) { 
            Utils.launchPlayYouTubeActivity(getActivity(), mLastPlayFileFullPath, mListClickMethod == 0);
        }
    }

    /**
     * Fetches the category map for a locale off the UI thread. onPostExecute hands the result to
     * mHandler, which stores it through updateYoutubeCategories.
     */
    public class YouTubeCategoryAsyncTask extends AsyncTask<Void, Void, Integer> 
    {
        HashMap<String, String> mCategories = null;
        Locale mLocale = null;

        public YouTubeCategoryAsyncTask(Locale locale) {
            mLocale = locale;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            mCategories = Utils.getCategories(mLocale);

            if (mCategories != null) return mCategories.size();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            mHandler.sendEmptyMessage(MSG_RECEIVE_YOUTUBE_CATEGORIES);
        }

        public HashMap<String, String> getCategories() {
            return mCategories;
        }
    }

    /**
     * Replaces the stored categories with the fetched ones and broadcasts
     * YOUTUBE_CATEGORIES_COMPLETE. An empty or failed fetch leaves the stored categories as they
     * are, and a detached fragment has no activity, so nothing is written.
     */
    protected void updateYoutubeCategories() {

        if (mYouTubeCategories != null) {
            HashMap<String, String> categories = mYouTubeCategories.getCategories();
            if (categories != null && categories.size() > 0) {
                FragmentActivity context = getActivity();
                if (context != null) {
                    Utils.removeYouTubeCategories(context);
                    Utils.saveYouTubeCategories(context, categories);
                    Util.notifyChange(context, YOUTUBE_CATEGORIES_COMPLETE, 0, false);
                }
            }
        }
    }
}
