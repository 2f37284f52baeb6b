/*
 * Shows one image from a resource array as the splash screen, then opens the main activity after a
 * configured delay using a Handler message. The index of the shown image is kept in private
 * preferences and advanced on every stop, so successive launches cycle through the array. onStop
 * cancels the pending start, and onRestart posts it again.
 */
package com.lanvenix.uberutils.splashscreen;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.lanvenix.uberutils.R;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

public class ImageSplashScreenActivity extends BaseSplashScreenActivity {
	
	private TypedArray images;
	private SplashHandler handler;
	
	private final String PREFS = "SplashSettings";
	private final String IMAGE_PREF = "ImageIndex";
	private final int MESSAGE_ID = 0;

	@Override
	protected final void loadSplashScreen() {
		setContentView(R.layout.uberutils_splash_image);

		images = getResources().obtainTypedArray(R.array.uberutils_splashImageIds);
		handler = new SplashHandler();

		if(images == null || images.length() == 0) {
			throw new RuntimeException("Missing or empty array attribute 'uberutils_splashImageIds'");
		}

		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		// Defaults to 0 on first launch. Only onStop writes this value, always modulo the array
		// length, so it stays below the length as long as the array is not shortened.
		int imageIndex = settings.getInt(IMAGE_PREF, 0);
		
		ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
		splashImage.setImageDrawable(images.getDrawable(imageIndex));

		Message msg = new Message();
		msg.what = MESSAGE_ID;
		handler.sendMessageDelayed(msg, getResources().getInteger(R.integer.uberutils_splashImageDelay));
	}
	
	class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_ID:
				super.handleMessage(msg);
				startMainActivity();
				break;
			}
		}
	}
	
	@Override
	protected void onStop() { 
		super.onStop(); 
		handler.removeMessages(MESSAGE_ID);
		// Advance to the next image for the following launch
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		int imageIndex = settings.getInt(IMAGE_PREF, 0);
		// Wraps around to the start: with three images, index 2 becomes (2+1)%3 = 0.
		imageIndex = (imageIndex + 1) % images.length();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(IMAGE_PREF, imageIndex);
		SharedPreferencesUtil.apply(editor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Posts the start again, since onStop cancelled the pending one.
		handler.sendEmptyMessageDelayed(MESSAGE_ID, getResources().getInteger(R.integer.uberutils_splashImageDelay));
	}
}
