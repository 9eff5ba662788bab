/*
 * A VideoView that can force a fixed aspect ratio when measured and can change playback speed on
 * the MediaPlayer it receives when the video is prepared. The prepared-listener wrapper keeps that
 * player and applies any speed stored before preparation. The two-argument setVideoURI and
 * stopPlayback drop the reference, so setSpeed stores the value instead of touching an old player.
 * An aspect change takes effect through requestLayout, which runs onMeasure again.
 */
package com.zaldeno.movieview;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.Map;

/**
 * The player's VideoView: it keeps a chosen aspect ratio and changes the playback speed through
 * the MediaPlayer it gets when the video is prepared.
 */
public class VideoViewEx extends VideoView {
	/**
	 * Modes for setKeepAspectRatio. ASPECT_ORIGINAL leaves sizing to VideoView, while ASPECT_FULL
	 * and any unknown value take the whole space the parent offers.
	 */
	public static final int ASPECT_ORIGINAL = 0;
	public static final int ASPECT_FULL = 1;
	public static final int ASPECT_4_3 = 2;
	public static final int ASPECT_16_9 = 3;
	public static final int ASPECT_32_9 = 4;

	private int mAspectMode = ASPECT_ORIGINAL;
	/**
	 * Null until onPrepared hands over the player, and cleared again when a new URI is set or
	 * playback stops.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * The last requested speed; while no player is held it is the pending value that onPrepared
	 * applies.
	 */
	private float mSpeed = 1.0f;

	public VideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mMediaPlayer = mp;
				// If the stored speed can't be applied to the new player, it drops back to 1.0 so
				// getSpeed reports what actually plays.
				if (mSpeed != 1.0f && !setSpeed(mSpeed))
					mSpeed = 1.0f;
				// The caller's listener runs after the speed is applied, and a null listener still
				// lets the player be captured.
				if (l != null)
					l.onPrepared(mp);
			}
		});
	}

	@Override
	public void setVideoURI(Uri uri, Map<String, String> headers) {
		// The old player is forgotten before loading, so a setSpeed before the next onPrepared
		// only stores the value.
		mMediaPlayer = null;
		super.setVideoURI(uri, headers);
	}

	@Override
	public void stopPlayback() {
		mMediaPlayer = null;
		super.stopPlayback();
	}

	public void setKeepAspectRatio(int mode) {
		mAspectMode = mode;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAspectMode == ASPECT_ORIGINAL) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// With 0 as the default, getDefaultSize takes the spec size for AT_MOST and EXACTLY, and 0
		// when the spec is unspecified.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		int ratioW, ratioH;
		switch (mAspectMode) {
		case ASPECT_4_3:
			ratioW = 4; ratioH = 3;
			break;
		case ASPECT_16_9:
			ratioW = 16; ratioH = 9;
			break;
		case ASPECT_32_9:
			ratioW = 32; ratioH = 9;
			break;
		default:
			setMeasuredDimension(width, height);
			return;
		}
		// Shrinks whichever side is too long. For 1920x1080 space at 4:3, 1920*3 > 1080*4, so
		// width becomes 1080*4/3 = 1440. For 1080x1920 at 16:9, height becomes 1080*9/16 = 607
		// after integer division.
		if (width * ratioH > height * ratioW) {
			width = height * ratioW / ratioH;
		} else {
			height = width * ratioH / ratioW;
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Returns false when the speed can't be set: below Android 6.0, or when the player refuses it.
	 * Before the video is prepared the speed is kept and set once it is.
	 */
	public boolean setSpeed(float speed) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		// With no prepared player the value is only remembered and true is returned, and
		// onPrepared applies it later.
		if (mMediaPlayer == null) {
			mSpeed = speed;
			return true;
		}
		try {
			// Reads the current params so only the speed changes; if either exception is thrown,
			// mSpeed keeps its old value.
			PlaybackParams params = mMediaPlayer.getPlaybackParams();
			mMediaPlayer.setPlaybackParams(params.setSpeed(speed));
		} catch (IllegalStateException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
		mSpeed = speed;
		return true;
	}

	public float getSpeed() {
		return mSpeed;
	}
}
