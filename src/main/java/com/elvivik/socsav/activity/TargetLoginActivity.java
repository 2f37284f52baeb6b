/*
 * Hosts the login fragment in a single-pane layout with a custom action-bar title and an up
 * button. Analytics tracking starts in onResume and stops in onPause. While resumed, a
 * permission-guarded receiver listens for WIFI_REDIRECT broadcasts. A redirect that carries a URL
 * while the device is on the in-store network opens the redirect in WebviewActivityNoNav. Any
 * other WIFI_REDIRECT broadcast shows a no-network toast instead.
 */
package com.elvivik.socsav.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.fragment.TargetLoginFragment;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.widget.ToastUtils;

/**
 * TargetLogin Activity
 * Hosts the Target account login screen.
 */
public class TargetLoginActivity extends FragmentActivity {

    public static final String INTENT_EXTRA_REQUEST_CODE = "requestCode";
    public static final String RESULT_EXTRA_MERGE_SIGN_IN = "mergeSignInResult";

    public static final int REQUEST_CODE_NORMAL = 2;
    public static final int REQUEST_CODE_MERGE = 45;

    private SiteCatalyst siteCat;
    private dataServiceReceiver dataReceiver = null;
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_pane);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so replacing it again would build a second instance.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, new TargetLoginFragment());
            ft.commit();
        }

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        // A single receiver instance is built per activity, and the resume/pause pair registers
        // and unregisters it.
        dataReceiver = new dataServiceReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (siteCat != null) {
            siteCat.startActivity(this);
        }

        // The flag keeps registration and unregistration paired. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.WIFI_REDIRECT);
            // Only senders holding DataServiceBroadcastReceiver.PERMISSION can reach this
            // receiver. A null handler delivers onReceive on the main thread.
            registerReceiver(dataReceiver, filter, DataServiceBroadcastReceiver.PERMISSION, null);
            receiverRegistered = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (siteCat != null) {
            siteCat.stopActivity();
        }

        // Unregistering on pause means redirects only act while this screen is in the foreground.
        if (receiverRegistered) {
            unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, and then the item still goes to super, whose
                // result is returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleWifiRedirect(final String redirectString) {
        // Opens the web view in external-URL mode, using the index and URL extras that
        // WebviewActivityNoNav reads in its onCreate.
        Intent startWebview = new Intent(this, WebviewActivityNoNav.class);
        startWebview.putExtra(WebviewActivityNoNav.WEBVIEW_KEY, WebviewActivityNoNav.EXTERNAL_URL_INDEX);
        startWebview.putExtra(WebviewActivityNoNav.WEBVIEW_EXT_URL, redirectString);
        startActivityForResult(startWebview, 154);
    }

    /**
     * The class is non-static, so onReceive can call handleWifiRedirect on the enclosing activity.
     */
    public class dataServiceReceiver extends DataServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent in) {
            String action = in.getAction();
            if (action.equals(WIFI_REDIRECT)) {
                String redirectString = in.getStringExtra(WIFI_REDIRECT_DATA_KEY);
                // Both conditions must hold. A missing URL, or being off the in-store network,
                // leads to the no-network toast.
                if (redirectString != null && SocialSavingsApplication.isInstoreNetwork()) {
                    handleWifiRedirect(redirectString);
                } else {
                    ToastUtils.showNoNetworkToast();
                }
            }
        }
    }
}
