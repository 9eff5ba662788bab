/*
 * Plays a looping, muted video on a TextureView from an http URL, an asset name or an absolute
 * file path. setVideoPath and onSurfaceTextureAvailable both look up videoUrl in AdManager's
 * cache. Each then starts a VideoDownloadTask or calls prepareVideo, because prepareVideo does
 * nothing until the surface exists. Each MediaPlayer is registered with AdManager when created and
 * handed back to it when the surface is destroyed or a new player replaces it.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.rentanix.adlib.nativead.AdManager;
import com.rentanix.adlib.nativead.util.VideoDownloadTask;
import com.rentanix.adlib.util.LogUtil;

public class MPlayer extends TextureView implements TextureView.SurfaceTextureListener{

	MediaPlayer mediaPlayer;
	private SurfaceTexture surfaceTexture;
	private Boolean surfaceReady = false;
	public String videoUrl = null;
	public String videoPath = null;
	
	int surfaceWidth = 0;
	int surfaceHeight = 0;
	
	public MPlayer(Context ctx){
		super(ctx);
		setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		this.surfaceTexture = surface;
		this.surfaceReady = true;
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		
		if(videoUrl != null){
			videoPath = AdManager.getInstance().getCachedPath(videoUrl);
			if(videoPath == null){
				new VideoDownloadTask(this).execute(new String[]{videoUrl});
			}else{
				prepareVideo();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Cleared first so a later prepareVideo call does nothing until a new surface arrives.
		surfaceReady = false;
		releasePlayer();
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
	
	
	private void releasePlayer(){
		if(mediaPlayer != null)
			AdManager.getInstance().releasePlayer(mediaPlayer);
		mediaPlayer = null;
	}
	
	
	public void setVideoPath(String videoPath) {
		videoUrl = videoPath;
		
		this.videoPath = AdManager.getInstance().getCachedPath(videoUrl);
		// The download calls back into this view; either way playback starts once the surface
		// is available.
		if(this.videoPath == null){
			new VideoDownloadTask(this).execute(new String[]{videoUrl});
		}else{
			prepareVideo();
		}
	}

	/**
	 * Requires surfaceReady, a texture and a non-null videoPath; any exception while opening the
	 * source is caught and logged rather than thrown to the caller.
	 */
	public final void prepareVideo(){
		try {
			if (surfaceReady) {
				if(surfaceTexture != null){
					
					if(videoPath == null){
						LogUtil.getInstance().error(getClass(), "vpath cannot be null.");
						return;
					}

					// Surface가져오기
					Surface surface = new Surface(surfaceTexture);
					
					// Hands the previous player back to AdManager so the view holds at most one
					// player.
					if(mediaPlayer != null){
						releasePlayer();
					}
					
					mediaPlayer = new MediaPlayer();
					
					mediaPlayer.setSurface(surface);
					// The player keeps its own reference to the surface.
					surface.release();
					
					AdManager.getInstance().addPlayer(mediaPlayer);
					
					if(videoPath.startsWith("http://")){
						mediaPlayer.setDataSource(getContext().getApplicationContext(), Uri.parse(videoPath));
					}else if(!videoPath.startsWith("/")){
						// from assets
						AssetFileDescriptor afd = getContext().getAssets().openFd(videoPath);
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}else{
						mediaPlayer.setDataSource(videoPath);
					}
					
					mediaPlayer.setLooping(true);
					
					mediaPlayer.prepareAsync();
					
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {

							// releasePlayer may clear the field while preparation runs, so the
							// volume is set only while this view still holds a player.
							if(mediaPlayer !=null){
								boolean videoMute = true;
					        	float streamVolumeCurrent = 1.0f;
					        	float streamVolumeMax = 100.0f;
					        	// With 1 and 100 this is log 1 / log 100 = 0, so the unmuted
					        	// branch would use 1.0 per channel; videoMute is fixed true, so
					        	// setVolume(0, 0) runs.
					        	float volume = (float)(Math.log(streamVolumeCurrent) / Math.log(streamVolumeMax));
					        	if(videoMute)
					        		mediaPlayer.setVolume(0, 0);
					        	else
					        		mediaPlayer.setVolume(1-volume, 1-volume);
							}
						
							mp.start();
						}
					});
					
					// on error
					this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
	
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {

							LogUtil.getInstance().warn(getClass(),"MediaPlayer onError - what:" + what + ", extra:" + extra);
							
							return false;
						}});
					
				}
				
				
			}
			
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
		}
	}

}
