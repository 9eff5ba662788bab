package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.bolero.ui.ActionItem;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;

public class MovieView extends Activity
	implements
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private VideoViewEx mVideoView;

	private SeekBar brightnessControl;

	private TextView mCurrentTime;
	private TextView mSeekBarText;
	private TextView mSeekBarTextSmall;

	private boolean mDragging;
	private boolean mWasPlayDragging;
	private boolean mShowing = false;
	private boolean mShowingBright = false;
	private int mIsVerticalDrag;
	
	private ImageButton mMenuButton;
	
	private QuickAction mQuickAction;
	private QuickActionVertical mQuickActionMenu;
	
	private long mDuration;
	private boolean mSmiExist;		// exist smi file
	
	private View mSeekBarInfoPannel;
	
	private CaptionManager mSmi;
	private ListView mlv;

	private int mPositionWhenPaused = -1;
	private boolean mStartPlay = false;
	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;
	private boolean mbRestartPlay = true;
	private boolean mTouchLockStatus = false;
	
	private boolean mShowCaptoin = true;
	private int mCaptionSync = 0;
	private int mLastCaptionIndex = -1;
	private boolean mbSyncCapList = false;
	private boolean mbShowList = false;		// show caption list.
	private boolean mbAutoSync = false;

	private int mABRepeatMode = 0;
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;

	private boolean mbAutoPause = false;
	private boolean mbSeekOnDragging = false;
	private boolean mActivityPausing = true;

	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;

	private long mSeekStartPos = -1;
	private long mSeekPos = -1;

	private float mLastMotionX = 0.0f;
	private float mLastMotionY = 0.0f;

	private int mTouchSlopVDrag;
	private int mTouchSlopVLDrag;
	private int mTouchSlopHDrag;
	
	private int mbrightness = 100;

	private View		brightnessPanel;
	
	// Returns true when the drag was consumed (by dragEnd or by a skip / caption sync action)
	private boolean vDragEnd(boolean bApply, int x, int y) {
		boolean ret = false;
		// mIsVerticalDrag selects the gesture: 1 is a vertical drag, 2 a vertical drag at the
		// left, 3 a horizontal drag. Each maps to its own method setting and slop threshold.
		if (mIsVerticalDrag == 1) {
			// dragEnd gets the first chance to consume the gesture; methods 3 (skip) and 4
			// (caption sync) are handled here only when it returns false.
			ret = dragEnd(mVDragMethod); 
			if (ret == false) {
				if (mVDragMethod == 3) {		// skip
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						// The movement must reach the slop and be mostly vertical, so diagonal
						// swipes and short taps do not trigger a skip. Upward motion (deltaY > 0)
						// skips forward.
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
				else if (mVDragMethod == 4) {		// caption sync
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
		else if (mIsVerticalDrag == 2) {		// left position vertical drag
			ret = dragEnd(mVLeftDragMethod); 
			if (ret == false) {
				if (mVLeftDragMethod == 3) {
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
				else if (mVLeftDragMethod == 4) {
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
		else if (mIsVerticalDrag == 3) {		// horizontal drag
			ret = dragEnd(mHDragMethod); 
			if (ret == false) {
				if (mHDragMethod == 3) {
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						// For horizontal drags the sign is reversed relative to vertical: deltaX >
						// 0 means the finger moved left, which rewinds.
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
				else if (mHDragMethod == 4) {
					if(bApply) {
			        	int deltaX = (int) (mLastMotionX - x);
				        int deltaY = (int) (mLastMotionY - y);
				        int absDeltaX = Math.abs(deltaX);
				        int absDeltaY = Math.abs(deltaY);
						if(absDeltaX >= mTouchSlopHDrag && absDeltaX > absDeltaY) {
					        // Moving left lowers the caption offset and moving right raises it,
					        // mirroring the rewind and forward directions above.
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
		// Reset on every exit path so the next touch starts without a gesture mode.
		mIsVerticalDrag = 0;	// reset to 0 when drag end
		return ret;
	}
	
	private void onoffControlBar() {
		if(mbShowList) {
			ShowListPannel(false);
		}
		else {
			if(mShowing) {
				hide();
			}
			else {
				// Auto-pause applies only when touch lock is off, so a locked screen never pauses
				// playback just by showing the bar.
				if(mbAutoPause && mTouchLockStatus == false && mVideoView.isPlaying())
					mVideoView.pause();	
				show(mShowTime * 1000);
			}
		}			
	}

	private void doRew() {
		// Caption skipping is used only when a caption file exists and mSkipMethod is 1; otherwise
		// skipping is time based.
		if(mSmiExist && mSkipMethod == 1)		// skip by caption
			movePositionByCaption(false);
		else {
			// mSkipTime is in seconds; with the default 20 this seeks 20000 ms back from the
			// current position.
			seek(mVideoView.getCurrentPosition() - mSkipTime * 1000);
			setProgress();
		}
		updateCaption(true);
	}

	private void doFwd() {
		if(mSmiExist && mSkipMethod == 1)		// skip by caption
			movePositionByCaption(true);
		else {
			seek(mVideoView.getCurrentPosition() + mSkipTime * 1000);
			setProgress();
		}
		updateCaption(true);
	}

	private void doUpdateCaptionSync(boolean bIncrease) {
		// The offset moves in steps of 500 ms; two decreases from 0 give -1000.
		if(bIncrease)
			mCaptionSync += 500;
		else {
			// On a decrease the caption state is reset first, so captions already passed under the
			// old offset can be shown again.
			if(mSmi != null)
				mSmi.resetCaption();
			mCaptionSync -= 500;
		}
		updateCaption(true);
		show(mShowTime * 1000);
	}

	protected void notifyChange(String tag, int width, boolean bMessage) {
		Util.notifyChange(this, tag, width, bMessage);
	}

	private void doLockUnlock(boolean bSound) {
		mTouchLockStatus = !mTouchLockStatus;
		updateLockButton();
        if(mTouchLockStatus) {
        	boolean bNeedPlay = false;

        	// Locking always leaves the video playing: a paused video is resumed through
        	// doPauseResume.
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

		// The lock state is persisted with commit() on every toggle.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("touch_lock", mTouchLockStatus).commit();
	}
	
	private void doSeekStart(boolean bNoTimeout) {
		if(mbShowList == false) {
			if(bNoTimeout)
				show(3600000);
			mSeekBarInfoPannel.setVisibility(View.VISIBLE);
		}
		mDragging = true;
		// Messages 2 and 3 are dropped so periodic progress and caption refreshes do not overwrite
		// the position being dragged.
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);

		if( mbSeekOnDragging == false ) {
			// We by default stop the video when the slider is dragged
			mWasPlayDragging = mVideoView.isPlaying();
			if(mWasPlayDragging) {
				mVideoView.pause();		// Just pause the video here
			}
		}
		mSeekStartPos = mVideoView.getCurrentPosition();
		// -1 marks that no position was chosen yet; doSeekEnd skips the seek if the slider was
		// never moved.
		mSeekPos = -1;
	}
	
	protected void popupMenu() {
		popupMenu(mMenuButton);
	}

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

        mHandler.removeMessages(1);
        Message msg = mHandler.obtainMessage(1);
        if (mShowTime != 0)
            mHandler.sendMessageDelayed(msg, mShowTime * 1000);
	}

	protected void onLaunchWordbook() {
		Intent i = new Intent(this, WordBook.class);
		startActivity(i);
	}
	
	private void closeRequestQuickActionBar() {
		// From SDK 11 the popups are closed right away; older versions post message 11 with a 50
		// ms delay.
		if(Build.VERSION.SDK_INT >= 11 )
			closeQuickActionBar();
		else {
        	mHandler.sendEmptyMessageDelayed(11, 50);
		}
	}
	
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

		updateCaption(true, (int) newPosition);
	}
	
	private void doSeekEnd(boolean bRemoveTimeout) {
		if(mSeekPos >= 0) {
			seek((int) mSeekPos);
			if(mbShowList)
				mbSyncCapList = true;
		}
		// Playback resumes only if this drag paused it; in seek-on-drag mode it was never paused.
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
		mHandler.sendEmptyMessage(2);

		if(mSmiExist) {
			if(mShowCaptoin || mbShowList)
				mHandler.sendEmptyMessage(3);
		}
	}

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
	
	protected void onSeekByCaption(int position) {
		if(mSmi == null)
			return;
		
		CaptionItem captionItem = (CaptionItem) mSmi.getCaptionByIndex(position);
		if (captionItem != null) {
			seek((int)captionItem.mSync);
			setProgress();
			// Seeking to a caption outside the active A-B range turns A-B repeat off.
			if(mABRepeatMode == 2 && 
				((int)captionItem.mSync < mABRepeatStart ||
					(int)captionItem.mSync > mABRepeatEnd)) {
				updateABRepeat(0);
			}
		}
	}
	
	boolean canHandleEvent() {
		return !mActivityPausing;
	}
	
	protected void showQucikActionBar(View view, final int position) {
        mbRestartPlay = true;
        mdoPrePaused = true;
        // Playback is paused while the caption menu is open; the dismiss listener resumes it only
        // if it was playing and no action cleared mbRestartPlay.
        mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if(mWasPlayingWhenPrePaused)
        	doPauseResume();

        mPositionWhenPaused = mVideoView.getCurrentPosition();
        // The duration is fetched only once; 0 means it was not read yet.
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
	        	mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

        ActionItem repeatItem	= new ActionItem();
        repeatItem.setTitle(resource.getString(R.string.caption_context_menu_repeat));
        repeatItem.setIcon(resource.getDrawable(R.drawable.refresh));
        repeatItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRepeatByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});
        
        ActionItem abRepeatItem	= new ActionItem();
        if(mABRepeatMode ==  1) {
	        abRepeatItem.setTitle(resource.getString(R.string.caption_context_menu_abrepeat_a));
	        abRepeatItem.setIcon(resource.getDrawable(R.drawable.ic_media_repeat_a));
        }
        else if (mABRepeatMode ==  2) {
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
	        	mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

        ActionItem bookmarkItem	= new ActionItem();
        bookmarkItem.setTitle(resource.getString(R.string.caption_context_menu_bookmark));
        bookmarkItem.setIcon(resource.getDrawable(R.drawable.green_flag));
        bookmarkItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBookmarkByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

        ActionItem dicItem	= new ActionItem();
        dicItem.setTitle(resource.getString(R.string.caption_context_menu_dictionary));
        dicItem.setIcon(resource.getDrawable(R.drawable.dic));
        dicItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dictionary and share open other screens, so playback is not resumed when the
				// popup closes.
				mbRestartPlay = false;
				onDictionaryByCaption(position);
	        	mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

		ActionItem shareItem = new ActionItem();
		shareItem.setTitle(resource.getString(R.string.share));
		shareItem.setIcon(resource.getDrawable(android.R.drawable.ic_menu_share));
		shareItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mbRestartPlay = false;
				onShareByCaption(position);
				mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

        mQuickAction.addActionItem(nextItem);
        mQuickAction.addActionItem(repeatItem);
        mQuickAction.addActionItem(abRepeatItem);
		// The share item is added only when a caption file exists.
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
	
	private void readLastBrightness() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean auto_brightness = mPrefs.getBoolean("auto_brightness", false);
		// Defaults to 100 when nothing was saved; setBrightness clamps any stored value to
		// 10..100.
		mbrightness = mPrefs.getInt("brightness", 100);
		
		setBrightnessMode(auto_brightness);
	}
	
	private void showBrightnessPanel() {
        hideVolumePanel();
        hideSpeedPanel();
        // The animation and timer run only on the hidden-to-shown transition, so repeated calls
        // while visible do not restart the slide-in.
        if(mShowingBright == false) {
        	mShowingBright = true;
            Animation slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            brightnessControl.setProgress(mbrightness);
        	brightnessPanel.setVisibility(View.VISIBLE);
        	brightnessPanel.startAnimation(slideInLeftAnimation);
    		// Removing message 9 before resending keeps a single pending auto-hide, 4000 ms after
    		// the panel opens.
    		Message msg = mHandler.obtainMessage(9);
    		mHandler.removeMessages(9);
    		mHandler.sendMessageDelayed(msg, 4000);
        }
	}
	
	private void setBrightness(int brightness) {
		if(brightness < 10)
			brightness = 10;
		else if(brightness > 100)
			brightness = 100;
		mbrightness = brightness;
		
		// Clamped to 10..100 so the window is never set fully dark; e.g. 50 becomes
		// screenBrightness 0.5f, 5 becomes 0.1f.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = mbrightness / 100.0f;
		// Sets bit 0x80 in the window flags before the attributes are applied.
		lp.flags |= 0x80;
		// Below SDK 8 the buttonBrightness field is reached by reflection, so a missing field only
		// prints a stack trace instead of failing the brightness change.
		if (Build.VERSION.SDK_INT < 8) {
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
		Message msg = mHandler.obtainMessage(9);
		mHandler.removeMessages(9);
		mHandler.sendMessageDelayed(msg, 4000);
	}
	
	private void hideBrightnessPanel() {
		if(mShowingBright) {
			mShowingBright = false;
			// The slider value, not mbrightness, is what gets persisted, so the stored value
			// always matches what the panel last showed.
			mbrightness = brightnessControl.getProgress();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("brightness", mbrightness).commit();

			Animation slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	        brightnessPanel.startAnimation(slideOutRight);
	        // Visibility is set to GONE right after the slide-out starts; the pending hide message
	        // is dropped because the panel is already closed.
	        brightnessPanel.setVisibility(View.GONE);
	        
	        mHandler.removeMessages(9);
		}
	}
}
