package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zaldeno.movielist.Util;

public class MovieView extends Activity 
	implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,  MediaPlayer.OnCompletionListener {

	private View mVideoArea;
	private VideoViewEx mVideoView;
	private boolean mSmiExist;

	private ImageButton mDummyButton;
	private View mProgressView;
	private View mControlPannel;
	private View mControlPannelforlist;
	private ImageButton mPauseButton;
	private ImageButton mPauseButton2;
	private ImageButton mPauseButtonforList;
	private ImageButton mFfwdButton;
	private ImageButton mFfwdButton2;
	private ImageButton mRewButton;
	private ImageButton mRewButton2;
	private ImageButton mLockButton;
	private ImageButton mAspectButton;
	private ImageButton mMenuButton;
	private ImageButton mCaptionOnOff;
	private View mCaptionOnOffLayer;
	private TextView mCaptionOnOffTitle;
	private int mLastSystemUiVis = 0;
	private ImageButton mPlusButton;
	private ImageButton mMinusButton;

	private ImageButton mABRepeatButton;
	private ImageButton mABRepeatButtonforList;
	private ImageButton mPrevCaptionButton;
	private ImageButton mNextCaptionButton;
	private ImageButton mCaptionListButton;
	private ImageButton mCaptionListButton2;
	private CaptionListAdapter mListAdapter;

	private View mBatteryPanel;
	private AnimatedImageView mBatteryView;
	private TextView mBatteryValue;

	private RelativeLayout mCaptionPannel;
	private View mInnerCaptionPannel;
	private TextView mCaption;
	private TextView mCaptionOut;
	private TextView mCaption2;
	private TextView mCaption2Out;
	private View mCaptionpanelRight;
	private TextView mInfo;
	private TextView mTitle;
	private TextView mTime;
	private View mListPannel;

	private SeekBar mProgress;
	private SeekBar mProgressforList;
	private TextView mEndTime;
	private TextView mCurrentTime;
	private ListView mlv;
	private CheckBox mAutoListSync;

	private View mSeekBarInfoPannel;
	private TextView mSeekBarText;
	private TextView mSeekBarTextSmall;

	private ImageButton mBrightButton;
	private ImageButton mBrightButton2;
	private SeekBar brightnessControl;
	private CheckBox brightnessAuto;
	private View brightnessPanel;

	private ImageButton mVolumeButton;
	private SeekBar volumeControl;
	private TextView mVolumeTitle;
	private View volumePanel;

	private ImageButton mSpeedButton;
	private SeekBar speedControl;
	private TextView mSpeedTitle;
	private View speedPanel;


	private boolean mbForRightHands = false;
	private boolean mbShowList = false;
	private int mShowTime = 3;

	private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			changeDurationDisplay();
		}
	};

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

	private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			hide();
			showBrightnessPanel();
		}
	};

	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setBrightnessMode(isChecked);
		}
	};

	private View.OnClickListener mVolumeListener = new View.OnClickListener() {
		public void onClick(View v) {
			hide();
			showVolumePanel();
		}
	};
	
	private void initControllerView() {
		mVideoArea = findViewById(R.id.videoviewarea);
		mVideoView = (VideoViewEx) findViewById(R.id.surface_view);
		mVideoView.setOnTouchListener(mViewTouchListener);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		// System UI visibility listeners are only registered on Ice Cream Sandwich and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mVideoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // XOR with the last value gives the flags that changed, so only a change of
                    // the navigation flag reacts.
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
			// The seek bars run from 0 to 1000, so they show progress as a fraction of the movie,
			// not in milliseconds.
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
		
		setShowSystemBar(false);
	}
	
	/**
	 * Caption controls are shown and wired only when mSmiExist is true; for right hands the second
	 * list button is used, otherwise the first.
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
	
    private Integer getBookmark() {
		Integer bookmark = null;
		mInternalDB = 1;
		// DATA is preferred as the key; the URI string is used only when DATA is null, and
		// setBookmark uses the same rule so reads and writes match.
		String path = (DATA != null) ? DATA : mUri.toString();
		Util.VideoInfo vinfo = new Util.VideoInfo();
    	if (Util.getVideoInfo(this, path, vinfo)) {
			mCaptionSync = vinfo.sync;
			// The bookmark is used only when it is at least 10 seconds in
			// and, for a known duration, not within the last 10 seconds.
    		int factor = 0;
			// Bookmarks are in milliseconds; with an unknown duration (zero or less) any position
			// from 10000 ms on is resumed.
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
    				// With a known duration, resuming needs a movie of at least 20 s and a
    				// bookmark at least 10 s before the end, e.g. duration 60000 accepts bookmarks
    				// 10000..50000.
    				if (vinfo.duration >= 20000 && vinfo.bookmark <= (vinfo.duration - 10000)) {
		    			factor = 2;
    				} else {
    					factor = -1;
    				}		
    			}
    		}
    		// Any rejected case leaves factor at -1, so null is returned and playback starts from
    		// the beginning.
    		if (factor > 0) {
	    		bookmark = vinfo.bookmark;
	    	}
		} else if (mMovie_ID < 0) {
			setBookmark(0, 0);
		}
		return bookmark;
    }
    
    private void setBookmark(int bookmark, int duration) {
		String path = (DATA != null) ? DATA : mUri.toString();
    	Util.updateVideoInfo(this, path, bookmark, duration, mCaptionSync, TITLE);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Request 5 returns a chosen caption file; request 4 returns a play time, which replaces
		// the resume position only when it is positive.
		case 5:
			if (intent != null) {
				Bundle extras = intent.getExtras();
				setCaptionFile(extras.getString("CAPTION_FILE"));
			}
			break;
			
		case 4:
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
		// Duration is fetched from the player only once and never after an error, since the player
		// may not report it then.
		if (!mWasError && mDuration == 0) {
			mDuration = mVideoView.getDuration();
		}
		if (mDuration > 0) {
			// After an error the player position is not used; the last caption position stands in
			// when it is positive.
			if (mWasError && mLastCaptionPosition > 0) {
				mPositionWhenPaused = mLastCaptionPosition;
			} else {
				mPositionWhenPaused = mVideoView.getCurrentPosition();
				// A zero position with a known caption position is treated as unreliable and
				// replaced by the caption position.
				if (mPositionWhenPaused == 0 && mLastCaptionPosition > 0) {
					mPositionWhenPaused = mLastCaptionPosition;
				}
			}
			// A negative position without an error is taken to mean the end of the movie.
			if (!mWasError && mPositionWhenPaused < 0) {
				mPositionWhenPaused = (int) mDuration;
			}
			// The playing state is captured only once per play cycle; playLastByMessage sets
			// mWasPlayingUsed again after restarting playback.
			if (mWasPlayingUsed) {
				// If a pre-pause already stopped the player, isPlaying would report false, so the
				// state saved at pre-pause is used instead.
				if (mdoPrePaused) {
					mWasPlayingWhenPaused = mWasPlayingWhenPrePaused;
				} else {
					mWasPlayingWhenPaused = mVideoView.isPlaying();
				}
				mWasPlayingUsed = false;
			}
			mdoPrePaused = false;
			// The bookmark is written only after playback has actually started, so a movie closed
			// before starting keeps its old bookmark.
			if (mStartPlay) {
				setBookmark(mPositionWhenPaused, (int)mDuration);
			}
		} else {
			if (mWasPlayingUsed) {
				mWasPlayingWhenPaused = true;
				mWasPlayingUsed = false;
			}
		}
		// Pending messages 5, 2 and 3 are dropped so no resume or caption update runs against a
		// paused player.
		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		// Only a full stop clears every handler message and releases the player; with stopPlayer
		// false the player is kept.
		if (stopPlayer) {
			mHandler.removeMessages(7);
			mHandler.removeCallbacksAndMessages(null);
			mVideoView.stopPlayback();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Message 5 runs playLastByMessage; it is posted only when the window regains focus,
		// playback had started, the activity is not pausing, no retry is pending and a resume
		// position exists.
		if ((focused)
			&& mStartPlay
			&& !mActivityPausing
			&& !mSentPlayMessage
			&& mPositionWhenPaused >= 0
			&& (mPlayingWhenLocked || !mVideoView.isPlaying())) {
			mHandler.sendEmptyMessageDelayed(5, 100);
		}
		super.onWindowFocusChanged(focused);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;

		ShowListPannel(mbShowList);
    }

	private void playLastByMessage() {
		// Cleared first so that onWindowFocusChanged may post message 5 again; it is set again
		// below when a retry is scheduled.
		mSentPlayMessage = false;
		if (hasWindowFocus()) {
			// The URI is set again because a full stop released the player; the seek then restores
			// the saved position.
			if (mPositionWhenPaused >= 0 && !mVideoView.isPlaying()) {
				updateAspect();
				if (mIsYouTube) {
					mVideoView.setVideoURI(mYouTobeUrl);
				} else {
					mVideoView.setVideoURI(mUri);
				}
				seek(mPositionWhenPaused);
				if (mWasPlayingWhenPaused) {
					mVideoView.start();
					// The speed is stored in tenths, so 10 means 1.0x and 15 means 1.5x; setSpeed
					// is only called on Android M and later, where it is available.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& mSpeed != 10) {
						mVideoView.setSpeed((float) (mSpeed / 10.0));
					}
					mStartPlay = true;
					mWasPlayingWhenPaused = false;
				}
				mWasPlayingUsed = true;
				// Reset so the next caption update does not continue from a stale caption index.
				mLastCaptionIndex = -1;
			}
			// Mode 2 restarts the A-B repeat check through message 7, which stop removes on a full
			// stop.
			if (mABRepeatMode == 2) {
				mHandler.sendEmptyMessage(7);
			}
			if (mSmiExist && mShowCaptoin) {
				mHandler.sendEmptyMessage(3);
			}
			
		} else {
			// Retry once the window has focus.
			mSentPlayMessage = true;
			Message msg = mHandler.obtainMessage(5);
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * The player is paused around seekTo and restarted afterwards only if it was playing before;
	 * the captions are cleared because they no longer match the new position.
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
		// Set first so onWindowFocusChanged will not post a resume while the activity is being
		// torn down.
		mActivityPausing = true;
		if (mReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered; it is caught so onPause still finishes.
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
		// When mPlayingWhenLocked is set, the player is not released, so playback can continue
		// while locked.
		stop(mPlayingWhenLocked ? false : true);
		super.onPause();
	}

}
