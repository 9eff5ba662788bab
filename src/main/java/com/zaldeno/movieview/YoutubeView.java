/*
 * Plays a video from the launching intent's URI in a YouTube player view and keeps a per-URI
 * bookmark so playback can resume where it left off. onCreate finds the views, then initLayout
 * reads the intent and preferences, starts a background caption worker, looks up the bookmark
 * (optionally asking the user) and initializes the player. Once the player is ready it cues the
 * video and posts PLAY to mHandler, and playLastByMessage keeps reposting PLAY every 500 ms until
 * the window has focus and play() reports playing. The player listeners track the current position
 * in mPositionWhenPaused and write it back as the bookmark, while onPause, onResume and focus
 * changes stop or re-queue playback using the same shared flags.
 */
package com.zaldeno.movieview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;

/**
 * Extends YouTubeBaseActivity because the player library requires a YouTubePlayerView to be hosted
 * by that activity class.
 */
public class YoutubeView extends YouTubeBaseActivity {
    private YouTubePlayerView mVideoView;
    
    private TextView mTitle;
    private RelativeLayout mCaptionPannel;
    private View mInnerCaptionPannel;
    private TextView mCaption;
    private TextView mCaptionOut;
    private TextView mCaption2;
    private TextView mCaption2Out;
    private View mCaptionpanelRight;

    private Uri mUri;
    private String DATA = null;
    String TITLE = null;
    private int mScreenwidth;
    private int mScreenheight = 0;
    /**
     * Millisecond position; -1 means none yet. Initialization sets it to 0 and the playback
     * listener updates it, and playLastByMessage only starts playback while it is zero or more.
     */
    private int mPositionWhenPaused = -1;
    /**
     * True while a play request is outstanding; playLastByMessage clears it only after play() is
     * confirmed by isPlaying().
     */
    private boolean mWasPlayingWhenPaused = false;
    private boolean mWasPlayingUsed = true;
    /**
     * Set once playback has really started; onResume, onWindowFocusChanged and resumePlay only
     * restart or play directly when it is true.
     */
    private boolean mStartPlay = false;
    /**
     * Millisecond offset to seek to when the video starts; onVideoStarted zeroes it after seeking
     * so the seek happens once.
     */
    private int mStartPos = 0;
    /**
     * Video length in milliseconds, 0 until the player reports it; stop and setBookmark depend on
     * it.
     */
    private long mDuration;

    /**
     * Id of the stored video record; stays -1 when getBookmark finds no record.
     */
    private int mMovie_ID = -1;
    /**
     * Caption offset read from the stored record and written back unchanged by setBookmark.
     */
    private int mCaptionSync = 0;

    /**
     * True while a PLAY message is pending, so onWindowFocusChanged does not queue a second one.
     */
    private boolean mSentPlayMessage;
    private boolean mWasPlayingWhenPrePaused = false;
    /**
     * When false, onPause calls stop with saveBookmark true, which pauses the player and empties
     * the handler queue.
     */
    private boolean mPlayingWhenLocked = false;
    /**
     * True from onPause until onResume; starting as true keeps focus changes before the first
     * resume from posting PLAY.
     */
    private boolean mActivityPausing = true;
    /**
     * Set by onPlayError; stop then keeps a negative position instead of replacing it with the
     * duration.
     */
    private boolean mWasError = false;
    private boolean mFinishOnCompletion = true;

    private CaptionManager mSmi;
    private Thread mSmiThread;
    /**
     * Value of the "caption_encode" preference, or 1 when missing or unparsable; passed to the
     * caption parser.
     */
    private int mCheckLoacal = 0;
    /**
     * Written by the caption worker thread and read on the main thread by playLastByMessage.
     */
    private boolean mSmiExist;
    
    private int mCaptionPos = 0;
    private int mCaptionAbove = -1;

    private String mDefaultCaptionColor = "FFFFFFFF";
    private boolean mSmiDecodeEnd;
    private int mLastCaptionIndex = -1;
    /**
     * stop uses it as the resume position when the tracked position is exactly 0 and this is
     * positive.
     */
    private int mLastCaptionPosition = -1;
    private boolean mShowCaptoin = true;
    private int mInternalDB;
    
    private float mCaptionSize = 14.0f;
    private long mCaptionColor = 0xffffffff;
    private boolean mIsCaptoinRuby = false;
    
    /**
     * Null until initialization succeeds and reset to null on failure; most callers check it
     * before use.
     */
    private YouTubePlayer mYouTubePlayer= null;
    /**
     * True for the vnd.youtube scheme, or for http/rtsp URIs that DownloadUrlParser.isYouTubeUrl
     * accepts.
     */
    private boolean mIsYouTube = false;

    private static final String TAG = YoutubeView.class.getSimpleName();
    /**
     * Message codes for mHandler; its switch dispatches PLAY and CAPTION_PARSE_END.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int SHOW_CAPTION = 3;
    private static final int FADE_OUT_INFO = 4;
    private static final int PLAY = 5;
    private static final int CAPTION_PARSE_END = 6;
    private static final int ABREPEAT_CHECK = 7;
    private static final int MSG_TIME_UPDATE = 8;
    private static final int FADE_OUT_BRIGHT = 9;
    private static final int FADE_OUT_VOLUME = 10;
    private static final int QICKACTIONBAR_CLOSE = 11;
    private static final int YOUTUBE_PARSE_END = 12;

    /**
     * Starts a worker only when none exists, so callers must run abortWorker first to replace one.
     * The priority is raised by one and capped, e.g. default 5 becomes 6 while 10 stays 10.
     */
    private void startWorker(String caption) {
        if (mSmiThread == null) {
            SmiParseThread task = new SmiParseThread(caption);
            mSmiThread = new Thread(task);
            int priority = mSmiThread.getPriority() + 1;
            if (priority > Thread.MAX_PRIORITY) priority = Thread.MAX_PRIORITY;
            mSmiThread.setPriority(priority);
            mSmiThread.start();
        }
    }
    
    /**
     * Does not interrupt the worker: join blocks the calling thread until the parse finishes. The
     * field is cleared even if the wait is interrupted, so startWorker can create a new thread.
     */
    private void abortWorker() {
        if (mSmiThread != null) {
            try {
                mSmiThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "join interrupted");
            }
            mSmiThread = null;
        }
    }
    
    /**
     * The order matters: drop queued caption displays, wait for the old worker, clear the manager,
     * then start a new worker, so two threads never fill mSmi at once. A null caption does
     * nothing.
     */
    private void setCaptionFile(String caption) {
        if(caption != null) {
            mHandler.removeMessages(SHOW_CAPTION);
            abortWorker();
            if(mSmi != null) {
                mSmi.clear();
            }
            startWorker(caption);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initControllerView looks up views, and initLayout then
        // uses mVideoView and mTitle.
        setContentView(R.layout.youtube_view);

        initControllerView();
        initLayout();
    }

    private void initControllerView() {
        mVideoView = (YouTubePlayerView) findViewById(R.id.surface_view);
        
        mTitle = (TextView) findViewById(R.id.title);
        mCaptionPannel = (RelativeLayout)findViewById(R.id.captionpanel);
        mInnerCaptionPannel = findViewById(R.id.innercaptionpanel);
        mCaption = (TextView)findViewById(R.id.caption);
        mCaptionOut = (TextView)findViewById(R.id.captionout);
        mCaption2 = (TextView)findViewById(R.id.caption2);
        mCaption2Out = (TextView)findViewById(R.id.caption2out);
        mCaptionpanelRight = findViewById(R.id.captionpanelright);
    }

    private void initLayout() {
        Intent intent = getIntent();

        // Finishing on a missing intent or URI lets the code below use mUri without further null
        // checks.
        if (intent == null) {
            finish();
            return;
        }

        mUri = intent.getData();
        
        if(mUri == null) {
            finish();        	
            return;
        }
        String scheme = mUri.getScheme();
        
        // Calling equalsIgnoreCase on the literal makes a null scheme compare as false instead of
        // throwing.
        if("http".equalsIgnoreCase(scheme) ||
                "rtsp".equalsIgnoreCase(scheme)) {
            mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
        } else if("vnd.youtube".equalsIgnoreCase(scheme)) {
            mIsYouTube = true;
        }


        // Only http and rtsp URIs get a title (their last path segment); other schemes leave TITLE
        // null.
        if(TITLE == null) {
            if("http".equalsIgnoreCase(scheme) ||
                    "rtsp".equalsIgnoreCase(scheme)) {
                TITLE = mUri.getLastPathSegment();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        
        // A missing preference gives 1 for this run but stores "0", so later runs parse "0" and
        // use 0.
        if (prefs.contains("caption_encode")) {
            try {
                mCheckLoacal = Integer.parseInt(prefs.getString("caption_encode", "0"));
            } catch (NumberFormatException e) {
                mCheckLoacal = 1;
            }
        } else {
            mCheckLoacal = 1;
            editor.putString("caption_encode", "0");
        }

        if (!prefs.contains("caption_size")) {
            editor.putString("caption_size", "20");
        }

        if(!prefs.contains("caption_pos")) {
            editor.putString("caption_pos", "0");
            mCaptionPos = 0;
        } else {
            try {
                mCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
            } catch (NumberFormatException e) {
                mCaptionPos= 0;
            }
        }
        mDefaultCaptionColor = prefs.getString("captioncolor", "FFFFFFFF"); 
        
        // ask_resume 1 asks the user, 2 resumes silently, any other value restarts from the
        // beginning; a missing value defaults to and is stored as "2".
        int ask_resume;
        if (prefs.contains("ask_resume")) {
            try {
                ask_resume = Integer.parseInt(prefs.getString("ask_resume", "2"));
            } catch (NumberFormatException e) {
                ask_resume = 2;
            }
        } else {
            ask_resume = 2;
            editor.putString("ask_resume", "2");
        }
        // Writes all seeded defaults at once, synchronously, before the caption worker and
        // bookmark lookup run.
        editor.commit();

        mSmi = new CaptionManager();

        // The video URI string itself is handed to the caption worker, which checks whether mSmi
        // finds captions for it.
        setCaptionFile(mUri.toString()); 
        
        // If a bookmark exists, playback can continue from it.
        final Integer bookmark = getBookmark();
        
        if(bookmark != null) { //bookmark
            if(ask_resume == 1) { //and Ask resume?
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.resume_playing_title);
                builder.setMessage(
                    String.format(
                        getString(R.string.resume_playing_message), 
                        Utils.stringForTime(bookmark)));
                // Cancelling the dialog leaves the activity without starting playback.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    } 
                });

                builder.setPositiveButton(R.string.resume_playing_resume, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mStartPos = (int)bookmark;
                            initYouTube();
                        }
                    });

                builder.setNegativeButton(R.string.resume_playing_restart,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            initYouTube();
                        }
                    });
                    // show returns at once; the player is initialized only from a button handler,
                    // while initLayout continues with the display size and title.
                    builder.show();
            } else if (ask_resume == 2) { // resume from the bookmark
                mStartPos = (int)bookmark;
                initYouTube();
            } else {                  // start from the beginning
                initYouTube();
            }
        } else { //no bookmark, start from beginning.
            initYouTube();
        }
        
        Display display = getWindowManager().getDefaultDisplay();
        mScreenwidth = display.getWidth();
        mScreenheight = display.getHeight();

        setMovieTitle(TITLE);

    }
    
    private void setMovieTitle(String title) {
        if(mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Looks up stored info under DATA or the URI string and also loads mMovie_ID and mCaptionSync.
     * With duration 120000, bookmark 115000 is past 110000 and returns null, while 60000 is
     * returned. Durations under 20000 never resume, and with an unknown duration only the 10 s
     * minimum applies. With no stored info and mMovie_ID still -1, a zero bookmark is written.
     */
    private Integer getBookmark() {
        String url = DATA;
        if (url == null) {
            url = mUri.toString();
        }

        Util.VideoInfo info = new Util.VideoInfo();
        if (Util.getVideoInfo(this, url, info)) {
            mMovie_ID = info.id;
            mCaptionSync = info.sync;
            if (info.duration > 0){
                if (info.bookmark < 10000 || info.duration < 20000
                        || info.bookmark > info.duration - 10000) {
                    return null;
                }
            } else {
                if (info.bookmark < 10000) {
                    return null;
                }
            }
            return info.bookmark;
        }
        if (mMovie_ID < 0) {
            setBookmark(0);
        }
        return null;
    }

    /**
     * Saves under the same key getBookmark reads, with the current duration truncated to int, the
     * caption sync and the title.
     */
    private void setBookmark(int bookmark) {
        String url = DATA;
        if (url == null) {
            url = mUri.toString();
        }
        
        Util.updateVideoInfo(this, url,
            bookmark, (int) mDuration, mCaptionSync, TITLE);
    }

    /**
     * Called from onLoaded; reads the duration only if still unknown and cancels any PLAY retry
     * still queued.
     */
    public void onPrepared() {

        if (mYouTubePlayer!= null && mDuration == 0) {
            mDuration = mYouTubePlayer.getDurationMillis();
        }

        mHandler.removeMessages(PLAY);
    }

    /**
     * Only an unexpected service disconnection gets its own message. The toast is skipped while
     * finishing, and removeCallbacksAndMessages(null) empties the whole queue so no retry restarts
     * playback.
     */
    public void onPlayError(YouTubePlayer.ErrorReason error) {
        Log.i(TAG, "onError(" + error + ")");
        mWasError = true;

        int messageId;

        if(error == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
            messageId = R.string.VideoView_error_text_invalid_progressive_playback;
        } else {
            messageId = R.string.VideoView_error_text_unknown;
        }
       
        if (!isFinishing()) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
        /* Do not continue playing the movie */
        mHandler.removeMessages(PLAY);
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(SHOW_CAPTION);
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onCompletion() {
        
        if(mFinishOnCompletion) {
            finish();
        }
    }
    private void initYouTube() {
        // Initialization is asynchronous; one of the two callbacks below runs later.
        mVideoView.initialize("null", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                    YouTubePlayer player, boolean wasRestored) {
                // Without an extractable video id the player is not kept, so mYouTubePlayer stays
                // null and no PLAY is posted.
                String videoId = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
                if (videoId == null) {
                    return;
                }

                mYouTubePlayer = player;
                mYouTubePlayer.setPlayerStateChangeListener(mPlayerStateChangeListener);
                mYouTubePlayer.setPlaybackEventListener(mPlaybackEventListener);
                mYouTubePlayer.setFullscreen(true);
                // cueVideo loads without playing; the position 0 and the pending-play flag set
                // next are exactly what playLastByMessage needs to call play.
                mYouTubePlayer.cueVideo(videoId);
                mPositionWhenPaused = 0;
                mWasPlayingWhenPaused = true;
                mHandler.sendEmptyMessage(PLAY);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                    YouTubeInitializationResult error) {
                mYouTubePlayer = null;
                Toast.makeText(YoutubeView.this, "Youtube Failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Drives the play retry loop. Right after cueVideo, play() may not yet report isPlaying, so
     * PLAY is reposted every 500 ms until it does; missing window focus or player also repost.
     * mSentPlayMessage is reset first and set again only when a retry is queued.
     */
    private void playLastByMessage() {

        Log.i(TAG, "playLastByMessage()");
        mSentPlayMessage = false;
        mVideoView.requestFocus();

        if (hasWindowFocus() && mYouTubePlayer != null) {
            if (mPositionWhenPaused >= 0 && !mYouTubePlayer.isPlaying()) {
                if (mWasPlayingWhenPaused){
                    mYouTubePlayer.play();
                    if (mYouTubePlayer.isPlaying()) {
                        mStartPlay = true;
                        mWasPlayingWhenPaused = false;
                    } else {
                        // retry after 500ms;
                        Log.i(TAG, "sendMessageDelayed PLAY after 500ms");
                        mSentPlayMessage = true;
                        Message msg = mHandler.obtainMessage(PLAY);
                        mHandler.sendMessageDelayed(msg, 500);
                    }
                }
                // Marks the pending-play state as consumed so stop will set it again if playback
                // is interrupted.
                mWasPlayingUsed = true;
            }
            // Captions are requested only when the worker found and parsed a file and captions are
            // enabled.
            if (mSmiExist && mShowCaptoin) {
                mHandler.sendEmptyMessage(SHOW_CAPTION);
            }

        } else {
            // no window focus or player yet, retry later
            Log.i(TAG, "sendMessageDelayed PLAY after 500ms");
            mSentPlayMessage = true;
            Message msg = mHandler.obtainMessage(PLAY);
            mHandler.sendMessageDelayed(msg, 500);
        }
        
    }
    
    /**
     * Plays directly once playback has started before; otherwise records the position and queues
     * PLAY so the retry loop starts it.
     */
    private void resumePlay(int msec) {
        if (mStartPlay && mYouTubePlayer != null) {
            mYouTubePlayer.play();
        } else {
            mPositionWhenPaused = msec;
            mSentPlayMessage = true;
            mWasPlayingWhenPaused = true;
            mHandler.sendEmptyMessage(PLAY);
        }
    }
    
    /**
     * doPause, doPlay and doPauseResume assume mYouTubePlayer is already set; they do not check
     * it.
     */
    private void doPause() {
        mYouTubePlayer.pause();
        mHandler.removeMessages(SHOW_CAPTION);
    }

    private void doPlay() {
        mYouTubePlayer.play();
        mStartPlay = true;
        mHandler.sendEmptyMessage(SHOW_CAPTION);
    }

    private void doPauseResume() {
        if (mYouTubePlayer.isPlaying()) {
            doPause();
        } else {
            doPlay();
        }
    }
    
    /**
     * Settles mPositionWhenPaused before stopping. With a known duration, a zero position falls
     * back to mLastCaptionPosition, and a negative one becomes the duration unless an error
     * occurred (e.g. -1 with duration 90000 gives 90000). Without duration or player, the play
     * request is kept pending so a later PLAY resumes.
     */
    private void stop(boolean saveBookmark) {
        Log.i(TAG, "stop( " + saveBookmark + ")");
        Log.i(TAG, "mWasError = " + mWasError);
        Log.i(TAG, "mStartPlay = " + mStartPlay);
        if(mDuration > 0 && mYouTubePlayer != null) {
            if(mPositionWhenPaused == 0) {
                if(mLastCaptionPosition > 0) {
                    mPositionWhenPaused = mLastCaptionPosition;
                }
            }
            //Set mPositionWhenPaused because we are not in error state.
            if (!mWasError && mPositionWhenPaused < 0) {
                mPositionWhenPaused = (int)mDuration;
            }
            
            if (mWasPlayingUsed) {
                mWasPlayingUsed = false;

            }

        } else { // no duration or no player yet
            if (mWasPlayingUsed) {
                mWasPlayingWhenPaused = true;
                mWasPlayingUsed = false;
            }
            
        }
        mHandler.removeMessages(PLAY);
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(SHOW_CAPTION);
        // Pausing the player lets the playback listener's onPaused store the current position as
        // the bookmark.
        if (saveBookmark) {
            mHandler.removeMessages(ABREPEAT_CHECK);
            mHandler.removeCallbacksAndMessages(null);
            if (mYouTubePlayer != null) {
                mYouTubePlayer.pause();
            }
        }
    }

    /**
     * Restarts only if playback had started and the screen was locked while playing or the window
     * has focus, and only when the player is not already playing.
     */
    @Override
    protected void onResume() {
        mActivityPausing = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean restartTrackingRepeat 
            = (mStartPlay && (mPlayingWhenLocked || hasWindowFocus()));

        if (restartTrackingRepeat && mPositionWhenPaused >= 0 
                && mYouTubePlayer != null) {
            if(!mYouTubePlayer.isPlaying()) {
                mSentPlayMessage = true;
                mHandler.sendEmptyMessage(PLAY);
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        // Set before stop so focus changes during pausing do not queue PLAY.
        mActivityPausing = true;

        stop(!mPlayingWhenLocked);

        super.onPause();
    }

    @Override  
    public void onWindowFocusChanged(boolean hasFocus) {

        // Requires a started, non-pausing activity with no PLAY already pending; the 100 ms delay
        // lets the focus change settle before playing.
        if (hasFocus && mStartPlay && !mActivityPausing && !mSentPlayMessage && 
                mYouTubePlayer != null){
            if (mPositionWhenPaused >= 0 && (mPlayingWhenLocked || !mYouTubePlayer.isPlaying())){
                mHandler.sendEmptyMessageDelayed(PLAY, 100);
            }
        }
        
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Created on the activity's main thread, so the worker's CAPTION_PARSE_END makes
     * captionParseEnd run on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PLAY:
                playLastByMessage();
                break; 
            case CAPTION_PARSE_END:
                captionParseEnd();
                break;
            }
        }
    };

    private YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener
        = new YouTubePlayer.PlayerStateChangeListener() { 
        public void onAdStarted() {
        }
 
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            onPlayError(errorReason);
        }
 
        public void onLoaded(String videoId) {
            onPrepared();
        }

        public void onLoading() {
        }

        public void onVideoEnded() {
            onCompletion();

        }

        // Seeks to the resume point once the video actually starts, since cueVideo itself starts
        // at the beginning.
        public void onVideoStarted() {
            if (mYouTubePlayer != null) {
                mDuration = mYouTubePlayer.getDurationMillis();
                if (mStartPos > 0) {
                    mYouTubePlayer.seekToMillis(mStartPos);
                    mStartPos = 0;
                }
            }
        }
    };
    
    private YouTubePlayer.PlaybackEventListener mPlaybackEventListener
        = new YouTubePlayer.PlaybackEventListener()
    {
        public void onBuffering(boolean isBuffering)
        {
        }

        // Paused, seek and stopped events save the position as the bookmark; onPlaying only
        // updates the in-memory position.
        public void onPaused()
        {
            mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
            setBookmark(mPositionWhenPaused);
        }

        public void onPlaying()
        {
            mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
        }

        public void onSeekTo(int newPositionMillis)
        {
            mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
            setBookmark(mPositionWhenPaused);
        }

        public void onStopped()
        {
            mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
            setBookmark(mPositionWhenPaused);
        }
    };
    
    // Checks for and parses the caption file in the background.
    class SmiParseThread implements Runnable {
        private String mCaptionFile;
        public SmiParseThread(String caption) {
            mCaptionFile = caption;
        }
        /**
         * First checks whether a caption exists for the URI and, if so, requests a caption display
         * before parsing with mCheckLoacal; a positive result from either call counts as success.
         * CAPTION_PARSE_END is posted whether or not a caption was found.
         */
        @Override
        public void run() {
            if(mSmi != null) {
                if(mSmi.isCaptionFileExist(mCaptionFile) > 0) {
                    mSmiExist = true;
                } else {
                    mSmiExist = false;
                }
                if(mSmiExist) {
                    mHandler.sendEmptyMessage(SHOW_CAPTION);
                    if(mSmi.parse(mCheckLoacal) > 0) {
                        mSmiExist = true;
                    } else {
                        mSmiExist = false;
                    }
                }
            }
            mHandler.sendEmptyMessage(CAPTION_PARSE_END);          
        }
    }
    
    /**
     * Applies the "caption_lang" preference (default "ALL") to the parsed captions, and marks
     * decoding finished even when mSmi is null.
     */
    private void captionParseEnd() {
        if (mSmi != null) {
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String captionClass = prefs.getString("caption_lang", "ALL");
            mSmi.setClass(captionClass);

            mSmi.getClassIndex();
        }
        mSmiDecodeEnd = true;
    }
}
