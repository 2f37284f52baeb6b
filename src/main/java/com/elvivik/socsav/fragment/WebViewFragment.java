/*
 * Hosts a WebView that loads one HttpRequest, taken from the fragment arguments or set later, and
 * switches between loading, error and page states. onCreate reads the request and onCreateView
 * inflates the layout. It also wires a LoadStateViewHolder whose reload action calls loadUrl, and
 * onViewCreated starts the first load. The inner WebViewClient sets an error flag while a page
 * loads and, when the page finishes, picks the error or page state from that flag; loadUrl clears
 * the flag before each load. The instance is retained across activity recreation, while view
 * references are dropped in onDestroyView and rebuilt in onCreateView.
 */
package com.elvivik.socsav.fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.HttpRequestUtil;
import com.elvivik.socsav.util.http.LoadStateViewHolder;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.view.ViewUtils;

import java.util.Map;

/**
 * A fragment to display a WebView with a basic loading UI and error handling.
 */
public class WebViewFragment extends BaseFragment {

    //----------------------------------------------------------------------------------
    // Static data
    //----------------------------------------------------------------------------------

    private static final String LOG_TAG = LogTagUtil.getLogTag(WebViewFragment.class);

    /**
     * Bundle key under which newInstance stores the request parcelable and onCreate reads it back.
     */
    protected static final String ARG_KEY_REQUEST = "arg_request";

    protected static final int VIEW_WEB_VIEW = 0;
    protected static final int VIEW_ERROR = 1;
    protected static final int VIEW_PROGRESS = 2;

    //----------------------------------------------------------------------------------
    // Instance Data
    //----------------------------------------------------------------------------------

    protected WebView webView;
    /**
     * The request to load; null makes loadUrl show the error state. A value passed to setRequest
     * takes effect only at the next loadUrl call.
     */
    protected HttpRequest request;

    /**
     * Null before onCreateView and after onDestroyView, which is why every show method checks it
     * before use.
     */
    private LoadStateViewHolder loadStateViewHolder;

    /**
     * Created once per fragment instance, so with the retained instance the same client and its
     * error flag serve each WebView that onCreateView builds.
     */
    private final ErrorHandlingWebViewClient webViewClient = new ErrorHandlingWebViewClient();

    //----------------------------------------------------------------------------------
    // Fragment implementation
    //----------------------------------------------------------------------------------

    @Override
    public int getLevel() { return 2; }

    @Override
    public boolean hasScoreboard() { return false; }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance or be given arguments; a missing key leaves request null and the first load
        // shows the error view.
        request = getArguments().getParcelable(ARG_KEY_REQUEST);

        // Keeps this instance, with its request and client, through activity recreation; only the
        // view callbacks run again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.web_view, container, false);
        webView = (WebView) content.findViewById(R.id.web_view);
        final View errorView = content.findViewById(R.id.error_message);
        final View progressView = content.findViewById(R.id.progress);

        // Attaching the shared client makes its page callbacks drive the loading, error and page
        // states.
        webView.setWebViewClient(webViewClient);

        // The reload action reuses loadUrl, so a retry picks up whatever request is current at
        // that moment.
        loadStateViewHolder =
                new LoadStateViewHolder(progressView, null, errorView) {
                    @Override
                    public void onReload() {
                        WebViewFragment.this.loadUrl();
                    }
                };

        // Starts in the loading state; the real load begins in onViewCreated once the views exist.
        showProgressView();

        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the destroyed view hierarchy so the retained fragment does not keep it alive.
        webView = null;
        loadStateViewHolder = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();

        // WebView.onResume and onPause exist only from API 11, so older platforms skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs here rather than in onCreateView, after the view has been returned
        // and set up.
        loadUrl();
    }

    protected void loadUrl() {
        // Shows the loading state first, so a null request ends in the error state and a real load
        // goes through onPageStarted and onPageFinished.
        showProgressView();

        if (request == null) {
            UberLog.w(LOG_TAG, "No request set");
            showErrorView();
        } else {
            // Clears any failure from an earlier load; without this, a retry after an error would
            // end in the error view even if it succeeded.
            webViewClient.resetErrorState();

            final String url = HttpRequestUtil.formatUrl(request).toString();
            final Map<String, String> additionalHeaders = HttpRequestUtil.extractAdditionalHeaders(request);

            UberLog.v(LOG_TAG, "Loading web view with url: %s", url);

            // The two-argument loadUrl sends the extra HTTP headers with the request; with no
            // headers the plain call is used.
            if (additionalHeaders != null) {
                webView.loadUrl(url, additionalHeaders);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    public void setRequest(final HttpRequest request) {
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }

    protected void showErrorView() {
        if (loadStateViewHolder != null) {
            loadStateViewHolder.setState(LoadStateViewHolder.State.ERROR);
        }

        // Only the error state hides the WebView; loading and page states both keep it visible.
        ViewUtils.setVisibility(webView, View.GONE);
    }

    protected void showProgressView() {
        if (loadStateViewHolder != null) {
            loadStateViewHolder.setState(LoadStateViewHolder.State.LOADING);
        }

        ViewUtils.setVisibility(webView, View.VISIBLE);
    }

    protected void showWebView() {
        if (loadStateViewHolder != null) {
            loadStateViewHolder.setState(LoadStateViewHolder.State.LOADED);
        }

        ViewUtils.setVisibility(webView, View.VISIBLE);
    }

    //----------------------------------------------------------------------------------
    // Factory methods
    //----------------------------------------------------------------------------------

    public static WebViewFragment newInstance(final HttpRequest request) {
        WebViewFragment frag = new WebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_REQUEST, request);
        frag.setArguments(args);
        return frag;
    }

    //----------------------------------------------------------------------------------
    // Inner Classes
    //----------------------------------------------------------------------------------

    private class ErrorHandlingWebViewClient extends WebViewClient {
        // flag to record if an error was encountered while loading the page
        private boolean errorEncountered = false;

        @Override
        public void onPageStarted(final WebView view, final String theUrl, final Bitmap favicon) {
            // Being offline when a page starts marks the load as failed and shows a toast, but the
            // loading state is still shown until onPageFinished picks the final state.
            if (!SocialSavingsApplication.isConnected()) {
                ToastUtils.showNoNetworkToast();
                errorEncountered = true;
            }

            showProgressView();
        }

        @Override
        public void onPageFinished(final WebView view, final String theUrl) {
            // The flag is cleared only by resetErrorState, so after a failure every later page
            // finish in this WebView shows the error view until loadUrl runs again.
            if (errorEncountered) {
                showErrorView();
            } else {
                showWebView();
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl) {
            // Only records the failure; the state switch waits for onPageFinished.
            errorEncountered = true;
        }

        public void resetErrorState() {
            errorEncountered = false;
        }

    }
}
