/*
 * Shows one external page in a JavaScript-enabled WebView with a close control. Content loads only
 * when WEBVIEW_KEY equals EXTERNAL_URL_INDEX and WEBVIEW_EXT_URL holds a URL. Links tapped in the
 * page also open inside the same WebView. Back, the close view and a missing URL all finish with
 * RESULT_CANCELED. Analytics tracking starts in onResume and stops in onPause.
 */
package com.elvivik.socsav.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;

/**
 * Webview Activity without navigation controls
 */

public class WebviewActivityNoNav extends Activity {

    public static final String WEBVIEW_KEY = "com.elvivik.socsav.webview.key";
    public static final String WEBVIEW_EXT_URL = "com.elvivik.socsav.webview.ext.url";
    public static final int EXTERNAL_URL_INDEX = 99;

    private ProgressBar progress;
    private FrameLayout errorMessage;
    private TextView webviewCloseText;
    private WebView webView;
    private SiteCatalyst siteCat;

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_no_nav);

        webviewCloseText = (TextView) findViewById(R.id.webviewCloseText);
        webviewCloseText.setOnClickListener(new CloseListener());

        webView = (WebView) findViewById(R.id.web_view);
        errorMessage = (FrameLayout) findViewById(R.id.error_message);
        progress = (ProgressBar) findViewById(R.id.progress);

        // Both overlays start hidden, and the spinner is turned on only when a URL is about to
        // load.
        errorMessage.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        webView.getSettings().setJavaScriptEnabled(true);

        Intent i = getIntent();
        // The index defaults to 0 when the extra is absent. Any value other than 99 leaves the
        // WebView empty but keeps the activity open.
        int webIndex = i.getIntExtra(WEBVIEW_KEY, 0);
        if (webIndex == EXTERNAL_URL_INDEX) {
            String url = i.getStringExtra(WEBVIEW_EXT_URL);
            if (url == null) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);

                // finish() does not leave onCreate, so the WebView client and tracker below are
                // still set up.
                finish();

            } else {
                // The spinner is shown for the first load; it is hidden again when a page finishes
                // loading or a link is followed.
                progress.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        }

        // The custom client keeps navigation inside this WebView and hides the spinner.
        webView.setWebViewClient(new myWebViewClient());

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);

        finish();
    }

    protected void onResume() {
        super.onResume();

        if (siteCat != null) {
            siteCat.startActivity(this);
        }

    }

    protected void onPause() {
        super.onPause();

        if (siteCat != null) {
            siteCat.stopActivity();
        }

    }

    private class myWebViewClient extends WebViewClient {

        public myWebViewClient() {
        }

        /**
         * Returning true tells the WebView the URL was handled here, so no outside app is asked to
         * open it. The spinner is hidden at once and is not shown for these later loads.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            progress.setVisibility(View.GONE);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner after each finished page, whether or not it was still visible.
            progress.setVisibility(View.GONE);
        }
    }

    private class CloseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The close control gives the same cancelled result as back.
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);

            finish();
        }
    }
}
