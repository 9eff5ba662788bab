/*
 * Plays a video named by the launching intent's URI full screen, with timed captions parsed on a
 * worker thread, an auto-hiding control bar, a scrolling caption list, and brightness, volume and
 * speed panels that touch drags can drive. Nearly all timed behavior runs through one Handler:
 * message codes drive caption refreshes, progress ticks, panel fade-outs, delayed resumes and A-B
 * repeat checks, and many methods remove or re-send those codes to start or cancel a loop. Setup
 * is split in two. onCreate builds and wires the views, and initLayout then resolves the media
 * row, reads and seeds preferences and starts playback; it runs directly, or after the storage
 * permission is granted. onPause records the position and playing state through stop and may save
 * a bookmark. onResume rereads settings and can queue PLAY so that playLastByMessage reloads the
 * URI, seeks and restarts. Most settings are read from and written back to the default
 * SharedPreferences.
 */
package com.zaldeno.movieview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.bolero.ui.ActionItem;
import com.bolero.ui.Analytics;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import org.apache.http.client.ClientProtocolException;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Action passed to notifyChange when playback completes with a repeat mode past REPEAT_ONE, or
     * when a skip button is long-pressed with long skip enabled; the boolean argument tells a
     * backward request from a forward one.
     */
    public static final String PLAYBACK_COMPLETE = "com.zaldeno.movieview.playnext";
    /**
     * Intent extra holding a start position in milliseconds; initLayout reads it as a long, and a
     * positive value is seeked to before the first start and then reset to 0 so it is used only
     * once.
     */
    public static final String PARAM_POS = "startpos";
    /**
     * Request code for the caption file chooser started by showCaptionFileDialog; onActivityResult
     * matches on it to load the chosen file.
     */
    public static final int MENU_CAPTION_ID = 5;
	
	private static final String TAG = "MovieView";
    /**
     * Delimiters for the StringTokenizer in showWordDialog: whitespace and common punctuation
     * split a caption into the words offered for dictionary lookup.
     */
    private static String TOKENSTRING =	" \r\n\t.,-()[]:;?!\"";
    /**
     * Message codes dispatched by mHandler.handleMessage. Each code is sent and removed by value,
     * so the values must stay distinct from one another.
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
    private static final int FADE_OUT_SPEED = 13;
    /**
     * Request code for requestPermissions. Request codes and handler message codes are kept apart,
     * so sharing the value 9 with FADE_OUT_BRIGHT does not collide.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9;

    /**
     * A-B repeat states. mABRepeatListener advances by adding one, and updateABRepeatByPosition
     * treats any value other than A or AB as NONE, so pressing at AB (2 + 1 = 3) clears the loop.
     */
    public static final int ABREPEAT_NONE = 0;
    public static final int ABREPEAT_A = 1;
    public static final int ABREPEAT_AB = 2;

    /**
     * Drag modes chosen by vDragStart from the first movement past the touch slop; each mode uses
     * its own method setting and its own slop divisor.
     */
    public static final int DRAGMODE_NONE = 0;
    public static final int DRAGMODE_RIGHT_VIRTICAL = 1;
    public static final int DRAGMODE_LEFT_VIRTICAL = 2;
    public static final int DRAGMODE_HORIZONTAL = 3;

    private static final int sDefaultTimeout = 3000;
    /**
     * Delay before FADE_OUT_BRIGHT hides the brightness panel; it is re-armed on each brightness
     * change, so the panel closes 4 s after the last adjustment.
     */
    private static final int sDefaultBrightTimeout = 4000;
    /**
     * Milliseconds added to or taken from mCaptionSync on each sync step; three presses of plus
     * move captions 1500 ms.
     */
    private static final int sSyncDelta = 500;
    /**
     * Poll interval of mPlayingChecker; with its 50-check limit a local file with captions stops
     * waiting after about 50 × 300 = 15000 ms.
     */
    private static final int sPlayCheckDelay = 300;
    private static final int WORDS_ID = 2;
    private static final int SETTING_ID = 3;
    private static final int MENU_BOOKMARK_ID = 4;
    /**
     * Extra name, value and action of a broadcast sent just before playback starts, asking a music
     * playback service that listens for that action to pause.
     */
    private static final String CMDNAME = "command";
    private static final String CMDPAUSE = "pause";
    private static final String SERVICECMD = "com.android.music.musicservicecommand";
    /**
     * Remembered YouTube quality choice, read in onResume. When mUseLastYouTube is set,
     * YouTubeChangeUrlThread uses these to pick a stream without showing the resolution dialog.
     */
    public boolean mUseLastYouTube3D;
    public boolean mUseLastYouTube;
    public int mLastYouTubeResolution;
    /**
     * True until the first onResume finishes and again from onPause on; onWindowFocusChanged will
     * not queue PLAY while it is set, and canHandleEvent reports its inverse.
     */
    private boolean mActivityPausing = true;
    /**
     * Screen height read at the end of initLayout. While it is still 0, updateCaption falls back
     * to fixed dip offsets when it auto-scrolls the caption list.
     */
    private int mScreenheight = 0;
    private int mScreenwidth;
    /**
     * Action settings for horizontal and left vertical drags, read in onResume as preference
     * integers compared against EditPreferences VDRAG_METHOD values.
     */
    private int mHDragMethod = 0;
    private int mVLeftDragMethod = 0;
    /**
     * Position when a seek drag began, for the relative time label, and the pending seek target;
     * -1 in mSeekPos means no target, and doSeekEnd seeks only when it is 0 or more.
     */
    private long mSeekStartPos = -1L;
    private long mSeekPos = -1L;
    private boolean mIsStreaming;
    private boolean mIsYouTube = false;
    private boolean mFinishOnCompletion;

    private CheckBox brightnessAuto;
    private SeekBar brightnessControl;
    private View brightnessPanel;
    private ImageButton mABRepeatButton;
    private ImageButton mABRepeatButtonforList;
    private ImageButton mAspectButton;
    private CheckBox mAutoListSync;
    private View mBatteryPanel;
    private TextView mBatteryValue;
    private AnimatedImageView mBatteryView;
    private ImageButton mBrightButton;
    private ImageButton mBrightButton2;
    private TextView mCaption;
    private TextView mCaption2;
    private TextView mCaption2Out;
    private ImageButton mCaptionListButton;
    private ImageButton mCaptionListButton2;
    private ImageButton mCaptionOnOff;
    private View mCaptionOnOffLayer;
    private TextView mCaptionOnOffTitle;
    private TextView mCaptionOut;
    private RelativeLayout mCaptionPannel;
    private View mCaptionpanelRight;
    private View mControlPannel;
    private View mControlPannelforlist;
    private TextView mCurrentTime;
    /**
     * Volume or brightness at the moment a drag began; dragging adds or subtracts whole steps from
     * this base instead of from the live value.
     */
    private int mDragStartValue;
    private boolean mDragging;
    private ImageButton mDummyButton;
    /**
     * Media length in milliseconds; 0 means not known yet, and stop, onPrepared, onCompletion and
     * the repeat helpers fill it in lazily from the player.
     */
    private long mDuration;
    private TextView mEndTime;
    private ImageButton mFfwdButton;
    private ImageButton mFfwdButton2;
    private TextView mInfo;
    private View mInnerCaptionPannel;
    /**
     * Set to 1 by getBookmark and handed to the bookmark activity and BookMark.addBookmark
     * together with the movie id.
     */
    private int mInternalDB;
    private int mDragMode;
    private View mListPannel;
    private ImageButton mLockButton;
    private ImageButton mMenuButton;
    private ImageButton mMinusButton;
    private ImageButton mNextCaptionButton;
    private ImageButton mPauseButton;
    private ImageButton mPauseButton2;
    private ImageButton mPauseButtonforList;
    private ImageButton mPlusButton;
    private ImageButton mPrevCaptionButton;
    private SeekBar mProgress;
    private View mProgressView;
    private SeekBar mProgressforList;
    private QuickAction mQuickAction;
    private QuickActionVertical mQuickActionMenu;
    private ImageButton mRewButton;
    private ImageButton mRewButton2;
    private View mSeekBarInfoPannel;
    private TextView mSeekBarText;
    private TextView mSeekBarTextSmall;
    /**
     * Set while a PLAY message is queued, so onWindowFocusChanged does not queue a second one;
     * playLastByMessage clears it on entry.
     */
    private boolean mSentPlayMessage;
    private boolean mShowing;
    private boolean mShowingBright;
    /**
     * Caption store shared with the parse thread: filled by SmiParseThread in the background and
     * read on the UI thread once CAPTION_PARSE_END arrives.
     */
    private CaptionManager mSmi;
    /**
     * Written by the parse thread and read by the UI thread; it gates the SHOW_CAPTION loop,
     * caption buttons and skip by caption.
     */
    private boolean mSmiExist;
    /**
     * Non-null while a parse thread has been started and not yet joined; startWorker refuses to
     * start another until abortWorker has reset it.
     */
    private Thread mSmiThread;
    private ImageButton mSpeedButton;
    private TextView mSpeedTitle;
    private TextView mTime;
    private DateFormat mTimeFormat;
    private TextView mTitle;
    /**
     * Slops in pixels: mTouchSlop decides when a move becomes a drag; the other two, and
     * mTouchSlopHDrag, are the distance per step when converting drag travel into volume,
     * brightness or seek steps.
     */
    private int mTouchSlop;
    private int mTouchSlopVDrag;
    private Uri mUri;
    private boolean mUseRuby;
    private View mVideoArea;
    private VideoViewEx mVideoView;
    private ImageButton mVolumeButton;
    private TextView mVolumeTitle;
    private boolean mWasPlayDragging;
    private Uri mYouTobeUrl;
    private ListView mlv;
    private SeekBar speedControl;
    private View speedPanel;
    private SeekBar volumeControl;
    private View volumePanel;
    /**
     * Last system UI visibility flags; the listener XORs them with the new flags to find which
     * bits changed.
     */
    private int mLastSystemUiVis = 0;
    /**
     * Player position saved by stop or chosen by the bookmark activity; -1 means no resume point,
     * and PLAY is queued only when it is 0 or more.
     */
    private int mPositionWhenPaused = -1;
    private boolean mWasPlayingWhenPaused = false;
    private boolean mWasPlayingUsed = true;
    /**
     * Set once playback has been started; gates bookmark saving in stop and resuming in onResume
     * and onWindowFocusChanged.
     */
    private boolean mStartPlay = false;
    /**
     * Pre-pause pair: when a dialog or activity is opened, the playing state is recorded first, so
     * stop (via mdoPrePaused) and the dialog callbacks see the state from before the pause rather
     * than the paused one.
     */
    private boolean mWasPlayingWhenPrePaused = false;
    private boolean mdoPrePaused = false;
    private boolean mWasError = false;
    /**
     * Cleared by the dictionary and share items of the caption quick action, so dismissing that
     * popup does not restart playback the user just left for another screen.
     */
    private boolean mbRestartPlay = true;
    /**
     * Last player position used for captions. A smaller position means a backward jump and
     * triggers resetCaption; stop also falls back to it when the player reports 0 or after an
     * error.
     */
    private int mLastCaptionPosition = -1;
    private boolean mPlayingWhenLocked = false;
    private boolean mbForRightHands = false;
    private boolean mbReverseVolume = false;
    private boolean mbUseLongClick = false;
    private boolean mbAutoBrightness = false;
    /**
     * Playback speed in tenths: 10 is 1.0x and mSpeedMax 20 is 2.0x; a progress of 15 becomes
     * setSpeed(1.5f).
     */
    private int mSpeed = 10;
    private int mSpeedMax = 20;
    private boolean mShowingSpeed = false;
    private boolean mTouchLockStatus = false;
    private boolean mbShowRemain = false;
    private boolean mShowCaptoin = true;
    /**
     * Caption text size passed to setTextSize, so it is in scaled pixels; ruby text above a base
     * is drawn at half this size.
     */
    private float mCaptionSize = 14.0F;
    /**
     * Caption color as ARGB in the low 32 bits; updateCaptionSizeAndColor parses
     * mDefaultCaptionColor into it and each use casts to int.
     */
    private long mCaptionColor = -1L;
    private boolean mIsCaptoinRuby = false;
    /**
     * Value of the "caption_encode" preference passed to CaptionManager.parse by the parse thread.
     */
    private int mCheckLoacal = 0;
    /**
     * Offset in milliseconds added to the player position before looking up a caption; restored
     * per video by getBookmark and saved with each bookmark.
     */
    private int mCaptionSync = 0;
    /**
     * Bottom padding of the caption panel from "caption_pos"; mCaptionAbove is the view id the
     * panel is laid out above, or -1 to align it with the parent bottom.
     */
    private int mCaptionPos = 0;
    private int mCaptionAbove = -1;
    private String mDefaultCaptionColor = "FFFFFFFF";
    /**
     * Index of the caption last shown or targeted; -1 means none. It drives list highlighting,
     * list scrolling and caption stepping.
     */
    private int mLastCaptionIndex = -1;
    /**
     * One-shot flag set after a seek in list mode; the next auto-scroll with an unknown screen
     * height uses a 20 dip offset instead of 100 dip and clears it.
     */
    private boolean mbSyncCapList = false;
    private boolean mbShowList = false;
    private boolean mbAutoSync = false;
    private boolean mbUseRotate = false;
    private boolean mbUseRortrait = false;
    private boolean mbHideNavigation = false;
    private String mLastPlayFile = null;
    /**
     * Repeat mode from the "repeatmode" preference, compared with EditPreferences.REPEAT_ONE in
     * onCompletion.
     */
    private int mRepeatMode = 0;
    private int mABRepeatMode = ABREPEAT_NONE;
    /**
     * A and B points in milliseconds; -1 means unset.
     */
    private int mABRepeatStart = -1;
    private int mABRepeatEnd = -1;
    private boolean mbAutoPause = false;
    /**
     * Aspect mode 0 to 4 passed to setKeepAspectRatio and cycled by the aspect button; mode 4
     * shows the second caption panel and turns off the ruby layout.
     */
    private int mbAspectMode = 0;
    private boolean mbSeekOnDragging = false;
    /**
     * Seconds per skip and per seek-drag step; 20 moves 20000 ms.
     */
    private int mSkipTime = 20;
    private int mSkipMethod = 0;
    /**
     * Seconds the control bar stays up; 0 sends no FADE_OUT, so the bar stays until hidden by
     * hand.
     */
    private int mShowTime = 3;
    private int mLongClickMethod = 1;
    private int mVDragMethod = 0;
    /**
     * Media row id; -1 until initLayout or getBookmark finds or creates the row.
     */
    private int mMovie_ID = -1;
    /**
     * File path of the video when known (from a file URI or the media row's _data column) and its
     * display title; both key bookmarks and sharing.
     */
    private String DATA = null;
    String TITLE = null;
    /**
     * Requested start position, consumed once by initLayout or startPlayYouTube and then reset to
     * 0.
     */
    private long mStartPos = 0L;

    /**
     * Created during construction on the UI thread, so every message below is handled there;
     * background work only posts codes to it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SHOW_CAPTION:
                    if(mSmiExist) {
                        // While captions exist, SHOW_CAPTION re-posts itself every 200 ms;
                        // removing the SHOW_CAPTION message is how other methods stop the loop.
                        updateCaption(false);
                        sendMessageDelayed(obtainMessage(SHOW_CAPTION), 200);
                    }
                    break;
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    int pos = setProgress();
                    if (!mDragging && (mShowing || mbShowList) && mVideoView.isPlaying()) {
                        // The next tick is aligned to the next whole second of media time: at
                        // 45300 ms it waits 1000 - 300 = 700 ms. The loop ends while dragging,
                        // when neither controls nor list are shown, or when paused.
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
                    }
                    break;
                case FADE_OUT_INFO:
                    updateInfo(0);
                    break;
                case PLAY:
                    playLastByMessage();
                    break;
                case CAPTION_PARSE_END:
                    captionParseEnd();
                    break;
                case ABREPEAT_CHECK:
                    checkABRepeat();
                    break;
                case MSG_TIME_UPDATE:
                    refreshTimeAndDateDisplay();
                    break;
                case FADE_OUT_BRIGHT:
                    hideBrightnessPanel();
                    break;
                case FADE_OUT_VOLUME:
                    hideVolumePanel();
                    break;
                case FADE_OUT_SPEED:
                    hideSpeedPanel();
                    break;
                case QICKACTIONBAR_CLOSE:
                    closeQuickActionBar();
                    break;
                case YOUTUBE_PARSE_END:
                    startPlayYouTube();
                    break;
            }
        }
    };
    Runnable mPlayingChecker = new Runnable() {
        // Counts checks across reposts; gives up waiting after 50 when a local caption file exists
        int nCount = 0;

        // Polls every 300 ms until the player plays or an error is flagged, then hides the loading
        // indicator.
        public void run() {
            if (!mWasError && !mVideoView.isPlaying()) {
                if (!mIsStreaming && mSmiExist) {
                    nCount++;
                    if (nCount > 50) {
                        mProgressView.setVisibility(View.GONE);
                        return;
                    }
                }
                mHandler.postDelayed(mPlayingChecker, sPlayCheckDelay);
            } else {
                mProgressView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Posted by postCheckForLongClick on ACTION_DOWN; if it runs before being removed, the touch
     * becomes a long press and the following ACTION_UP is not treated as a tap.
     */
    class CheckForLongPress implements Runnable {

        @Override
        public void run() {
            if (performLongClick()) {
                mHasPerformedLongPress = true;
            }
        }};
    private CaptionListAdapter mListAdapter;

    /**
     * Tapping the end time toggles between total length and time remaining.
     */
    private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            changeDurationDisplay();
        }
    };

    private float mLastMotionX = 0.0F;
    private float mLastMotionY = 0.0F;

    /**
     * Shared by the video view and the dummy button; it always returns true so it receives the
     * whole gesture, deciding tap, long press or drag itself.
     */
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // The long-press runnable is created on the first ACTION_DOWN and kept
                    // afterwards, so moves are ignored only before any touch-down has happened.
                    if (mPendingCheckForLongPress == null) break;
                    float curX = event.getX();
                    float curY = event.getY();
                    // mLastMotionX/Y are set only on ACTION_DOWN, so these deltas are the total
                    // travel from the touch-down point, not from the previous move.
                    int deltaX = (int) (mLastMotionX - curX);
                    int deltaY = (int) (mLastMotionY - curY);
                    int distanceX = Math.abs(deltaX);
                    int distanceY = Math.abs(deltaY);
                    if (distanceX >= mTouchSlop ||
                            distanceY >= mTouchSlop) {
                        if (!mHasPerformedLongPress) {
                            // Not a long press, so remove the longpress check
                            removeLongPressCallback();
                        }
                        if (!mTouchLockStatus) {
                            if (mDragMode == DRAGMODE_NONE) {
                                Log.i(TAG, "mLastMotionX = " + mLastMotionX);
                                Log.i(TAG, "deltaX = " + distanceX);
                                Log.i(TAG, "deltaY = " + distanceY);
                                Log.i(TAG, "mScreenwidth = " + mScreenwidth);

                                // The gesture kind is fixed once per touch: more vertical than
                                // horizontal travel makes a vertical drag, on the left or right
                                // half by where the finger went down; with width 1080, a down at x
                                // = 300 gives DRAGMODE_LEFT_VIRTICAL.
                                if (distanceY > distanceX) {
                                    if (mLastMotionX < mScreenwidth / 2) {
                                        vDragStart(DRAGMODE_LEFT_VIRTICAL);
                                    } else {
                                        vDragStart(DRAGMODE_RIGHT_VIRTICAL);
                                    }
                                } else {
                                    vDragStart(DRAGMODE_HORIZONTAL);
                                }
                            } else {
                                vDragging(deltaX, deltaY, distanceX, distanceY);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = event.getX();
                    mLastMotionY = event.getY();
                    mHasPerformedLongPress = false;
                    if (mTouchLockStatus) {
                        // When the screen is locked the long-press delay is doubled (500 ms
                        // timeout becomes 1000 ms), making an accidental long press, which can
                        // unlock, less likely.
                        postCheckForLongClick(ViewConfiguration.getLongPressTimeout());
                    } else {
                        postCheckForLongClick(0);
                    }
                    // Each touch starts with no drag mode, so the next move past the slop chooses
                    // a new one.
                    mDragMode = DRAGMODE_NONE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (!mHasPerformedLongPress) {
                        // Not a long press, so remove the longpress check
                        removeLongPressCallback();
                    }
                    if (!mTouchLockStatus) {
                        // A cancelled gesture ends the drag without applying skip or caption sync,
                        // since bApply is false.
                        vDragEnd(false, 0, 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mTouchLockStatus) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // vDragEnd returns true when the drag did something, which keeps the
                        // release from also toggling the control bar.
                        ret = vDragEnd(true, x, y);
                    }
                    if (!mHasPerformedLongPress) {
                        // This is a tap, so remove the longpress check
                        removeLongPressCallback();
                        if (!ret) {
                            // A short tap with no consumed drag shows or hides the controls (or
                            // closes the caption list).
                            onoffControlBar();
                        }
                    }
                    break;

            }
            return true;
        }
    };

    private boolean mSmiDecodeEnd;
    private boolean mHasPerformedLongPress;
    private CheckForLongPress mPendingCheckForLongPress;
    /**
     * Play/pause from any of the three pause buttons; with the caption list open the control bar
     * is not shown, since the list has its own controls.
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {

            doPauseResume();
            if (!mbShowList) {
                show(mShowTime * 1000);
            }
        }
    };
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            doRew();
            show(mShowTime * 1000);
        }
    };
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            doFwd();
            show(mShowTime * 1000);
        }
    };


    /**
     * With long skip enabled: past the first mSkipTime seconds (over 20000 ms for 20) it seeks to
     * 0; nearer the start it stops, closes and asks for the previous item. With the feature off it
     * returns true, marking the long press handled.
     */
    private View.OnLongClickListener mRewLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mbUseLongClick) {
                if (mVideoView.getCurrentPosition() > 1000 * mSkipTime) {
                    seek(0);
                    setProgress();
                    show(mShowTime * 1000);
                } else {
                    stop(true);
                    finish();
                    notifyChange(PLAYBACK_COMPLETE, mRepeatMode, true);

                }
                return false;
            }
            return true;
        }
    };

    /**
     * With long skip enabled it stops, closes and asks for the next item; otherwise it returns
     * true, marking the long press handled.
     */
    private View.OnLongClickListener mFfwdLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mbUseLongClick) {
                stop(true);
                finish();
                notifyChange(PLAYBACK_COMPLETE, mRepeatMode, false);

                return false;
            }
            return true;
        }
    };

    private BroadcastReceiver mReceiver = null;


    /**
     * Cycles caption class or off, forces a redraw at the current position and keeps the controls
     * up.
     */
    private View.OnClickListener mCaptoinOnOffListener = new View.OnClickListener() {
        public void onClick(View v) {
            changeCaptionButton(true);
            updateCaption(true);
            show(mShowTime * 1000);
        }
    };

    private View.OnClickListener mPlusListener = new View.OnClickListener() {
        public void onClick(View v) {
            doUpdateCaptionSync(true);
        }
    };

    private View.OnClickListener mMinusListener = new View.OnClickListener() {
        public void onClick(View v) {
            doUpdateCaptionSync(false);
        }
    };

    /**
     * Cycles aspect modes 0, 1, 2, 3, 4 and back to 0; updateAspect applies and saves the mode.
     */
    private View.OnClickListener mAspectListener = new View.OnClickListener() {
        public void onClick(View v) {
            mbAspectMode++;
            if (mbAspectMode > 4)
                mbAspectMode = 0;
            updateAspect();
            show(mShowTime * 1000);
        }
    };

    /**
     * Starts playback if it is paused before toggling the caption list, so captions move while the
     * list is shown.
     */
    private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!mVideoView.isPlaying()) {
                doPauseResume();
            }
            ShowListPannel(!mbShowList);
        }
    };
    /**
     * Advances NONE to A at the current position, A to AB, and AB to NONE.
     */
    private View.OnClickListener mABRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
            updateABRepeat(mABRepeatMode + 1);
            if (!mbShowList) {
                show(mShowTime * 1000);
            }
        }
    };
    private View.OnClickListener mLockListener = new View.OnClickListener() {
        public void onClick(View v) {
            doLockUnlock(false);
        }
    };
    private View.OnClickListener mMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            popupMenu(v);
        }
    };
    private View.OnClickListener mPrevCaptionListener = new View.OnClickListener() {
        public void onClick(View v) {
            movePositionByCaption(false);
        }
    };
    private View.OnClickListener mNextCaptionListener = new View.OnClickListener() {
        public void onClick(View v) {
            movePositionByCaption(true);
        }
    };
    private int mTouchSlopHDrag;
    private int mTouchSlopVLDrag;

    /**
     * Drives the two progress bars scaled 0..1000, so user moves are mapped to milliseconds of the
     * current duration.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            doSeekStart(true);

        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            mDuration = mVideoView.getDuration();
            // For example progress 250 of 1000 with a 120000 ms duration gives 30000 ms; the long
            // arithmetic keeps duration times progress from overflowing.
            long newposition = (mDuration * progress) / 1000L;
            doSeekChanged(newposition);

        }

        public void onStopTrackingTouch(SeekBar bar) {
            doSeekEnd(true);
        }
    };

    AdapterView.OnItemClickListener mListClicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

            onSeekByCaption(position);
        }
    };

    private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {

            showQucikActionBar(itemView, position);
            return false;
        }
    };

    private BroadcastReceiver mHeadsetPlugReceiver = null;
    /**
     * Clock updates are posted to the handler, which refreshes the time label on the UI thread.
     */
    private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(MSG_TIME_UPDATE);

        }
    };

    private int mbrightness = 100;

    /**
     * Hides the control bar before opening the brightness panel so the two overlays do not
     * overlap.
     */
    private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            hide();
            showBrightnessPanel();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekbarBrightListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Applies every progress change, including ones set by code; setBrightness clamps to
            // 10..100 and re-arms the auto-hide.
            setBrightness(progress);
        }

        public void onStartTrackingTouch(SeekBar bar) {
            // Touching the slider forces the mode to true, which ticks the check box and applies
            // the stored level.
            setBrightnessMode(true);
        }
        public void onStopTrackingTouch(SeekBar bar) {
            hideBrightnessPanel();
        }
    };
    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            setBrightnessMode(isChecked);
        }
    };

    private int mVolume = 10;
    private int mVolumeMax = 10;
    private boolean mShowingVolume = false;
    private AudioManager mAudioManager = null;

    private View.OnClickListener mVolumeListener = new View.OnClickListener() {
        public void onClick(View v) {
            hide();
            showVolumePanel();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekbarVolumeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user moves set the system volume; drags and volume keys call setVolume
            // themselves and then set the slider, so the slider callback must not apply it again.
            if (fromuser) {
                setVolume(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {

        }

        public void onStopTrackingTouch(SeekBar bar) {
            hideVolumePanel();
        }
    };
    private View.OnClickListener mSpeedListener = new View.OnClickListener() {
        public void onClick(View v) {
            hide();
            showSpeedPanel();
        }
    };
    private SeekBar.OnSeekBarChangeListener mSeekbarSpeedListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                setSpeed(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {

        }

        public void onStopTrackingTouch(SeekBar bar) {
            hideSpeedPanel();
        }
    };
    /**
     * Runs on mSmiThread: it checks for a caption file, parses it with the current
     * "caption_encode" setting, and reports the end to the UI thread.
     */
    class SmiParseThread implements Runnable 
	{
    	private String mCaptionFile; 
    	public SmiParseThread(String item)
    	{
    		mCaptionFile = item;
    	}
    	
		public void run() {
			

			if(mSmi != null)
			{
				// A positive result from isCaptionFileExist counts as found; the flag is written
				// from this thread and read by the UI thread.
				mSmiExist = 0 < mSmi.isCaptionFileExist(mCaptionFile);
				
				if(mSmiExist)
				{
					// SHOW_CAPTION is queued before parsing so the 200 ms caption loop is already
					// running when entries become available.
					mHandler.sendEmptyMessage(SHOW_CAPTION);
					// A parse result of zero or less marks the captions as absent, which stops the
					// caption loop at its next tick.
					if(0 >= mSmi.parse(mCheckLoacal))
					{
						mSmiExist = false;
					}
				}
			}
			// CAPTION_PARSE_END is posted whether or not captions were found, so captionParseEnd
			// always re-enables the list and updates the caption buttons.
			mHandler.sendEmptyMessage(CAPTION_PARSE_END);
		}
	};
	/**
	 * Starts a parse thread only when none is recorded; callers must run abortWorker first to
	 * replace one.
	 */
	private void startWorker(String item)
	{
		if(mSmiThread == null)
		{
			mSmiThread = new Thread(new SmiParseThread(item));
			// Runs the parser one priority step above its creator, capped at Thread.MAX_PRIORITY.
			int priority = mSmiThread.getPriority() + 1;
			if (priority > Thread.MAX_PRIORITY) priority = Thread.MAX_PRIORITY;
			
			mSmiThread.setPriority(priority);
			mSmiThread.start();
		}
	}
	
	/**
	 * Despite its name, this waits for the current parse thread to end with join, blocking the
	 * calling thread, and then forgets it so startWorker can start a new one.
	 */
	private void abortWorker()
	{
		if(mSmiThread != null)
		{
			try {
				mSmiThread.join();
			} catch (InterruptedException ex) {
				Log.e(TAG, "join interrupted");
				
			}
			mSmiThread = null;
		}
	}
	
	/**
	 * Switching caption files follows a fixed order: stop the caption loop, detach the list from
	 * the adapter, wait for any running parse, clear shown text and stored entries, then start a
	 * new parse. A null item does nothing.
	 */
	private void setCaptionFile(String item)
	{
		if(item != null)
		{
			mHandler.removeMessages(SHOW_CAPTION);
			
			if(mlv != null)
			{
				mlv.setEnabled(false);
				mlv.setAdapter(null);
			}
			
			abortWorker();
			clearCaption();
			if(mSmi != null)mSmi.clear();
			if(mListAdapter != null)
			{
				mListAdapter.notifyDataSetChanged();
			}
			startWorker(item);
		}
	}

	/**
	 * Saves whether to reuse the last YouTube stream choice without asking again.
	 */
	protected void setUseLastYouTube(boolean last)
	{	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();		
		mUseLastYouTube = last;
		editor.putBoolean("key_youtube_use_last", mUseLastYouTube);
		editor.commit();
	}
	
	/**
	 * Takes the chosen stream, retitles the screen and posts YOUTUBE_PARSE_END so startPlayYouTube
	 * runs on the handler. With useLast set, the stream's resolution value and 3D flag are saved
	 * for the next automatic choice.
	 */
	protected void playYouTube(String movieName, DownloadUrlParser.YouTubePlayUrl yurl, boolean useLast )
	{
		if(movieName != null)
		{
			TITLE =	movieName;
			setMovieTitle(movieName);
		}
		mYouTobeUrl = Uri.parse(yurl.url);
		mHandler.sendEmptyMessage(YOUTUBE_PARSE_END);
		if(useLast)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt("key_youtube_last_resolution", yurl.widthXheight);
			editor.putBoolean("key_youtube_last_3d", yurl.b3D);
			editor.commit();
		}
	}
	
	private void startYoutubeWorker(String link)
	{
		// Parsing the page happens off the UI thread in YouTubeChangeUrlThread, whose
		// onPostExecute calls playYouTube or falls back.
		new YouTubeChangeUrlThread(this).execute(link);
	}
	
	private void changeYouTubeUrl(String link)
	{
		if(link!=null)
		{
			// Removes a queued SHOW_CAPTION so a stale caption notice is not handled after the URL
			// changes.
			mHandler.removeMessages(SHOW_CAPTION);
			abortYoutubeWorker();
			startYoutubeWorker(link);			
		}
	}

	/**
	 * Starts playback of the parsed YouTube stream, or of mUri when no stream URL was set, after
	 * asking a music player to pause.
	 */
	private void startPlayYouTube( )
	{
		//stop music player
		Intent serviceIntent = new Intent(SERVICECMD);
		serviceIntent.putExtra(CMDNAME, CMDPAUSE);
		sendBroadcast(serviceIntent);
		
		
		if(mYouTobeUrl != null)
			mVideoView.setVideoURI(mYouTobeUrl);		
		else
			mVideoView.setVideoURI(mUri);
		mVideoView.requestFocus();
		
		// A pending start position, for example a resumed bookmark, is seeked to once and then
		// cleared so later restarts begin normally.
		if( mStartPos > 0)
		{
			seek( (int) mStartPos );
			mVideoView.start();
			
			mStartPos = 0;
		}
		else
		{
			mVideoView.start();
			
		}
		mStartPlay = true;

	}
	
	/**
	 * Shadow radius is 2 up to size 20 and grows with size above it: size 30 gives 30 / 10 × 1.2 =
	 * 3.6. All four caption views copy the offsets and color of mCaption.
	 */
	private void updateCaptionShadow(float size)
	{
		float radius = 2.0f;
		if(size > 20.0f)
		{
			radius = (size/10)*1.2f;
		}
		mCaption.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
		mCaptionOut.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
		mCaption2.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
		mCaption2Out.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
	}
	
	
	/**
	 * Applies mCaptionSize and the preference color to the four fixed caption views; called from
	 * initLayout and on every onResume.
	 */
	private void updateCaptionSizeAndColor()
	{
		if(mCaption != null)
		{
			mCaption.setTextSize(mCaptionSize);
			mCaptionOut.setTextSize(mCaptionSize);
			mCaption2.setTextSize(mCaptionSize);
			mCaption2Out.setTextSize(mCaptionSize);
			
			try
			{
				// The color string is parsed as hexadecimal into a long whose low 32 bits become
				// an ARGB int, so "FF00FF00" gives 0xFF00FF00; a string that does not parse uses a
				// fixed fallback.
				mCaptionColor = Long.parseLong(mDefaultCaptionColor,16);
			}
			catch(NumberFormatException  ex)
			{
				mCaptionColor = 0xFFFFFFFF;
			}
			mCaption.setTextColor((int)mCaptionColor);
			mCaptionOut.setTextColor((int)mCaptionColor);
			mCaption2.setTextColor((int)mCaptionColor);
			mCaption2Out.setTextColor((int)mCaptionColor);
			updateCaptionShadow(mCaptionSize);
			
		}
	}
	
	private CompoundButton.OnCheckedChangeListener mAutoSyncListener = new CompoundButton.OnCheckedChangeListener()
	{

		public void onCheckedChanged(CompoundButton cb, boolean auto)
		{
			setAutoSync(auto);
		}
	};
	
	/**
	 * Updates the battery icon, its level drawable and the percentage text on each battery
	 * broadcast.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if ( Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
				if(mBatteryView != null)
           		{
                 	int level = intent.getIntExtra("level", 0);
                 	// The raw level is scaled to a percentage: level 50 with scale 200 gives 25.
                 	level = (level * 100) /intent.getIntExtra("scale", 100);
                 	int plug = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                  
                 	mBatteryView.setImageResource(getIcon(plug,level));
                 	mBatteryView.setImageLevel(level);
                 	mBatteryValue.setText(Integer.toString(level));
           		}
            }
        }
    };

    /**
     * Resolves the media row and title, prepares captions, reads and seeds preferences, then
     * starts or resumes playback. It must run after initControllerView, because it uses the views
     * found there.
     */
    private void initLayout() {
        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }

        // Unless the caller says otherwise, completion closes the activity.
        mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        mUri = intent.getData();

        if (null == mUri) {
            finish();
            return;
        }
        mStartPos = intent.getLongExtra(PARAM_POS, 0);

        String scheme = mUri.getScheme();
        DATA = null;
        TITLE = intent.getStringExtra(Intent.EXTRA_TITLE);
        // For a file URI the path is looked up in the external video table so the video gains a
        // media id, and mUri is switched to that content URI when found.
        if ((scheme != null) && (scheme.compareToIgnoreCase("file") == 0)) {
            // Local file: look up its media store id
            DATA = mUri.getPath();
            TITLE = mUri.getLastPathSegment();

            Cursor cursor = null;
            Uri curi = Uri.parse("content://media/external/video/media");
            String movieColumns[] = { MediaStore.Video.Media._ID };
            String selection;
            String selArgs[];
            // A path that does not start with "/mnt" is also tried with that prefix:
            // "/sdcard/a.mp4" matches a row stored as either "/sdcard/a.mp4" or
            // "/mnt/sdcard/a.mp4".
            if (DATA.startsWith("/mnt")) {
                selArgs = new String[] { DATA };
                selection = "_data = ?";

            } else {
                selArgs = new String[] { DATA, "/mnt" + DATA };
                selection = "_data = ?  OR _data = ?";

            }
            try {

                cursor = getContentResolver().query(curi, movieColumns, selection, selArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mMovie_ID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    mUri = Uri.parse("content://media/external/video/media/" + mMovie_ID);
                }
            } catch (SQLiteException SQLiteEx) {
                Log.e(TAG, "SQLite Exception" + SQLiteEx.toString());
            } catch (IllegalStateException ISEx) {
                Log.e(TAG, "IllegalStateException" + ISEx.toString());
            } catch (IllegalArgumentException IAEx) {
                Log.e(TAG, "IllegalArgumentException" + IAEx.toString());
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Cursor cursor = null;
            String movieColumns[] = { "_id", "_data", "title" };
            try {

                // For other URIs the id, path and title are read from the URI itself; with several
                // rows, the last row's values are kept.
                cursor = getContentResolver().query(mUri, movieColumns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        mMovie_ID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        DATA = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        TITLE = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException SQLiteEx) {
                Log.e(TAG, "SQLite Exception" + SQLiteEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (IllegalStateException ISEx) {
                Log.e(TAG, "IllegalStateException" + ISEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (IllegalArgumentException IAEx) {
                Log.e(TAG, "IllegalArgumentException" + IAEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (UnsupportedOperationException UOEx) {
                Log.e(TAG, "UnsupportedOperationException" + UOEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (SecurityException SEx) {
                Log.e(TAG, "SecurityException" + SEx.toString());
                Log.e(TAG, mUri.toString());
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // http and rtsp URIs count as YouTube only when DownloadUrlParser recognizes them;
        // vnd.youtube URIs always do.
        if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
        } else if ("vnd.youtube".equalsIgnoreCase(scheme)) {
            mIsYouTube = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        // A missing "caption_encode" key makes this run use 1 and stores "0" for later runs; an
        // unparsable value also gives 1.
        if (prefs.contains("caption_encode")) {
            try {
                mCheckLoacal = Integer
                        .parseInt(prefs.getString("caption_encode", "0")
                        );
            } catch (NumberFormatException e) {
                mCheckLoacal = 1;
            }

        } else {
            mCheckLoacal = 1;
            edit.putString("caption_encode", "0");

        }
        // Streams without a title fall back to the last path segment of the URL.
        if ((TITLE == null) && ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme))) {
            TITLE = mUri.getLastPathSegment();
        }

        // ＳＭＩファイル
        mSmi = new CaptionManager();
        if (DATA != null) {
            setCaptionFile(DATA);
        } else if ("vnd.youtube".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            setCaptionFile(mUri.toString());
        }

        mIsStreaming = false;
        if ("vnd.youtube".equalsIgnoreCase(scheme)) {
            mIsStreaming = true;

        } else if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            mIsStreaming = true;
        }

        // Starts polling so the loading indicator hides once playback begins or fails.
        mHandler.postDelayed(mPlayingChecker, sPlayCheckDelay);
        // The previous file is read before this one is stored, so resumePlay can tell whether A-B
        // points saved earlier belong to the same video.
        mLastPlayFile = prefs.getString("lastfile", null);
        edit.putString("lastfile", DATA);
        // Resume behavior: 1 asks with a dialog, 2 resumes silently (also the default), any other
        // value starts from the beginning.
        int resume_ask = 2;
        if (prefs.contains("ask_resume")) {
            try {
                resume_ask = Integer.parseInt(prefs.getString("ask_resume", "2"));
            } catch (NumberFormatException e) {
                resume_ask = 2;
            }
        } else {

            edit.putString("ask_resume", "2");// 確認しない
        }
        if (!prefs.contains("caption_show")) {

            edit.putBoolean("caption_show", true);
        }
        if (!prefs.contains("caption_ruby")) {

            edit.putBoolean("caption_ruby", true);
        }
        try {
            mbAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
        } catch (NumberFormatException e) {
            mbAspectMode = 0;
        }
        if (prefs.contains("auto_pause")) {
            mbAutoPause = prefs.getBoolean("auto_pause", false);
        } else {
            mbAutoPause = false;
        }

        if (prefs.contains("seek_move")) {
            mbSeekOnDragging = prefs.getBoolean("seek_move", false);

        } else {
            mbSeekOnDragging = false;
        }
        mTouchLockStatus = prefs.getBoolean("touch_lock", false);
        updateLockButton();
        if (!prefs.contains("caption_size")) {

            edit.putString("caption_size", "20");
        }
        if (!prefs.contains("caption_pos")) {

            edit.putString("caption_pos", "0");
            mCaptionPos = 0;
        } else {
            try {
                mCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
            } catch (NumberFormatException e) {
                mCaptionPos = 0;
            }
        }
        if (!prefs.contains("skip_time")) {

            edit.putString("skip_time", "20");
        }
        if (!prefs.contains("skip_method")) {

            edit.putString("skip_method", "0");
        }
        if (!prefs.contains("show_time")) {

            edit.putString("show_time", "3");
        }
        mDefaultCaptionColor = prefs.getString("captioncolor", "FFFFFFFF");

        // Places the caption panel at the parent bottom (mCaptionAbove is still -1) with the saved
        // bottom padding.
        setCaptionPanelPos(mCaptionAbove, mCaptionPos);

        if (prefs.contains("right_handler")) {
            mbForRightHands = prefs.getBoolean("right_handler", false);
        } else {
            mbForRightHands = false;
            edit.putBoolean("right_handler", false);
        }
        swapButton(mbForRightHands);

        if (prefs.contains("reverse_volume")) {
            mbReverseVolume = prefs.getBoolean("reverse_volume", false);
        } else {
            mbReverseVolume = false;
            edit.putBoolean("reverse_volume", false);
        }
        if (prefs.contains("play_on_lock")) {
            mPlayingWhenLocked = prefs.getBoolean("play_on_lock", false);
        } else {
            mPlayingWhenLocked = false;
            edit.putBoolean("play_on_lock", false);
        }

        if (prefs.contains("use_long_skip")) {
            mbUseLongClick = prefs.getBoolean("use_long_skip", false);
        } else {
            mbUseLongClick = false;
            edit.putBoolean("use_long_skip", false);
        }
        // Applies the aspect mode read above; updateAspect also writes it back.
        updateAspect();
        
        try {
            // Drag sensitivities: 0 or an unparsable value means the system touch slop is used and
            // stored, so the pixels-per-step divisors in vDragging are never 0.
            mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));

        } catch (NumberFormatException e) {
            mTouchSlopVDrag = 0;
        }
        if (mTouchSlopVDrag == 0) {
            mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop();

            edit.putString("vdrag_sensitivity", Integer.toString(mTouchSlopVDrag));
        }

        try {
            mTouchSlopVLDrag = Integer.parseInt(prefs.getString("vleftdrag_sensitivity", "0"));

        } catch (NumberFormatException e) {
            mTouchSlopVLDrag = 0;
        }

        if (mTouchSlopVLDrag == 0) {
            mTouchSlopVLDrag = ViewConfiguration.get(this).getScaledTouchSlop();
            edit.putString("vleftdrag_sensitivity", Integer.toString(mTouchSlopVLDrag));
        }
        try {
            mTouchSlopHDrag = Integer.parseInt(prefs.getString("hdrag_sensitivity", "0"));

        } catch (NumberFormatException e) {
            mTouchSlopHDrag = 0;
        }
        if (mTouchSlopHDrag == 0) {
            mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop();

            edit.putString("hdrag_sensitivity", Integer.toString(mTouchSlopHDrag));
        }
        // The slop that turns a move into a drag always follows the system value and has no
        // setting.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // The defaults written above are committed before caption_size is read below.
        edit.commit();

        try {
            mCaptionSize = Float
                    .parseFloat(prefs.getString("caption_size", "20")
                            );
        } catch (NumberFormatException e) {
            mCaptionSize = 14;
        }
        updateCaptionSizeAndColor();

        // 前回の続きから
        Integer bookmark = getBookmark();

        // Every YouTube path ends in changeYouTubeUrl; resuming only sets mStartPos, which
        // startPlayYouTube seeks to once the stream URL is known. Cancelling the dialog closes the
        // activity.
        if (mIsYouTube) {

            if (bookmark != null) {
                if (resume_ask == 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.resume_playing_title);
                    builder.setMessage(String.format(
                            getString(R.string.resume_playing_message),
                            Utils.stringForTime(bookmark))
                            );
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.resume_playing_resume,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mStartPos = bookmark;

                                    changeYouTubeUrl(mUri.toString());
                                }
                            });
                    builder.setNegativeButton(R.string.resume_playing_restart,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    changeYouTubeUrl(mUri.toString());
                                }
                            });
                    builder.show();
                } else if (resume_ask == 2) {
                    mStartPos = bookmark;

                    changeYouTubeUrl(mUri.toString());
                } else {

                    changeYouTubeUrl(mUri.toString());
                }
            } else {

                changeYouTubeUrl(mUri.toString());
            }
        } else {
            Intent serviceIntent = new Intent(SERVICECMD);
            serviceIntent.putExtra(CMDNAME, CMDPAUSE);

            sendBroadcast(serviceIntent);

            // Local and other sources are handed to the player directly.
            mVideoView.setVideoURI(mUri);
            mVideoView.requestFocus();

            // An explicit start position from the intent takes precedence over any saved bookmark.
            if (mStartPos > 0) {
                seek((int) mStartPos);
                mVideoView.start();
                mStartPos = 0;
                mStartPlay = true;
            } else if (bookmark != null) {
                if (resume_ask == 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.resume_playing_title);
                    builder.setMessage(String.format(
                            getString(R.string.resume_playing_message),
                            Utils.stringForTime(bookmark))
                            );
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.resume_playing_resume,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Resuming backs up two seconds when it can: a bookmark of
                                    // 30000 resumes at 28000, while one of 2000 or less is used as
                                    // is.
                                    resumePlay(bookmark > 2000 ? bookmark - 2000 : bookmark);
                                }
                            });
                    builder.setNegativeButton(R.string.resume_playing_restart,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mVideoView.start();
                                    mStartPlay = true;
                                }
                            });
                    builder.show();
                } else if (resume_ask == 2) {
                    resumePlay(bookmark > 2000 ? bookmark - 2000 : bookmark);
                } else {
                    mVideoView.start();
                    mStartPlay = true;
                }
            } else {
                mVideoView.start();
                mStartPlay = true;
            }
        }
        // Screen size is sampled once here; the touch listener uses the width to tell left from
        // right drags.
        Display disp = getWindowManager().getDefaultDisplay();
        mScreenwidth = disp.getWidth();
        mScreenheight = disp.getHeight();

        setMovieTitle(TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView installs the layout.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setFullscreen(true);

        setContentView(R.layout.movie_view);

        // Views are found and wired before the permission check, so they exist whether initLayout
        // runs now or from onRequestPermissionsResult.
        initControllerView();
        // Without read permission, initLayout is deferred until onRequestPermissionsResult; the
        // request code must match the one checked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

                shouldShowRequestPermissionRationale(permission);
                // 权限请求
                requestPermissions(new String[] { permission }, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                return;
            }
        }
        initLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code continues setup; a denial or empty result shows the
        // permission name in a toast and closes the activity.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLayout();
        } else {

            if (permissions.length > 0) {
                Toast.makeText(this, String.format(getString(R.string.permission_requre), permissions[0]), Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }


    private void setMovieTitle(String str) {
        if (mTitle != null) {
            mTitle.setText(str);
        }

    }

    /**
     * With rotation on, the sensor picks the orientation, portrait included or landscape only per
     * the portrait setting; otherwise the screen is fixed to landscape.
     */
    private void setScreenOrientation() {
        if (mbUseRotate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (mbUseRortrait) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            }
        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
	
	/**
	 * Finds every overlay view in the movie_view layout and attaches the listeners; optional
	 * buttons are null-checked, while the panels, seek bars and check boxes used later are assumed
	 * present.
	 */
	private void initControllerView() {
		mVideoArea = findViewById(R.id.videoviewarea);
		mVideoView = (VideoViewEx) findViewById(R.id.surface_view);
		mVideoView.setOnTouchListener(mViewTouchListener);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mVideoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // XOR keeps only the bits that changed: old 0x2 and new 0x0 give diff 0x2, so
                    // a cleared navigation-hidden bit is detected.
                    int diff = mLastSystemUiVis ^ visibility;
                    mLastSystemUiVis = visibility;
                    // Navigation bar came back: show the controller too.
                    if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        if (!mbShowList) {
                            show(mShowTime * 1000);
                        }
                    }
                }
            });
		}
		mDummyButton = (ImageButton) findViewById(R.id.dummybtn);
		// The dummy button shares the video's touch listener and is also the view that carries the
		// system UI flags in setShowSystemBar.
		mDummyButton.setOnTouchListener(mViewTouchListener);
		mProgressView = findViewById(R.id.progress_indicator);

		mControlPannel = findViewById(R.id.controlpanel);
		mControlPannelforlist = findViewById(R.id.controlpanelforlist);
		mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}

		mPauseButton2 = (ImageButton) findViewById(R.id.pause2);
		if (mPauseButton2 != null) {
			mPauseButton2.requestFocus();
			mPauseButton2.setOnClickListener(mPauseListener);
		}

		mPauseButtonforList = (ImageButton) findViewById(R.id.pauseforlist);
		if (mPauseButtonforList != null) {
			mPauseButtonforList.requestFocus();
			mPauseButtonforList.setOnClickListener(mPauseListener);
		}

		mFfwdButton = (ImageButton) findViewById(R.id.ffwd);
		if (mFfwdButton != null) {
			mFfwdButton.setOnClickListener(mFfwdListener);
			mFfwdButton.setOnLongClickListener(mFfwdLongListener);
		}

		mFfwdButton2 = (ImageButton) findViewById(R.id.ffwd2);
		if (mFfwdButton2 != null) {
			mFfwdButton2.setOnClickListener(mFfwdListener);
			mFfwdButton2.setOnLongClickListener(mFfwdLongListener);
		}

		mRewButton = (ImageButton) findViewById(R.id.rew);
		if (mRewButton != null) {
			mRewButton.setOnClickListener(mRewListener);
			mRewButton.setOnLongClickListener(mRewLongListener);
		}
		mRewButton2 = (ImageButton) findViewById(R.id.rew2);
		if (mRewButton2 != null) {
			mRewButton2.setOnClickListener(mRewListener);
			mRewButton2.setOnLongClickListener(mRewLongListener);
		}

		mAspectButton = (ImageButton) findViewById(R.id.aspect);
		if (mAspectButton != null) {
			mAspectButton.requestFocus();
			mAspectButton.setOnClickListener(mAspectListener);
		}

		mCaptionOnOff = (ImageButton) findViewById(R.id.captiononoff);
		mCaptionOnOffLayer = findViewById(R.id.captiononoff_layout);
		mCaptionOnOffTitle = (TextView) findViewById(R.id.captiononoff_title);

		mPlusButton = (ImageButton) findViewById(R.id.plus);
		mMinusButton = (ImageButton) findViewById(R.id.minus);

		mABRepeatButton = (ImageButton) findViewById(R.id.abrepeat);
		if (mABRepeatButton != null) {
			mABRepeatButton.requestFocus();
			mABRepeatButton.setOnClickListener(mABRepeatListener);
		}

		mABRepeatButtonforList = (ImageButton) findViewById(R.id.abrepeatforlist);
		if (mABRepeatButtonforList != null) {
			mABRepeatButtonforList.requestFocus();
			mABRepeatButtonforList.setOnClickListener(mABRepeatListener);
		}

		mPrevCaptionButton = (ImageButton) findViewById(R.id.prev_caption);
		if (mPrevCaptionButton != null) {
			mPrevCaptionButton.setOnClickListener(mPrevCaptionListener);
		}

		mNextCaptionButton = (ImageButton) findViewById(R.id.next_caption);
		if (mNextCaptionButton != null) {
			mNextCaptionButton.setOnClickListener(mNextCaptionListener);
		}

		mBatteryPanel = findViewById(R.id.batterypanel);
		mBatteryView = (AnimatedImageView) findViewById(R.id.batteryicon);
		mBatteryValue = (TextView) findViewById(R.id.batteryvalue);
		mLockButton = (ImageButton) findViewById(R.id.lock);
		if (mLockButton != null) {
			mLockButton.setOnClickListener(mLockListener);
			mLockButton.setVisibility(View.INVISIBLE);
		}
		
		mCaptionPannel = (RelativeLayout) findViewById(R.id.captionpanel);
		mInnerCaptionPannel = findViewById(R.id.innercaptionpanel);
		mCaption = (TextView) findViewById(R.id.caption);
		mCaptionOut = (TextView) findViewById(R.id.captionout);
		mCaption2 = (TextView) findViewById(R.id.caption2);
		mCaption2Out = (TextView) findViewById(R.id.caption2out);
		mCaptionpanelRight = findViewById(R.id.captionpanelright);

		mInfo = (TextView) findViewById(R.id.info);
		mTitle = (TextView) findViewById(R.id.title);
		mTime = (TextView) findViewById(R.id.clocktime);

		mMenuButton = (ImageButton) findViewById(R.id.btn_menu);
		if (mMenuButton != null) {
			mMenuButton.setOnClickListener(mMenuListener);
			mMenuButton.setVisibility(View.INVISIBLE);
		}

		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			// Both progress bars use a 0..1000 scale; setProgress and the seek listener convert
			// between it and milliseconds.
			mProgress.setMax(1000);
		}

		mProgressforList = (SeekBar) findViewById(R.id.mediacontroller_progress_forlist);
		if (mProgressforList != null) {
			mProgressforList.setOnSeekBarChangeListener(mSeekListener);
			mProgressforList.setMax(1000);
		}

		mEndTime = (TextView) findViewById(R.id.time);

		mEndTime.setOnClickListener(mDurationClickListener);
		mCurrentTime = (TextView) findViewById(R.id.time_current);
		mCaptionListButton = (ImageButton) findViewById(R.id.caplist);
		mCaptionListButton2 = (ImageButton) findViewById(R.id.caplist2);

		// Called before any parse has finished, so caption controls start hidden; captionParseEnd
		// calls it again when the result is known.
		setCaptionButtonHandler();
		
		mListPannel = findViewById(R.id.listpanel);
		mListAdapter = new CaptionListAdapter(this);
		mlv = (ListView) findViewById(R.id.grid);
		mAutoListSync = (CheckBox) findViewById(R.id.autolistsync);
		mAutoListSync.setOnCheckedChangeListener(mAutoSyncListener);

		mSeekBarInfoPannel = findViewById(R.id.seekbar_panel);
		mSeekBarText = (TextView) findViewById(R.id.seekbar_text);
		mSeekBarTextSmall = (TextView) findViewById(R.id.seekbar_text_small);

		mBrightButton = (ImageButton) findViewById(R.id.brightness);
		if (mBrightButton != null) {
			mBrightButton.requestFocus();
			mBrightButton.setOnClickListener(mBrightButtonListener);
		}
		mBrightButton2 = (ImageButton) findViewById(R.id.brightness2);
		if (mBrightButton2 != null) {
			mBrightButton2.requestFocus();
			mBrightButton2.setOnClickListener(mBrightButtonListener);
		}

		brightnessPanel = findViewById(R.id.panelbright);
		brightnessControl = (SeekBar) findViewById(R.id.seekbright);
		brightnessControl.setOnSeekBarChangeListener(mSeekbarBrightListener);
		brightnessAuto = (CheckBox) findViewById(R.id.brightauto);
		brightnessAuto.setOnCheckedChangeListener(mCheckedListener);
		// Loads the saved brightness, volume and speed before any panel is shown, so panels open
		// at the current values.
		readLastBrightness();

		mVolumeButton = (ImageButton) findViewById(R.id.volumebutton);
		if (mVolumeButton != null) {
			mVolumeButton.setOnClickListener(mVolumeListener);
			mVolumeButton.setVisibility(View.INVISIBLE);
		}
		mVolumeTitle = (TextView) findViewById(R.id.volumetitle);

		volumePanel = findViewById(R.id.panelvolume);
		volumeControl = (SeekBar) findViewById(R.id.seekvolume);
		volumeControl.setOnSeekBarChangeListener(mSeekbarVolumeListener);
		readLastVolume();

		mSpeedButton = (ImageButton) findViewById(R.id.speedbutton);
		if (mSpeedButton != null) {
			mSpeedButton.setOnClickListener(mSpeedListener);
			mSpeedButton.setVisibility(View.INVISIBLE);
		}
		mSpeedTitle = (TextView) findViewById(R.id.speedtitle);

		speedPanel = findViewById(R.id.panelspeed);
		speedControl = (SeekBar) findViewById(R.id.seekspeed);
		speedControl.setOnSeekBarChangeListener(mSeekbarSpeedListener);
		readLastSpeed();
	
		updateButtonsAtTop();
		
		// Starts with the system bars hidden, matching the hidden control bar.
		setShowSystemBar(false);
	}
	
	/**
	 * Shows and wires caption controls only when captions were found. Of the two caption list
	 * buttons only the one for the current hand layout is made visible, though both get the
	 * listener.
	 */
	private void setCaptionButtonHandler() {
		// Hide and show;
		if (mCaptionOnOff != null) {
			if (mSmiExist) {
				mCaptionOnOff.setOnClickListener(mCaptoinOnOffListener);
				mCaptionOnOffLayer.setVisibility(View.VISIBLE);
			} else {
				mCaptionOnOffLayer.setVisibility(View.GONE);
			}
		}
		// Plus Minus;
		if (mPlusButton != null) {
			if (mSmiExist) {
				mPlusButton.setOnClickListener(mPlusListener);
				mPlusButton.setVisibility(View.VISIBLE);
			} else {
				mPlusButton.setVisibility(View.GONE);
			}
		}
		if (mMinusButton != null) {
			if (mSmiExist) {
				mMinusButton.setOnClickListener(mMinusListener);
				mMinusButton.setVisibility(View.VISIBLE);
			} else {
				mMinusButton.setVisibility(View.GONE);
			}
		}
		// Caption list;
		if (mCaptionListButton != null) {
			if (mSmiExist) {
				if (!mbForRightHands) {
					mCaptionListButton.setVisibility(View.VISIBLE);
				}
				mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
			} else {
				mCaptionListButton.setVisibility(View.GONE);
			}
		}
		if (mCaptionListButton2 != null) {
			if (mSmiExist) {
				if (mbForRightHands) {
					mCaptionListButton2.setVisibility(View.VISIBLE);
				}
				mCaptionListButton2.setOnClickListener(mCaptionListBtnListener);
			} else {
				mCaptionListButton2.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * Reads the stored row for this path: its id and caption sync are kept, and its position is
     * returned only when it passes the checks below. Without a row, one is created and read back
     * for its id.
     */
    private Integer getBookmark() {
		Integer bookmark = null;
		mInternalDB = 1;
		String path = (DATA != null) ? DATA : mUri.toString();
		Util.VideoInfo vinfo = new Util.VideoInfo();
    	if (Util.getVideoInfo(this, path, vinfo)) {
			mMovie_ID = vinfo.id;
			mCaptionSync = vinfo.sync;
			// The bookmark is used only when it is at least 10 seconds in
			// and, for a known duration, not within the last 10 seconds.
    		int factor = 0;
			if (vinfo.duration <= 0) {
    			if (vinfo.bookmark >= 10000) {
	    			factor = 2;
    			} else {
    				factor = -1;
    			}
    		} else {
    			if (vinfo.bookmark < 10000) {
    				factor = -1;
    			} else {
    				// With a known duration the length must be at least 20000 ms and the position
    				// at most 10000 ms before the end: for 60000 ms, 30000 is resumed but 55000 is
    				// not. For an unknown duration any position of 10000 or more is resumed.
    				if (vinfo.duration >= 20000 && vinfo.bookmark <= (vinfo.duration - 10000)) {
		    			factor = 2;
    				} else {
    					factor = -1;
    				}		
    			}
    		}
    		if (factor > 0) {
	    		bookmark = vinfo.bookmark;
	    	}
		} else {
			// A first play makes the video's row; its id is the one bookmarks and words are kept under.
			setBookmark(0, 0);
			Util.getVideoInfo(this, path, vinfo);
			mMovie_ID = vinfo.id;
		}
		return bookmark;
    }
    
    /**
     * Stores position, duration, caption sync and title under the file path, or under the URI
     * string when no path is known.
     */
    private void setBookmark(int bookmark, int duration) {
		String path = (DATA != null) ? DATA : mUri.toString();
    	Util.updateVideoInfo(this, path, bookmark, duration, mCaptionSync, TITLE);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// The caption request returns a chosen caption file; the bookmark request returns a play
		// time, which replaces the resume position only when it is positive.
		case MENU_CAPTION_ID:
			if (intent != null) {
				Bundle extras = intent.getExtras();
				// The file chooser returns the caption path in the "CAPTION_FILE" extra;
				// setCaptionFile ignores a null path.
				setCaptionFile(extras.getString("CAPTION_FILE"));
			}
			break;
			
		case MENU_BOOKMARK_ID:
			if ((resultCode == RESULT_OK)) {
				int pos = intent.getIntExtra("playtime", -1);
				if (pos > 0) {
					mPositionWhenPaused = pos;
				}
			}
			break;
		}
	}

	/*
	 * mPositionWhenPaused: play position at the last onPause.
	 * mDuration: movie duration, zero when it is not known.
	 * mWasPlayingWhenPaused: true means the movie was playing.
	 * mWasPlayingUsed: true means mWasPlayingWhenPaused is not used yet.
	 */
	private void stop(boolean stopPlayer) {
		// Duration is fetched once, and only while no error is flagged; mDuration 0 means it is
		// still unknown.
		if (!mWasError && mDuration == 0) {
			mDuration = mVideoView.getDuration();
		}
		if (mDuration > 0) {
			// After an error the player position is unusable, so the last caption position is
			// saved instead; a reported 0 also falls back to it when one exists.
			if (mWasError && mLastCaptionPosition > 0) {
				mPositionWhenPaused = mLastCaptionPosition;
			} else {
				mPositionWhenPaused = mVideoView.getCurrentPosition();
				if (mPositionWhenPaused == 0 && mLastCaptionPosition > 0) {
					mPositionWhenPaused = mLastCaptionPosition;
				}
			}
			// A negative position without an error is saved as the full duration.
			if (!mWasError && mPositionWhenPaused < 0) {
				mPositionWhenPaused = (int) mDuration;
			}
			// Only the first stop after a resume records the playing state: with mdoPrePaused it
			// is the state from before a dialog paused playback, otherwise the player's live
			// state.
			if (mWasPlayingUsed) {
				if (mdoPrePaused) {
					mWasPlayingWhenPaused = mWasPlayingWhenPrePaused;
				} else {
					mWasPlayingWhenPaused = mVideoView.isPlaying();
				}
				mWasPlayingUsed = false;
			}
			mdoPrePaused = false;
			// The bookmark is written only after playback has actually started, so opening and
			// leaving before start keeps the old bookmark.
			if (mStartPlay) {
				setBookmark(mPositionWhenPaused, (int)mDuration);
			}
		} else {
			if (mWasPlayingUsed) {
				mWasPlayingWhenPaused = true;
				mWasPlayingUsed = false;
			}
		}
		// Pending PLAY, SHOW_PROGRESS and SHOW_CAPTION are dropped so no resume or caption update
		// runs against a paused player.
		mHandler.removeMessages(PLAY);
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.removeMessages(SHOW_CAPTION);
		// A full stop also clears every pending message and runnable, including the A-B loop,
		// polling and long-press checks, and releases the player.
		if (stopPlayer) {
			mHandler.removeMessages(ABREPEAT_CHECK);
			mHandler.removeCallbacksAndMessages(null);
			mVideoView.stopPlayback();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// PLAY runs playLastByMessage; it is posted only when the window regains focus,
		// playback had started, the activity is not pausing, no retry is pending and a resume
		// position exists.
		if ((focused)
			&& mStartPlay
			&& !mActivityPausing
			&& !mSentPlayMessage
			&& mPositionWhenPaused >= 0
			&& (mPlayingWhenLocked || !mVideoView.isPlaying())) {
			mHandler.sendEmptyMessageDelayed(PLAY, 100);
		}
		super.onWindowFocusChanged(focused);
	}
	
	/**
	 * Re-lays the caption list for the new orientation: portrait puts it below the video,
	 * landscape to its right.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ShowListPannel(mbShowList);
    }

	private void playLastByMessage() {
		// Cleared first so that onWindowFocusChanged may post PLAY again; it is set again
		// below when a retry is scheduled.
		mSentPlayMessage = false;
		if (hasWindowFocus()) {
			if (mPositionWhenPaused >= 0 && !mVideoView.isPlaying()) {
				// The URI is reloaded because stop may have released the player; aspect mode is
				// reapplied to the new surface.
				updateAspect();
				if (mIsYouTube) {
					mVideoView.setVideoURI(mYouTobeUrl);
				} else {
					mVideoView.setVideoURI(mUri);
				}
				seek(mPositionWhenPaused);
				if (mWasPlayingWhenPaused) {
					mVideoView.start();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& mSpeed != 10) {
						// Speed is reapplied after reloading, for example mSpeed 15 becomes 1.5f;
						// 10 (1.0x) is skipped.
						mVideoView.setSpeed((float) (mSpeed / 10.0));
					}
					mStartPlay = true;
					mWasPlayingWhenPaused = false;
				}
				// Re-arms playing-state capture for the next stop and forces the caption list to
				// recompute its index.
				mWasPlayingUsed = true;
				mLastCaptionIndex = -1;
			}
			// Mode AB restarts the A-B repeat check through ABREPEAT_CHECK, which stop removes on a
			// full stop.
			if (mABRepeatMode == ABREPEAT_AB) {
				mHandler.sendEmptyMessage(ABREPEAT_CHECK);
			}
			if (mSmiExist && mShowCaptoin) {
				mHandler.sendEmptyMessage(SHOW_CAPTION);
			}
			
		} else {
			// Retry once the window has focus.
			mSentPlayMessage = true;
			Message msg = mHandler.obtainMessage(PLAY);
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Pauses around seekTo when playing and restarts afterwards. Shown caption text is cleared so
	 * a line from the old position does not linger until the next SHOW_CAPTION redraw.
	 */
	private void seek(int pos) {
		boolean playing = mVideoView.isPlaying();
		if (playing) {
			mVideoView.pause();
		}
		mVideoView.seekTo(pos);
		if (playing) {
			mVideoView.start();
			mStartPlay = true;
		}

		clearCaption();
	}

	@Override
	public void onPause() {
		// Marks pausing first so focus changes during teardown do not queue PLAY. Each receiver is
		// unregistered in its own try, so one that was never registered does not stop the rest.
		mActivityPausing = true;
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
				
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException" + e.toString());
				
			} catch (Exception e) {
			}
			mReceiver = null;
		}
		if (mHeadsetPlugReceiver != null) {
			try {
				unregisterReceiver(mHeadsetPlugReceiver);
				
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException" + e.toString());
				
			} catch (Exception e) {
			}
			mHeadsetPlugReceiver = null;
		}
		unregisteTimeReceiver();
		try {
			unregisterReceiver(mBatteryInfoReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException" + e.toString());
		} catch (Exception e) {
		}

		hideBrightnessPanel();
		hideVolumePanel();
		hideSpeedPanel();
		hide();
		// With "play_on_lock" the player is not released, so playback can continue while the
		// screen is locked.
		stop(!mPlayingWhenLocked);
		super.onPause();
	}


	/**
	 * Reapplies every setting that the settings screen may have changed, re-registers receivers,
	 * and queues PLAY when a resume is due.
	 */
	@Override
	public void onResume() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String mode = prefs.getString("repeatmode", "0");
		mRepeatMode = Integer.parseInt(mode);

		try {
		mCaptionSize = Float.parseFloat(prefs.getString("caption_size", "20"));
		} catch (java.lang.NumberFormatException e) {
			mCaptionSize = 14;
		}
		updateCaptionSizeAndColor();
		int pos = 0;
		try {
			pos = Integer.parseInt(prefs.getString("caption_pos", "0"));
		} catch (java.lang.NumberFormatException e) {}

		// The caption panel is re-laid only when the padding setting changed.
		if (pos != mCaptionPos) {
			mCaptionPos = pos;
			setCaptionPanelPos(mCaptionAbove, mCaptionPos);
		}

		boolean swap = prefs.getBoolean("right_handler", false);
		// Buttons are swapped only when the hand setting differs from the current layout.
		if (swap != mbForRightHands) {
			swapButton(swap);
		}
		mbReverseVolume = prefs.getBoolean("reverse_volume", false);
		mbUseLongClick = prefs.getBoolean("use_long_skip", false);
        mPlayingWhenLocked = prefs.getBoolean("play_on_lock", false);

		try {
			mSkipTime = Integer.parseInt(prefs.getString("skip_time", "20"));
		} catch (java.lang.NumberFormatException e) {
			mSkipTime = 20;
		}

		try {
			mSkipMethod = Integer.parseInt(prefs.getString("skip_method", "0"));
		} catch (java.lang.NumberFormatException e) {
			mSkipMethod = 0;
		}

		try {
		mShowTime = Integer.parseInt(prefs.getString("show_time", "3"));
		} catch (java.lang.NumberFormatException e) {
			mShowTime = 3;
		}

		mUseRuby = prefs.getBoolean("caption_ruby", true);

		mShowCaptoin = prefs.getBoolean("caption_show", true);
		int selClassIndex = -1;
		// Applies the saved caption language class; updateCaptionButton then shows its index and
		// starts or stops the caption loop.
		if (mSmi != null) {
			String selClass = prefs.getString("caption_lang", "ALL");
			mSmi.setClass(selClass);
			selClassIndex = mSmi.getClassIndex();
		}
		updateCaptionButton(mShowCaptoin, selClassIndex);
        updateInfo(0);
        mLongClickMethod = Integer.parseInt(prefs.getString("longclick_key", "0"));
		mVDragMethod = Integer.parseInt(prefs.getString("vdrag_method", "0"));
		mVLeftDragMethod = Integer.parseInt(prefs.getString("vleftdrag_method", "0"));
		mHDragMethod = Integer.parseInt(prefs.getString("hdrag_method", "0"));
        try {
        mbAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
        } catch (java.lang.NumberFormatException e) {
            mbAspectMode = 0;
        }
		mbSeekOnDragging = prefs.getBoolean("seek_move", false);
		mbAutoPause = prefs.getBoolean("auto_pause", false);
		mbAutoSync = prefs.getBoolean("auto_sync", false);
		// Setting the check box fires mAutoSyncListener, whose setAutoSync is a no-op when the
		// value is unchanged.
		mAutoListSync.setChecked(mbAutoSync);

		mbShowRemain = prefs.getBoolean("show_remain", false);

		mbUseRotate = prefs.getBoolean("rotate_on", true);

		mbUseRortrait = prefs.getBoolean("use_portrait", true);

		mbHideNavigation = prefs.getBoolean("hide_navi", true);

        
		try {
			mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));
		} catch (java.lang.NumberFormatException e) {
			mTouchSlopVDrag = 0;
		}
		if (mTouchSlopVDrag == 0) {
			ViewConfiguration vc = ViewConfiguration.get(this);
			mTouchSlopVDrag = vc.getScaledTouchSlop();
		}
		try {
			mTouchSlopVLDrag = Integer.parseInt(prefs.getString("vleftdrag_sensitivity", "0"));
		} catch (java.lang.NumberFormatException e) {
			mTouchSlopVLDrag = 0;
		}
		if (mTouchSlopVLDrag == 0) {
			ViewConfiguration vc = ViewConfiguration.get(this);
			mTouchSlopVLDrag = vc.getScaledTouchSlop();
		}
		try {
			mTouchSlopHDrag = Integer.parseInt(prefs.getString("hdrag_sensitivity", "0"));
		} catch (java.lang.NumberFormatException e) {
			mTouchSlopHDrag = 0;
		}
		if (mTouchSlopHDrag == 0) {
			ViewConfiguration vc = ViewConfiguration.get(this);
			mTouchSlopHDrag = vc.getScaledTouchSlop();
		}
        mUseLastYouTube = prefs.getBoolean("key_youtube_use_last", false);
        mLastYouTubeResolution = prefs.getInt("key_youtube_last_resolution", 0);
        mUseLastYouTube3D = prefs.getBoolean("key_youtube_last_3d", false);

		setScreenOrientation();

		// System bars follow the control bar's shown state.
		setShowSystemBar(mShowing);
		
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter.addDataScheme("file");
		
		// A media eject broadcast for a file URI stops playback and closes the activity, since the
		// file may no longer be readable.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
	                stop(true);
	                finish();
	            }
			}
		};
		registerReceiver(mReceiver, iFilter);
		
		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						// A headset state of 0 means it was unplugged; playback is paused so sound
						// does not switch to the speaker.
						int state = intent.getIntExtra("state", 1);
						if (state == 0) {
							if (mVideoView.isPlaying()) {
								doPauseResume();
							}
						}
					}
				}
			};
			registerReceiver(mHeadsetPlugReceiver, headsetFilter);
		}
		
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		registeTimeReceiver();
		
		// Playback restarts only if it had started before, a position was saved on pause, and the
		// video is not already playing. It also needs either window focus or the "play_on_lock"
		// setting. mSentPlayMessage records that PLAY was queued.
		if (mStartPlay && (mPlayingWhenLocked || hasWindowFocus()) && mPositionWhenPaused >=0 && !mVideoView.isPlaying()) {
			mSentPlayMessage = true;
			mHandler.sendEmptyMessage(PLAY);
		}
		// If the loading indicator is still visible, polling is restarted, since a full stop
		// cleared the runnable.
		if (mProgressView.isShown()) {
			mHandler.postDelayed(mPlayingChecker, sPlayCheckDelay);
		}
		// Turns button backlights off during playback.
		setButtonBacklight(false);
		mActivityPausing = false;
		// The error flag is reset so a new attempt can save positions and compute durations again.
		mWasError=false;
	    super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports a screen view under TAG through the Analytics helper.
		Analytics.getInstance(this).sendScreenView(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Time tick arrives once a minute; time and zone changes also refresh the clock label.
	 */
	private void registeTimeReceiver() {
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		iFilter.addAction(Intent.ACTION_TIME_CHANGED);
		iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, iFilter);

	}
	
	private void unregisteTimeReceiver() {
		// Pending MSG_TIME_UPDATE is removed as well, so no clock refresh arrives after unregistering.
		mHandler.removeMessages(MSG_TIME_UPDATE);
		try {
			unregisterReceiver(mTimeReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG,"IllegalArgumentException" + e.toString());	
        }
	}

	/**
	 * Shows the control bar for the configured number of seconds.
	 */
	public void show() {
		show(mShowTime * 1000);
	}

	public void show(int timeout) {
		// While the loading indicator is visible the control bar is not shown.
		if (mProgressView.isShown()) {
			return;
		}
		mLockButton.setVisibility(View.VISIBLE);
		mVolumeButton.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mSpeedButton.setVisibility(View.VISIBLE);
		}
		mTime.setVisibility(View.VISIBLE);
		refreshTimeAndDateDisplay();
		mBatteryPanel.setVisibility(View.VISIBLE);
		// When locked only the top row (lock, volume, speed, clock, battery) is shown, so the lock
		// button stays reachable while the seek and playback controls stay hidden.
		if (!mTouchLockStatus) {
			setProgress();
			if (mTitle != null) {
				mTitle.setVisibility(View.VISIBLE);
			}
			mMenuButton.setVisibility(View.VISIBLE);
			mControlPannel.setVisibility(View.VISIBLE);
			// Moves the caption panel above the control bar so captions stay visible.
			setCaptionPanelPos(R.id.controlpanel, mCaptionPos);
			updatePausePlay();
			updateInfo(timeout);
			// Starts the once-a-second progress ticks, which stop by themselves when the bar hides
			// or playback pauses.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
		mShowing = true;
		mHandler.removeMessages(FADE_OUT);
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// A timeout of 0 schedules no FADE_OUT, so the bar stays until hide is called.
		if (timeout != 0) {
			mHandler.sendMessageDelayed(msg, timeout);
		}
		setShowSystemBar(mShowing);
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * The top row is hidden unconditionally; the bar, title and menu are hidden and the caption
	 * panel returned to the bottom only when the bar was showing.
	 */
	public void hide() {
		mLockButton.setVisibility(View.INVISIBLE);
		mVolumeButton.setVisibility(View.INVISIBLE);
		mBatteryPanel.setVisibility(View.GONE);
		mSpeedButton.setVisibility(View.INVISIBLE);
		mTime.setVisibility(View.INVISIBLE);
		if (mShowing) {
			try {
				mHandler.removeMessages(SHOW_PROGRESS);
				if (mTitle != null) {
					mTitle.setVisibility(View.INVISIBLE);
				}
				mMenuButton.setVisibility(View.INVISIBLE);
				mControlPannel.setVisibility(View.INVISIBLE);
				setCaptionPanelPos(-1, mCaptionPos);
				updateInfo(0);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "already removed");
			}
			mShowing = false;
		}
		// While the caption list is open the system bars stay as the list set them.
		if (!mbShowList) {
			setShowSystemBar(mShowing);
		}
		closeQuickActionBar();
	}

	// Moves the top-row controls below the status bar.
	private void updateButtonsAtTop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int statusBarHeight = Utils.getStatusBarHeight(getWindow());
			if (statusBarHeight <= 0) {
				// Falls back to 40 pixels when the status bar height is not known.
				statusBarHeight = 40;
			}
			if (mVolumeButton != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
				params.topMargin = statusBarHeight;
				mVolumeButton.setLayoutParams(params);
			}
			if (mTime != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
				params.topMargin = statusBarHeight;
				mTime.setLayoutParams(params);
			}
			if (mLockButton != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
				params.topMargin = statusBarHeight;
				mLockButton.setLayoutParams(params);
			}
			if (mInfo != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
				params.topMargin = statusBarHeight;
				mInfo.setLayoutParams(params);
			}
		}
	}

	/**
	 * System UI flags depend on the version: before 4.0 only low profile is used; 4.0 to 4.0.3
	 * hide navigation without layout flags; later versions add stable and hide-navigation layout
	 * flags so the layout does not jump when bars appear.
	 */
	private void setShowSystemBar(boolean showSystemBar) {
		if (mDummyButton != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (mbHideNavigation) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					flags = (showSystemBar ? 0 : View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						flags =(showSystemBar ? flags : flags|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE);
					} else {
						flags =(showSystemBar ? 0 : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			} else {
				flags = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? 0 : flags;
			}
			mDummyButton.setSystemUiVisibility(flags);
		}
	}

    /**
     * Sets or clears the fullscreen window flag through the window attributes.
     */
    private void setFullscreen(boolean flag) {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (flag) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        window.setAttributes(winParams);
    }

    /**
     * Records the duration once the player is prepared, if not already known.
     */
    public void onPrepared(MediaPlayer mp) {
    	if (mVideoView != null && mDuration == 0) {
    		mDuration = mVideoView.getDuration();
    	}
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
    	int resid = 0;
    	Log.i(TAG, "onError("+what+", "+extra+")");
    	mWasError = true;
    	// Streams and error code 200 get the invalid progressive playback message; other errors
    	// get the generic one.
    	if (!mIsStreaming && what != 200) {
            resid = R.string.VideoView_error_text_unknown;
        } else {
        	resid = R.string.VideoView_error_text_invalid_progressive_playback;
        }
        if ( !isFinishing()) {
        	Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
        }
		mHandler.removeMessages(PLAY);
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.removeMessages(SHOW_CAPTION);
		// Clearing all callbacks also removes mPlayingChecker and the long-press runnable, then
		// the loading indicator is hidden directly.
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
    	// Returning true tells the player the error was handled, so no completion callback
    	// follows.
    	return true;
    }

    public void onCompletion(MediaPlayer mp) {
    	if (mDuration == 0 && mVideoView != null) {
    		mDuration = mVideoView.getDuration();
    	}
    	// Repeat-one restarts from 0 on the same source, unless an error occurred, in which case
    	// the activity closes.
    	if (mRepeatMode == EditPreferences.REPEAT_ONE) {
    		if (mWasError) {
    			finish();
    		} else {
    			if (mIsYouTube) {
    				mVideoView.setVideoURI(mYouTobeUrl);
    			} else {
    				mVideoView.setVideoURI(mUri);
    			}
    			seek(0);
    			mVideoView.start();
    			mStartPlay = true;
    		}
    	} else if (mFinishOnCompletion) {
    		// Modes after REPEAT_ONE broadcast a play-next request carrying the mode before closing.
    		if (mRepeatMode > EditPreferences.REPEAT_ONE) {
    			notifyChange(PLAYBACK_COMPLETE, mRepeatMode, false);
    		}
    		finish();
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Playback keys are consumed on key down and acted on in onKeyUp, so each press acts once;
		// volume keys act on key down so holding them repeats.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			controlVolume(true);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			controlVolume(false);
			return true;
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			return true;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			return true;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			return true;
		case KeyEvent.KEYCODE_MENU:
			popupMenu();
			return true;
		}

		// When locked, any other key is consumed and only shows the controls so the lock can be
		// reached.
		if (mTouchLockStatus) {
			show(mShowTime * 1000);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// Key up performs the playback actions whose key down was consumed in onKeyDown; DPAD
			// left and right skip like the buttons.
			doPauseResume();
			return true;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			stop(true);
			finish();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			doFwd();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			doRew();
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		}

		// When locked, key ups not handled above are consumed as well.
		if (mTouchLockStatus) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

    private void updateInfo(int duration) {
    	if (mInfo != null) {
        	// A positive duration shows the caption sync offset, for example "250 ms", and
        	// FADE_OUT_INFO is queued after that many milliseconds. Zero or less hides the text right
        	// away.
        	if (duration > 0) {
        		mInfo.setVisibility(View.VISIBLE);
        		mInfo.setText(mCaptionSync + " ms");
        		mInfo.invalidate();
                Message msg = mHandler.obtainMessage(FADE_OUT_INFO);
        		mHandler.sendMessageDelayed(msg, duration);
        	} else {
        		mInfo.setVisibility(View.INVISIBLE);
        		mInfo.setText("");
        		mInfo.invalidate();
        	}
    	}
    }

    /**
     * swap true mirrors the top row (volume left, clock to its right, lock right, info left of the
     * lock) and switches the bottom controls to their second set. In addRule, 0 turns a
     * parent-alignment rule off and a nonzero value turns it on.
     */
    private void swapButton(boolean swap) {
    	mbForRightHands = swap;
    	if (swap) {
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        	mVolumeButton.setLayoutParams(params);

        	params = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
        	params.addRule(RelativeLayout.RIGHT_OF, mVolumeButton.getId());
        	params.addRule(RelativeLayout.LEFT_OF, -1);
        	mTime.setLayoutParams(params);

        	params = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        	mLockButton.setLayoutParams(params);

        	params = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
        	params.addRule(RelativeLayout.LEFT_OF, mLockButton.getId());
        	params.addRule(RelativeLayout.RIGHT_OF, -1);
        	mInfo.setLayoutParams(params);


            mPauseButton.setVisibility(View.GONE);
            mFfwdButton.setVisibility(View.GONE);
            mRewButton.setVisibility(View.GONE);
            mBrightButton.setVisibility(View.GONE);
            mCaptionListButton.setVisibility(View.GONE);
        	
            mPauseButton2.setVisibility(View.VISIBLE);
            mFfwdButton2.setVisibility(View.VISIBLE);
            mRewButton2.setVisibility(View.VISIBLE);
            mBrightButton2.setVisibility(View.VISIBLE);
            // Caption list buttons appear only when captions exist.
            if (mSmiExist) {
            	mCaptionListButton2.setVisibility(View.VISIBLE);
            }
    	} else {
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        	mVolumeButton.setLayoutParams(params);

        	params = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
        	params.addRule(RelativeLayout.RIGHT_OF, -1);
        	params.addRule(RelativeLayout.LEFT_OF, mVolumeButton.getId());
        	mTime.setLayoutParams(params);

        	params = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        	mLockButton.setLayoutParams(params);
			
        	params = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
        	params.addRule(RelativeLayout.LEFT_OF, -1);
        	params.addRule(RelativeLayout.RIGHT_OF, mLockButton.getId());
        	mInfo.setLayoutParams(params);

            mPauseButton.setVisibility(View.VISIBLE);
            mFfwdButton.setVisibility(View.VISIBLE);
            mRewButton.setVisibility(View.VISIBLE);
            mBrightButton.setVisibility(View.VISIBLE);
            if (mSmiExist) {
            	mCaptionListButton.setVisibility(View.VISIBLE);
            }
            mPauseButton2.setVisibility(View.GONE);
            mFfwdButton2.setVisibility(View.GONE);
            mRewButton2.setVisibility(View.GONE);
            mBrightButton2.setVisibility(View.GONE);
            mCaptionListButton2.setVisibility(View.GONE);
    	}
    }
	
	/**
	 * Opens or closes the caption list. In portrait it takes a 290 dip band at the bottom with the
	 * video above; in landscape a 290 dip column at the right with the video to its left. The
	 * caption panel sits above the list's own control bar.
	 */
	private void ShowListPannel(boolean bshow)
	{
		RelativeLayout.LayoutParams params;
		int orientation = getResources().getConfiguration().orientation;

		if (mListPannel == null)
			return;
		
		mbShowList = bshow;
		
		if (bshow){
			// Opening the list closes every other overlay first.
			hideSpeedPanel();
			hideBrightnessPanel();
			hideVolumePanel();
			hide();
			
			if (mTitle != null) {
				mTitle.setVisibility(View.INVISIBLE);
			}

			mControlPannel.setVisibility(View.INVISIBLE);
			mControlPannelforlist.setVisibility(View.VISIBLE);
			
			params = (RelativeLayout.LayoutParams)mListPannel.getLayoutParams();
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.width = RelativeLayout.LayoutParams.FILL_PARENT;
				params.height =(int)Utils.convertDipToPixel(this, 290);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				params.width = (int)Utils.convertDipToPixel(this, 290);
				params.height = RelativeLayout.LayoutParams.FILL_PARENT;
			}
			mListPannel.setLayoutParams(params);
			mListPannel.setVisibility(View.VISIBLE);

			params = (RelativeLayout.LayoutParams)mVideoArea.getLayoutParams();
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				params.addRule(RelativeLayout.ABOVE, mListPannel.getId());
				params.addRule(RelativeLayout.LEFT_OF, -1);
			} else {
				params.addRule(RelativeLayout.ABOVE, -1);
				params.addRule(RelativeLayout.LEFT_OF, mListPannel.getId());
			}
			mVideoArea.setLayoutParams(params);
			
			params = (RelativeLayout.LayoutParams)mCaptionPannel.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, mControlPannelforlist.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			mCaptionPannel.setLayoutParams(params);
			
			// If no caption index is known yet, it is computed from the current position plus the
			// sync offset so the list can scroll to it.
			if (mLastCaptionIndex < 0 && mSmi != null) {
				int pos = mVideoView.getCurrentPosition() + mCaptionSync;
				mLastCaptionIndex = mSmi.getCaptionIndex(pos);
			}
			
			if (mLastCaptionIndex >= 0) {
				// Scrolls the current caption to 20 pixels below the top of the list.
				mlv.setSelectionFromTop(mLastCaptionIndex, 20);
			}
			
			// Starts progress ticks and a caption refresh for the list's own controls and
			// highlighting.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
			mHandler.sendEmptyMessage(SHOW_CAPTION); /* caption refresh */
			
			setShowSystemBar(true);
		} else {
			// Closing stops progress ticks and resets the video area and caption panel to full
			// screen at the bottom.
			mHandler.removeMessages(SHOW_PROGRESS);
			
			params = (RelativeLayout.LayoutParams)mVideoArea.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.ABOVE, -1);
			mVideoArea.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams)mCaptionPannel.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.ABOVE, -1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			mCaptionPannel.setLayoutParams(params);
			
			mControlPannelforlist.setVisibility(View.GONE);
			mListPannel.setVisibility(View.GONE);
			
			// mbShowList is false here, so this hides the system bars again.
			setShowSystemBar(mbShowList);

			// If captions are switched off, the loop kept alive for the list is stopped.
			if (mShowCaptoin == false)
				mHandler.removeMessages(SHOW_CAPTION);
		}
	}
	
	/**
	 * Sets the caption panel's bottom padding and lays it out above the view with the given id, or
	 * at the parent bottom when the id is negative; the id is kept in mCaptionAbove.
	 */
	private void setCaptionPanelPos(int id, int padding)
	{
		if (mCaptionPannel == null)
			return;

		mCaptionPannel.setPadding(mCaptionPannel.getPaddingLeft(),
								  mCaptionPannel.getPaddingTop(),
								  mCaptionPannel.getPaddingRight(),
								  padding);
		
		mCaptionAbove = id;
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCaptionPannel.getLayoutParams();
		params.addRule(RelativeLayout.ABOVE, mCaptionAbove);
		if (mCaptionAbove >= 0) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		}
		mCaptionPannel.setLayoutParams(params);
	}

	/**
	 * Refreshes captions for the player's current position.
	 */
	private void updateCaption(boolean bForce)
	{
		updateCaption(bForce, mVideoView.getCurrentPosition());
	}

	/**
	 * Shows the caption for captionPos. Nothing happens without captions; unforced calls are
	 * skipped while paused; when captions are off it runs only to keep the list in step.
	 */
	private void updateCaption(boolean bForce, int captionPos)
	{
		if (mSmi == null || mSmiExist == false)
			return;
		
		if (bForce == false && mVideoView.isPlaying() == false)
			return;
		
		if (!mShowCaptoin && !mbShowList)
			return;

		// A position earlier than the last one means a backward jump, so the caption scan is reset
		// before the new lookup.
		if (captionPos < mLastCaptionPosition) {
			mSmi.resetCaption();
		}
		mLastCaptionPosition = captionPos;
		
		// The sync offset moves the caption timeline: position 10000 with sync -500 looks up the
		// caption for 9500.
		captionPos += mCaptionSync;
		
		int cur = mSmi.getCaptionIndex(captionPos);
		// The view is redrawn only when the index changes, unless forced; a negative index leaves
		// the shown text as it is.
		if (cur >= 0 && (cur != mLastCaptionIndex || bForce)) {
			mLastCaptionIndex = cur;

			/* update caption */
			if (mShowCaptoin) {
				String text = mSmi.getCaption();
				if (text != null)
					displayCaption(text);
				else
					clearCaption();
			}
			
			if (mbShowList) {
				/* update list */
				if (mbAutoSync) {
					int captionFirstPos;
					
					if (mScreenheight > 0) {
						// With auto sync the current caption is scrolled to 40% of the screen
						// height: 1080 pixels puts it 432 pixels from the top. Without a known
						// height the fixed dip offsets are used.
						captionFirstPos = (int)(mScreenheight * 0.4);
					} else {
						if (mbSyncCapList) {
							mbSyncCapList = false;
							captionFirstPos = (int)Utils.convertDipToPixel(this, 20);
						} else {
							captionFirstPos = (int)Utils.convertDipToPixel(this, 100);
						}
					}
					mlv.setSelectionFromTop(mLastCaptionIndex,  captionFirstPos);
					// Invalidation repaints the rows so the highlight moves; without auto sync
					// only the data is reported changed and the scroll position stays.
					mListAdapter.notifyDataSetInvalidated();
				} else {
					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds one vertical piece of a ruby line: optional ruby text at half size above the base
	 * text, both centered. The shadow flag flips the shadow offset, so the two copies built for
	 * each piece cast shadows in opposite directions.
	 */
	private View makePartialCaptionView(String text, String ruby, boolean shadow)
	{
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams lytParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT);
			
		lytParams.gravity = Gravity.BOTTOM;
		layout.setLayoutParams(lytParams);
		layout.setOrientation(LinearLayout.VERTICAL);
			
		if (ruby != null && ruby.length() > 0) {
			Spanned text_ruby = Html.fromHtml(ruby);
			TextView captionText = new TextView(this);
				
			/* setting caption content. */
			captionText.setText(text_ruby);
				
			LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																				LinearLayout.LayoutParams.WRAP_CONTENT);
			txtParams.gravity = Gravity.CENTER_HORIZONTAL;
				
			captionText.setLayoutParams(txtParams);

			// setting text size, color and shadow
			captionText.setTextSize(mCaptionSize/2);
			captionText.setTextColor((int)mCaptionColor);
			if (shadow)
				captionText.setShadowLayer((float)0.6, -1.5f, -1.3f, 0xFF000000);
			else 
				captionText.setShadowLayer((float)0.6, 1.5f, 1.3f, 0xFF000000);
			
			layout.addView(captionText);
		}
			
		TextView captionText = new TextView(this);
			
		// Text is parsed as HTML only when it contains a tag; otherwise it is set as plain text.
		if (text.contains("<")) {
			Spanned text_span = Html.fromHtml(text);
			captionText.setText(text_span);
		} else
			captionText.setText(text);
			
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT);
		txtParams.gravity = Gravity.CENTER_HORIZONTAL;
			
		captionText.setLayoutParams(txtParams);

		// setting text size, color and shadow
		captionText.setTextSize(mCaptionSize);
		captionText.setTextColor((int)mCaptionColor);
		if (shadow)
			captionText.setShadowLayer((float)0.6, -1.5f, -1.3f, 0xFF000000);
		else 
			captionText.setShadowLayer((float)0.6, 1.5f, 1.3f, 0xFF000000);

		layout.addView(captionText);

		return layout;
	}

	/**
	 * Renders caption text either in the four fixed views or, for ruby markup, as generated panels
	 * added to mCaptionPannel; mIsCaptoinRuby records which one is active so the next call can
	 * undo it.
	 */
	private void displayCaption(String text)
	{
		Spanned text_span;
		
		if (mIsCaptoinRuby) {
			/* end of multi line ruby mode */
			int extraviews = mCaptionPannel.getChildCount() - 1;
			if (extraviews > 0) {
				mCaptionPannel.removeViews(1, extraviews);
			}
			mInnerCaptionPannel.setVisibility(View.VISIBLE);

			mCaption.setVisibility(View.VISIBLE);
			mCaptionOut.setVisibility(View.VISIBLE);
			mCaption2.setVisibility(View.VISIBLE);
			mCaption2Out.setVisibility(View.VISIBLE);
		}
		// Ruby layout needs ruby enabled, an aspect mode other than 4 (whose second panel shows
		// only the fixed views) and an <RT> tag in the text.
		if (mUseRuby && mbAspectMode != 4 && text.contains("<RT>")) {
			/* enter to multi line ruby mode */
			mInnerCaptionPannel.setVisibility(View.GONE);

			mCaption.setVisibility(View.GONE);
			mCaptionOut.setVisibility(View.GONE);
			mCaption2.setVisibility(View.GONE);
			mCaption2Out.setVisibility(View.GONE);
			
			LinearLayout captionPanel, captionPanelout;
			// Each <BR> line becomes one row; lines without <RT> are drawn as ordinary centered
			// text views.
			String [] newlines =  text.split("<BR>");
			
			if (newlines.length > 0) {
				captionPanel = new LinearLayout(this);
				captionPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																		   LinearLayout.LayoutParams.WRAP_CONTENT));
				captionPanel.setOrientation(LinearLayout.VERTICAL);
				captionPanelout = new LinearLayout(this);
				captionPanelout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																			  LinearLayout.LayoutParams.WRAP_CONTENT));
				captionPanelout.setOrientation(LinearLayout.VERTICAL);
				// A single TagProcess carries open tags across pieces, so text split out of a tag
				// pair keeps its formatting.
				TagProcess tagProc = new TagProcess();
				
				for(int i=0;i < newlines.length;i++){
					if (newlines[i].contains("<RT>")) {
						/* Display the ruby caption */
						
						RelativeLayout.LayoutParams relParams;
						RelativeLayout rlayout = new RelativeLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlayout.setLayoutParams(relParams);
						
						RelativeLayout rlayoutout = new RelativeLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlayoutout.setLayoutParams(relParams);
						
						LinearLayout layout = new LinearLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

						layout.setLayoutParams(relParams);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						
						LinearLayout layoutout = new LinearLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

						layoutout.setLayoutParams(relParams);
						layoutout.setOrientation(LinearLayout.HORIZONTAL);
						
						// For "<RUBY>base<RT>top</RT></RUBY>rest" the split gives an empty piece
						// (skipped) and "base<RT>top</RT></RUBY>rest"; that is cut at </RUBY> into
						// "base<RT>top</RT>" and "rest".
						String [] lines = newlines[i].split("<RUBY>");
						for (int j=0; j < lines.length; j++) {
							int end = lines[j].length();
							if (end < 1) continue;

							if (lines[j].contains("<RT>")) {
								/* split base text and ruby text */
								StringBuffer strBuff = new StringBuffer();
								StringBuffer strBuff2 = new StringBuffer();
								String [] tmpStr1 = lines[j].split("</RUBY>");
								
								if (tmpStr1.length > 0) {
									String [] tmpStr2 = tmpStr1[0].split("<RT>");
									if (tmpStr2.length > 0) {
										strBuff.append(tmpStr2[0]);
									}
									// Odd pieces after the <RT> split hold ruby text up to </RT>,
									// with any base text after it: "base<RT>top</RT>" gives base
									// "base" and ruby "top".
									for (int k = 1; k < tmpStr2.length; k+=2) {
										String [] tmpStr3 = tmpStr2[k].split("</RT>");
										if (tmpStr3.length > 0) {
											strBuff2.append(tmpStr3[0]);
										}
										if (tmpStr3.length > 1) {
											strBuff.append(tmpStr3[1]);
										}
									}
									
									// Each piece is prefixed with the tags still open from earlier
									// pieces before being turned into HTML.
									String strCaption = tagProc.gerFrontTag() + strBuff.toString();
									String strCaption2 = tagProc.gerFrontTag() + strBuff2.toString();
									
									layout.addView(makePartialCaptionView(strCaption, strCaption2, false));
									layoutout.addView(makePartialCaptionView(strCaption, strCaption2, true));
									
									// Tag state is updated only after the piece is built, so the
									// next piece inherits the tags this one opened.
									tagProc.addCaption(strBuff.toString());
								}
								
								if (tmpStr1.length > 1) {	
									// Text after </RUBY> is drawn as a plain piece with CR/LF
									// pairs removed.
									String tmpStr4 = tmpStr1[1].replace("\r\n", "");

									String tmpStr5 = tagProc.gerFrontTag() + tmpStr4;
									layout.addView(makePartialCaptionView(tmpStr5, null, false));
									layoutout.addView(makePartialCaptionView(tmpStr5, null, true));
									
									tagProc.addCaption(tmpStr4);
								}
							} else {
								String strCaption = tagProc.gerFrontTag() + lines[j];		
								tagProc.addCaption(lines[j]);
								layout.addView(makePartialCaptionView(strCaption, null, false));
								layoutout.addView(makePartialCaptionView(strCaption, null, true));
							}
						}
						
						rlayout.addView(layout);
						captionPanel.addView(rlayout);
						
						rlayoutout.addView(layoutout);
						captionPanelout.addView(rlayoutout);
					} else {
						/* Display the normal Caption */
						String strCaption = tagProc.gerFrontTag() + newlines[i];
						tagProc.addCaption(newlines[i]);
						Spanned text_span2 = Html.fromHtml(strCaption);
						TextView text_view1 = new TextView(this);
						// setting caption content
						text_view1.setText(text_span2);
						LinearLayout.LayoutParams lytParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																			                 LinearLayout.LayoutParams.WRAP_CONTENT);
						text_view1.setLayoutParams(lytParams2);
						// setting text size, color and shadow
						text_view1.setTextSize(mCaptionSize);
						text_view1.setTextColor((int)mCaptionColor);
						text_view1.setGravity(Gravity.CENTER_HORIZONTAL);
						text_view1.setShadowLayer((float)0.6, 1.5f, 1.3f, 0xFF000000);
						captionPanel.addView(text_view1);
							
						TextView text_view1out = new TextView(this);
						text_view1out.setText(text_span2);
						text_view1out.setLayoutParams(lytParams2);
						text_view1out.setTextSize(mCaptionSize);
						text_view1out.setTextColor((int)mCaptionColor);
						text_view1out.setGravity(Gravity.CENTER_HORIZONTAL);
						text_view1out.setShadowLayer((float)0.6, -1.5f, -1.3f, 0xFF000000);
						captionPanelout.addView(text_view1out);
					}
				}
				// The two stacked panels hold the same content with opposite shadows; they are
				// added after the first child, which the cleanup code later keeps.
				mCaptionPannel.addView(captionPanel);
				mCaptionPannel.addView(captionPanelout);
			}
			mIsCaptoinRuby = true;
		} else {
			// Plain captions go to all four fixed views; only mCaption and mCaption2 get the color
			// here.
			text_span = Html.fromHtml(text);
			
			mCaption.setTextColor((int)mCaptionColor);
			mCaption.setText(text_span);
			mCaptionOut.setText(text_span);
			mCaption2.setTextColor((int)mCaptionColor);
			mCaption2.setText(text_span);
			mCaption2Out.setText(text_span);
			mIsCaptoinRuby = false;
		}
	}

	/**
	 * Cycles caption display: ALL, then class 1 up to the last class, then off, then back to ALL.
	 * With changePosition false, the current class is kept and only re-applied and saved.
	 */
	private void changeCaptionButton(boolean changePosition) 
	{
		if (mCaptionOnOff == null)
			return;

		String lang = null;

		int maxclass = mSmi.getClassCount();
		int curent = mSmi.getClassIndex();
		int newval;
		
		if (changePosition) {
			if (curent < 0)
				newval = 1;
			else
				newval = curent + 1;

			if (mShowCaptoin == false) {
				mShowCaptoin = true;
				newval = -1;
			}
		} else {
			newval = curent;
		}

		// Passing the last class turns captions off: with 3 classes, index 2 goes to 3, which is
		// at least maxclass.
		if (newval >= maxclass) {
			newval = -1; /* not to display the captions */
			mShowCaptoin = false;
		}

		// The on/off state and the chosen language are saved so onResume and captionParseEnd
		// restore them.
		if (mShowCaptoin == false) { /* off */
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putBoolean("caption_show", mShowCaptoin);
			ed.commit();
		} else {
			if (newval >= 0) {
				lang = mSmi.getClasses()[newval];
				mSmi.setClass(lang);
			} else
				mSmi.setClass("ALL");
	
			/* save the language selected */
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
			if (lang != null)
				ed.putString("caption_lang", lang);
			else
				ed.putString("caption_lang", "ALL");
			ed.putBoolean("caption_show", mShowCaptoin);
			ed.commit();
		}

		updateCaptionButton(mShowCaptoin, newval);
	}

	/**
	 * Shows the class index or "ALL" on the caption button and starts the caption loop; when off
	 * it clears shown text and stops the loop.
	 */
	private void updateCaptionButton(boolean bcaption, int curent)
	{
		if (bcaption) { /* on */
			if (curent >= 0) {
				mCaptionOnOffTitle.setText(Integer.toString(curent));
			} else 
				mCaptionOnOffTitle.setText("ALL");
			
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_on);
			mCaptionOnOffTitle.setTextColor(0xFFFFF20A);

			mHandler.sendEmptyMessage(SHOW_CAPTION);
		} else {
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_off);
			mCaptionOnOffTitle.setText("");
			clearCaption();

			mHandler.removeMessages(SHOW_CAPTION);
		}

		mCaptionOnOff.invalidate();
	}

	/**
	 * Empties the fixed caption views and, if ruby mode was active, removes the generated panels
	 * and restores the fixed views.
	 */
	private void clearCaption()
	{
		if (mCaption != null) {
			mCaption.setText("");
			mCaption.invalidate();

			mCaption2.setText("");
			mCaption2.invalidate();
		}
		
		if (mCaptionOut != null) {
			mCaptionOut.setText("");
			mCaptionOut.invalidate();
			
			mCaption2Out.setText("");
			mCaption2Out.invalidate();
		}
		
		if (mIsCaptoinRuby) {
			/* end of multi line ruby mode */
			if (mCaptionPannel != null) {
				int extraviews = mCaptionPannel.getChildCount() - 1;
				if (extraviews > 0) {
					mCaptionPannel.removeViews(1, extraviews);
				}
			}
			if (mInnerCaptionPannel != null)
				mInnerCaptionPannel.setVisibility(View.VISIBLE);
			if (mCaption != null)
				mCaption.setVisibility(View.VISIBLE);
			if (mCaptionOut != null)
				mCaptionOut.setVisibility(View.VISIBLE);
			if (mCaption2 != null)
				mCaption2.setVisibility(View.VISIBLE);
			if (mCaption2Out != null)
				mCaption2Out.setVisibility(View.VISIBLE);

			mIsCaptoinRuby = false;
		}
	}

	/**
	 * Runs on the UI thread after parsing: applies the saved language class, shows or hides the
	 * caption controls, and reattaches the list adapter that setCaptionFile detached.
	 */
	private void captionParseEnd()
	{
		if (mSmi != null) {
			String lang;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			lang = prefs.getString("caption_lang", "ALL");

			mSmi.setClass(lang);
			int curent = mSmi.getClassIndex();
			updateCaptionButton(mShowCaptoin, curent);
		}

		setCaptionButtonHandler();
		// Marks parsing done; shareCaption refuses to run until then.
		mSmiDecodeEnd = true;

		if (mCaptionListButton != null && mSmiExist) {
			if (!mbForRightHands)
				mCaptionListButton.setVisibility(View.VISIBLE);
			mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
		}
		if (mCaptionListButton2 != null && mSmiExist) {
			if (mbForRightHands)
				mCaptionListButton2.setVisibility(View.VISIBLE);
			mCaptionListButton2.setOnClickListener(mCaptionListBtnListener);
		}
		
		if (mlv != null) {
			mlv.setEnabled(true);
			mlv.setAdapter(mListAdapter);
			mlv.setOnItemClickListener(mListClicklistener);
			mlv.setOnItemLongClickListener(mListLongClicklistener);
		}
	}
	
	/**
	 * Shows or hides the right-hand caption panel used in aspect mode 4.
	 */
	private void SecondCaptionOnOff(boolean vis)
	{
		if (vis) {
			mCaptionpanelRight.setVisibility(View.VISIBLE);
		} else {
			mCaptionpanelRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets play or pause icons on all three pause buttons from the player's state; only
	 * mPauseButton is checked for null.
	 */
	private void updatePausePlay() 
	{
		if (mPauseButton == null)
			return;
		
		if (mVideoView.isPlaying()) {
			mPauseButton.setImageResource(R.drawable.ic_media_pause);
			mPauseButton2.setImageResource(R.drawable.ic_media_pause);
			mPauseButtonforList.setImageResource(R.drawable.ic_media_pause);
		} else {
			mPauseButton.setImageResource(R.drawable.ic_media_play);
			mPauseButton2.setImageResource(R.drawable.ic_media_play);
			mPauseButtonforList.setImageResource(R.drawable.ic_media_play);
		}

		mPauseButton.invalidate();
		mPauseButton2.invalidate();
		mPauseButtonforList.invalidate();
	}

	/**
	 * Resumes at pos. Before playback has first started the position goes through PLAY, and
	 * mWasPlayingWhenPaused makes playLastByMessage start the player.
	 */
	private void resumePlay(int pos) {
		// Before playback has first started the seek is deferred: the position is handed to the
		// handler via PLAY instead of seeking the view directly.
		if(mStartPlay){
			seek(pos);
			mVideoView.start();
		}else{
			mPositionWhenPaused = pos;
			mSentPlayMessage = true;
			mWasPlayingWhenPaused = true;
			mHandler.sendEmptyMessage(PLAY);
		}
		// check A-B Repeat state
		// if AB repeat, load state.
		SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(this);
		int abRepeatMode = settings.getInt("abrepeatmode", 0);
		// A saved A-B loop is restored only when the last played file is this one and both points
		// are valid; a loop saved for another file is cleared.
		if(abRepeatMode == ABREPEAT_AB){
			if(mLastPlayFile != null && mLastPlayFile.equals(DATA)){
				mABRepeatStart = settings.getInt("abrepeatmode_a", -1);
				mABRepeatEnd = settings.getInt("abrepeatmode_b", -1);
				if(mABRepeatStart >= 0 && mABRepeatEnd > 0){
					mABRepeatMode = abRepeatMode;
					updateABRepeatByPosition(ABREPEAT_AB, mABRepeatEnd);
				}
			}else{
				updateABRepeatByPosition(ABREPEAT_NONE, 0);
			}
		}
    }
    /**
     * Records the position for captions and stop before pausing, and stops the caption loop.
     */
    private void doPause(){
		mLastCaptionPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mHandler.removeMessages(SHOW_CAPTION);
		updatePausePlay();
    }
    /**
     * Starts playback, restarts the caption loop and updates the icons.
     */
    private void doPlay(){
		mVideoView.start();
		mStartPlay = true;
		mHandler.sendEmptyMessage(SHOW_CAPTION);
		updatePausePlay();
	}
	private void doPauseResume() {
		if(mVideoView.isPlaying()){ // if playing, then pause
			doPause();
		} else {
			doPlay();
		}
    }
	// apply the aspect mode, save it and update its button
	private void updateAspect() {
		mVideoView.setKeepAspectRatio(mbAspectMode);

		SharedPreferences.Editor editor = 
			PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("aspect_mode2", String.valueOf(mbAspectMode));
		editor.commit();

		if (mAspectButton == null) return;

		if(mbAspectMode == 1){
			mAspectButton.setImageResource(R.drawable.screen_full);
		}else if(mbAspectMode == 4){
			mAspectButton.setImageResource(R.drawable.screen_329);
		}else if(mbAspectMode == 3){
			mAspectButton.setImageResource(R.drawable.screen_169);
		}else if(mbAspectMode == 2){
			mAspectButton.setImageResource(R.drawable.screen_43);
		}else{
			mAspectButton.setImageResource(R.drawable.screen_org);
        }
		mAspectButton.invalidate();
		if(mbAspectMode == 4){ //32:9
			SecondCaptionOnOff(true);
		}else{
			SecondCaptionOnOff(false);
        }
    }
	// update the lock button
	private void updateLockButton() {
		if (mLockButton == null) return;

		if(mTouchLockStatus){
			mLockButton.setImageResource(R.drawable.lock);
		}else{
			mLockButton.setImageResource(R.drawable.unlock);
        }
		mLockButton.invalidate();
    }
	/**
	 * Sets an A-B point from a list caption. In mode A, B becomes the next caption whose time
	 * differs from this one (or 10000 ms later, capped at the duration, when none follows). In
	 * NONE the caption time becomes A, and in AB the mode passes to NONE.
	 */
	protected void onABRepeatByCaption(int index){
		if(mSmi != null){
			CaptionItem item;
			int sec;
			int nextsec = -1;
			int lastsec;

			item = mSmi.getCaptionByIndex(index);
			lastsec = sec = (int)item.mSync;
			// Captions sharing a sync time are skipped, so the end point is the first later time:
			// times 5000, 5000, 8000 after index 0 give 8000.
			if(mABRepeatMode == ABREPEAT_A){
				// 如果是第一个字幕要找它的结束字幕的最后时间
				while(true){
					// 找到结束point
					index++;
					item = mSmi.getCaptionByIndex(index);
					if(item == null) break;
					nextsec = (int)item.mSync;
					if(lastsec != nextsec) break;
				}
				if(nextsec < 0){
					if(mDuration == 0){
						mDuration = mVideoView.getDuration();
                    }
                    nextsec = sec+10000; // 下一字幕无，将最后放在10s以后
					if(mVideoView != null && nextsec > mDuration){
						nextsec = (int)mDuration;
                    }
                }
			} else {
				nextsec = sec;
			}
			updateABRepeatByPosition(mABRepeatMode+1, nextsec);
        }
	}
	/**
	 * Loops one caption: seeks to its start, sets A there and B at the next distinct caption time,
	 * or 10000 ms later capped at the duration.
	 */
	protected void onRepeatByCaption(int index){
		if(mSmi != null){
			CaptionItem item;
			int sec;
			int lastsec;
			int nextsec = -1;

			item = mSmi.getCaptionByIndex(index);
			if(item == null) return;
			lastsec = sec = (int)item.mSync;
			while(true){
				// 找到结束point
				index++;
				item = mSmi.getCaptionByIndex(index);
				if(item == null) break;
				nextsec = (int)item.mSync;
				if(lastsec != nextsec) break;
			}
			if(nextsec < 0){
				if(mDuration == 0){
					mDuration = mVideoView.getDuration();
                }
                nextsec = sec+10000; // 下一字幕无，将最后放在10s以后
				if(mVideoView != null && nextsec > mDuration){
					nextsec = (int)mDuration;
                }
            }

			seek(sec);
			updateABRepeatByPosition(ABREPEAT_A, sec); // A
			updateABRepeatByPosition(ABREPEAT_AB, nextsec); // B
        }
	}
	/**
	 * Pauses, recording the earlier state for stop, and opens the bookmark screen with the media
	 * id, position and, when available, the current caption text; its result can set the resume
	 * position.
	 */
	private void onLaunchBookmark() {
		mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if(mWasPlayingWhenPrePaused){
			doPauseResume();
		}

		Intent intent = new Intent(MovieView.this, BookMark.class);
		intent.putExtra("isinternaldb", mInternalDB);
	    intent.putExtra("movie_id", mMovie_ID);
		intent.putExtra("playtime", mVideoView.getCurrentPosition());
		// Index 0 is excluded by the > 0 test, so the first caption is not sent as a description.
		if(mSmi != null && mLastCaptionIndex > 0){
			String s = mSmi.getCaption(mLastCaptionIndex);
			if(s != null){
			    intent.putExtra("desc", s);
			}
		}
		startActivityForResult(intent,MENU_BOOKMARK_ID);
	}
	/**
	 * Adds a bookmark at the caption's start time with its text, without leaving playback.
	 */
	protected void onBookmarkByCaption(int index){
		if(mSmi != null){
			CaptionItem item;
			int sec;

			item = mSmi.getCaptionByIndex(index);
			if(item == null) return;
			sec = (int)item.mSync;
			BookMark.addBookmark(getContentResolver(), mInternalDB, mMovie_ID, sec, item.mCaption);
        }
	}
	/**
	 * Opens the word dialog for the current caption, pausing first and recording whether playback
	 * must resume; returns false when there is no caption, letting callers toggle the controls
	 * instead.
	 */
	private boolean onDictionaryByLastCaption() {
		boolean ret = false;
		if(mSmi != null && mLastCaptionIndex > 0){
			String s = mSmi.getCaption(mLastCaptionIndex);
			if(s != null){
				mdoPrePaused = true;
				mWasPlayingWhenPrePaused = mVideoView.isPlaying();
				if(mWasPlayingWhenPrePaused){
					// pause while the word dialog is shown
					doPauseResume();
				}

				showWordDialog(s, mLastCaptionPosition);
				ret = true;
            }
        }
		return ret;
    }
	/**
	 * Opens the word dialog for a list caption; playback was already paused by the quick action.
	 */
	protected void onDictionaryByCaption(int index){
		if(mSmi != null){
			CaptionItem item;

			item = mSmi.getCaptionByIndex(index);
			if(item == null) return;
			if(item.mCaption != null){
				showWordDialog(item.mCaption, item.mSync);
            }
        }
	}
	/**
	 * Sends the caption's text, stripped of HTML, with the title as subject.
	 */
	protected void onShareByCaption(int index){
		if(mSmi != null){
			CaptionItem item;

			item = mSmi.getCaptionByIndex(index);
			if(item == null) return;
			if(item.mCaption != null){
				Utils.launchSendFile(this, getString(R.string.caption_share),
						TITLE, Html.fromHtml(item.mCaption).toString(), null);
            }
        }
	}
	/**
	 * Lists the distinct words of a caption; choosing one opens the dictionary and, when that
	 * succeeds, saves the word with its caption and time. Every exit resumes playback if it was
	 * paused for the dialog.
	 */
	private void showWordDialog(final String orgStr, final long pos){
		final ArrayList<CharSequence> arrayString = new ArrayList<CharSequence>();
		if(orgStr != null){
			// 去除所有的HTML中的Tag
			String modStr = orgStr.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", " ");

			StringTokenizer st = new StringTokenizer(modStr, TOKENSTRING);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				// Duplicates are dropped while first-seen order is kept, so "Hello, world! Hello"
				// lists Hello and world.
				if(!arrayString.contains(s)){
					arrayString.add(s);
                }
			}

			if(arrayString.size() > 0){
				final CharSequence[] items = new CharSequence[arrayString.size()];
				arrayString.toArray(items);
				new AlertDialog.Builder(this)
					.setTitle(R.string.dic_title)
					.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								if(mWasPlayingWhenPrePaused){
									// resume playback paused for the dialog
									doPlay();
									mWasPlayingWhenPrePaused =false;
									mdoPrePaused = false;
								}
								CharSequence word = arrayString.get(item);
								if(word != null && word.length()>0){
				                    if(Utils.showDictionary(MovieView.this, word.toString())){
										// A word can be saved only under a media id, so a missing
										// one is looked up or created first.
										if(mMovie_ID < 0){
					                    	getBookmark();
				                        }
				                        Utils.AddWordToWordbook(MovieView.this, mMovie_ID, word.toString(), orgStr, pos);
				                    }
								}
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog) {
								if(mWasPlayingWhenPrePaused){
									doPlay();
									mWasPlayingWhenPrePaused =false;
									mdoPrePaused = false;
								}
							}
						})
					.show();
			} else if (mWasPlayingWhenPrePaused) {
				doPlay();
				mWasPlayingWhenPrePaused =false;
				mdoPrePaused = false;
			}
		} else if (mWasPlayingWhenPrePaused) {
			doPlay();
			mWasPlayingWhenPrePaused =false;
			mdoPrePaused = false;
		}
    }
    private boolean StringCheck(String text){
		boolean flag = false;
		int cnt = 0;
		int subcnt = text.length();
		for(int i=0; i<subcnt; i++){
			if(!Character.isJavaIdentifierPart(text.charAt(i))) break;
			cnt++;
        }
		if(cnt == subcnt) flag = true;
		return flag;
    }
    /**
     * Sets an A-B state at the player's current position.
     */
    private void updateABRepeat(int ab){
		updateABRepeatByPosition(ab, mVideoView.getCurrentPosition());
    }
	/**
	 * Sets the A-B state and its button icons and saves the mode, points and caption visibility.
	 * Setting B before A is handled by swapping: A 30000 then B 20000 leaves start 20000 and end
	 * 30000.
	 */
	private void updateABRepeatByPosition(int ab, int pos) {
		SharedPreferences.Editor editor = 
			PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("abrepeatmode", ab);
		if(ab == ABREPEAT_A){
			mABRepeatMode = ABREPEAT_A;
			mABRepeatStart = pos;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_a);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_a);
		}else if(ab == ABREPEAT_AB){
			mABRepeatMode = ABREPEAT_AB;
			mABRepeatEnd = pos;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_ab);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_ab);
			if(mABRepeatEnd < mABRepeatStart){
				mABRepeatEnd = mABRepeatStart;
				mABRepeatStart = pos;
            }
			// Entering AB starts the polling loop and repaints the list so loop markers appear.
			mHandler.sendEmptyMessage(ABREPEAT_CHECK);

			//Updata A-B Repeat State
			mListAdapter.notifyDataSetInvalidated();
		}else{ // none
			mHandler.removeMessages(ABREPEAT_CHECK);

			//Updata A-B Repeat State
			mListAdapter.notifyDataSetInvalidated();

			mABRepeatMode = ABREPEAT_NONE;
			mABRepeatStart = -1;
			mABRepeatEnd = -1;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_none);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_none);
        }
		// The A and B points and the mode are saved every time so resumePlay can restore the loop
		// for the same file; with ABREPEAT_NONE both are written as -1.
		editor.putInt("abrepeatmode_a", mABRepeatStart);
		editor.putInt("abrepeatmode_b", mABRepeatEnd);
		editor.putBoolean("caption_show", mShowCaptoin);
		editor.commit();
    }
	/**
	 * Loop check: every 500 ms while playing it jumps back to A once the position reaches B; while
	 * paused it only re-checks every 2000 ms. The loop ends when ABREPEAT_CHECK is removed.
	 */
	private void checkABRepeat(){
		Message msg = mHandler.obtainMessage(ABREPEAT_CHECK);
		if(mVideoView.isPlaying()){
			if(mVideoView.getCurrentPosition() >= mABRepeatEnd){
				seek(mABRepeatStart);
            }
			mHandler.sendMessageDelayed(msg, 500);
		} else {
			mHandler.sendMessageDelayed(msg, 2000);
        }
    }
	/**
	 * Toggles remaining-time display and saves the choice.
	 */
	protected void changeDurationDisplay(){
		mbShowRemain = !mbShowRemain;
		setProgress();
        // save it
        SharedPreferences settings = PreferenceManager
            .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("show_remain", mbShowRemain);
        editor.commit();
    }
    /**
     * Updates both progress bars, the buffer bar and the time labels, and returns the position in
     * milliseconds. It returns 0 during a drag so the bars do not fight the user.
     */
    private int setProgress() {
        if (mVideoView == null  || mDragging) {
            return 0;
        }
        int position = mVideoView.getCurrentPosition();
        long duration = mVideoView.getDuration();
        mDuration = duration;
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress( (int) pos);
                mProgressforList.setProgress( (int) pos);
            }
            int percent = mVideoView.getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
            mProgressforList.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null){
            if (mbShowRemain) {
                mEndTime.setTextColor(getResources().getColor(R.color.text_lightblue));
                if (mDuration > 0) {
                    // Remaining time is duration minus position, shown with a leading minus: 90000
                    // - 45000 is shown as minus 45000 ms. Without a known duration the total is
                    // shown instead.
                    long remainDuration = mDuration - position;
                    String durationText = "-" + Utils.stringForTime(remainDuration);
                    mEndTime.setText(durationText);
                } else {
                    mEndTime.setText(Utils.stringForTime(mDuration));
                }
            } else {
                mEndTime.setTextColor(getResources().getColor(R.color.text_whitegray));
                mEndTime.setText(Utils.stringForTime(mDuration));
            }
        }
        if (mCurrentTime != null)
            mCurrentTime.setText(Utils.stringForTime(position));
        return position;
    }

    // to set time and date
    private void refreshTimeAndDateDisplay() {
        if (mTime != null) {
            Date now = new Date();
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(getBaseContext());
            mTime.setText(mTimeFormat.format(now));
        }
    }

	/**
	 * Reuses a single runnable and posts it after the long-press timeout plus the offset.
	 */
	private void postCheckForLongClick(int delayOffset) {
		mHasPerformedLongPress = false;

		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		mHandler.postDelayed(mPendingCheckForLongPress,
							 ViewConfiguration.getLongPressTimeout() + delayOffset);
	}

	/**
	 * Removes a pending long-press check so a tap or drag does not turn into a long press.
	 */
	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	/**
	 * Runs the configured long-press action: word lookup (or toggling controls when no caption),
	 * play/pause, or lock toggle. Any other setting returns false and the touch is not marked as a
	 * long press.
	 */
	public boolean performLongClick() {
		if (mLongClickMethod == EditPreferences.LONGCLICK_METHOD_DIC) { //word lookup
			if(!onDictionaryByLastCaption()){
				onoffControlBar();
			}
			return true;

		} else if (mLongClickMethod == EditPreferences.LONGCLICK_METHOD_PLAY) { //pause/resume
			doPauseResume();
			return true;

		} else if (mLongClickMethod == EditPreferences.LONGCLICK_METHOD_LOCK) { //lock
			doLockUnlock(true);
			return true;
		}

		return false;
	}
	/**
	 * Opens the panel for volume or brightness and records the starting value, or begins a seek
	 * for seek; other methods do nothing until the drag ends.
	 */
	private void dragStart(int mode) {  // Volume, Bright, Jump
		if(mode == EditPreferences.VDRAG_METHOD_VOLUME){ //Volume
			mDragStartValue = mVolume;
			showVolumePanel();
		} else if (mode == EditPreferences.VDRAG_METHOD_BRIGHT) { //Bright
			mDragStartValue = mbrightness;
			showBrightnessPanel();
		} else if (mode == EditPreferences.VDRAG_METHOD_SEEK) { //Jump
			doSeekStart(false);
		}
	}
	/**
	 * Records the drag mode so vDragging and vDragEnd use the matching method and slop.
	 */
	private void vDragStart(int mode) {
		// The right vertical, left vertical and horizontal drags are each mapped to their own
		// configured action.
		mDragMode = mode;
		if(mDragMode == DRAGMODE_RIGHT_VIRTICAL){
			dragStart(mVDragMethod);
		} else if (mDragMode == DRAGMODE_LEFT_VIRTICAL) {
			dragStart(mVLeftDragMethod);
		} else if (mDragMode == DRAGMODE_HORIZONTAL) {
			dragStart(mHDragMethod);
		}
	}
	// change system status, update slide bar
	private void dragging(int mode, int over, int up) {
        if (mode == EditPreferences.VDRAG_METHOD_VOLUME){
            int value = up > 0 ? mDragStartValue + over : mDragStartValue - over;
            if (value < 0) {
                value = 0;
            }
            int maxValue = mVolumeMax;
            if (value > maxValue) {
                value = maxValue;
            }
            if (value != mVolume) {
                setVolume(value);
                volumeControl.setProgress(value);
            }
        } else if (mode == EditPreferences.VDRAG_METHOD_BRIGHT){
            int value = up > 0 ? mDragStartValue + over * 5 : mDragStartValue - over * 5;
            if (value < 0) {
                value = 0;
            }
            if (value > 100) {
                value = 100;
            }
            if (value != mbrightness) {
                setBrightness(value);
                brightnessControl.setProgress(value);
            }
        } else if (mode == EditPreferences.VDRAG_METHOD_SEEK){ //Jump
            // Seek moves from the live position by whole skips per step, for example 2 steps × 20
            // s = 40000 ms ahead, clamped to 0..duration.
            mDuration = mVideoView.getDuration();
            long pos = mVideoView.getCurrentPosition();
            if (up > 0) {
                pos += over * mSkipTime * 1000;
            } else {
                pos -= over * mSkipTime * 1000;
            }
            if(pos < 0 || pos > mDuration){
				if(pos < 0){
					pos = 0;
				}else{
					pos = mDuration;
				}
            }
			doSeekChanged(pos);
        }
    }
	/**
	 * Steps are whole multiples of the slop: 50 pixels of travel with a 16 pixel slop is 3 steps;
	 * the horizontal direction is negated so moving right counts as positive.
	 */
	private void vDragging(int dirX, int dirY, int distanceX, int distanceY) {
		if(mDragMode == DRAGMODE_RIGHT_VIRTICAL){
			// calculate diff
			int over = distanceY / mTouchSlopVDrag;
			// dragging
			dragging(mVDragMethod, over , dirY);
		}else if (mDragMode == DRAGMODE_LEFT_VIRTICAL){
			// calculate diff
			int over = distanceY / mTouchSlopVLDrag;
			// dragging
			dragging(mVLeftDragMethod, over , dirY);
		}else if (mDragMode == DRAGMODE_HORIZONTAL){
			// calculate diff
			int over = distanceX / mTouchSlopHDrag;
			// dragging
			dragging(mHDragMethod, over , -dirX); // horizontal direction is inverted
		}
	}
	// touch end
	private boolean dragEnd(int mode) {
		boolean ret = false;
		if(mode == EditPreferences.VDRAG_METHOD_VOLUME){
			hideVolumePanel();
		} else if (mode == EditPreferences.VDRAG_METHOD_BRIGHT) {
			hideBrightnessPanel();
		} else if (mode == EditPreferences.VDRAG_METHOD_SEEK) { //Jump
			doSeekEnd(false);
		} else if (mode == EditPreferences.VDRAG_METHOD_PAUSE) {
			doPauseResume();
		} else if (mode == EditPreferences.VDRAG_METHOD_DIC) { //word lookup
			if(!onDictionaryByLastCaption()){
				onoffControlBar();
			}
		}else{
			return ret;
		}
		ret = true;
		return ret;
	}
	
	// Returns true when the drag was consumed (by dragEnd or by a skip / caption sync action)
	private boolean vDragEnd(boolean bApply, int x, int y) {
		boolean ret = false;
		// mDragMode selects the gesture: a vertical drag at the right, a vertical drag at the
		// left, or a horizontal drag. Each maps to its own method setting and slop threshold.
		if (mDragMode == DRAGMODE_RIGHT_VIRTICAL) {
			ret = dragEnd(mVDragMethod); 
			if (ret == false) {
				if (mVDragMethod == EditPreferences.VDRAG_METHOD_PREVNEXT) {		// skip
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						// Skip and sync need travel of at least one slop in the drag's own
						// direction: 40 pixels up and 10 across with a 16 pixel slop skips
						// forward.
						if(absDeltaY >= mTouchSlopVDrag && absDeltaY > absDeltaX) {
					        if (deltaY > 0) {
					        	doFwd();
					        }
					        else {
					        	doRew();
					        }
					        ret = true;
						}
					}
				}
				else if (mVDragMethod == EditPreferences.VDRAG_METHOD_SYNC) {		// caption sync
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						if(absDeltaY >= mTouchSlopVDrag && absDeltaY > absDeltaX) {
					        if (deltaY > 0) {
					        	doUpdateCaptionSync(true);
					        }
					        else {
					        	doUpdateCaptionSync(false);
					        }
					        ret = true;
						}
					}
				}
			}
		}
		else if (mDragMode == DRAGMODE_LEFT_VIRTICAL) {		// left position vertical drag
			ret = dragEnd(mVLeftDragMethod); 
			if (ret == false) {
				if (mVLeftDragMethod == EditPreferences.VDRAG_METHOD_PREVNEXT) {
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						if(absDeltaY >= mTouchSlopVLDrag && absDeltaY > absDeltaX) {
					        if (deltaY > 0) {
					        	doFwd();
					        }
					        else {
					        	doRew();
					        }
					        ret = true;
						}
					}
				}
				else if (mVLeftDragMethod == EditPreferences.VDRAG_METHOD_SYNC) {
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						if(absDeltaY >= mTouchSlopVLDrag && absDeltaY > absDeltaX) {
					        if (deltaY > 0) {
					        	doUpdateCaptionSync(true);
					        }
					        else {
					        	doUpdateCaptionSync(false);
					        }
					        ret = true;
						}
					}
				}
			}
		}
		else if (mDragMode == DRAGMODE_HORIZONTAL) {		// horizontal drag
			ret = dragEnd(mHDragMethod); 
			if (ret == false) {
				if (mHDragMethod == EditPreferences.VDRAG_METHOD_PREVNEXT) {
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						if(absDeltaX >= mTouchSlopHDrag && absDeltaX > absDeltaY) {
					        if (deltaX > 0) {
					        	doRew();
					        }
					        else {
					        	doFwd();
					        }
					        ret = true;
						}
					}
				}
				else if (mHDragMethod == EditPreferences.VDRAG_METHOD_SYNC) {
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						if(absDeltaX >= mTouchSlopHDrag && absDeltaX > absDeltaY) {
					        if (deltaX > 0) {
					        	doUpdateCaptionSync(false);
					        }
					        else {
					        	doUpdateCaptionSync(true);
					        }
					        ret = true;
						}
					}
				}
			}
		}
		mDragMode = DRAGMODE_NONE;	// reset when drag end
		return ret;
	}
	
	/**
	 * A tap closes the caption list if open, otherwise toggles the control bar; with auto pause,
	 * showing the bar also pauses playback unless locked.
	 */
	private void onoffControlBar() {
		if(mbShowList) {
			ShowListPannel(false);
		}
		else {
			if(mShowing) {
				hide();
			}
			else {
				if(mbAutoPause && mTouchLockStatus == false && mVideoView.isPlaying())
					mVideoView.pause();	
				show(mShowTime * 1000);
			}
		}			
	}

	/**
	 * Skips back by caption when captions exist and that method is chosen; otherwise by mSkipTime
	 * seconds, so 50000 ms with 20 goes to 30000. The caption is then redrawn at the new position.
	 */
	private void doRew() {
		if(mSmiExist && mSkipMethod == EditPreferences.SKIP_METHOD_CAPTION)		// skip by caption
			movePositionByCaption(false);
		else {
			seek(mVideoView.getCurrentPosition() - mSkipTime * 1000);
			setProgress();
		}
		updateCaption(true);
	}

	private void doFwd() {
		if(mSmiExist && mSkipMethod == EditPreferences.SKIP_METHOD_CAPTION)		// skip by caption
			movePositionByCaption(true);
		else {
			seek(mVideoView.getCurrentPosition() + mSkipTime * 1000);
			setProgress();
		}
		updateCaption(true);
	}

	/**
	 * Changes the caption offset by 500 ms. A decrease moves the effective time backward, so the
	 * caption scan is reset first; the current caption is then redrawn and the offset shown.
	 */
	private void doUpdateCaptionSync(boolean bIncrease) {
		if(bIncrease)
			mCaptionSync += sSyncDelta;
		else {
			if(mSmi != null)
				mSmi.resetCaption();
			mCaptionSync -= sSyncDelta;
		}
		updateCaption(true);
		show(mShowTime * 1000);
	}

	/**
	 * Passes the action, repeat mode and direction to Util.notifyChange.
	 */
	protected void notifyChange(String action, int mode, boolean backward) {
		Util.notifyChange(this, action, mode, backward);
	}

	/**
	 * Toggles the touch lock and saves it. Locking starts playback if paused; a lock from a long
	 * press shows the controls, from the button hides them. Unlocking shows them.
	 */
	private void doLockUnlock(boolean bSound) {
		mTouchLockStatus = !mTouchLockStatus;
		updateLockButton();
        if(mTouchLockStatus) {
        	boolean bNeedPlay = false;

        	if(!mVideoView.isPlaying()) {
        		bNeedPlay = true;
        	}
        	if(bNeedPlay)
        		doPauseResume();

        	if(bSound)
        		show(mShowTime * 1000);
        	else
     			hide();
        }
        else
        	show(mShowTime * 1000);

		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("touch_lock", mTouchLockStatus).commit();
	}
	
	/**
	 * Starts a seek drag: from the seek bar the controls stay up for 3600000 ms, an hour, and the
	 * time panel is shown. Unless seeking while dragging, playback pauses and is resumed by
	 * doSeekEnd.
	 */
	private void doSeekStart(boolean bNoTimeout) {
		if(mbShowList == false) {
			if(bNoTimeout)
				show(3600000);
			mSeekBarInfoPannel.setVisibility(View.VISIBLE);
		}
		mDragging = true;
		// SHOW_PROGRESS and SHOW_CAPTION are dropped so periodic progress and caption refreshes do
		// not overwrite the position being dragged.
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.removeMessages(SHOW_CAPTION);

		if( mbSeekOnDragging == false ) {
			// We by default stop the video when the slider is dragged
			mWasPlayDragging = mVideoView.isPlaying();
			if(mWasPlayDragging) {
				mVideoView.pause();		// Just pause the video here
			}
		}
		mSeekStartPos = mVideoView.getCurrentPosition();
		mSeekPos = -1;
	}
	
	protected void popupMenu() {
		popupMenu(mMenuButton);
	}

	/**
	 * Builds the main menu of wordbook, bookmark, caption file, share and settings; does nothing
	 * while locked. The control bar fade is re-armed so it hides mShowTime seconds after the menu
	 * opens.
	 */
	protected void popupMenu(View view) {
		if (mTouchLockStatus)
			return;

		Resources resource = getResources();
        ActionItem nextItem	= new ActionItem();
        nextItem.setTitle(resource.getString(R.string.wordbook_title));
        nextItem.setIcon(resource.getDrawable(android.R.drawable.ic_menu_agenda));
        nextItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeRequestQuickActionBar();
				onLaunchWordbook();
			}
		});

        ActionItem bookmarkItem	= new ActionItem();
        bookmarkItem.setTitle(resource.getString(R.string.bookmark_title));
        bookmarkItem.setIcon(resource.getDrawable(R.drawable.bookmark));
        bookmarkItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeRequestQuickActionBar();
				onLaunchBookmark();
			}
		});

        ActionItem openCaption = new ActionItem();
        openCaption.setTitle(resource.getString(R.string.caption_file));
        openCaption.setIcon(resource.getDrawable(R.drawable.ic_settings_speech));
        openCaption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeRequestQuickActionBar();
				showCaptionFileDialog();
			}
		});

        ActionItem prefItem	= new ActionItem();
        prefItem.setTitle(resource.getString(R.string.setting));
        prefItem.setIcon(resource.getDrawable(android.R.drawable.ic_menu_preferences));
        prefItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeRequestQuickActionBar();
				launchSettings();
			}
		});
        
        ActionItem shareItem = new ActionItem();
        shareItem.setTitle(resource.getString(R.string.share));
        shareItem.setIcon(resource.getDrawable(android.R.drawable.ic_menu_share));
        shareItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeRequestQuickActionBar();
				share();
			}
		});
        
        mQuickActionMenu = new QuickActionVertical(view);
        mQuickActionMenu.addActionItem(nextItem);
        mQuickActionMenu.addActionItem(bookmarkItem);
        mQuickActionMenu.addActionItem(openCaption);
        mQuickActionMenu.addActionItem(shareItem);
        mQuickActionMenu.addActionItem(prefItem);

        mQuickActionMenu.show();

        mHandler.removeMessages(FADE_OUT);
        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (mShowTime != 0)
            mHandler.sendMessageDelayed(msg, mShowTime * 1000);
	}

	/**
	 * Opens the wordbook screen.
	 */
	protected void onLaunchWordbook() {
		Intent i = new Intent(this, WordBook.class);
		startActivity(i);
	}
	
	private void closeRequestQuickActionBar() {
		// From SDK 11 the popups are closed right away; older versions post QICKACTIONBAR_CLOSE with a 50
		// ms delay.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			closeQuickActionBar();
		else {
        	mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 50);
		}
	}
	
	/**
	 * Records the drag target and, in seek-while-dragging mode, seeks there at once. Outside the
	 * list the labels show the target and its offset from the drag start, for example 45000 from a
	 * 60000 start is -15000.
	 */
	private void doSeekChanged(long newPosition) {
		mSeekPos = newPosition;
		
		if( mbSeekOnDragging ) {
			seek((int) newPosition);
			if(mbShowList)
				mbSyncCapList = true;
		}
		
		if(mbShowList == false) {
            if (mCurrentTime != null)
                mCurrentTime.setText(Utils.stringForTime((int) newPosition));
            if (mSeekBarText != null)
            	mSeekBarText.setText(Utils.stringForTime((int) newPosition));
        	if (mSeekBarTextSmall != null)
        		mSeekBarTextSmall.setText("(" + Utils.stringForTime((int) newPosition - mSeekStartPos) + ")");
		}

		// Captions follow the drag target rather than the player, so they match the position being
		// chosen.
		updateCaption(true, (int) newPosition);
	}
	
	/**
	 * Ends a seek drag: seeks to the target if one was set, resumes playback paused by
	 * doSeekStart, refreshes labels and captions, and restarts the progress and caption loops
	 * stopped at the start.
	 */
	private void doSeekEnd(boolean bRemoveTimeout) {
		if(mSeekPos >= 0) {
			seek((int) mSeekPos);
			if(mbShowList)
				mbSyncCapList = true;
		}
		if(mbSeekOnDragging == false && mWasPlayDragging) {
			mVideoView.start();
			mStartPlay = true;
		}
		mWasPlayDragging = false;
		mDragging = false;

		setProgress();

		updatePausePlay();
		updateCaption(true);

		if(mbShowList == false) {
			mSeekBarInfoPannel.setVisibility(View.GONE);
			if(bRemoveTimeout)
				show(mShowTime * 1000);
		}

		// Ensure that progress sync is happened for the current time
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		if(mSmiExist) {
			if(mShowCaptoin || mbShowList)
				mHandler.sendEmptyMessage(SHOW_CAPTION);
		}
	}

	/**
	 * Forward targets the next caption; back targets two before the current index only when the
	 * index is above 1 (index 5 goes to 3), otherwise it replays the current index.
	 */
	protected void movePositionByCaption(boolean bForward) {
		if (bForward)
			++mLastCaptionIndex;
		else {
			if(mLastCaptionIndex > 1)
				mLastCaptionIndex -= 2;
		}

		onSeekByCaption(mLastCaptionIndex);

		if(mbAutoSync && mLastCaptionIndex >= 0)
			mlv.setSelectionFromTop(mLastCaptionIndex, 20);
	}
	
	/**
	 * Seeks to a caption's start; a target outside the A-B range cancels the loop.
	 */
	protected void onSeekByCaption(int position) {
		if(mSmi == null)
			return;
		
		CaptionItem captionItem = mSmi.getCaptionByIndex(position);
		if (captionItem != null) {
			seek((int)captionItem.mSync);
			setProgress();
			if(mABRepeatMode == ABREPEAT_AB && 
				((int)captionItem.mSync < mABRepeatStart ||
					(int)captionItem.mSync > mABRepeatEnd)) {
				updateABRepeat(ABREPEAT_NONE);
			}
		}
	}
	
	/**
	 * Events are handled only while the activity is not pausing.
	 */
	boolean canHandleEvent() {
		return !mActivityPausing;
	}
	
	/**
	 * Pauses and saves a bookmark, then shows the actions for a list caption: go, repeat, A-B,
	 * share (only when captions exist), bookmark and dictionary. Dismissing resumes playback
	 * unless an action that leaves the screen cleared mbRestartPlay.
	 */
	protected void showQucikActionBar(View view, final int position) {
        mbRestartPlay = true;
        mdoPrePaused = true;
        mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if(mWasPlayingWhenPrePaused)
        	doPauseResume();

        mPositionWhenPaused = mVideoView.getCurrentPosition();
        if(mDuration == 0)
        	mDuration = mVideoView.getDuration();

        setBookmark(mPositionWhenPaused, (int) mDuration);

        Resources resource = getResources();
        mQuickAction 	= new QuickAction(view);

        ActionItem nextItem	= new ActionItem();
        nextItem.setTitle(resource.getString(R.string.caption_context_menu_goto));
        nextItem.setIcon(resource.getDrawable(R.drawable.play));
        nextItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSeekByCaption(position);
	        	// Closes the popup 100 ms after the action, through QICKACTIONBAR_CLOSE.
	        	mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

        ActionItem repeatItem	= new ActionItem();
        repeatItem.setTitle(resource.getString(R.string.caption_context_menu_repeat));
        repeatItem.setIcon(resource.getDrawable(R.drawable.refresh));
        repeatItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRepeatByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
        
        ActionItem abRepeatItem	= new ActionItem();
        if(mABRepeatMode == ABREPEAT_A) {
	        abRepeatItem.setTitle(resource.getString(R.string.caption_context_menu_abrepeat_a));
	        abRepeatItem.setIcon(resource.getDrawable(R.drawable.ic_media_repeat_a));
        }
        else if (mABRepeatMode == ABREPEAT_AB) {
	        abRepeatItem.setTitle(resource.getString(R.string.caption_context_menu_abrepeat_ab));
	        abRepeatItem.setIcon(resource.getDrawable(R.drawable.ic_media_repeat_ab));
        }
        else {
	        abRepeatItem.setTitle(resource.getString(R.string.caption_context_menu_abrepeat_none));
	        abRepeatItem.setIcon(resource.getDrawable(R.drawable.ic_media_repeat_none));
        }
        abRepeatItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onABRepeatByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

        ActionItem bookmarkItem	= new ActionItem();
        bookmarkItem.setTitle(resource.getString(R.string.caption_context_menu_bookmark));
        bookmarkItem.setIcon(resource.getDrawable(R.drawable.green_flag));
        bookmarkItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBookmarkByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

        ActionItem dicItem	= new ActionItem();
        dicItem.setTitle(resource.getString(R.string.caption_context_menu_dictionary));
        dicItem.setIcon(resource.getDrawable(R.drawable.dic));
        dicItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mbRestartPlay = false;
				onDictionaryByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		ActionItem shareItem = new ActionItem();
		shareItem.setTitle(resource.getString(R.string.share));
		shareItem.setIcon(resource.getDrawable(android.R.drawable.ic_menu_share));
		shareItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mbRestartPlay = false;
				onShareByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

        mQuickAction.addActionItem(nextItem);
        mQuickAction.addActionItem(repeatItem);
        mQuickAction.addActionItem(abRepeatItem);
		if(mSmiExist) {
			mQuickAction.addActionItem(shareItem);
		}
        mQuickAction.addActionItem(bookmarkItem);
        mQuickAction.addActionItem(dicItem);
        
        mQuickAction.setAnimStyle(4);
        
        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if(mbRestartPlay && mWasPlayingWhenPrePaused) {
					doPlay();
					mWasPlayingWhenPrePaused = false;
					mdoPrePaused = false;
				}
			}
		});
        mQuickAction.show();
	}

	/**
	 * Dismisses both popups; a window that is already detached throws IllegalArgumentException,
	 * which is ignored.
	 */
	private void closeQuickActionBar() {
		try {
			if(mQuickAction != null)
				mQuickAction.dismiss();
			if(mQuickActionMenu != null)
				mQuickActionMenu.dismiss();
		} catch (IllegalArgumentException e) {
			// the popup window may already be detached
		}
	}
	
	/**
	 * Loads the saved brightness and mode; setBrightnessMode acts only if the saved mode differs
	 * from the current flag.
	 */
	private void readLastBrightness() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean auto_brightness = prefs.getBoolean("auto_brightness", false);
		mbrightness = prefs.getInt("brightness", 100);
		
		setBrightnessMode(auto_brightness);
	}
	
	/**
	 * Closes the other panels and slides in the brightness panel at the current level, once only;
	 * FADE_OUT_BRIGHT hides it 4000 ms later.
	 */
	private void showBrightnessPanel() {
        hideVolumePanel();
        hideSpeedPanel();
        if(mShowingBright == false) {
        	mShowingBright = true;
            Animation slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            brightnessControl.setProgress(mbrightness);
        	brightnessPanel.setVisibility(View.VISIBLE);
        	brightnessPanel.startAnimation(slideInLeftAnimation);
    		// Removing FADE_OUT_BRIGHT before resending keeps a single pending auto-hide, 4000 ms after
    		// the panel opens.
    		Message msg = mHandler.obtainMessage(FADE_OUT_BRIGHT);
    		mHandler.removeMessages(FADE_OUT_BRIGHT);
    		mHandler.sendMessageDelayed(msg, sDefaultBrightTimeout);
        }
	}
	
	/**
	 * Clamps to 10..100 and applies it as a window brightness fraction, 55 becoming 0.55f; button
	 * backlights are turned off, by reflection before 2.2.
	 */
	private void setBrightness(int brightness) {
		if(brightness < 10)
			brightness = 10;
		else if(brightness > 100)
			brightness = 100;
		mbrightness = brightness;
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = mbrightness / 100.0f;
		// Keeps the screen on; the flag is set before the attributes are applied.
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			try {
				Class<?> cls = lp.getClass();
				Field field = cls.getField("buttonBrightness");
				field.set(lp, 0.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			lp.buttonBrightness = 0.0f;

		getWindow().setAttributes(lp);

		// Hide brightness bar if there is no update for 4 seconds
		Message msg = mHandler.obtainMessage(FADE_OUT_BRIGHT);
		mHandler.removeMessages(FADE_OUT_BRIGHT);
		mHandler.sendMessageDelayed(msg, sDefaultBrightTimeout);
	}
	
	/**
	 * Saves the slider value as the new brightness and slides the panel out.
	 */
	private void hideBrightnessPanel() {
		if(mShowingBright) {
			mShowingBright = false;
			mbrightness = brightnessControl.getProgress();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("brightness", mbrightness).commit();

			Animation slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	        brightnessPanel.startAnimation(slideOutRight);
	        brightnessPanel.setVisibility(View.GONE);
	        
	        mHandler.removeMessages(FADE_OUT_BRIGHT);
		}
	}

	/**
	 * Parses a YouTube link off the UI thread, then plays one stream, reuses the remembered
	 * quality, asks the user, or falls back to the YouTube app.
	 */
	public class YouTubeChangeUrlThread extends AsyncTask<String, Void, DownloadUrlParser.YouTubePlayInfo> {

		private Activity mContext;
		private DecodeSignature mDs;

		public YouTubeChangeUrlThread(Activity ctx) {
			super();
			mContext = ctx;
			mDs = new DecodeSignature(mContext);
		}

		@Override
		protected DownloadUrlParser.YouTubePlayInfo doInBackground(String... params) {
			// Any parse failure, even running out of memory, yields null, which onPostExecute
			// treats as an error.
			try {
				return DownloadUrlParser.ParseDownloadURL(params[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final DownloadUrlParser.YouTubePlayInfo playInfo) {
			boolean bError = true;
			if (playInfo != null) {
				bError = false;
				// A single stream is played at once and remembered as the last choice.
				int count = playInfo.urlList.size();
				if (count == 1) {
					playYouTube(playInfo.title, playInfo.urlList.get(0), true);
				} else if (count > 1) {
					String[] items = new String[count];
					int found = -1, found3D = -1;
					for (int i = 0; i < count; i++) {
						DownloadUrlParser.YouTubePlayUrl playUrl = playInfo.urlList.get(i);
						items[i] = playUrl.resolution;
						// With a remembered quality, the first stream in list order whose value is
						// not above it is chosen, tracked separately for 2D and 3D; a remembered
						// 3D choice prefers the 3D match.
						if (mUseLastYouTube && mLastYouTubeResolution > 0) {
							if (found == -1 && playUrl.widthXheight <= mLastYouTubeResolution && !playUrl.b3D) {
								found = i;
							}
							if (found3D == -1 && playUrl.widthXheight <= mLastYouTubeResolution && playUrl.b3D) {
								found3D = i;
							}
						}
					}
					if (mUseLastYouTube && mLastYouTubeResolution > 0) {
						if (mUseLastYouTube3D && found3D != -1) {
							found = found3D;
						}
						if (found != -1) {
							playYouTube(playInfo.title, playInfo.urlList.get(found), false);
							return;
						}
					}

					// Otherwise the user picks from the list; the check box turns on reuse of
					// later choices, and cancelling closes the activity.
					if (!isFinishing()) {
						LayoutInflater inflater = LayoutInflater.from(MovieView.this);
						View v = inflater.inflate(R.layout.notshowagain, null);
						final CheckBox dontShowAgain = (CheckBox) v.findViewById(R.id.skip);

						new AlertDialog.Builder(MovieView.this).setTitle(playInfo.title).setView(v)
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (dontShowAgain.isChecked()) {
											setUseLastYouTube(true);
										}
										playYouTube(playInfo.title, playInfo.urlList.get(which), true);

									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								}).show();
					}
				}
			}
			// This path runs on a null result, which ParseDownloadURL also gives for an empty
			// stream list. It falls back to the YouTube app by video id, and shows an error dialog
			// only if no id is found or that app is missing.
			if (bError) {
				String vid = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
				bError = true;
				if (vid != null) {
					try {
						Uri uri = Uri.parse("vnd.youtube:" + vid);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setPackage("com.google.android.youtube");
						startActivity(intent);
						finish();
						bError = false;
					} catch (ActivityNotFoundException ex) {
						Log.d(TAG, ex.getMessage());
					}
				}
				// An error dialog is shown only when the app fallback did not start; dismissing it
				// closes the activity.
				if (bError) {
					if (!isFinishing()) {
						new AlertDialog.Builder(MovieView.this).setTitle(R.string.VideoView_error_title)
								.setMessage(R.string.VideoView_error_text_invalid_progressive_playback)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								}).setCancelable(false).show();
					}
				}
			}
		}
	}

	/**
	 * Lists all parsed captions. Rows show caption HTML, mark captions inside the A-B loop and
	 * highlight the current caption; items and ids are the row positions.
	 */
	private class CaptionListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public CaptionListAdapter(Context ctx) {
			mContext = ctx;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mSmi != null ? mSmi.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled through a holder tag, so each row's text, color and marker are
			// reset every time it is bound.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_captionitem, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.indicator = (ImageView) convertView.findViewById(R.id.image_indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mSmi != null) {

				CaptionItem item = mSmi.getCaptionByIndex(position);
				if (item != null) {
					holder.text.setText(Html.fromHtml(item.mCaption));
					// In AB mode an indicator marks captions whose sync time is in [start, end);
					// the end is exclusive.
					if (mABRepeatMode == ABREPEAT_AB) {
						if (item.mSync >= mABRepeatStart && item.mSync < mABRepeatEnd) {
							holder.indicator.setVisibility(View.VISIBLE);
						} else {
							holder.indicator.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.indicator.setVisibility(View.INVISIBLE);
					}

					// The default color is set before the highlight, since a recycled row may
					// still carry the highlight from another position.
					holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
					if (mLastCaptionIndex == position) {
						holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
					}
				}
			}
			return convertView;
		}

	}

	private class ViewHolder {
		TextView text;
		ImageView indicator;
	}

	/**
	 * Acts only on a change: saves it and ticks the check box; true applies the stored level and
	 * false returns the window to system brightness.
	 */
	private void setBrightnessMode(boolean value) {
		if (mbAutoBrightness != value) {
			mbAutoBrightness = value;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = preferences.edit();
			editor.putBoolean("auto_brightness", mbAutoBrightness);
			editor.commit();
			brightnessAuto.setChecked(value);
			if (mbAutoBrightness) {
				setBrightness(mbrightness);
			} else {
				LayoutParams attr = getWindow().getAttributes();
				// A brightness of -1 returns the window to the system brightness. FADE_OUT_BRIGHT is
				// scheduled four seconds later, replacing any pending one.
				attr.screenBrightness = -1;
				attr.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(attr);

				Message msg = mHandler.obtainMessage(FADE_OUT_BRIGHT);
				mHandler.removeMessages(FADE_OUT_BRIGHT);
				mHandler.sendMessageDelayed(msg, sDefaultBrightTimeout);
			}
		}
	}

	/**
	 * Reads the music stream volume and its maximum, sets the slider range and shows the current
	 * value.
	 */
	private void readLastVolume() {

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (volumeControl != null && mAudioManager != null) {
			mVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeControl.setMax(mVolumeMax);
		}

		if (mVolumeTitle != null) {

			String volume = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(volume, mVolume));
		}

	}

	/**
	 * Closes the other panels and shows the volume panel at the current volume once; it hides
	 * after 3000 ms.
	 */
	private void showVolumePanel() {
		hideBrightnessPanel();
		hideSpeedPanel();
		if (!mShowingVolume) {
			mShowingVolume = true;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

			volumeControl.setProgress(mVolume);
			volumePanel.setVisibility(View.VISIBLE);
			volumePanel.startAnimation(animation);
			Message msg = mHandler.obtainMessage(FADE_OUT_VOLUME);
			mHandler.removeMessages(FADE_OUT_VOLUME);
			mHandler.sendMessageDelayed(msg, 3000);
		}
	}

	/**
	 * Sets the music stream volume with no flags, so no system volume UI appears, and re-arms the
	 * 3000 ms auto-hide even when setting fails.
	 */
	private void setVolume(int volume) {

		try {
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				mVolume = volume;
				if (mVolumeTitle != null) {
					String value = getString(R.string.volume_title);
					mVolumeTitle.setText(String.format(value, mVolume));
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
		}

		Message msg = mHandler.obtainMessage(FADE_OUT_VOLUME);
		mHandler.removeMessages(FADE_OUT_VOLUME);
		mHandler.sendMessageDelayed(msg, 3000);
	}

	/**
	 * Volume keys move one step, reversed when that setting is on, clamped to 0..max: at max 15,
	 * up stays 15.
	 */
	private void controlVolume(boolean upDown) {
		if (mbReverseVolume ? !upDown : upDown) {
			mVolume++;
		} else {
			mVolume--;
		}
		if (mVolume < 0) {
			mVolume = 0;
		} else if (mVolume > mVolumeMax) {
			mVolume = mVolumeMax;
		}
		showVolumePanel();
		setVolume(mVolume);
		volumeControl.setProgress(mVolume);
	}

	/**
	 * Slides the volume panel out and cancels its pending auto-hide.
	 */
	private void hideVolumePanel() {

		if (mShowingVolume) {
			mShowingVolume = false;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

			volumePanel.startAnimation(animation);
			volumePanel.setVisibility(View.GONE);

			mHandler.removeMessages(FADE_OUT_VOLUME);
		}
	}

	/**
	 * Closes the other panels and shows the speed panel at the current speed; it hides after 4000
	 * ms.
	 */
	private void showSpeedPanel() {
		hideVolumePanel();
		hideBrightnessPanel();
		if (!mShowingSpeed) {
			mShowingSpeed = true;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

			speedControl.setProgress(mSpeed);
			speedPanel.setVisibility(View.VISIBLE);
			speedPanel.startAnimation(animation);
			Message msg = mHandler.obtainMessage(FADE_OUT_SPEED);
			mHandler.removeMessages(FADE_OUT_SPEED);
			mHandler.sendMessageDelayed(msg, 4000);
		}
	}

	/**
	 * Reads the player's speed in tenths, 1.0f giving 10, and sets the slider maximum to 20.
	 */
	private void readLastSpeed() {
		mSpeed = (int) (mVideoView.getSpeed() * 10);

		if (speedControl != null) {

			speedControl.setMax(mSpeedMax);
		}

		if (mSpeedTitle != null) {
			String speed = getString(R.string.speed_title);
			mSpeedTitle.setText(String.format(speed, mSpeed / 10.0));
		}

	}

	/**
	 * Applies speed in tenths (15 is 1.5x). If the player refuses, a toast is shown and the panel
	 * hides at once, with a 0 ms delay.
	 */
	private void setSpeed(int speed) {
		mSpeed = speed;

		if (mSpeedTitle != null) {
			String value = getString(R.string.speed_title);
			mSpeedTitle.setText(String.format(value, mSpeed / 10.0));
		}

		int timeout = 0;
		if (!mVideoView.setSpeed((float) (mSpeed / 10.0))) {
			Toast.makeText(this, R.string.error_setspeed, Toast.LENGTH_SHORT).show();
		} else {
			timeout = 4000;
		}

		Message msg = mHandler.obtainMessage(FADE_OUT_SPEED);
		mHandler.removeMessages(FADE_OUT_SPEED);
		mHandler.sendMessageDelayed(msg, timeout);
	}

	/**
	 * Slides the speed panel out and cancels its pending auto-hide.
	 */
	private void hideSpeedPanel() {
		if (mShowingSpeed) {
			mShowingSpeed = false;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

			speedPanel.startAnimation(animation);
			speedPanel.setVisibility(View.GONE);

			mHandler.removeMessages(FADE_OUT_SPEED);
		}
	}

	/**
	 * Saves the auto-scroll choice only when it changes.
	 */
	protected void setAutoSync(boolean value) {
		if (mbAutoSync != value) {
			mbAutoSync = value;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = preferences.edit();
			editor.putBoolean("auto_sync", mbAutoSync);
			editor.commit();
		}
	}

	/**
	 * Opens settings with the caption class names, so the language can be chosen there.
	 */
	private void launchSettings() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, EditPreferences.class);
		bundle.putStringArray("caption_lang",
				mSmi != null ? mSmi.getClasses() : null);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * With captions it asks whether to share the movie, the caption file or the current caption
	 * text; otherwise it shares the movie directly.
	 */
	private void share() {
		if (mSmiExist) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_dialog_menu_generic);
			builder.setTitle(R.string.share);

			builder.setItems(R.array.share_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (whichButton == 0) {
								shareMovie();
							} else if (whichButton == 1) {
								shareCaptionFile();
							} else {
								shareCaption();
							}
							dialog.dismiss();
						}
					});
			builder.show();
			return;
		}

		shareMovie();

	}

	/**
	 * Sends the full caption text of the selected class; it refuses until parsing is done.
	 */
	private void shareCaption() {
		if (!mSmiDecodeEnd) {
			Toast.makeText(this, R.string.caption_decoding, Toast.LENGTH_LONG)
					.show();
			return;
		}

		String title = getString(R.string.caption_share);
		String subject = TITLE;
		Utils.launchSendFile(this, title, subject, mSmi.getCaptionList(mSmi.getClassIndex()), null);

	}

	private void shareCaptionFile() {
		if (mSmi != null) {
			String name = mSmi.getCaptionFile();
			if (name != null) {
				// Captions from YouTube or http(s) sources are not local files, so they cannot
				// be sent as attachments.
				if (name.toLowerCase().startsWith("vnd.youtube")
						|| name.toLowerCase().startsWith("http")) {
					Toast.makeText(this, R.string.msg_error_cannotshare,
							Toast.LENGTH_LONG).show();
					return;
				}
				Uri uri;
				File file = new File(name);
				// From Android 7 a file URI cannot be passed to other apps, so a FileProvider
				// content URI is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(this, "com.zaldeno.movieview.provider", file);
				} else {
					uri = Uri.fromFile(file);
				}

				String title = getString(R.string.caption_share);
				String subject = TITLE;
				Utils.launchSendFile(this, title, subject, null, uri);
			}
		}
	}

	/**
	 * Shares the local file when a path is known, a watch-page address built from the video id for
	 * YouTube, or otherwise the URI string.
	 */
	private void shareMovie() {
		if (DATA != null) {
			File file = new File(DATA);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(this, "com.zaldeno.movieview.provider", file);
			} else {
				uri = Uri.fromFile(file);
			}
			String title = getString(R.string.share_video);
			String subject = TITLE;
			Utils.launchSendFile(this, title, subject, null, uri);
		} else if (mIsYouTube) {
			String url = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
			if (url == null) {
				return;
			}
			url = "http://www.youtube.com/watch?v=" + url.trim();
			String title = getString(R.string.share_video);
			String subject = TITLE;
			Utils.launchSendFile(this, title, subject, url, null);

		} else {
			String title = getString(R.string.share_video);
			String subject = TITLE;
			Utils.launchSendFile(this, title, subject, mUri.toString(), null);
		}
	}

	private void showCaptionFileDialog() {
		mdoPrePaused = true;
		// Records whether playback was running when the chooser opened, and pauses it;
		// mdoPrePaused makes stop keep that earlier state.
		if (mWasPlayingWhenPrePaused = mVideoView.isPlaying()) {
			doPauseResume();
		}
		startActivityForResult(new Intent(this, FileList.class), MENU_CAPTION_ID);
	}

	/**
	 * lit true sets -1 (system default backlight) and false 0 (off); before 2.2 the field is set
	 * by reflection.
	 */
	private void setButtonBacklight(boolean lit) {
		Window window = getWindow();
		LayoutParams lp = window.getAttributes();
		float brightness = lit ? -1.0f : 0.0f;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			try {
				Field field = lp.getClass().getField("buttonBrightness");
				if (field != null) {
					field.set(lp, brightness);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			lp.buttonBrightness = brightness;
		}
		window.setAttributes(lp);
	}

	private void abortYoutubeWorker() {

	}

	/**
	 * Picks the battery icon: charging has its own icon; discharging, not charging and full share
	 * the normal one; anything else is unknown.
	 */
	final private int getIcon(int status, int level) {
		int icon = R.drawable.stat_sys_battery_unknown;
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			icon = R.drawable.stat_sys_battery_charge;
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		case BatteryManager.BATTERY_STATUS_FULL:
			icon = R.drawable.stat_sys_battery;
			break;

		}
		return icon;
	}

	/**
	 * Tracks HTML tags left open by earlier caption pieces so the next piece can be prefixed with
	 * them.
	 */
	private class TagProcess {
		ArrayList<String> mTagList = new ArrayList<String>();

		public void init() {
			mTagList.clear();
		}

		/**
		 * Scans one piece: opening tags are pushed whole, and a closing tag removes the most
		 * recent open tag with the same name. After "<B>a<I>b</I>" only "<B>" remains open.
		 */
		public void addCaption(String t) {
			if (t == null || t.length() < 1)
				return;
			StringBuilder tag = new StringBuilder();
			int len = t.length();
			// closing: the current tag is a closing tag
			// inTag: inside a tag
			// tagStart: nothing but '<' read yet in the current tag
			boolean closing = false;
			boolean inTag = false;
			boolean tagStart = false;
			for (int i = 0; i < len; i++) {
				char c = t.charAt(i);
				if (c == '<') {
					tag.setLength(0);
					tag.append(c);
					closing = false;
					inTag = true;
					tagStart = true;
				} else if (c == '>') {
					// The closing tag is kept without its slash and closing bracket, so "</FONT>"
					// compares as "<FONT" against the start of each open tag in upper case, such
					// as "<FONT COLOR=RED>".
					if (closing) {
						String fullTag = tag.toString();
						fullTag = fullTag.toUpperCase();
						for (int j = mTagList.size() - 1; j >= 0; --j) {
							String head = mTagList.get(j).toUpperCase();
							if (head.startsWith(fullTag)) {
								mTagList.remove(j);
								break;
							}
						}
					} else {
						tag.append(c);
						mTagList.add(tag.toString());
					}
					inTag = false;
					tagStart = false;
				} else if (c == '/') {
					if (inTag && tagStart) {
						closing = true;
						tagStart = false;
					}
				} else if (inTag) {
					tag.append(c);
				}
			}
		}

		/**
		 * Concatenates the open tags in the order they were opened, for example "<B><I>".
		 */
		public String gerFrontTag() {

			StringBuilder tag = new StringBuilder();
			for (int i = 0; i < mTagList.size(); i++) {
				tag.append(mTagList.get(i));
			}

			return tag.toString();
		}

		@Override
		public String toString() {
			return gerFrontTag();
		}
	}
}
