/*
 * Hosts the password-reset screen in a single pane. The action bar gets a custom title view with
 * an up button, and on first creation a ResetPasswordFragment is added, seeded with the email
 * passed under EXTRA_EMAIL_ADDRESS if present. While resumed it listens only for WIFI_REDIRECT
 * broadcasts: a redirect on the in-store network opens a webview on the redirect URL, otherwise a
 * no-network toast is shown.
 */
package com.elvivik.socsav.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.fragment.ResetPasswordFragment;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.widget.ToastUtils;

public class ResetPasswordActivity extends FragmentActivity {
	/**
	 * Intent extra key for the email to prefill; when absent the fragment gets null.
	 */
	public static final String EXTRA_EMAIL_ADDRESS = "resetPasswordEmail";

	private SiteCatalyst siteCat;
	private DataServiceReceiver dataReceiver = null;
	private boolean receiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_pane);

		final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

		// Skipped on recreation because the fragment manager restores the existing fragment, so
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			String initialEmail = null;
			
			Bundle extras = getIntent().getExtras();
			if ((extras != null) && extras.containsKey(EXTRA_EMAIL_ADDRESS)) {
				initialEmail = extras.getString(EXTRA_EMAIL_ADDRESS);
			}
			
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content, ResetPasswordFragment.newInstance(initialEmail));
			ft.commit();
		}

        if(siteCat == null){
            siteCat = SiteCatalyst.getInstance();
        }
		// Created here but registered only between onResume and onPause.
		dataReceiver = new DataServiceReceiver();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if(siteCat != null){
            siteCat.startActivity(this);
        }
        // The flag keeps registration and unregistration paired across resume and pause.
        if(!receiverRegistered){
        	IntentFilter filter = new IntentFilter();
        	filter.addAction(DataServiceBroadcastReceiver.WIFI_REDIRECT);
        	registerReceiver(dataReceiver, filter, DataServiceBroadcastReceiver.PERMISSION, null);
        	receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(siteCat != null){
            siteCat.stopActivity();
        }
        if(receiverRegistered){
        	unregisterReceiver(dataReceiver);
        	receiverRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // The up button returns to the parent activity in the same task.
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    public class DataServiceReceiver extends com.elvivik.socsav.service.DataServiceBroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
    		if (actionString.equals(WIFI_REDIRECT)) {
    			String redirectString = intent.getStringExtra(WIFI_REDIRECT_DATA_KEY);
    			// A broadcast without a redirect URL, or one received off the in-store network, is
    			// treated as a lost connection and only shows a toast.
    			if (redirectString == null || !SocialSavingsApplication.isInstoreNetwork()) {
    				ToastUtils.showNoNetworkToast();
    			} else {
    				handleWifiRedirect(redirectString);
    			}
            }
        }
    }

	private void handleWifiRedirect(String redirectString) {
		Intent startWebview = new Intent(this,
				WebviewActivityNoNav.class);
		startWebview.putExtra("com.elvivik.socsav.webview.key", 99);		
		startWebview.putExtra("com.elvivik.socsav.webview.ext.url", redirectString);
		// Starts the webview with the same key and request code 154 that LoginActivity uses.
		startActivityForResult(startWebview, 154);
	}
}
