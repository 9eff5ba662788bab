/* Stand-in for the YouTube Android Player API's YouTubePlayer interface and its nested types, with the members
 * YoutubeView calls; YouTubePlayerView hands out the player that implements it. */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	enum ErrorReason {
		NETWORK_ERROR, NOT_PLAYABLE, UNEXPECTED_SERVICE_DISCONNECTION
	}

	interface PlayerStateChangeListener {
		void onAdStarted();

		void onError(ErrorReason reason);

		void onLoaded(String videoId);

		void onLoading();

		void onVideoEnded();

		void onVideoStarted();
	}

	interface PlaybackEventListener {
		void onBuffering(boolean isBuffering);

		void onPaused();

		void onPlaying();

		void onSeekTo(int newPositionMillis);

		void onStopped();
	}

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setFullscreen(boolean fullscreen);

	void cueVideo(String videoId);

	boolean isPlaying();

	void play();

	void pause();

	int getDurationMillis();

	int getCurrentTimeMillis();

	void seekToMillis(int milliSeconds);
}
