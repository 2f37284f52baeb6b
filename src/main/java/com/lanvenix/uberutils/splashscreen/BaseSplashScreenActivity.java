package com.lanvenix.uberutils.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lanvenix.uberutils.R;

public abstract class BaseSplashScreenActivity extends Activity {

	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which loadSplashScreen calls; requesting a feature
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadSplashScreen();
	}
	
	/**
	 * Loads and shows the splash screen content. Implementations call
	 * startMainActivity() when the splash screen is done.
	 */
	protected abstract void loadSplashScreen();

	/**
	 * Redirects to the activity pointed to by attributes uberutils_afterSplashActivityPackage and uberutils_afterSplashActivityName
	 */
	protected void startMainActivity() {
		Intent i = new Intent();
		String packageName = getString(R.string.uberutils_afterSplashActivityPackage);
		String className = getString(R.string.uberutils_afterSplashActivityName);
		// The class name is taken relative to the package. For example, "com.example" with
		// "MainActivity" gives "com.example.MainActivity".
		i.setClassName(
				packageName, packageName + "." + className);
		startActivity(i);
		// The splash is not left on the back stack.
		finish();
	}
}
