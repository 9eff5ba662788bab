package com.zaldeno.movieview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionManager;
import java.text.DateFormat;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String PLAYBACK_COMPLETE = "com.zaldeno.movieview.playnext";
    public static final String PARAM_POS = "startpos";
    public static final int MENU_CAPTION_ID = 5;
    private static final String TAG;
    private static String TOKENSTRING;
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
     * Shares the value 9 with FADE_OUT_BRIGHT, but the two are used by different mechanisms, a
     * permission request code and a handler message, so they do not collide.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9;

    public static final int ABREPEAT_NONE = 0;
    public static final int ABREPEAT_A = 1;
    public static final int ABREPEAT_AB = 2;

    public static final int DRAGMODE_NONE = 0;
    public static final int DRAGMODE_RIGHT_VIRTICAL = 1;
    public static final int DRAGMODE_LEFT_VIRTICAL = 2;
    public static final int DRAGMODE_HORIZONTAL = 3;

    /**
     * Control bar auto-hide delay in milliseconds.
     */
    private static final int sDefaultTimeout = 3000;
    private static final int sDefaultBrightTimeout = 4000;
    private static final int sSyncDelta = 500;
    private static final int sPlayCheckDelay = 300;
    private static final int WORDS_ID = 2;
    private static final int SETTING_ID = 3;
    private static final int MENU_BOOKMARK_ID = 4;
    private static final String CMDNAME = "command";
    private static final String CMDPAUSE = "pause";
    private static final String SERVICECMD = "com.android.music.musicservicecommand";
    public boolean mUseLastYouTube3D;
    public boolean mUseLastYouTube;
    public int mLastYouTubeResolution;
    private boolean mActivityPausing = true;
    private int mScreenheight = 0;
    private int mScreenwidth;
    private int mHDragMethod = 0;
    private int mVLeftDragMethod = 0;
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
    private int mDragStartValue;
    private boolean mDragging;
    private ImageButton mDummyButton;
    private long mDuration;
    private TextView mEndTime;
    private ImageButton mFfwdButton;
    private ImageButton mFfwdButton2;
    private TextView mInfo;
    private View mInnerCaptionPannel;
    private int mInternalDB;
    private int mIsVerticalDrag;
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
    private boolean mSentPlayMessage;
    private boolean mShowing;
    private boolean mShowingBright;
    private CaptionManager mSmi;
    private boolean mSmiExist;
    private Thread mSmiThread;
    private ImageButton mSpeedButton;
    private TextView mSpeedTitle;
    private TextView mTime;
    private DateFormat mTimeFormat;
    private TextView mTitle;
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
    private int mLastSystemUiVis = 0;
    private int mPositionWhenPaused = -1;
    private boolean mWasPlayingWhenPaused = false;
    private boolean mWasPlayingUsed = true;
    private boolean mStartPlay = false;
    private boolean mWasPlayingWhenPrePaused = false;
    private boolean mdoPrePaused = false;
    private boolean mWasError = false;
    private boolean mbRestartPlay = true;
    /**
     * -1 means no caption position has been recorded yet.
     */
    private int mLastCaptionPosition = -1;
    private boolean mPlayingWhenLocked = false;
    private boolean mbForRightHands = false;
    private boolean mbReverseVolume = false;
    private boolean mbUseLongClick = false;
    private boolean mbAutoBrightness = false;
    private int mSpeed = 10;
    /**
     * Speed steps run 0..mSpeedMax, with mSpeed = 10 as the starting value.
     */
    private int mSpeedMax = 20;
    private boolean mShowingSpeed = false;
    private boolean mTouchLockStatus = false;
    private boolean mbShowRemain = false;
    private boolean mShowCaptoin = true;
    private float mCaptionSize = 14.0F;
    private long mCaptionColor = -1L;
    private boolean mIsCaptoinRuby = false;
    private int mCheckLoacal = 0;
    private int mCaptionSync = 0;
    private int mCaptionPos = 0;
    private int mCaptionAbove = -1;
    private String mDefaultCaptionColor = "FFFFFFFF";
    private int mLastCaptionIndex = -1;
    private boolean mbSyncCapList = false;
    private boolean mbShowList = false;
    private boolean mbAutoSync = false;
    private boolean mbUseRotate = false;
    private boolean mbUseRortrait = false;
    private boolean mbHideNavigation = false;
    private String mLastPlayFile = null;
    private int mRepeatMode = 0;
    private int mABRepeatMode = 0;
    /**
     * A-B repeat bounds in milliseconds; -1 means the point is not set.
     */
    private int mABRepeatStart = -1;
    private int mABRepeatEnd = -1;
    private boolean mbAutoPause = false;
    private int mbAspectMode = 0;
    private boolean mbSeekOnDragging = false;
    private int mSkipTime = 20;
    private int mSkipMethod = 0;
    private int mShowTime = 3;
    private int mLongClickMethod = 1;
    private int mVDragMethod = 0;
    private int mMovie_ID = -1;
    private String DATA = null;
    String TITLE = null;
    private long mStartPos = 0L;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SHOW_CAPTION:
                    if(mSmiExist) {
                        updateCaption(false);
                        // Captions are polled every 200 ms for as long as a caption file exists;
                        // once mSmiExist goes false the loop ends by itself at the next message.
                        sendMessageDelayed(obtainMessage(SHOW_CAPTION), 200);
                    }
                    break;
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    int pos = setProgress();
                    if (!mDragging && (mShowing || mbShowList) && mVideoView.isPlaying()) {
                        // Reposts so the next tick lands on the next whole second of playback; at
                        // position 12345 the delay is 1000 - 345 = 655 ms. Polling stops while the
                        // user drags, when neither the controls nor the list are showing, or when
                        // playback is not running, so something else must send SHOW_PROGRESS again
                        // to resume it.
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

        public void run() {
            // Keeps the progress indicator up until playback actually starts or an error is
            // flagged, checking every sPlayCheckDelay ms.
            if (!mWasError && !mVideoView.isPlaying()) {
                // Only local playback with captions has a limit on waiting; streaming, or local
                // playback without captions, keeps polling until playing or error.
                if (!mIsStreaming && mSmiExist) {
                    nCount++;
                    // At 300 ms per check, 50 checks is roughly 15 seconds before the indicator is
                    // hidden and polling stops. The counter is never reset, so later runs of this
                    // same Runnable share the budget.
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

    class CheckForLongPress implements Runnable {

        @Override
        public void run() {
            if (performLongClick()) {
                mHasPerformedLongPress = true;
            }
        }};
    private CaptionListAdapter mListAdapter;

    private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            changeDurationDisplay();
        }
    };

    private float mLastMotionX = 0.0F;
    private float mLastMotionY = 0.0F;

    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Moves are only interpreted while a long-press check object exists, so moves
                    // before the first ACTION_DOWN has created one are ignored.
                    if (mPendingCheckForLongPress == null) break;
                    float curX = event.getX();
                    float curY = event.getY();
                    int deltaX = (int) (mLastMotionX - curX);
                    int deltaY = (int) (mLastMotionY - curY);
                    int distanceX = Math.abs(deltaX);
                    int distanceY = Math.abs(deltaY);
                    // A move shorter than the touch slop on both axes is treated as jitter; it
                    // neither cancels the long press nor starts a drag.
                    if (distanceX >= mTouchSlop ||
                            distanceY >= mTouchSlop) {
                        if (!mHasPerformedLongPress) {
                            // Not a long press, so remove the longpress check
                            removeLongPressCallback();
                        }
                        if (!mTouchLockStatus) {
                            // The drag direction is decided once per gesture, on the first move
                            // past the slop, and is cleared again on ACTION_DOWN. Later moves only
                            // update the chosen drag.
                            if (mIsVerticalDrag == DRAGMODE_NONE) {
                                Log.i(TAG, "mLastMotionX = " + mLastMotionX);
                                Log.i(TAG, "deltaX = " + distanceX);
                                Log.i(TAG, "deltaY = " + distanceY);
                                Log.i(TAG, "mScreenwidth = " + mScreenwidth);

                                // Mostly vertical movement picks a side by where the finger went
                                // down, using the left or right half of the screen; anything at
                                // least as wide as it is tall becomes a horizontal drag.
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
                    // While the screen is locked the long press needs the platform's normal
                    // timeout; when unlocked the check is posted with no delay.
                    if (mTouchLockStatus) {
                        postCheckForLongClick(ViewConfiguration.getLongPressTimeout());
                    } else {
                        postCheckForLongClick(0);
                    }
                    mIsVerticalDrag = DRAGMODE_NONE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (!mHasPerformedLongPress) {
                        // Not a long press, so remove the longpress check
                        removeLongPressCallback();
                    }
                    if (!mTouchLockStatus) {
                        vDragEnd(false, 0, 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mTouchLockStatus) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // vDragEnd returns whether the gesture was consumed as a drag; only an
                        // unconsumed touch that was not a long press toggles the control bar.
                        ret = vDragEnd(true, x, y);
                    }
                    if (!mHasPerformedLongPress) {
                        // This is a tap, so remove the longpress check
                        removeLongPressCallback();
                        if (!ret) {
                            onoffControlBar();
                        }
                    }
                    break;

            }
            // Always consumes the event so the view keeps receiving the rest of the gesture.
            return true;
        }
    };

    private boolean mSmiDecodeEnd;
    private boolean mHasPerformedLongPress;
    private CheckForLongPress mPendingCheckForLongPress;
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


    private View.OnLongClickListener mRewLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mbUseLongClick) {
                // Long press on rewind: beyond mSkipTime seconds in, it restarts the current item
                // from 0; otherwise it stops, finishes and broadcasts completion with the backward
                // flag, so the previous item can be chosen.
                if (mVideoView.getCurrentPosition() > 1000 * mSkipTime) {
                    seek(0);
                    setProgress();
                    show(mShowTime * 1000);
                } else {
                    stop(true);
                    finish();
                    notifyChange(PLAYBACK_COMPLETE, mRepeatMode, true);

                }
                // Returns false after handling, so the click listener can still fire; true is
                // returned when long clicks are disabled.
                return false;
            }
            return true;
        }
    };

    private View.OnLongClickListener mFfwdLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mbUseLongClick) {
                stop(true);
                finish();
                // Long press on fast-forward always ends this item and broadcasts completion with
                // the forward flag.
                notifyChange(PLAYBACK_COMPLETE, mRepeatMode, false);

                return false;
            }
            return true;
        }
    };

    private BroadcastReceiver mReceiver = null;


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

    private View.OnClickListener mAspectListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Aspect mode cycles through 0..4 and wraps back to 0.
            mbAspectMode++;
            if (mbAspectMode > 4)
                mbAspectMode = 0;
            updateAspect();
            show(mShowTime * 1000);
        }
    };

    private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opening or closing the caption list resumes playback if it was paused; it never
            // pauses.
            if (!mVideoView.isPlaying()) {
                doPauseResume();
            }
            ShowListPannel(!mbShowList);
        }
    };
    private View.OnClickListener mABRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The value passed may exceed ABREPEAT_AB; updateABRepeat is expected to wrap it.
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

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            doSeekStart(true);

        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Programmatic progress updates from setProgress would otherwise cause seeks back to
            // the same position.
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Duration is re-read on each change, since it may not be known until the video is
            // prepared.
            mDuration = mVideoView.getDuration();
            // SeekBar progress is read on a 0..1000 scale, so the target is duration * progress /
            // 1000; e.g. a 120000 ms video at progress 250 seeks to 30000 ms. The multiply is done
            // in long so large durations do not overflow int.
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
    private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent through the handler so the clock is refreshed on the UI thread.
            mHandler.sendEmptyMessage(MSG_TIME_UPDATE);

        }
    };

    private int mbrightness = 100;

    private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            hide();
            showBrightnessPanel();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekbarBrightListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Applies on every change, including programmatic ones, unlike the volume and speed
            // bars which react only to the user.
            setBrightness(progress);
        }

        public void onStartTrackingTouch(SeekBar bar) {
            // Touching the brightness bar switches brightness mode on before any value is applied.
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
            // Programmatic position changes are ignored so that syncing the bar to the current
            // volume does not set the volume again.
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
}
