/*
 * Robolectric shadow for MediaPlayer that keeps the last PlaybackParams set and returns that same
 * object from getPlaybackParams.
 */
package com.fensatec;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's media player with the playback parameters that a device keeps (Robolectric's own
 * gives none), so the app's playback speed can be set.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {
	/**
	 * Starts as default params, so a get before any set returns an object rather than null.
	 */
	private PlaybackParams params = new PlaybackParams();

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return params;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		this.params = params;
	}
}
