package com.zaldeno.movieview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bolero.ui.Analytics;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity implements
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG;
	private Uri mUri;
	private boolean mIsYouTube = false;
	private Uri mYouTobeUrl;
    public boolean mUseLastYouTube;
    public boolean mUseLastYouTube3D;
    public int mLastYouTubeResolution;
	private boolean mIsStreaming;
	private long mDuration;
	private boolean mFinishOnCompletion;
	private boolean mSentPlayMessage;
	private boolean mSmiExist;
	private int mPositionWhenPaused = -1;
	private boolean mStartPlay=false;
	private boolean mWasError=false;
	private boolean mPlayingWhenLocked=false;
	private boolean mbForRightHands = false;
	private boolean mbReverseVolume = false;
	private boolean mbUseLongClick = false;
	private boolean mTouchLockStatus = false;
	private boolean mbShowRemain = false;
	private boolean mShowCaptoin = true;
  private boolean mUseRuby;
	private float mCaptionSize = 14;
	private int mCaptionSync = 0;
	private int mCaptionPos = 0;
	private int mCaptionAbove = -1;
	private boolean mbShowList = false;
	private boolean mbAutoSync = false;
	private boolean mbUseRotate= false;
	private boolean mbUseRortrait= false;
	private boolean mbHideNavigation= false;
	private int mRepeatMode = 0;
	private boolean mbAutoPause = false;
	private int mbAspectMode = 0;
	private boolean mbSeekOnDragging = false;
	private boolean mActivityPausing = true;
	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3;
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	private int mTouchSlopVDrag;
	private int mTouchSlopVLDrag;
	private int mTouchSlopHDrag;
	private VideoViewEx mVideoView;
	private TextView mTime, mTitle;
    private TextView mInfo;
	private CaptionManager mSmi;
	private View mBatteryPanel;
	private View mControlPannel;
	private View mProgressView;
	private CheckBox mAutoListSync;
	
    private ImageButton mPauseButton;
    private ImageButton mFfwdButton;
    private ImageButton mRewButton;
    private ImageButton mCaptionListButton;
    private ImageButton mLockButton;
    private ImageButton mMenuButton;
    private ImageButton mVolumeButton;
    private ImageButton mSpeedButton;
    private ImageButton mBrightButton;
    private ImageButton mPauseButton2;
    private ImageButton mFfwdButton2;
    private ImageButton mRewButton2;
    private ImageButton mCaptionListButton2;
    private ImageButton mBrightButton2;
    private ImageButton mDummyButton;
    
    private boolean mShowing;
	private BroadcastReceiver mReceiver = null;
	private BroadcastReceiver mHeadsetPlugReceiver = null;


	@Override
	public void onResume() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String mode = prefs.getString("repeatmode", "0");
		mRepeatMode = Integer.parseInt(mode);

		try {
		// The preference default is "20", but unparsable text falls back to 14, the field's
		// initial value, not to 20.
		mCaptionSize = Float.parseFloat(prefs.getString("caption_size", "20"));
		} catch (java.lang.NumberFormatException e) {
			mCaptionSize = 14;
		}
		// Caption size is applied right after parsing so the change takes effect on return from
		// settings.
		updateCaptionSizeAndColor();
		int pos = 0;
		try {
			pos = Integer.parseInt(prefs.getString("caption_pos", "0"));
		} catch (java.lang.NumberFormatException e) {}

		// The caption panel is repositioned only when the stored position differs from the current
		// one, which avoids needless relayouts on every resume.
		if (pos != mCaptionPos) {
			mCaptionPos = pos;
			setCaptionPanelPos(mCaptionAbove, mCaptionPos);
		}

		boolean swap = prefs.getBoolean("right_handler", false);
		// swapButton updates mbForRightHands itself, so it is called only on an actual change of
		// handedness.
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
		// The caption language can be applied only once a caption manager exists. Otherwise -1 is
		// passed as the selected class index.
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
		// A stored sensitivity of 0 means "use the system default", which is replaced by the
		// scaled touch slop for this display. Unparsable text takes the same path.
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

		setShowSystemBar(mShowing);
		
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter.addDataScheme("file");
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Ejecting file-scheme media stops playback and closes the screen, since the
				// playing file may no longer be readable.
				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
	                stop(true);
	                finish();
	            }
			}
		};
		registerReceiver(mReceiver, iFilter);
		
		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// The headset receiver is created and registered only once, while the field is null, so
		// repeated resumes do not stack duplicate instances.
		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						// A missing "state" extra defaults to 1, so only an explicit unplug (0)
						// pauses playback. Nothing resumes it on plug-in.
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
		// setting. mSentPlayMessage records that message 5 was queued.
		if (mStartPlay && (mPlayingWhenLocked || hasWindowFocus()) && mPositionWhenPaused >=0 && !mVideoView.isPlaying()) {
			mSentPlayMessage = true;
			mHandler.sendEmptyMessage(5);
		}
		// While the progress view is visible, mPlayingChecker is polled 300 ms from now.
		if (mProgressView.isShown()) {
			mHandler.postDelayed(mPlayingChecker, 300);
		}
		setButtonBacklight(false);
		mActivityPausing = false;
		mWasError=false;
	    super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getInstance(this).sendScreenView(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void registeTimeReceiver() {
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		iFilter.addAction(Intent.ACTION_TIME_CHANGED);
		iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, iFilter);

	}
	
	private void unregisteTimeReceiver() {
		// Pending message 8 is removed as well, so no clock refresh arrives after unregistering.
		mHandler.removeMessages(8);
		try {
			unregisterReceiver(mTimeReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG,"IllegalArgumentException" + e.toString());	
        }
	}

	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) { 
			// Every tick or time or timezone change posts message 8 rather than updating views
			// from the receiver.
			mHandler.sendEmptyMessage(8);
		}
	 
	};

	public void show() {
		// mShowTime is in seconds, and show(int) takes milliseconds, so the default 3 becomes 3000
		// ms.
		show(mShowTime * 1000);
	}

	public void show(int timeout) {
		// While the progress view is on screen, the overlay is not shown at all.
		if (mProgressView.isShown()) {
			return;
		}
		mLockButton.setVisibility(View.VISIBLE);
		mVolumeButton.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= 23) {
			mSpeedButton.setVisibility(View.VISIBLE);
		}
		mTime.setVisibility(View.VISIBLE);
		refreshTimeAndDateDisplay();
		mBatteryPanel.setVisibility(View.VISIBLE);
		// Under touch lock, only the top-row items appear. The control panel, title, menu and
		// progress updates stay hidden.
		if (!mTouchLockStatus) {
			setProgress();
			if (mTitle != null) {
				mTitle.setVisibility(View.VISIBLE);
			}
			mMenuButton.setVisibility(View.VISIBLE);
			mControlPannel.setVisibility(View.VISIBLE);
			setCaptionPanelPos(R.id.controlpanel, mCaptionPos);
			updatePausePlay();
			updateInfo(timeout);
			mHandler.sendEmptyMessage(2);
		}
		mShowing = true;
		// Any earlier auto-hide message is dropped first so that only one hide timer runs. A
		// timeout of 0 keeps the overlay up until hide() is called.
		mHandler.removeMessages(1);
		Message msg = mHandler.obtainMessage(1);
		if (timeout != 0) {
			mHandler.sendMessageDelayed(msg, timeout);
		}
		setShowSystemBar(mShowing);
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hide() {
		mLockButton.setVisibility(View.INVISIBLE);
		mVolumeButton.setVisibility(View.INVISIBLE);
		mBatteryPanel.setVisibility(View.GONE);
		mSpeedButton.setVisibility(View.INVISIBLE);
		mTime.setVisibility(View.INVISIBLE);
		// The control panel parts are torn down only if they were showing. The top-row buttons are
		// hidden unconditionally.
		if (mShowing) {
			try {
				mHandler.removeMessages(2);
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
		// While the caption list is open, the system bar is left as it is.
		if (!mbShowList) {
			setShowSystemBar(mShowing);
		}
		closeQuickActionBar();
	}

	// Moves the top-row controls below the status bar.
	private void updateButtonsAtTop() {
		if (Build.VERSION.SDK_INT >= 11) {
			int statusBarHeight = Utils.getStatusBarHeight(getWindow());
			// A status bar height of 0 or less means it could not be read, so 40 is used as the
			// top margin instead.
			if (statusBarHeight <= 0) {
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
	 * Builds system UI flags per API level. On 16 and up, LAYOUT_STABLE is always kept and
	 * navigation is hidden only when the bar should be hidden. On 14–15, flags are either 0 or
	 * hide-navigation plus low profile. Below 14, only low profile is available.
	 */
	private void setShowSystemBar(boolean showSystemBar) {
		if (mDummyButton != null && Build.VERSION.SDK_INT >= 11) {
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (mbHideNavigation) {
				if (Build.VERSION.SDK_INT < 14) {
					flags = (showSystemBar ? 0 : View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else {
					if (Build.VERSION.SDK_INT > 15) {
						flags =(showSystemBar ? flags : flags|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE);
					} else {
						flags =(showSystemBar ? 0 : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			} else {
				// With navigation hiding off, API 15 and below clear all flags, and newer versions
				// keep only LAYOUT_STABLE.
				flags = (Build.VERSION.SDK_INT <= 15) ? 0 : flags;
			}
			mDummyButton.setSystemUiVisibility(flags);
		}
	}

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

    public void onPrepared(MediaPlayer mp) {
    	// The duration is captured once. A nonzero value from an earlier prepare or completion is
    	// kept.
    	if (mVideoView != null && mDuration == 0) {
    		mDuration = mVideoView.getDuration();
    	}
    }

    public boolean onError(MediaPlayer mp, int obj, int arg2) {
    	int resid = 0;
    	Log.i(TAG, "onError("+obj+", "+arg2+")");
    	// mWasError makes repeat mode 1 finish instead of looping a file that just failed.
    	// onResume clears it.
    	mWasError = true;
    	// Code 200 and any streaming error show the progressive-playback message. Everything else
    	// shows the generic error.
    	if (!mIsStreaming && obj != 200) {
            resid = R.string.VideoView_error_text_unknown;
        } else {
        	resid = R.string.VideoView_error_text_invalid_progressive_playback;
        }
        if ( !isFinishing()) {
        	Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
        }
		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		// This clears every pending message and callback on the handler, including the auto-hide
		// and the playing checker, so nothing runs against the failed player.
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
    	return true;
    }

    public void onCompletion(MediaPlayer mp) {
    	if (mDuration == 0 && mVideoView != null) {
    		mDuration = mVideoView.getDuration();
    	}
    	// Repeat mode 1 reloads the same source (the resolved URL for YouTube) and restarts from
    	// 0.
    	if (mRepeatMode == 1) {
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
    		// Modes above 1 broadcast a play-next request carrying the mode before closing.
    		if (mRepeatMode > 1) {
    			notifyChange("com.zaldeno.movieview.playnext", mRepeatMode, false);
    		}
    		finish();
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// These keys are consumed on key down and acted on in onKeyUp, so a single press triggers
		// exactly one action.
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
		// The menu opens on key down, and the key never reaches the default handling.
		case KeyEvent.KEYCODE_MENU:
			popupMenu();
			return true;
		}

		// Under touch lock, all other keys are swallowed and only redisplay the locked overlay.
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

		// Key-up events are swallowed under touch lock as well, matching onKeyDown.
		if (mTouchLockStatus) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

    private void updateInfo(int duration) {
    	if (mInfo != null) {
        	// A positive duration shows the caption sync offset, for example "250 ms", and message
        	// 4 is queued after that many milliseconds. Zero or less hides the text right away.
        	if (duration > 0) {
        		mInfo.setVisibility(View.VISIBLE);
        		mInfo.setText(mCaptionSync + " ms");
        		mInfo.invalidate();
                Message msg = mHandler.obtainMessage(4);
        		mHandler.sendMessageDelayed(msg, duration);
        	} else {
        		mInfo.setVisibility(View.INVISIBLE);
        		mInfo.setText("");
        		mInfo.invalidate();
        	}
    	}
    }

    /**
     * Right-hand mode mirrors the top row. The volume button moves left, the lock button moves
     * right, and the time and info labels are re-anchored beside them. The control buttons switch
     * to the second set.
     */
    private void swapButton(boolean swap) {
    	mbForRightHands = swap;
    	if (swap) {
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
        	// A value of 0 clears an alignment rule, and 1 sets it, so each side is cleared before
        	// the opposite one is applied.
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
            // The caption-list button is shown only when a caption file exists. In the other
            // branch it is just hidden.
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
	
}
