/* Stand-in for the YouTube Android Player API's YouTubePlayerView: initialize hands the listener, after a short
 * connection time, a player that keeps time by SystemClock. A cued video loads after a short loading time, taking its
 * duration from the Data API (the YouTube stand-in under test); play() before that starts it once loaded. Listeners are
 * called on the main thread. It shows no picture. */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private static final long CONNECT_MILLIS = 100;
	private static final long LOAD_MILLIS = 100;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		// The listener always gets onInitializationSuccess, whatever key is given; this stub never
		// calls onInitializationFailure, while the library uses it to report failures such as a
		// missing YouTube service.
		new Handler(Looper.getMainLooper()).postDelayed(
				() -> listener.onInitializationSuccess(this, new ClockPlayer(developerKey), false), CONNECT_MILLIS);
	}

	static class ClockPlayer implements YouTubePlayer {
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final String mKey;
		private PlayerStateChangeListener mStateListener;
		private PlaybackEventListener mPlaybackListener;
		private String mVideoId;
		private int mDuration;
		private int mPosition; // the position at mClockStart while playing
		private long mClockStart;
		private boolean mLoaded;
		private boolean mPlayRequested;
		private boolean mPlaying;
		private boolean mStarted;
		private final Runnable mEnd = () -> {
			mPosition = mDuration;
			mPlaying = false;
			if (mStateListener != null)
				mStateListener.onVideoEnded();
		};

		ClockPlayer(String key) {
			mKey = key;
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			mStateListener = listener;
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			mPlaybackListener = listener;
		}

		/**
		 * The body is empty, so the player never changes its fullscreen state, unlike the library,
		 * which switches the view into or out of fullscreen.
		 */
		public void setFullscreen(boolean fullscreen) {
		}

		private final Runnable mLoad = () -> {
			try {
				mDuration = fetchDurationMillis(mVideoId);
			} catch (IOException e) {
				if (mStateListener != null)
					mStateListener.onError(ErrorReason.NETWORK_ERROR);
				return;
			}
			if (mDuration <= 0) {
				if (mStateListener != null)
					mStateListener.onError(ErrorReason.NOT_PLAYABLE);
				return;
			}
			mLoaded = true;
			if (mStateListener != null)
				mStateListener.onLoaded(mVideoId);
			if (mPlayRequested)
				play();
		};

		public void cueVideo(String videoId) {
			mHandler.removeCallbacks(mEnd);
			mHandler.removeCallbacks(mLoad);
			mVideoId = videoId;
			mLoaded = mPlayRequested = mPlaying = mStarted = false;
			mPosition = mDuration = 0;
			mHandler.post(() -> { if (mStateListener != null) mStateListener.onLoading(); });
			mHandler.postDelayed(mLoad, LOAD_MILLIS);
		}

		/** contentDetails.duration (ISO 8601) of the video in the Data API's videos list; 0 for an unknown id. */
		private int fetchDurationMillis(String videoId) throws IOException {
			String root = System.getProperty("youtube.api.root", "https://www.googleapis.com/");
			InputStream in = new URL(root + "youtube/v3/videos?part=contentDetails&id="
					+ URLEncoder.encode(videoId, "UTF-8") + "&key=" + URLEncoder.encode(mKey, "UTF-8")).openStream();
			String body;
			try {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
			Matcher m = Pattern.compile("\"duration\"\\s*:\\s*\"(\\w+)\"").matcher(body);
			return m.find() ? (int) Duration.parse(m.group(1)).toMillis() : 0;
		}

		public boolean isPlaying() {
			return mPlaying;
		}

		public void play() {
			if (mPlaying)
				return;
			if (!mLoaded) {
				mPlayRequested = mVideoId != null;
				return;
			}
			if (mPosition >= mDuration)
				mPosition = 0;
			mClockStart = SystemClock.uptimeMillis();
			mPlaying = true;
			mHandler.postDelayed(mEnd, mDuration - mPosition);
			final boolean first = !mStarted;
			mStarted = true;
			mHandler.post(() -> {
				if (mPlaybackListener != null)
					mPlaybackListener.onPlaying();
				if (first && mStateListener != null)
					mStateListener.onVideoStarted();
			});
		}

		public void pause() {
			mPlayRequested = false;
			if (!mPlaying)
				return;
			mPosition = getCurrentTimeMillis();
			mPlaying = false;
			mHandler.removeCallbacks(mEnd);
			mHandler.post(() -> { if (mPlaybackListener != null) mPlaybackListener.onPaused(); });
		}

		public int getDurationMillis() {
			return mDuration;
		}

		public int getCurrentTimeMillis() {
			if (!mPlaying)
				return mPosition;
			return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mClockStart);
		}

		public void seekToMillis(final int milliSeconds) {
			mPosition = Math.max(0, Math.min(milliSeconds, mDuration));
			mClockStart = SystemClock.uptimeMillis();
			if (mPlaying) {
				mHandler.removeCallbacks(mEnd);
				mHandler.postDelayed(mEnd, mDuration - mPosition);
			}
			mHandler.post(() -> { if (mPlaybackListener != null) mPlaybackListener.onSeekTo(milliSeconds); });
		}
	}
}
