package com.zaldeno.movieview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG;

	public int mLastYouTubeResolution;

	public boolean mUseLastYouTube, mUseLastYouTube3D;

	private boolean mIsYouTube = false;

	private int mVolumeMax = 10;

	private VideoViewEx mVideoView;

	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;

	private TextView mCaption;

	private CaptionManager mSmi;

	private boolean mSmiExist;

	private boolean mHasPerformedLongPress;

	private String DATA = null;
	String TITLE = null;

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
			try {
				// Every failure, including running out of memory while parsing, yields null, and
				// onPostExecute treats null as an error.
				DownloadUrlParser.YouTubePlayInfo playInfo = DownloadUrlParser.ParseDownloadURL(params[0]);
				return playInfo;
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
		protected void onPostExecute(final DownloadUrlParser.YouTubePlayInfo result) {
			boolean bError = true;
			if (result != null) {
				bError = false;
				final DownloadUrlParser.YouTubePlayInfo playInfo = result;
				int count = playInfo.urlList.size();
				if (count == 1) {
					playYouTube(playInfo.title, playInfo.urlList.get(0), true);
				} else if (count > 1) {
					String[] items = new String[count];
					int found = -1, found3D = -1;
					for (int i = 0; i < count; i++) {
						DownloadUrlParser.YouTubePlayUrl temp = playInfo.urlList.get(i);
						items[i] = temp.resolution;
						// Only runs when a remembered resolution exists. The first entry in list
						// order whose size is at or below it is taken, tracked apart for 2D and 3D
						// streams.
						if (mUseLastYouTube && mLastYouTubeResolution > 0) {
							if (found == -1 && temp.widthXheight <= mLastYouTubeResolution && !temp.b3D) {
								found = i;
							}
							if (found3D == -1 && temp.widthXheight <= mLastYouTubeResolution && temp.b3D) {
								found3D = i;
							}
						}
					}
					if (mUseLastYouTube && mLastYouTubeResolution > 0) {
						// A 3D match wins only when 3D is preferred; otherwise, or with no 3D
						// match, the 2D match is used.
						if (mUseLastYouTube3D && found3D != -1) {
							found = found3D;
						}
						if (found != -1) {
							playYouTube(playInfo.title, playInfo.urlList.get(found), false);
							return;
						}
					}

					// A list dialog is only shown while the activity is not finishing, since
					// building a dialog on a finishing activity would fail.
					if (!isFinishing()) {
						LayoutInflater inflater = LayoutInflater.from(MovieView.this);
						View v = inflater.inflate(R.layout.notshowagain, null);
						final CheckBox dontShowAgain = (CheckBox) v.findViewById(R.id.skip);

						new AlertDialog.Builder(MovieView.this).setTitle(playInfo.title).setView(v)
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Ticking the box makes later loads skip this dialog and
										// use the remembered resolution.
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
			// This path runs on a null result and also when the list is empty. It falls back to
			// the YouTube app by video id, and shows an error dialog only if no id is found or
			// that app is missing.
			if (bError) {
				String vid = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
				bError = true;
				if (vid != null) {
					try {
						Uri uri = Uri.parse("vnd.youtube:" + vid);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setPackage("com.google.android.youtube");
						startActivity(intent);
						// The activity finishes only after the external app has been started
						// without an exception.
						finish();
						bError = false;
					} catch (ActivityNotFoundException ex) {
						Log.d(TAG, ex.getMessage());
					}
				}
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
					// In mode 2 an indicator marks captions whose sync time is in [start, end);
					// the end is exclusive.
					if (mABRepeatMode == 2) {
						if (item.mSync >= mABRepeatStart && item.mSync < mABRepeatEnd) {
							holder.indicator.setVisibility(View.VISIBLE);
						} else {
							holder.indicator.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.indicator.setVisibility(View.INVISIBLE);
					}

					// The color is reset on every bind, because recycled rows would otherwise keep
					// the highlight of the current caption.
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

	private AudioManager mAudioManager = null;
	private boolean mbReverseVolume = false;
	private boolean mbAutoBrightness = false;

	private CheckBox brightnessAuto;
	private View volumePanel;
	private TextView mVolumeTitle;
	private SeekBar volumeControl;
	private View speedPanel;
	private TextView mSpeedTitle;
	private SeekBar speedControl;
	private int mSpeed = 10; // 1.0
	private int mSpeedMax = 20;
	private boolean mShowingSpeed = false;
	private int mCheckLoacal = 0;

	private int mLastCaptionIndex = -1;

	private boolean mbAutoSync = false;
	private int mABRepeatMode = 0;
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;
	private int mbrightness = 100;
	private int mVolume = 10;
	private boolean mShowingVolume = false;

	class SmiParseThread implements Runnable {
		private String mCaptionFile;

		public SmiParseThread(String captionFile) {
			mCaptionFile = captionFile;
		}

		@Override
		public void run() {
			if (mSmi != null) {
				// Message 3 goes out only when a caption file exists, before parsing. Message 6 is
				// always sent at the end, even when there is no manager or parsing fails.
				mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile) > 0);
				if (mSmiExist) {
					mHandler.sendEmptyMessage(3);
					// A parse result of zero or less counts as no captions.
					if (mSmi.parse(mCheckLoacal) <= 0) {
						mSmiExist = false;
					}
				}
			}
			mHandler.sendEmptyMessage(6);
		}

	}

	/** caption end process finished */
	private boolean mSmiDecodeEnd;

	private Uri mUri;

	private void setBrightnessMode(boolean value) {
		// The setting is written only when the value changes, so repeated calls do not rewrite
		// preferences.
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
				// A brightness of -1 returns the window to the system brightness. Message 9 is
				// scheduled four seconds later, replacing any pending one.
				attr.screenBrightness = -1;
				attr.flags |= 0x00000080;
				getWindow().setAttributes(attr);

				Message msg = mHandler.obtainMessage(9);
				mHandler.removeMessages(9);
				mHandler.sendMessageDelayed(msg, 4000);
			}
		}
	}

	private void readLastVolume() {

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (volumeControl != null && mAudioManager != null) {
			// The seek bar range follows the music stream maximum of the device, replacing the
			// default of 10.
			mVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeControl.setMax(mVolumeMax);
		}

		if (mVolumeTitle != null) {

			String volume = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(volume, mVolume));
		}

	}

	private void showVolumePanel() {
		hideBrightnessPanel();
		hideSpeedPanel();
		if (!mShowingVolume) {
			mShowingVolume = true;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

			volumeControl.setProgress(mVolume);
			volumePanel.setVisibility(View.VISIBLE);
			volumePanel.startAnimation(animation);
			Message msg = mHandler.obtainMessage(10);
			// Removing the pending hide message first keeps just one timer, so the panel hides
			// three seconds after the last change.
			mHandler.removeMessages(10);
			mHandler.sendMessageDelayed(msg, 3000);
		}
	}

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

		Message msg = mHandler.obtainMessage(10);
		mHandler.removeMessages(10);
		mHandler.sendMessageDelayed(msg, 3000);
	}

	private void controlVolume(boolean upDown) {
		// With reverse volume on, an up press lowers the volume and a down press raises it.
		if (mbReverseVolume ? !upDown : upDown) {
			mVolume++;
		} else {
			mVolume--;
		}
		// The result is clamped to 0..mVolumeMax, so repeated presses at either end leave the
		// volume unchanged.
		if (mVolume < 0) {
			mVolume = 0;
		} else if (mVolume > mVolumeMax) {
			mVolume = mVolumeMax;
		}
		showVolumePanel();
		setVolume(mVolume);
		volumeControl.setProgress(mVolume);
	}

	private void hideVolumePanel() {

		if (mShowingVolume) {
			mShowingVolume = false;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

			volumePanel.startAnimation(animation);
			volumePanel.setVisibility(View.GONE);

			mHandler.removeMessages(10);
		}
	}

	private void showSpeedPanel() {
		hideVolumePanel();
		hideBrightnessPanel();
		if (!mShowingSpeed) {
			mShowingSpeed = true;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

			speedControl.setProgress(mSpeed);
			speedPanel.setVisibility(View.VISIBLE);
			speedPanel.startAnimation(animation);
			Message msg = mHandler.obtainMessage(13);
			mHandler.removeMessages(13);
			mHandler.sendMessageDelayed(msg, 4000);
		}
	}

	private void readLastSpeed() {
		// The player speed is stored as an integer in tenths: a speed of 1.5 becomes 15, which is
		// the seek bar progress.
		mSpeed = (int) (mVideoView.getSpeed() * 10);

		if (speedControl != null) {

			speedControl.setMax(mSpeedMax);
		}

		if (mSpeedTitle != null) {
			String speed = getString(R.string.speed_title);
			// Speed is kept in tenths, so progress 10 reads as 1.0 and the maximum of 20 as 2.0.
			mSpeedTitle.setText(String.format(speed, mSpeed / 10.0));
		}

	}

	private void setSpeed(int speed) {
		mSpeed = speed;

		if (mSpeedTitle != null) {
			String value = getString(R.string.speed_title);
			mSpeedTitle.setText(String.format(value, mSpeed / 10.0));
		}

		int timeout = 0;
		// If the player rejects the speed, the panel is hidden at once (delay 0) and a toast is
		// shown; on success it stays for four seconds.
		if (!mVideoView.setSpeed((float) (mSpeed / 10.0))) {
			Toast.makeText(this, R.string.error_setspeed, Toast.LENGTH_SHORT).show();
		} else {
			timeout = 4000;
		}

		Message msg = mHandler.obtainMessage(13);
		mHandler.removeMessages(13);
		mHandler.sendMessageDelayed(msg, timeout);
	}

	private void hideSpeedPanel() {
		if (mShowingSpeed) {
			mShowingSpeed = false;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

			speedPanel.startAnimation(animation);
			speedPanel.setVisibility(View.GONE);

			mHandler.removeMessages(13);
		}
	}

	protected void setAutoSync(boolean value) {
		if (mbAutoSync != value) {
			mbAutoSync = value;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = preferences.edit();
			editor.putBoolean("auto_sync", mbAutoSync);
			editor.commit();
		}
	}

	private void launchSettings() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, EditPreferences.class);
		bundle.putStringArray("caption_lang",
				mSmi != null ? mSmi.getClasses() : null);
		intent.putExtras(bundle);
		startActivity(intent);
	}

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

	private void shareCaption() {
		// Caption text can only be shared once decoding has ended; until then a toast is shown.
		if (!mSmiDecodeEnd) {
			Toast.makeText(this, R.string.caption_decoding, Toast.LENGTH_LONG)
					.show();
			return;
		}

		String title = getString(R.string.caption_share);
		String subject = TITLE;
		CaptionManager manager = mSmi;
		Utils.launchSendFile(this, title, subject, manager.getCaptionList(manager.getClassIndex()), null);

	}

	private void shareCaptionFile() {
		if (mSmi != null) {
			String name = mSmi.getCaptionFile();
			if (name != null) {
				// Captions from YouTube or plain http sources are not local files, so they cannot
				// be sent as attachments.
				if (name.toLowerCase().startsWith("vnd.youtube")
						|| name.toLowerCase().startsWith("http://")) {
					Toast.makeText(this, R.string.msg_error_cannotshare,
							Toast.LENGTH_LONG).show();
					return;
				}
				Uri uri;
				File file = new File(name);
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
		// Assigns and tests together: playback is paused only if it was playing, and the flag
		// records whether to resume after the file picker returns.
		if (mWasPlayingWhenPrePaused = mVideoView.isPlaying()) {
			doPauseResume();
		}
		startActivityForResult(new Intent(this, FileList.class), 5);
	}

	private void setButtonBacklight(boolean lit) {
		Window window = getWindow();
		LayoutParams l = window.getAttributes();
		// A value of -1 keeps the default button light and 0 turns it off.
		float v = lit ? -1.0f : 0.0f;
		// Below API 8 the field is set through reflection; any failure is logged and the
		// attributes are applied unchanged.
		if (Build.VERSION.SDK_INT < 8) {
			try {
				Field field = l.getClass().getField("buttonBrightness");
				if (field != null) {
					field.set(l, v);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			l.buttonBrightness = v;
		}
		window.setAttributes(l);
	}

	private void abortYoutubeWorker() {

	}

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

	class CheckForLongPress implements Runnable {
		@Override
		public void run() {
			// Set only when the long click was handled, so the later tap can tell that the press
			// was already used.
			if (performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
	}

	/**
	 * Keeps the stack of open tags across caption lines, so a later line can be prefixed with the
	 * tags still open.
	 */
	private class TagProcess {
		ArrayList<String> mTagList = new ArrayList<String>();

		public void init() {
			mTagList.clear();
		}

		/**
		 * Opening tags are stored whole, with '<' and '>'. A closing tag removes the most recent
		 * entry that starts with '<' plus its name, ignoring case. For example, "<font color=red>"
		 * is removed by "</font>".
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
					// Only a slash right after '<' marks a closing tag; slashes elsewhere in a tag
					// are dropped from it.
					if (inTag && tagStart) {
						closing = true;
						tagStart = false;
					}
				} else if (inTag) {
					tag.append(c);
				}
			}
		}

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
