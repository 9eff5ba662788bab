package com.zaldeno.movieview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener{

	private ImageButton mLockButton;
	private ImageButton mABRepeatButton;
	private ImageButton mABRepeatButtonforList;
	private ImageButton mAspectButton;
	private SeekBar mProgress;
	private SeekBar mProgressforList;
	private TextView mEndTime, mCurrentTime;
	private String DATA = null;
	private VideoViewEx mVideoView;

    private boolean   mDragging;
    private long      mDuration;
    private boolean   mShowCaptoin = true;
    private int       mLastCaptionIndex = -1;
    private int       mLastCaptionPosition = -1;
    // for cancel long press
    private boolean   mHasPerformedLongPress;
    private CheckForLongPress mPendingCheckForLongPress;
    // for vertical drag
	private int       mIsVerticalDrag;
    private int       mTouchSlopVDrag;
    private int       mTouchSlopVLDrag; //LeftDrag
    private int       mTouchSlopHDrag;
	private int       mDragStartValue;
    private boolean   mbShowRemain = false;
	private int       mInternalDB;
	private int       mLongClickMethod = 1;
	private int       mABRepeatMode = 0; //a,b repeat
	private int       mABRepeatStart = -1;
	private int       mABRepeatEnd = -1;
	private int       mbAspectMode = 0;

	// delimiters for splitting a caption into words
	private static String TOKENSTRING;
	String TITLE = null;
	private CaptionManager mSmi;
    private int mMovie_ID = -1;

	// seek control
	private boolean   mSentPlayMessage;
	private int  mPositionWhenPaused = -1;
	private boolean   mWasPlayingWhenPaused = false;
	private boolean   mStartPlay = false;
	private boolean   mWasPlayingWhenPrePaused = false;
	private boolean   mdoPrePaused = false;
	private String    mLastPlayFile = null;
	private int       mSkipTime = 20; // s, for drag
	private boolean   mTouchLockStatus = false;

    private DateFormat mTimeFormat;
	private TextView  mTime;
    private int       mVDragMethod = 0; // 1:Volume,2:Bright,5:Seek,6:Play/Pause,7:Dictionary
    private int       mVLeftDragMethod = 0; // 1:Volume,2:Bright,5:Seek,6:Play/Pause,7:Dictionary
    private int       mHDragMethod = 0; // 1:Volume,2:Bright,5:Seek,6:Play/Pause,7:Dictionary

    // for system control
    private int       mbrightness = 100; //0-100
    private SeekBar   brightnessControl;
    private int       mVolume = 10;
    private int       mVolumeMax = 10;
    private SeekBar   volumeControl;

	private CaptionListAdapter mListAdapter;


	class CheckForLongPress implements Runnable {
		public void run() {
			if (performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
	}

	private void resumePlay(int pos) {
		// Before playback has first started the seek is deferred: the position is handed to the
		// handler via message 5 instead of seeking the view directly.
		if(mStartPlay){
			seek(pos);
			mVideoView.start();
		}else{
			mPositionWhenPaused = pos;
			mSentPlayMessage = true;
			mWasPlayingWhenPaused = true;
			mHandler.sendEmptyMessage(5);
		}
		// check A-B Repeat state
		// if AB repeat, load state.
		SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(this);
		int abRepeatMode = settings.getInt("abrepeatmode", 0);
		// A saved loop is restored only when the last played file equals the current one and both
		// points are valid; otherwise any saved repeat state is cleared.
		if(abRepeatMode == 2){
			if(mLastPlayFile != null && mLastPlayFile.equals(DATA)){
				mABRepeatStart = settings.getInt("abrepeatmode_a", -1);
				mABRepeatEnd = settings.getInt("abrepeatmode_b", -1);
				if(mABRepeatStart >= 0 && mABRepeatEnd > 0){
					mABRepeatMode = abRepeatMode;
					updateABRepeatByPosition(2, mABRepeatEnd);
				}
			}else{
				updateABRepeatByPosition(0, 0);
			}
		}
    }
    /**
     * The position is kept so the word lookup and bookmark refer to the caption shown at pause
     * time.
     */
    private void doPause(){
		mLastCaptionPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mHandler.removeMessages(3);
		updatePausePlay();
    }
    private void doPlay(){
		mVideoView.start();
		mStartPlay = true;
		mHandler.sendEmptyMessage(3);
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
		// Mode 4 (32:9) also turns on the second caption area; every other mode turns it off.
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
	protected void onABRepeatByCaption(int index){
		if(mSmi != null){
			CaptionItem item;
			int sec;
			int nextsec = -1;
			int lastsec;

			item = mSmi.getCaptionByIndex(index);
			// Captions sharing one sync time belong to the same cue, so the end point is the sync
			// of the first later caption with a different time.
			lastsec = sec = (int)item.mSync;
			if(mABRepeatMode == 1){
				// 如果是第一个字幕要找它的结束字幕的最后时间
				while(true){
					// 找到结束point
					index++;
					item = mSmi.getCaptionByIndex(index);
					if(item == null) break;
					nextsec = (int)item.mSync;
					if(lastsec != nextsec) break;
				}
				// With no later caption the end defaults to 10 s after the start, clamped to the
				// duration, e.g. start 95000 in a 100000 ms file gives B = 100000.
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
				// When A is not yet set, this caption's start becomes the next point, so one tap
				// sets A and the next sets B.
				nextsec = sec;
			}
			updateABRepeatByPosition(mABRepeatMode+1, nextsec);
        }
	}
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

			// Sets A to the caption start and B to the next caption's start in one go, looping
			// just this caption.
			seek(sec);
			updateABRepeatByPosition(1, sec); // A
			updateABRepeatByPosition(2, nextsec); // B
        }
	}
	private void onLaunchBookmark() {
		mdoPrePaused = true;
		// Playback is paused only if it was running; the flag lets the dialog or bookmark return
		// resume it afterwards.
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if(mWasPlayingWhenPrePaused){
			doPauseResume();
		}

		Intent intent = new Intent(MovieView.this, BookMark.class);
		intent.putExtra("isinternaldb", mInternalDB);
	    intent.putExtra("movie_id", mMovie_ID);
		intent.putExtra("playtime", mVideoView.getCurrentPosition());
		// Index 0 is skipped here as it is in onDictionaryByLastCaption, so only a caption at
		// index 1 or above is attached.
		if(mSmi != null && mLastCaptionIndex > 0){
			String s = mSmi.getCaption(mLastCaptionIndex);
			if(s != null){
			    intent.putExtra("desc", s);
			}
		}
		startActivityForResult(intent,4);
	}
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
	private void showWordDialog(final String orgStr, final long pos){
		final ArrayList<CharSequence> arrayString = new ArrayList<CharSequence>();
		if(orgStr != null){
			// 去除所有的HTML中的Tag
			String modStr = orgStr.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", " ");

			StringTokenizer st = new StringTokenizer(modStr, TOKENSTRING);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				// Duplicates are dropped so each word appears once in the list, in first-seen
				// order.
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
								// Picking a word resumes play first, then opens the dictionary;
								// the word goes into the wordbook only when the dictionary was
								// opened.
								if(mWasPlayingWhenPrePaused){
									// resume playback paused for the dialog
									doPlay();
									mWasPlayingWhenPrePaused =false;
									mdoPrePaused = false;
								}
								CharSequence word = arrayString.get(item);
								if(word != null && word.length()>0){
				                  if(word != null && word.length()>0){
				                    if(Utils.showDictionary(MovieView.this, word.toString())){
										// A negative movie id means no record exists yet, so one
										// is looked up before adding the word.
										if(mMovie_ID < 0){
					                    	getBookmark();
				                        }
				                        Utils.AddWordToWordbook(MovieView.this, mMovie_ID, word.toString(), orgStr, pos);
				                    }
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
    /**
     * True only when every character is a Java identifier part; an empty string yields true.
     */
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
    private void updateABRepeat(int ab){
		updateABRepeatByPosition(ab, mVideoView.getCurrentPosition());
    }
	private void updateABRepeatByPosition(int ab, int pos) {
		SharedPreferences.Editor editor = 
			PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("abrepeatmode", ab);
		if(ab == 1){
			mABRepeatMode = 1;
			mABRepeatStart = pos;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_a);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_a);
		}else if(ab == 2){
			mABRepeatMode = 2;
			mABRepeatEnd = pos;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_ab);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_ab);
			// If B is set before A, the two are swapped so the repeat range always runs from the
			// lower to the higher position.
			if(mABRepeatEnd < mABRepeatStart){
				mABRepeatEnd = mABRepeatStart;
				mABRepeatStart = pos;
            }
			mHandler.sendEmptyMessage(7);

			//Updata A-B Repeat State
			mListAdapter.notifyDataSetInvalidated();
		}else{ // none
			mHandler.removeMessages(7);

			//Updata A-B Repeat State
			mListAdapter.notifyDataSetInvalidated();

			mABRepeatMode = 0;
			mABRepeatStart = -1;
			mABRepeatEnd = -1;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_none);
			mABRepeatButtonforList.setImageResource(R.drawable.ic_media_repeat_none);
        }
		// The A and B points and the mode are saved every time so resumePlay can restore the loop
		// for the same file; in mode 0 both are written as -1.
		editor.putInt("abrepeatmode_a", mABRepeatStart);
		editor.putInt("abrepeatmode_b", mABRepeatEnd);
		editor.putBoolean("caption_show", mShowCaptoin);
		editor.commit();
    }
	private void checkABRepeat(){
		Message msg = mHandler.obtainMessage(7);
		if(mVideoView.isPlaying()){
			// Polls every 500 ms while playing; once position reaches B it jumps back to A, so the
			// loop overshoots B by at most one poll interval. While paused it only re-checks every
			// 2000 ms.
			if(mVideoView.getCurrentPosition() >= mABRepeatEnd){
				seek(mABRepeatStart);
            }
			mHandler.sendMessageDelayed(msg, 500);
		} else {
			mHandler.sendMessageDelayed(msg, 2000);
        }
    }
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
            // Buffer percent is 0..100, so times 10 maps it onto the same 0..1000 scale as the
            // main progress.
            mProgress.setSecondaryProgress(percent * 10);
            mProgressforList.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null){
            if (mbShowRemain) {
                mEndTime.setTextColor(getResources().getColor(R.color.text_lightblue));
                if (mDuration > 0) {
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
	 * Clears the flag and schedules the long-press action after the system long-press timeout plus
	 * the given offset; removeLongPressCallback cancels it if the touch ends first.
	 */
	private void postCheckForLongClick(int delayOffset) {
		mHasPerformedLongPress = false;

		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		mHandler.postDelayed(mPendingCheckForLongPress,
							 ViewConfiguration.getLongPressTimeout() + delayOffset);
	}

	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	/**
	 * Method 1 opens the word list, falling back to toggling the control bar when there is no
	 * caption; unknown methods return false.
	 */
	public boolean performLongClick() {
		if (mLongClickMethod == 1) { //word lookup
			if(!onDictionaryByLastCaption()){
				onoffControlBar();
			}
			return true;

		} else if (mLongClickMethod == 2) { //pause/resume
			doPauseResume();
			return true;

		} else if (mLongClickMethod == 3) { //lock
			doLockUnlock(true);
			return true;
		}

		return false;
	}
	private void dragStart(int mode) {  // Volume, Bright, Jump
		if(mode == 1){ //Volume
			mDragStartValue = mVolume;
			showVolumePanel();
		} else if (mode == 2) { //Bright
			mDragStartValue = mbrightness;
			showBrightnessPanel();
		} else if (mode == 5) { //Jump
			doSeekStart(false);
		}
	}
	private void vDragStart(int mode) {
		// Mode 1 is right vertical, 2 left vertical and 3 horizontal drag, each mapped to its own
		// configured action.
		mIsVerticalDrag = mode;
		if(mIsVerticalDrag == 1){
			dragStart(mVDragMethod);
		} else if (mIsVerticalDrag == 2) {
			dragStart(mVLeftDragMethod);
		} else if (mIsVerticalDrag == 3) {
			dragStart(mHDragMethod);
		}
	}
	// change system status, update slide bar
	private void dragging(int mode, int over, int up) {
        if (mode == 1){
            // Each step of "over" moves volume by 1, clamped to 0..mVolumeMax; the system is only
            // touched when the value changes.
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
        } else if (mode == 2){
            // Brightness moves 5 per step within 0..100, e.g. start 50 and 3 steps up gives 65.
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
        } else if (mode == 5){ //Jump
            mDuration = mVideoView.getDuration();
            long pos = mVideoView.getCurrentPosition();
            if (up > 0) {
                // Each step skips mSkipTime seconds, e.g. 2 steps at 20 s gives 40000 ms; the
                // result is clamped to 0..duration.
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
	private void vDragging(int dirX, int dirY, int walkwayX, int walkwayY) {
		if(mIsVerticalDrag == 1){
			// calculate diff
			int over = walkwayY / mTouchSlopVDrag;
			// dragging
			dragging(mVDragMethod, over , dirY);
		}else if (mIsVerticalDrag == 2){
			// calculate diff
			int over = walkwayY / mTouchSlopVLDrag;
			// dragging
			dragging(mVLeftDragMethod, over , dirY);
		}else if (mIsVerticalDrag == 3){
			// calculate diff
			int over = walkwayX / mTouchSlopHDrag;
			// dragging
			dragging(mHDragMethod, over , -dirX); // horizontal direction is inverted
		}
	}
	// touch end
	private boolean dragEnd(int mode) {
		boolean ret = false;
		if(mode == 1){
			hideVolumePanel();
		} else if (mode == 2) {
			hideBrightnessPanel();
		} else if (mode == 5) { //Jump
			doSeekEnd(false);
		} else if (mode == 6) {
			doPauseResume();
		} else if (mode == 7) { //word lookup
			if(!onDictionaryByLastCaption()){
				onoffControlBar();
			}
		}else{
			// Unknown modes return false so the caller can treat the touch as unhandled.
			return ret;
		}
		ret = true;
		return ret;
	}
}
