package com.zaldeno.movieview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity
    implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener 
{    
    private VideoViewEx	mVideoView;
    private TextView mCaption;
    private TextView mCaption2;
    private TextView mCaptionOut;
    private TextView mCaption2Out;
    private ListView mlv;
    
    private CaptionListAdapter mListAdapter;
    
    private AnimatedImageView mBatteryView;
    private TextView mBatteryValue;
     
	private Uri mUri;
	private Uri mYouTobeUrl;
	private Thread mSmiThread;
	private CaptionManager mSmi;
	public boolean mUseLastYouTube;
	private boolean mStartPlay = false;
	private float mCaptionSize = 14.0f;
	private long mCaptionColor = 0xFFFFFFFF;
	private String mDefaultCaptionColor = "FFFFFFFF";
	String 	TITLE =	null;

	private long mStartPos = 0;
	
	private static final String TAG = "MovieView";
    private static String TOKENSTRING =	" \r\n\t.,-()[]:;?!\"";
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
				mSmiExist = 0 < mSmi.isCaptionFileExist(mCaptionFile);
				
				if(mSmiExist)
				{
					mHandler.sendEmptyMessage(3);
					// A parse result of zero or less counts as failure, so captions are treated as
					// absent even though the file exists.
					if(0 >= mSmi.parse(mCheckLoacal))
					{
						mSmiExist = false;
					}
				}
			}
			mHandler.sendEmptyMessage(6);
		}
	};
	private void startWorker(String item)
	{
		// Only one parse thread at a time; a second call is ignored until abortWorker has cleared
		// mSmiThread.
		if(mSmiThread == null)
		{
			mSmiThread = new Thread(new SmiParseThread(item));
			// One step above the creating thread's priority, capped at MAX_PRIORITY so setPriority
			// does not throw.
			int priority = mSmiThread.getPriority() + 1;
			if (priority > Thread.MAX_PRIORITY) priority = Thread.MAX_PRIORITY;
			
			mSmiThread.setPriority(priority);
			mSmiThread.start();
		}
	}
	
	private void abortWorker()
	{
		if(mSmiThread != null)
		{
			try {
				// Waits for the current parse to finish rather than stopping it, so this can block
				// the calling thread for the length of a parse.
				mSmiThread.join();
			} catch (InterruptedException ex) {
				Log.e(TAG, "join interrupted");
				
			}
			mSmiThread = null;
		}
	}
	
	private void setCaptionFile(String item)
	{
		if(item != null)
		{
			// Drops a pending "caption found" message from the earlier file before its state is
			// cleared.
			mHandler.removeMessages(3);
			
			if(mlv != null)
			{
				// The list is detached and disabled before mSmi is cleared so it never shows data
				// that is being reset.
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

	protected void setUseLastYouTube(boolean last)
	{	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();		
		mUseLastYouTube = last;
		editor.putBoolean("key_youtube_use_last", mUseLastYouTube);
		editor.commit();
	}
	
	protected void playYouTube(String movieName, DownloadUrlParser.YouTubePlayUrl yurl, boolean useLast )
	{
		if(movieName != null)
		{
			TITLE =	movieName;
			setMovieTitle(movieName);
		}
		mYouTobeUrl = Uri.parse(yurl.url);
		mHandler.sendEmptyMessage(12);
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
		new YouTubeChangeUrlThread(this).execute(link);
	}
	
	private void changeYouTubeUrl(String link)
	{
		if(link!=null)
		{
			// Removes a queued message 3 so a stale caption notice is not handled after the URL
			// changes.
			mHandler.removeMessages(3);
			abortYoutubeWorker();
			startYoutubeWorker(link);			
		}
	}

	private void startPlayYouTube( )
	{
		//stop music player
		Intent serviceIntent = new Intent("com.android.music.musicservicecommand");
		serviceIntent.putExtra("command", "pause");
		sendBroadcast(serviceIntent);
		
		
		// A YouTube URL, when set, takes precedence over mUri.
		if(mYouTobeUrl != null)
			mVideoView.setVideoURI(mYouTobeUrl);		
		else
			mVideoView.setVideoURI(mUri);
		mVideoView.requestFocus();
		
		if( mStartPos > 0)
		{
			// A saved start position is used once and then reset to 0, so a later start begins at
			// the beginning.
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
	
	private void updateCaptionShadow(float size)
	{
		float radius = 2.0f;
		// Shadow grows with text size above 20: size 30 gives radius 3.6; at 20 or below it stays
		// 2.0.
		if(size > 20.0f)
		{
			radius = (size/10)*1.2f;
		}
		mCaption.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
		mCaptionOut.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
		mCaption2.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
		mCaption2Out.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(), mCaption.getShadowColor());
	}
	
	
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
				// The hex string is parsed as a long because "FFFFFFFF" overflows int; the cast
				// below keeps the low 32 bits as an ARGB colour. Invalid hex falls back to opaque
				// white.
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
	
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if ( Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
				if(mBatteryView != null)
           		{
                 	int level = intent.getIntExtra("level", 0);
                 	// Scales the raw level to a percentage: level 50 with scale 200 gives 25. A
                 	// scale of 0 in the intent would throw.
                 	level = (level * 100) /intent.getIntExtra("scale", 100);
                 	int plug = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                  
                 	mBatteryView.setImageResource(getIcon(plug,level));
                 	mBatteryView.setImageLevel(level);
                 	mBatteryValue.setText(Integer.toString(level));
           		}
            }
        }
    };
}
