/*
 * Runs the sign-in screen. On start it reads the stored login type and any open Facebook session,
 * and if either counts as signed in it fetches root services and forwards to NewMainActivity;
 * otherwise it shows the intro fragment and a button that slides in a hidden login fragment.
 * Results arrive as broadcasts on dataServiceReceiver, registered in onResume and unregistered in
 * onPause: sign-in completions lead to requestRootUrl, root-services completion launches the main
 * screen once the model is authenticated, and failures get one guarded retry. Google consent
 * intents come through a MessageRouter subscription with the same lifecycle. The flags
 * rootServicesInFlight, shouldRetryServices and isSecondGoogleAttempt are shared across these
 * callbacks.
 */
package com.elvivik.socsav.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.facebook.ApplicationUtils;
import com.elvivik.socsav.facebook.GraphUserManager;
import com.elvivik.socsav.facebook.SessionUtils;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.IntentUtil;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.DispatchTouchListener;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends FragmentActivity implements IMessageSubscriber {

	/**
	 * Saved-state key recording whether the login fragment was showing; written in
	 * onSaveInstanceState and read in onCreate so a recreated activity keeps it visible.
	 */
	private static final String STATE_LOGIN_VISIBLE = "loginVisible";
	/**
	 * Request code used when starting a Google consent intent; onActivityResult routes results
	 * with this code (or 9555) to the login fragment.
	 */
	private static final int GOOGLE_AUTH_EXCEPTION = 0x109;
	
	private SiteCatalyst siteCat;
	private UiLifecycleHelper uiHelper;
	private Credentials creds;
	/**
	 * Guards against registering dataReceiver twice in onResume and against unregistering it in
	 * onPause when it was never registered.
	 */
	private boolean receiverRegistered = false;
	private dataServiceReceiver dataReceiver = null;
	private Bundle intentBundle;
	/**
	 * Taken from the launching intent's data URI, or failing that its EXTRA_TEXT; passed on to
	 * NewMainActivity as intent data.
	 */
	private String deeplinkString;
	/**
	 * Set when a root-services request is started from onResume or the failure retry, and cleared
	 * when a result arrives, so onResume does not start a second request.
	 */
	private boolean rootServicesInFlight = false;
	private boolean hasActiveTGTSession = false;
	private boolean hasActiveFBSession = false;
	private Button signInButton;
	/**
	 * Login type stored under LOGIN_TYPE_KEY; null marks a first-time user, which gates analytics
	 * for the unauthenticated page and decides whether a failed Facebook sign-in shows a toast.
	 */
	private String loginType;
	/**
	 * Set after the first 401 on Google sign-in, when the token is invalidated and the request
	 * retried; a second 401 then shows a toast instead of retrying again.
	 */
	private boolean isSecondGoogleAttempt = false;

	private DataServiceHelper dataServiceHelper;

	/**
	 * Facebook session status callback handed to UiLifecycleHelper; every state change is
	 * forwarded to onSessionStateChange.
	 */
	private Session.StatusCallback callback =
			new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					onSessionStateChange(session, state, exception);
				}
			};



	/**
	 * Set only when the LOGIN_FB_COMPLETE broadcast arrives; signinComplete requires it, so an
	 * open session alone does not mark the login type as FB.
	 */
	private boolean hasFBSSignin = false;
	/**
	 * Allows at most one automatic retry after GET_ROOT_SERVICES_FAILED; cleared once that retry
	 * is issued.
	 */
	private boolean shouldRetryServices = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.start(this);

        siteCat = SiteCatalyst.getInstance();

		setContentView(R.layout.login_activity);

        // With no connection a toast is shown and the activity finishes without reading session
        // state or building the UI.
        if(!SocialSavingsApplication.isConnected()){
            ToastUtils.showNoNetworkToast();
            finish();
        }else{

            // If we have already done a sign in see if we need to launch the MainActivity
            checkForActiveTGTSession();
            checkForActiveFBSession();

            dataReceiver = new dataServiceReceiver();

            // Grab the bundle
            intentBundle = getIntent().getExtras();
            // extract any deeplink
            Uri dl = getIntent().getData();
            String sharedTXTUri = IntentUtil.getStringExtra(getIntent(), Intent.EXTRA_TEXT);
            // A data URI takes precedence over shared text; an intent carrying both keeps the URI
            // as the deeplink.
            if(dl != null){
                deeplinkString = dl.toString();
            }else if(sharedTXTUri != null){
                deeplinkString = sharedTXTUri;
            }

            // Only a user with neither session gets the Facebook UI helper; otherwise uiHelper
            // stays null, which is why every lifecycle method checks it before forwarding.
            if(!hasActiveFBSession && !hasActiveTGTSession){
                // Build the UI if we need to continue
                uiHelper = new UiLifecycleHelper(this, callback);
                uiHelper.onCreate(savedInstanceState, ApplicationUtils.getApplicationId());

                SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());

                String stringFromSharedPrefs = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY);
                loginType = stringFromSharedPrefs;
                if (stringFromSharedPrefs == null) {
                    siteCat.trackPageView("unauthenticated home page");
                }
            }
            else {
                // Already signed in: fetch root services, or go straight to the main screen if the
                // model is authenticated.
                requestRootUrl();
            }

            // Build any necessary UI
            CustomFontUtil fontUtil = new CustomFontUtil(this);

            signInButton = (Button) findViewById(R.id.get_started);
            fontUtil.setMediumTypeFace(signInButton);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginFragment();
                }
            });

            // Keep the login fragment hidden unless it was visible before
            if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_LOGIN_VISIBLE, false)) {
                Fragment loginFrag = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
                getSupportFragmentManager().beginTransaction().hide(loginFrag).commit();
            }
        }
	}

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the stored intent for later getIntent calls; intentBundle and deeplinkString
        // are only read in onCreate, so they keep the original intent's values.
        setIntent(intent);
    }

    @Override
	public void onBackPressed(){
		final Fragment loginFrag = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
		// With the login fragment showing, back pops the transaction added by showLoginFragment,
		// which reverses the show/hide with the slide_down animation, then restores the button and
		// closes the keyboard.
		if (loginFrag.isVisible()) {
	    	getSupportFragmentManager().popBackStack();
		    signInButton.setVisibility(View.VISIBLE);

		    View focusedView = getCurrentFocus();
		    if (focusedView != null) {
	    	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    	    imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
	    	            InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		} else {
			super.onBackPressed();
		}		
	}

	/**
	 * Shows the login fragment over the intro; adding the transaction to the back stack is what
	 * lets onBackPressed undo it.
	 */
	private void showLoginFragment() {
		final Fragment loginFrag = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
		final Fragment introFrag = getSupportFragmentManager().findFragmentById(R.id.intro_fragment);

		getSupportFragmentManager().beginTransaction().setCustomAnimations(
				R.anim.slide_up, R.anim.wait_medium,
				R.anim.wait_medium, R.anim.slide_down)
				.addToBackStack(null).show(loginFrag).hide(introFrag).commit();

		signInButton.setVisibility(View.GONE);
	}

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        //WE HIJACK THE ONTOUCH CALLS TO THE APPLICATION
        //PASS ALL TOUCH EVENTS ON TO THE BACKGROUND VIEW

        Fragment introFrag = getSupportFragmentManager().findFragmentById(R.id.intro_fragment);

            // The intro fragment must implement DispatchTouchListener or the cast throws; the
            // event is still dispatched normally afterwards.
            if (introFrag != null) {
                ((DispatchTouchListener) introFrag).dispatchTouchEvent(ev);
            }

        return super.dispatchTouchEvent(ev);
    }

	/**
	 * Copies the stored login type into Credentials.LOGIN_TYPE; only the value "TGT" loads the
	 * stored token and user id and counts as an active session, while FB users are detected by
	 * checkForActiveFBSession.
	 */
	private void checkForActiveTGTSession() {
		// check to see if we already have a session
		hasActiveTGTSession = false;

		SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());

		String loginType = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY);
		if (loginType != null) {
			Credentials.LOGIN_TYPE = loginType;
			if (loginType.equals("TGT")) {
				getCreds().setTgtAccessToken(sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN));
				getCreds().setTgtId(sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_USER_ID));

				hasActiveTGTSession = true;
			}
		}

	}
	

	/**
	 * Fetches the Credentials singleton on first use and reuses it afterwards.
	 */
	private Credentials getCreds() {
		if (creds == null) {
			creds = Credentials.getInstance();
		}
		return creds;
	}

	private void checkForActiveFBSession() {
		Session session = Session.getActiveSession();
		hasActiveFBSession = SessionUtils.isOpened(session);
	}

	/**
	 * If the model is not authenticated, shows or updates the progress dialog and requests root
	 * services, whose result comes back as a GET_ROOT_SERVICES broadcast; otherwise launches the
	 * main screen at once.
	 */
	private void requestRootUrl() {
		Model model = Model.getInstance();
		if (!model.isAuthenticated()) {
	    	if (CustomProgress.isShowing()) {
		    	CustomProgress.setViewMessage(this, getString(R.string.loading_configuration));
	    	} else {
	    		CustomProgress.showProgressDialog(this, getString(R.string.loading_configuration), false);

	    	}
			DataServiceHelper helper = DataServiceHelper.getInstance(getApplicationContext());
			helper.getRootServices();
		} else {
			launchNewMainActivity();
		}
	}

	/**
	 * Posts the Facebook sign-in only when root services are loaded and the session is open;
	 * completion arrives as LOGIN_FB_COMPLETE or LOGIN_FB_FAILED.
	 */
	private void postFBSignin() {
		Model model = Model.getInstance();
		Session session = Session.getActiveSession();

		if (model.getServices() != null && session.isOpened()) {
			dataServiceHelper.postSignInFB();
		}
	}
	
	/**
	 * Finishes a Facebook login only after LOGIN_FB_COMPLETE was seen and the session is open:
	 * persists "FB" as the login type so the next start skips this screen, then requests root
	 * services.
	 */
	private void signinComplete() {
		Session session = Session.getActiveSession();
		if(hasFBSSignin && session != null && session.isOpened()){
			Credentials.LOGIN_TYPE = "FB";
            SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());
            sharedPrefsUtil.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, "FB");
            requestRootUrl();
		}
	}

	/**
	 * OPENING only records the login click, and only for first-time users; an opened session with
	 * network shows progress and posts the sign-in to the service.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (session == null) {
			return;
		}

		// in OPENING state so show we have started the request
		if(state.equals(SessionState.OPENING)){
			// this will track the facebook login click
			if (loginType == null) {
			    siteCat.trackActionClick("unauthenticated home page", "login using facebook");
			}
		} else if (session.isOpened()) {
			if (SocialSavingsApplication.isConnected()) {
				CustomProgress.showProgressDialog(this, getString(R.string.signin_fb), false);
				postFBSignin();
			}
		}
	}

	/**
	 * Carries the original extras and deeplink URI into the NewMainActivity intent, removes the
	 * progress dialog and finishes this activity.
	 */
	private void launchNewMainActivity() {
		Intent intent = new Intent(getApplicationContext(), NewMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (intentBundle != null) {
			intent.putExtras(intentBundle);
		}
		if (deeplinkString != null) {
			Uri dl = Uri.parse(deeplinkString);
            if(dl != null){
                intent.setData(dl);
            }
		}
		dismissProgress();
		finish();
		startActivity(intent);
	}



	protected void onResume() {
		super.onResume();

		// Rechecks the session on every resume, which covers returning from the Facebook login
		// flow.
		Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            signinComplete();
        }

		if (uiHelper != null) {
            uiHelper.onResume();
        }

		if (siteCat != null) {
			siteCat.startActivity(this);
		}

		// The helper is fetched on the first resume only, and root services are requested then if
		// the model has none and no request is pending.
		if(dataServiceHelper == null){
			dataServiceHelper = DataServiceHelper.getInstance(this);
			Model model = Model.getInstance();
			if(!rootServicesInFlight && model.getServices() == null){
				// get the rootservices
				dataServiceHelper.getRootServices();
				rootServicesInFlight = true;
			}
		}

        // Register for Google auth. exception events from the MessageRouter
        SubscriberObject so = new SubscriberObject();
        ArrayList<SubscriberObject> subscriberList = new ArrayList<SubscriberObject>();
        so.setMessageType("googleSignInAuthException");
        so.setSubscriber(this);
        subscriberList.add(so);
        MessageRouter.addListenerList(subscriberList);

		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.LOGIN_FB_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.LOGIN_FB_FAILED);
			filter.addAction(DataServiceBroadcastReceiver.LOGIN_GOOGLE_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.LOGIN_GOOGLE_FAILED);
			filter.addAction(DataServiceBroadcastReceiver.WIFI_REDIRECT);
			filter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.CREATE_TARGET_COMPLETE);
			this.registerReceiver(dataReceiver, filter, DataServiceBroadcastReceiver.PERMISSION, null);
			receiverRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (uiHelper != null){
			uiHelper.onPause();
		}

		if(siteCat != null){
			siteCat.stopActivity();
		}
		if(receiverRegistered){
			this.unregisterReceiver(this.dataReceiver);
			receiverRegistered = false;
		}

        // Unregister
        SubscriberObject so = new SubscriberObject();
        so.setMessageType("googleSignInAuthException");
        so.setSubscriber(this);
        MessageRouter.removeListener(so);
	}

	public void onDestroy() {
        if (uiHelper != null)
	        uiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        UberLog.e("Google", "LoginActivity - onActivityResult() result = " + Integer.toString(resultCode) + " requestCode=" + Integer.toString(requestCode));

		// Lets the Facebook helper consume its own login results before the request codes below
		// are checked.
		if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }

		// 154: returned from the wifi redirect webview
		if (requestCode == 154) {
			if (dataServiceHelper == null) {
				dataServiceHelper = DataServiceHelper.getInstance(this);
			}
			dataServiceHelper.getRootServices();
		}
        else if((requestCode == GOOGLE_AUTH_EXCEPTION) || (requestCode == 9555)){
            // @See handleMessageRouterMessages()
			Fragment loginFrag = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
			// Google consent results are handed to the login fragment instead of being handled
			// here.
			if (loginFrag != null) loginFrag.onActivityResult(requestCode, resultCode, data);
        }
		else if (resultCode == RESULT_OK){
			// Any other successful result restarts the root-services step.
			requestRootUrl();
		}
	}

	/**
	 * Clears the model, credentials, Facebook session, graph user, cache and all shared prefs, so
	 * the next start finds no login type, then requests root services again if the model has none.
	 */
	private void handleTgtSignOut() {
		Credentials.LOGIN_TYPE = "FB";
		CustomProgress.removeProgressDialog();
		Model.getInstance().clear();
		Credentials.clear();
		SessionUtils.logout();
		GraphUserManager.clearInstance();
		SocialSavingsApplication.clearCache();

        SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());
        sharedPrefsUtil.clearSharedPrefs();

		rootServicesInFlight = false;
		Model model = Model.getInstance();
		if(model.getServices() == null){
			DataServiceHelper dataServiceHelper = DataServiceHelper.getInstance(getApplicationContext());
			dataServiceHelper.getRootServices();
			if (CustomProgress.isShowing()) {
				CustomProgress.setViewMessage(this, getString(R.string.loading_configuration));
			} else {
				CustomProgress.showProgressDialog(this, getString(R.string.loading_configuration), false);
			}
		}
	}
	

    /**
     * Dispatches on the broadcast action; errorCode comes from the RESULT_CODE extra and stays 0
     * when the broadcast has no extras.
     */
    public class dataServiceReceiver extends DataServiceBroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
			Bundle bundle = intent.getExtras();
			int errorCode = 0;
			if(bundle != null) {
				errorCode = bundle.getInt("RESULT_CODE");
			}
            if(actionString.equals(LOGIN_FB_COMPLETE)){
				hasFBSSignin = true;
				signinComplete();
            }
            else if(actionString.equals(LOGIN_FB_FAILED)){
				dismissProgress();
                SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());
                loginType = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY);

                // A first-time user sees a failure toast; a user with a stored login type goes to
                // signinComplete, which proceeds only if the flag and session conditions hold.
                if (loginType == null) {
                    Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_LONG).show();
                } else {
                    signinComplete();
                }
            }
            else if (actionString.equals(WIFI_REDIRECT)) {
				String redirectString = intent.getStringExtra(WIFI_REDIRECT_DATA_KEY);
				// Without a redirect URL or off the in-store network, root services are simply
				// requested again; otherwise a webview opens whose result (154) requests them in
				// onActivityResult.
				if (redirectString == null || !SocialSavingsApplication.isInstoreNetwork()) {
					if (dataServiceHelper == null) {
						dataServiceHelper = DataServiceHelper.getInstance(context);
					}
					dataServiceHelper.getRootServices();
				} else {
					handleWifiRedirect(redirectString);
				}
            	
            } else if (actionString.equals(GET_ROOT_SERVICES_COMPLETE)) {
				dismissProgress();
                // check if we already have a session if so go
                Model model = Model.getInstance();
                // Authenticated users leave for the main screen; otherwise the activity stays on
                // the login UI with no request pending.
                if (model.isAuthenticated()) {
                	launchNewMainActivity();
                } else {
                	rootServicesInFlight = false;
                }
                rootServicesInFlight = false;
			} else if (actionString.equals(GET_ROOT_SERVICES_FAILED)) {
				dismissProgress();
				Model model = Model.getInstance();
					// With no services loaded, retry once: the first failure reissues the request
					// and sets shouldRetryServices false, so a second failure only dismisses the
					// progress. With services already loaded and nothing pending, the stored
					// session is signed out and services fetched again, also only once.
					if (model.getServices() == null) {
					rootServicesInFlight = false;
					if (shouldRetryServices) {
						DataServiceHelper.getInstance(getApplicationContext()).getRootServices();
						shouldRetryServices = false;
						rootServicesInFlight = true;
					}

				} else if (shouldRetryServices && !rootServicesInFlight) {
					handleTgtSignOut();

					DataServiceHelper dataServiceHelper = DataServiceHelper.getInstance(getApplicationContext());
					dataServiceHelper.getRootServices();
					shouldRetryServices = false;
					rootServicesInFlight = true;

				}
			} else if (actionString.equals(LOGIN_GOOGLE_COMPLETE)) {
				requestRootUrl();
			} else if (actionString.equals(LOGIN_GOOGLE_FAILED)) {
				dismissProgress();

                // If the signin fails with a 401, the auth_token has been revoked, so we'll want
                // to invalidate the token and retry the request.
                if (errorCode == 401) {
                    String authToken = Credentials.getInstance().getGoogleInvalidateToken();
                    if (authToken != null) {
                        // Make 2 attempts before throwing an error.
                        if (!isSecondGoogleAttempt) {
                            // Make the retry attempt for non-interactive aSynch request.
                            GoogleAuthUtil.invalidateToken(SocialSavingsApplication.getContext(), authToken);
                            DataServiceHelper.getInstance(context).postSignInGoogle();
                            isSecondGoogleAttempt = true;
                        }
                        else {
                            // Show the error Toast.
                            ToastUtils.showSuccessToast("Google Sign In Failed.  Please try again later.");
                        }
                    }
                }

            }
			else if(actionString.equals(CREATE_TARGET_COMPLETE)){
				requestRootUrl();
			}
            // Passes the broadcast on to the base receiver after local handling.
            super.onReceive(context, intent);
        }
    }
	    
	private void dismissProgress() {
		CustomProgress.removeProgressDialog();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
		// Stores the login fragment's visibility so onCreate can restore it.
		outState.putBoolean(STATE_LOGIN_VISIBLE, getSupportFragmentManager().findFragmentById(R.id.login_fragment).isVisible());
	}

	/**
	 * Opens the redirect URL in a webview; its result under request code 154 triggers a
	 * root-services request in onActivityResult.
	 */
	private void handleWifiRedirect(String redirectString) {
		Intent startWebview = new Intent(this,
				WebviewActivityNoNav.class);
		startWebview.putExtra("com.elvivik.socsav.webview.key", 99);		
		startWebview.putExtra("com.elvivik.socsav.webview.ext.url", redirectString);
		startActivityForResult(startWebview, 154);
	}

    // Handle the Google plus auth. repsonse
    public void handleMessageRouterMessages(MessageObject message) {
        // Only googleSignInAuthException messages are handled; a payload without a non-null
        // googleExceptionIntent is ignored.
        if (message.getMessageType().equals("googleSignInAuthException")) {
            // The payload may carry an Intent that asks the user for account consent
            HashMap<String, Object> map = message.getPayload();
            if (map.containsKey("googleExceptionIntent")) {
                Intent exceptionIntent = (Intent)map.get("googleExceptionIntent");
                if (exceptionIntent != null) {
                    // The result comes back in onActivityResult()
                    int requestCode = GOOGLE_AUTH_EXCEPTION;
                    startActivityForResult(exceptionIntent, requestCode);
                }
            }
        }
    }

}
