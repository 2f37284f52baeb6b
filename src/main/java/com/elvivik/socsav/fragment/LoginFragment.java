/*
 * Shows the sign-in screen and hands a finished Facebook or Google+ sign-in to DataServiceHelper.
 * onStart registers a broadcast receiver and calls requestRootUrl, which either asks
 * DataServiceHelper for the root services or, if Model already has them, reveals the login buttons
 * at once. The receiver reacts to the fetch result by revealing the buttons and links or, if Model
 * is already authenticated, posting the sign-in. For Google, showLoginButtons connects the client,
 * and onConnectionFailed stores each failure. A tap on the Google button starts the failure's
 * resolution, and onActivityResult reconnects. onConnected stores the profile and posts it, and
 * onStop unregisters the receiver and disconnects.
 */
package com.elvivik.socsav.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.elvivik.socsav.R;
import com.elvivik.socsav.activity.TargetLoginActivity;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.facebook.ApplicationUtils;
import com.elvivik.socsav.facebook.SessionUtils;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.span.NoColorURLSpan;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.http.HttpRequestUtil;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.uberutils.UberLog;

import java.util.Arrays;

public class LoginFragment extends Fragment implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Compared with resultCode in onActivityResult for requests that are not the Google
	 * resolution; a match sets the login type to "TGT".
	 */
	private static final int RESULT_SUCCESS = 1;
	private dataServiceReceiver serviceReceiver;
	/**
	 * Guards registration so that setListeners and removeListeners each act once per
	 * onStart/onStop pair, even when called repeatedly.
	 */
	private boolean receiverRegistered = false;
	private DataServiceHelper dataServiceHelper;
	private CustomFontUtil customFontUtil;

	private Button targetLoginButton;
	private Button facebookLoginButton;
	private Button googleLoginButton;
	/**
	 * Last failure from the Google client, written by onConnectionFailed and read by
	 * resolveGoogleSignInErrors when the user taps the Google button.
	 */
	private ConnectionResult googleConnectionResult;
	private GoogleApiClient googleApiClient;
	private LoginButton facebookSdkLoginButton;
	/**
	 * Keeps the publish_actions request to one per fragment instance; once true, onStart proceeds
	 * to sign-in if the permission is still missing.
	 */
	private boolean postAskMade = false;

	private ImageButton upButton;
	/**
	 * Request code for the Google resolution intent; onActivityResult uses it to separate that
	 * result from the other login results.
	 */
	private static final int REQUEST_GOOGLE_SIGNIN = 9555;
	/**
	 * True while a resolution intent is showing, so onConnectionFailed does not overwrite the
	 * stored result or start a second resolution.
	 */
	private boolean googleIntentInProgress;
	/**
	 * Set by a tap on the Google button and cleared on connect or on a cancelled resolution; while
	 * set, each new connection failure goes straight to resolution.
	 */
	private boolean googleSigninClicked;
	private TextView betaMessageLink;

	private SiteCatalyst siteCat;

	public class dataServiceReceiver extends DataServiceBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The root fetch finished: an unauthenticated user gets the buttons and links rebuilt
			// from the fresh services, and an authenticated one goes straight to sign-in.
			if (action.equals(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_COMPLETE)){
				Model model = Model.getInstance();
				if(!model.isAuthenticated()){
					showLoginButtons();
					setUpTermsAndPrivacy(getView());
				}else{
					launchNewMainActivity();
				}
			}
			else if (action.equals(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED)){
				// A failed fetch still shows the buttons, but the terms links keep whatever URLs
				// they were last built with.
				showLoginButtons();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.serviceReceiver = new dataServiceReceiver();
		Session session = Session.getActiveSession();
		siteCat = SiteCatalyst.getInstance();

		customFontUtil = new CustomFontUtil(getActivity());

		// An already open Facebook session makes this fragment remove itself.
		if(SessionUtils.isOpened(session)){
			dismiss();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myFragmentView;
		myFragmentView = inflater.inflate(R.layout.fragment_login, container, false);

		targetLoginButton = (Button) myFragmentView.findViewById(R.id.target_login_btn);
		// All login buttons start hidden until showLoginButtons runs; GONE frees this button's
		// space, while INVISIBLE keeps the others' space in the layout.
		targetLoginButton.setVisibility(View.GONE);

		facebookSdkLoginButton= (LoginButton) myFragmentView.findViewById(R.id.facebook_sdk_login_button);
		facebookSdkLoginButton.setApplicationId(ApplicationUtils.getApplicationId());
		facebookSdkLoginButton.setReadPermissions(Arrays.asList("email"));
		// The visible styled button only forwards clicks to the SDK button, which holds the app id
		// and the email read permission.
		facebookLoginButton = (Button) myFragmentView.findViewById(R.id.facebook_login_btn);
		facebookLoginButton.setVisibility(View.INVISIBLE);

		googleLoginButton = (Button) myFragmentView.findViewById(R.id.google_btn);
		googleLoginButton.setVisibility(View.INVISIBLE);

		upButton = (ImageButton) myFragmentView.findViewById(R.id.actionbar_up);

		customFontUtil.setMediumTypeFace(targetLoginButton);
		customFontUtil.setMediumTypeFace(facebookLoginButton);
		customFontUtil.setMediumTypeFace(googleLoginButton);

		TextView titleText = (TextView) myFragmentView.findViewById(R.id.actionbar_title);
		customFontUtil.setBookTypeFace(titleText);
		customFontUtil.setBookTypeFace((TextView) myFragmentView.findViewById(R.id.facebook_subtext));

		// The account-creation fragment is nested through the child manager, so its lifetime
		// follows this fragment.
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction()
		.replace(R.id.create_account_container, new TargetAccountCreateFragment())
		.commit();


		// The first build uses whatever services Model holds now; the receiver rebuilds the links
		// after a successful root fetch.
		setUpTermsAndPrivacy(myFragmentView);

		return myFragmentView;
	}

/**
 * Builds the terms and privacy links; if Model, its services or either named service is missing,
 * both links point to the same fallback URL.
 */
private void setUpTermsAndPrivacy(View root){
	TextView text = (TextView) root.findViewById(R.id.target_terms_link);
	Model model = Model.getInstance();
	String url1 = "http://www.shop.example";
	String url2 = url1;
	if(model == null || model.getServices()== null || model.getServiceByName(RestService.ServiceName.termsAndConditions) == null
			|| model.getServiceByName(RestService.ServiceName.privacyPolicy) == null){
	}
	else{
		HttpRequest url1HttpRequest = model.getServiceByName(RestService.ServiceName.termsAndConditions).serviceRequest;
		HttpRequest url2HttpRequest = model.getServiceByName(RestService.ServiceName.privacyPolicy).serviceRequest;
		url1 = HttpRequestUtil.formatUrl(url1HttpRequest).toString();
		url2 = HttpRequestUtil.formatUrl(url2HttpRequest).toString();

	}
	TextView text2 = (TextView) root.findViewById(R.id.target_privacy_link);
	
	// Creates Spannable so Underlining Action can occur.
	Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
	Spannable terms = spannableFactory.newSpannable(getString(R.string.login_target_terms));
	Spannable privacy = spannableFactory.newSpannable(getString(R.string.login_target_privacy));
	// Each span covers the whole string from 0 to its length, so the full text is one link;
	// LinkMovementMethod below lets the TextView pass taps to that span.
	terms.setSpan(new NoColorURLSpan(url1), 0, terms.length(), 0);
	privacy.setSpan(new NoColorURLSpan(url2), 0, privacy.length(), 0);
	
	text.setText(terms);
	text.setContentDescription(getString(R.string.login_target_terms_accessibility));
	text.setMovementMethod(LinkMovementMethod.getInstance());
	text2.setText(privacy);
	text2.setContentDescription(getString(R.string.login_target_privacy_accessibility));
	text2.setMovementMethod(LinkMovementMethod.getInstance());
	
	customFontUtil.setBookTypeFace(text);
	customFontUtil.setBookTypeFace(text2);
}

	/**
	 * The Google client is built here, and onStart, onStop, showLoginButtons and
	 * launchNewMainActivity all call it, so this must run before them.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		targetLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				siteCat.trackActionClick("unauthenticated home page", "login using t.com");
				Intent targetLogin = new Intent(getActivity(), TargetLoginActivity.class);
				// Request code 2 goes out both as an extra and as the result code;
				// onActivityResult handles it in the non-Google branch.
				targetLogin.putExtra("requestCode", 2);
				startActivityForResult(targetLogin, 2);
			}
		});

		// Facebook Login
		facebookLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facebookSdkLoginButton.performClick();

			}
		});
		
		UberLog.e("Google", "onActivityCreated() GoogleApiClient.Builder");
		googleApiClient= new GoogleApiClient.Builder(getActivity())
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API, null)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.build();
		
		googleLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a connection attempt is running.
				if(googleApiClient.isConnecting()){
				}else{
					UberLog.e("Google", "googleLoginButton clicked");
					googleSigninClicked = true;
					// Starts resolution only if a failure with a resolution is already stored;
					// otherwise the flag set above makes the next onConnectionFailed do it.
					resolveGoogleSignInErrors();
				}
				
			}//onClick
		});
		
		
		
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				getActivity().onBackPressed();
			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.dataServiceHelper = DataServiceHelper.getInstance(activity.getApplicationContext());
	}

	private void setListeners() {
		if (!receiverRegistered) {
			IntentFilter dataServiceReceiverFilter = new IntentFilter();
			dataServiceReceiverFilter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_COMPLETE);
			dataServiceReceiverFilter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED);
			// The receiver has no branch for AUTHENTICATION_FAILED, so such broadcasts arrive and
			// are ignored.
			dataServiceReceiverFilter.addAction(DataServiceBroadcastReceiver.AUTHENTICATION_FAILED);
			getActivity().registerReceiver(this.serviceReceiver, dataServiceReceiverFilter);
			receiverRegistered = true;
		}
	}

	private void removeListeners() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(this.serviceReceiver);
			receiverRegistered = false;
		}
	}

	private void requestRootUrl(){
		Model model = Model.getInstance();

		// With no services loaded the buttons wait for the receiver; with services present they
		// are shown right away.
		if(model.getServices() == null) {
			DataServiceHelper dataServiceHelper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
			dataServiceHelper.getRootServices();
			
			UberLog.e("Google", "requestRootUrl()");
		} else {
			showLoginButtons();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		setListeners();
		UberLog.i("LOGIN_FRAGMENT", "login fragment on start");
		facebookSdkLoginButton.setApplicationId(ApplicationUtils.getApplicationId());
		Session session = Session.getActiveSession();

		requestRootUrl();

		// Without an active Facebook session only the requestRootUrl call above runs.
		if(session!=null){
			try{	
				if(!session.isOpened() && session.getPermissions() == null && !session.getPermissions().contains("email")){
					facebookSdkLoginButton.setReadPermissions(Arrays.asList("email"));
				}

				// An open session that lacks publish_actions triggers one publish permission
				// request.
				if(session.isOpened()){
					if(session.getPermissions()!=null && !session.getPermissions().contains("publish_actions")){
						if(!postAskMade){
							postAskMade = true;
							requestPublishPermissions(session);
						}
					}				
				}
				if(postAskMade){
					if(!session.getPermissions().contains("publish_actions")){
						launchNewMainActivity();							
					}
				}
				if(SessionUtils.isActiveSession(session)){
					facebookSdkLoginButton.setSession(session);
				}


				// With a session present, an authenticated Model goes to sign-in; otherwise the
				// root services are requested again, which just shows the buttons if they are
				// already loaded.
				Model model = Model.getInstance();
				if(model.isAuthenticated()){
						launchNewMainActivity();
				}else{
					requestRootUrl();
				}
			}

			catch(Exception e){
				Model model = Model.getInstance();
				if(model.isAuthenticated()){
					launchNewMainActivity();
				}
				else {					
					requestRootUrl();
				}
			}
		}

	}

	/**
	 * Prefers Facebook when a session is open and services are loaded, otherwise uses Google if
	 * its client is connected, and otherwise does nothing.
	 */
	private void launchNewMainActivity() {
		Model model = Model.getInstance();
		Session session = Session.getActiveSession();
		if ((session != null) && (model.getServices() != null) && (session.isOpened())) {
			dataServiceHelper.postSignInFB();
		} else if (googleApiClient.isConnected()) {
		UberLog.e("Google", "postSignInGoogle LoginFragment");
			dataServiceHelper.postSignInGoogle();
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		removeListeners();
		// Disconnecting here means the next showLoginButtons after onStart reconnects and
		// refreshes the stored failure.
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	private void requestPublishPermissions(Session session) {
		if (session != null) {
			// Request publish plus sign on permissions
			int REAUTH_ACTIVITY_CODE = 100;
			// Local code 100 is passed to the SDK for the re-authorisation result; the fragment
			// itself checks no code for it.
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, Arrays.asList("publish_actions"));
			newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UberLog.e("Google", "LoginFragment- onActivityResult() result = "+Integer.toString(resultCode)+" requestCode="+Integer.toString(requestCode));
		// Result of a Google resolution: clears the in-progress flag and, if it was not OK, the
		// click flag so later failures do not reopen the dialog, then reconnects.
		if(requestCode==REQUEST_GOOGLE_SIGNIN){
			googleIntentInProgress=false;
			UberLog.e("Google", "onActivityResult() - request google signin");
			if(resultCode!=Activity.RESULT_OK){
				googleSigninClicked=false;
			}
			
			if(googleApiClient.isConnecting()){
				
			}else{
				googleApiClient.connect();
				UberLog.e("Google", "onActivityResult() .connect");
			}
			
			// connect() works asynchronously, so a successful connection normally arrives through
			// onConnected.
			if(googleApiClient.isConnected()){
				UberLog.e("Google", "onActivityResult() - CONNECTED!!!");
				launchNewMainActivity();
			}
				
		}else{
			UberLog.i("LOGIN_FRAGMENT", "onActivityResult");
			if (resultCode == RESULT_SUCCESS) {
				Credentials.LOGIN_TYPE = "TGT";
				
			}			
		}
	}

	private void dismiss() {
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	public final static LoginFragment getInstance() {
		return new LoginFragment();
	}

	/**
	 * Each view is null-checked before use. Connecting the client afterwards means any failure is
	 * already stored when the user taps Google.
	 */
	private void showLoginButtons() {
		if (targetLoginButton != null) {
			targetLoginButton.setVisibility(View.VISIBLE);
		}
		if (betaMessageLink != null) {
			betaMessageLink.setVisibility(View.GONE);
		}

		if (facebookLoginButton != null) {
			facebookLoginButton.setVisibility(View.VISIBLE);
		}
		if (googleLoginButton != null) {
			googleLoginButton.setVisibility(View.VISIBLE);
		}
		
		if(googleApiClient.isConnecting()){
			
		}else{
			googleApiClient.connect();
			UberLog.e("Google", "showLoginButtons() .connect");
		}
	}
	
	private void resolveGoogleSignInErrors(){
		// Does nothing when no failure is stored or it has no resolution.
		if (googleConnectionResult != null && googleConnectionResult.hasResolution()) {
		    try {
		    	UberLog.e("Google", "resolveGoogleSignInErrors() startIntentSenderForResult");
		        googleIntentInProgress = true;
		        getActivity().startIntentSenderForResult(googleConnectionResult.getResolution().getIntentSender(), 
		                REQUEST_GOOGLE_SIGNIN, null, 0, 0, 0);
		        UberLog.e("Google", "resolveGoogleSignInErrors() startIntentSenderForResult EXECUTED");
		    } catch (IntentSender.SendIntentException e) {

		        // The intent was canceled before it was sent.  Return to the default
		        // state and attempt to connect to get an updated ConnectionResult.
		        googleIntentInProgress = false;
		        googleApiClient.connect();
		        UberLog.e("Google", "resolveGoogleSignInErrors() sendIntentException");
		    }
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {		
			// Failures arriving while a resolution is showing are dropped.
			if(!googleIntentInProgress){
				googleConnectionResult=result;
				UberLog.e("Google", "onConnectionFailed");
				if(googleSigninClicked){
					resolveGoogleSignInErrors();
				}
			}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Model model = Model.getInstance();
		// A successful connection clears the click flag, so later failures are only stored.
		googleSigninClicked=false;
		Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
		// A null profile shows an error toast and posts no sign-in.
		if(currentUser==null){
			ToastUtils.showErrorToast(R.string.login_google_connect_error);
		}else{
			// Sets login type "GGL" and stores the id, account name and profile image URL before
			// posting the sign-in.
			Credentials.LOGIN_TYPE = "GGL";
			Credentials creds = Credentials.getInstance();
			String accountName = Plus.AccountApi.getAccountName(googleApiClient);
			creds.setGoogleId(currentUser.getId());
			creds.setGoogleAccountName(accountName);
			model.setGoogleProfileImageUrl(currentUser.getImage().getUrl());
			UberLog.v(getTag(), "Google ID: "+creds.getGoogleId());
			UberLog.v(getTag(), "Google Account Name: "+accountName);
			UberLog.e("Google", "onConnected");
			launchNewMainActivity();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is restarted at once.
		googleApiClient.connect();
		UberLog.e("Google", "onConnectionSuspended");
	}
}
