/*
 * Plays a video from a configured path as the splash screen and opens the main activity when
 * playback finishes. An empty path fails fast with a RuntimeException.
 */
package com.lanvenix.uberutils.splashscreen;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.lanvenix.uberutils.R;

public class VideoSplashScreenActivity extends BaseSplashScreenActivity {

	@Override
	protected final void loadSplashScreen() {
		setContentView(R.layout.uberutils_splash_video);

		final VideoView splashVideo = (VideoView)findViewById(R.id.splashVideo); 
		String videoPath = getString(R.string.uberutils_splashVideoPath);
		
		if(videoPath == null || videoPath.equals("")) {
			throw new RuntimeException("Missing or empty String attribute 'uberutils_splashVideoPath'");
		}
		splashVideo.setVideoPath(videoPath);
		splashVideo.requestFocus();

		splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Starting here, instead of right after setVideoPath, waits until the player
				// reports that the source is prepared.
				splashVideo.start();
			}
		});

		splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				startMainActivity();
			}
		});
	}
}
