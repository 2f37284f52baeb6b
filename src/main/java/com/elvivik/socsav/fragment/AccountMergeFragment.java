/*
 * A screen that lists the user's linked sign-in accounts and offers a button for each account type
 * the profile may still merge. populateUI reads the cached profile from Model and builds both
 * lists. Tapping a merge button leads to one of three sign-in paths: a separate login activity, a
 * Facebook session opened through the hidden LoginButton, or a GoogleApiClient connection. Each
 * path ends by posting a merge sign-in request through DataServiceHelper. The result comes back as
 * a broadcast to DataServiceReceiver, which is registered only between onResume and onPause; it
 * shows the merge dialog or an error, refreshes the lists, or logs out. Editing the preferred
 * email uses the same broadcast route.
 */
package com.elvivik.socsav.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.activity.TargetLoginActivity;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.dialog.MergeAccountDialogFragment;
import com.elvivik.socsav.dialog.RemoveAccountDialogFragment;
import com.elvivik.socsav.facebook.ApplicationUtils;
import com.elvivik.socsav.facebook.GraphUserManager;
import com.elvivik.socsav.model.Account;
import com.elvivik.socsav.model.ErrorResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.MergeSignInResult;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ParcelableUtils;
import com.elvivik.socsav.view.EditableTextView;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;
import java.util.List;

/**
 * Serves as the GoogleApiClient callback target for both connection outcomes and as the save
 * listener for the preferred-email field, so those events arrive at the methods of this class.
 */
public class AccountMergeFragment extends BaseFragment implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		EditableTextView.OnEditableTextSavedListener {

	/**
	 * Request code sent with the Google resolution intent; onActivityResult matches it to
	 * reconnect the client once the user has dealt with the sign-in problem.
	 */
	private static final int REQUEST_GOOGLE_MERGE = 6354;
	private static final String FRAG_TAG = "MergeAccountDialogFragment";
	private static final String FRAG_REMOVE_TAG = "RemoveAccountDialogFragment";
	/**
	 * These three labels are shown as button text and also used as button tags; returnAccountType
	 * produces them, and onItemClicked and getDrawableResourceIdForAccountType compare against
	 * them, so all three places must stay in step.
	 */
	private static final String TARGET_DOT_COM = "Target.com";
	private static final String FACEBOOK = "Facebook";
	private static final String GOOGLE = "Google";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String MERGE_ELIGIBLE_ACCOUNTS_KEY = "mergeEligibleListKey";
	private static final String FB_CLICKED_KEY = "fbClickedKey";
	private List<Account> activeAccounts;

	/**
	 * Restored from the saved bundle in onCreate, but inflateMergeEligibleAccounts always replaces
	 * it with the profile's current list.
	 */
	private List<Account> mergeEligibleAccounts;
	private LayoutInflater layoutInflater;
	private TextView active;
	private TextView add;
	private TextView questions;
	private LoginButton fbButton;
	private LinearLayout addAccountsLayout;
	private LinearLayout activeAccountsLayout;
	/**
	 * accessToken and fbId are filled by onSessionStateChange; validateFBMergeSignIn posts nothing
	 * until both are non-null.
	 */
	private String accessToken;
	private String fbId = null;
	private ProgressBar mainProgress;
	private UiLifecycleHelper uiHelper;
	/**
	 * Kept as a field because the receiver reads its mergeType on a failed sign-in to decide
	 * whether to clear the Facebook session.
	 */
	private HttpRequest FbRequest;

	private Model model;
	private Credentials creds;
	private CustomFontUtil customFontUtil;

	private DataServiceReceiver dataReceiver = null;
	/**
	 * Guards registerReceiver and unregisterReceiver so that each runs only once per resume/pause
	 * cycle.
	 */
	private boolean receiverRegistered = false;

	private SiteCatalyst siteCat;

	// State Variables
	private boolean isFbButtonClicked = false;
	/**
	 * Set when the user taps Google. onConnectionFailed starts a resolution only while this is
	 * set. onConnected clears it, and so does a resolution activity that returns anything other
	 * than RESULT_OK.
	 */
	private boolean googleSigninClicked;
	private GoogleApiClient googleApiClient;
	/**
	 * The last failed connection result, kept so resolveGoogleSignInErrors can launch its
	 * resolution.
	 */
	private ConnectionResult googleConnectionResult;
	/**
	 * True while a resolution activity is open, so further onConnectionFailed calls neither
	 * overwrite the stored result nor start a second resolution.
	 */
	private boolean googleIntentInProgress;
	/**
	 * Written on the background thread in onConnected before validateGoogleMergeSignIn reads it in
	 * onPostExecute.
	 */
	private String googleToken;
	private EditableTextView preferredEmail;
	private Button helpButton;
	
	/**
	 * Opens the Facebook app-permissions page for this application id. Removing a Facebook account
	 * uses this page instead of a server call. The intent is built once, when the class is loaded.
	 */
	private static final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/privacy/touch/apps/permissions/?appid="
            + ApplicationUtils.getApplicationId()));
	
	

	@Override
	public int getLevel() {
		return 2;
	}

	@Override
	public boolean hasScoreboard() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so the receiver already exists when setListeners registers it in onResume.
		dataReceiver = new DataServiceReceiver();

		if (creds == null) {
			creds = Credentials.getInstance();
		}

		if (siteCat == null) {
			// Page Tracking
			siteCat = SiteCatalyst.getInstance();
		}

		// Runs on every onCreate, so a fragment recreated after a configuration change records a
		// second page view.
		siteCat.trackPageView("account merge");

		// The click flag is read inside this same check, so it is restored only when a non-empty
		// eligible list was also saved (see onSaveInstanceState).
		if (savedInstanceState != null && savedInstanceState.containsKey(MERGE_ELIGIBLE_ACCOUNTS_KEY)) {
			mergeEligibleAccounts = savedInstanceState.getParcelableArrayList(MERGE_ELIGIBLE_ACCOUNTS_KEY);
			// Checks to see if the facebook button was clicked when the activity
			// was destroyed.
			isFbButtonClicked = savedInstanceState.getBoolean(FB_CLICKED_KEY);
		}

		customFontUtil = new CustomFontUtil(getActivity());

		if (model == null) {
			model = Model.getInstance();
		}

		// For scenarios where the main Activity is launched and user
		// session is not null, the following redirect is necessary to
		// ensure that the state of the session is internally
		// consistent.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		// The helper must receive onCreate and every later lifecycle call forwarded below (resume,
		// pause, save, activity result, destroy) for the session callback to fire.
		uiHelper.onCreate(savedInstanceState, ApplicationUtils.getApplicationId());
		// Kept in a field because the account rows and buttons are inflated after onCreateView has
		// returned.
		layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (model == null) {
			model = Model.getInstance();
		}

		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
		if (uiHelper != null) {
			uiHelper.onResume();
		}

		// Paired with removeListeners in onPause, so broadcasts are handled only while the
		// fragment is resumed.
		setListeners();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
		// An empty or null list is not written, and onCreate then skips restoring FB_CLICKED_KEY
		// even though it is saved on the next line.
		if (mergeEligibleAccounts != null && !mergeEligibleAccounts.isEmpty()) {
			outState.putParcelableArrayList(MERGE_ELIGIBLE_ACCOUNTS_KEY,
					ParcelableUtils.toArrayList(mergeEligibleAccounts));
		}
		outState.putBoolean(FB_CLICKED_KEY, isFbButtonClicked);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.account_merge_fragment,
				container, false);

		mainProgress = (ProgressBar) view.findViewById(R.id.merge_progress);
		helpButton = (Button) view.findViewById(R.id.view_help);
		
		active = (TextView) view.findViewById(R.id.active_accounts_header);
		add = (TextView) view.findViewById(R.id.add_accounts_header);
		questions = (TextView) view.findViewById(R.id.questions);

		addAccountsLayout = (LinearLayout) view
				.findViewById(R.id.add_accounts_holder);
		activeAccountsLayout = (LinearLayout) view
				.findViewById(R.id.active_accounts_holder);
		// The Facebook LoginButton stays hidden (GONE) and is triggered through performClick in
		// onItemClicked. setFragment(this) makes the login result come back through this
		// fragment's onActivityResult, which hands it to uiHelper.
		fbButton = (LoginButton) view.findViewById(R.id.fb_button);
		fbButton.setBackgroundResource(R.drawable.blue_button_selector);

		final Drawable icon = getResources().getDrawable(R.drawable.fb_logo);
		fbButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		final int paddingLeft = getResources().getDimensionPixelSize(
				R.dimen.buffer_medium);
		fbButton.setPadding(paddingLeft, 0, 0, 0);
		fbButton.setApplicationId(ApplicationUtils.getApplicationId());
		fbButton.setVisibility(View.GONE);
		fbButton.setFragment(this);

		preferredEmail = (EditableTextView) view.findViewById(R.id.preferred_email);
		// Saving the field calls onEditableTextSaved, which sends the profile update.
		preferredEmail.setEditableTextSavedListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		customFontUtil.setBookTypeFace(helpButton);
		customFontUtil.setMediumTypeFace(active);
		customFontUtil.setMediumTypeFace(add);
		customFontUtil.setMediumTypeFace(questions);
		customFontUtil.setMediumTypeFace((TextView) view.findViewById(R.id.preferred_email_header));
		
		// Help is reached by sending a changeMainNavigation message with payload navigateHelp
		// through MessageRouter, not by starting an activity here.
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageObject mo = new MessageObject();
				mo.setMessageType("changeMainNavigation");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("changeMainNavigation", "navigateHelp");
				mo.setPayload(map);
				MessageRouter.dispatchMessage(mo);
			}
		});
		
		// Called after onCreateView, because it fills the layouts and the email field looked up
		// there.
		populateUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (uiHelper != null) {
			uiHelper.onPause();
		}
		removeListeners();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Each of the eight actions has its own branch in DataServiceReceiver.onReceive; an action
	 * missing here is never delivered.
	 */
	private void setListeners() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_SUCCESS);
			filter.addAction(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_FAILED);
			filter.addAction(DataServiceBroadcastReceiver.POST_MERGE_ACCOUNT_SUCCESS);
			filter.addAction(DataServiceBroadcastReceiver.POST_MERGE_ACCOUNT_FAILED);
			filter.addAction(DataServiceBroadcastReceiver.POST_REMOVE_ACCOUNT_SUCCESS);
			filter.addAction(DataServiceBroadcastReceiver.POST_REMOVE_ACCOUNT_FAILED);
			filter.addAction(DataServiceBroadcastReceiver.UPDATE_PROFILE_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.UPDATE_PROFILE_FAILED);
			getActivity().registerReceiver(dataReceiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Any exception from unregisterReceiver is ignored, and receiverRegistered then stays true
	 * because the reset is skipped.
	 */
	private void removeListeners() {
		try {
			if (receiverRegistered) {
				getActivity().unregisterReceiver(dataReceiver);
				receiverRegistered = false;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Does nothing when the model or profile is null, which leaves the progress bar showing.
	 * Active accounts are built before eligible ones, and the email field is filled last.
	 */
	private void populateUI() {
		if (model != null && model.getMyProfile() != null) {
			inflateActiveAccounts();
			if (!model.getMyProfile().mergeEligible) {
				// Nothing is done yet for profiles that can't merge.
			}
			inflateMergeEligibleAccounts();
			mainProgress.setVisibility(View.GONE);
			preferredEmail.setText(model.getMyProfile().getPrefrerredEmail());
		}
	}

	/**
	 * The tag is one of the labels made by returnAccountType; it is compared case-insensitively to
	 * choose the login path.
	 */
	private void onItemClicked(Object tag) {
		if (tag.toString().equalsIgnoreCase(TARGET_DOT_COM)) {
			Intent loginIntent = new Intent(getActivity(),
					TargetLoginActivity.class);
			// The same request code is used for the extra and for startActivityForResult.
			// onActivityResult handles it with RESULT_OK by showing the merge dialog built from
			// the returned extras.
			loginIntent.putExtra("requestCode", 45);

			// Page Tracking
			siteCat.trackActionClick("account merge", "merge - target");

			startActivityForResult(loginIntent, 45);
		} else if (tag.toString().equalsIgnoreCase(FACEBOOK)) {
			// Page Tracking
			siteCat.trackActionClick("account merge", "merge - facebook");

			// Set before any login starts so validateFBMergeSignIn, reached later through the
			// session callback, will go ahead. It is cleared only once a request has been posted.
			isFbButtonClicked = true;
			// FB validation
			Session session = Session.getActiveSession();
			// A closed session triggers the hidden login button, and the flow resumes in
			// onSessionStateChange. An open session reuses the fbId and accessToken from an
			// earlier state change; if either is missing, no request is posted.
			if (!session.isOpened()) {
				// if session is closed click button.
				// a check is in place to make sure that below request
				// wont be fired until the session is open.
				fbButton.performClick();
			} else {
				validateFBMergeSignIn();
			}
		} else if (tag.toString().equalsIgnoreCase(GOOGLE)) {
			// Page Tracking
			siteCat.trackActionClick("account merge", "merge - google");

			// The client is built on the first Google tap and reused after that, so later taps
			// only reconnect it.
			if (googleApiClient == null) {
				googleApiClient = new GoogleApiClient.Builder(getActivity())
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(Plus.API, null).addScope(Plus.SCOPE_PLUS_LOGIN)
						.build();
			}
			// connect() is asynchronous, so the isConnected check below normally succeeds only for
			// a client connected on an earlier tap; otherwise onConnected or onConnectionFailed
			// carries the flow on.
			if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
				googleApiClient.connect();
			}
			if (googleApiClient.isConnected()) {
				validateGoogleMergeSignIn();
			}

			// Callbacks that arrive after this method returns see the flag set, which lets
			// onConnectionFailed start a resolution.
			googleSigninClicked = true;
		}
	}
	
	/**
	 * Only the exact types GGL and FB do anything here. GGL opens a confirmation dialog; FB opens
	 * the permissions web page. Any other type does nothing, even though returnAccountType labels
	 * it Facebook and a remove button is shown for it.
	 */
	private void onRemoveItemClicked(Account account) {
		if (account.type.equalsIgnoreCase("GGL")) {
			RemoveAccountDialogFragment fragment = RemoveAccountDialogFragment.newInstance(account);
			fragment.show(getFragmentManager(), FRAG_REMOVE_TAG);
		} else if (account.type.equalsIgnoreCase("FB")) {
			startActivity(webIntent);
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Closed, failed and OPENING states are ignored; work starts only once the session is
		// actually open.
		if (session != null && !state.equals(SessionState.OPENING)
				&& session.isOpened()) {
			if (SocialSavingsApplication.isConnected()) {
				accessToken = session.getAccessToken();
				// The cached graph user is cleared so that the user loaded next belongs to the
				// session that just opened.
				GraphUserManager.clearInstance();
				GraphUserManager.getInstance().loadGraphUser(new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						fbId = user.getId();
						validateFBMergeSignIn();
					}
				});
			} else {
				ToastUtils.showNoNetworkToast();
			}
		}
	}

	private void validateFBMergeSignIn() {
		// Session openings the user did not trigger, such as an already-open session noticed on
		// resume, leave the flag false and post nothing.
		if (isFbButtonClicked && model != null) {
			FbRequest = model.getServiceByName(
					RestService.ServiceName.mergeSignIn).serviceRequest;

			if (FbRequest != null && fbId != null && accessToken != null) {
				// replace the URL element parts with the corresponding data.
				FbRequest.setParameter("id", fbId);
				FbRequest.setParameter("access_token", accessToken);
				FbRequest.setParameter("mergeType", "FB");
				// Username and password are cleared because this merge is authenticated by the id
				// and token only.
				FbRequest.setParameter("username", null);
				FbRequest.setParameter("password", null);

				if (SocialSavingsApplication.isConnected()) {
					CustomProgress.showProgressDialog(getActivity(),
							"Fetching Account information...", false);
					DataServiceHelper.getInstance(getActivity())
							.postMergeSignIn(FbRequest);
					// The flag is reset only after a post, so an offline attempt leaves it set and
					// a later session change can try again.
					isFbButtonClicked = false;
				} else {
					ToastUtils.showNoNetworkToast();
				}
			}
		}
	}

	/**
	 * There is no click flag here; callers are the Google branch of onItemClicked and the
	 * onPostExecute of the token task. The id is prefixed, so a Google id 123 is sent as GGL-123.
	 */
	private void validateGoogleMergeSignIn() {
		if (model != null) {
			HttpRequest request = model.getServiceByName(
					RestService.ServiceName.mergeSignIn).serviceRequest;
			if (request != null) {
				// replace the URL element parts with the corresponding data.
				request.setParameter("id", "GGL-" + creds.getGoogleId());
				request.setParameter("access_token", googleToken);
				request.setParameter("mergeType", "GGL");
				request.setParameter("username", null);
				request.setParameter("password", null);

				if (SocialSavingsApplication.isConnected()) {
					CustomProgress.showProgressDialog(getActivity(),
							"Fetching Account information...", false);
					DataServiceHelper.getInstance(getActivity())
							.postMergeSignIn(request);
				} else {
					ToastUtils.showNoNetworkToast();
				}
			}
		}
	}

	/**
	 * Called for both the login activity's result and the sign-in success broadcast, so both
	 * intents must carry a MergeSignInResult under the mergeSignInResult extra.
	 */
	private void populateMergeDialog(Intent data) {
		MergeSignInResult mergeSignInResult = (MergeSignInResult) data
				.getExtras().get("mergeSignInResult");

		MergeAccountDialogFragment fragment = MergeAccountDialogFragment
				.newInstance(mergeSignInResult);
		fragment.show(getFragmentManager(), FRAG_TAG);
	}

	/**
	 * Clears and rebuilds the buttons from the profile, one per eligible account. Each button's
	 * label tag is what onItemClicked receives.
	 */
	private void inflateMergeEligibleAccounts() {
		addAccountsLayout.removeAllViews();
		mergeEligibleAccounts = model.getMyProfile().mergeAccountTypes;
		if (mergeEligibleAccounts != null && !mergeEligibleAccounts.isEmpty()) {
			for (Account account : mergeEligibleAccounts) {
				final Button button = (Button) layoutInflater.inflate(
						R.layout.account_merge_button, addAccountsLayout,
						false);
				final String type = returnAccountType(account);
				// Cannot throw here, because returnAccountType only ever returns one of the three
				// known labels.
				final int typeIconId = getDrawableResourceIdForAccountType(type);

				button.setTag(type);
				button.setText(type);
				button.setCompoundDrawablesWithIntrinsicBounds(typeIconId, 0, 0, 0);
				button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(
						R.dimen.margin_xxsmall));
				customFontUtil.setBookTypeFace(button);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onItemClicked(v.getTag());
					}
				});
				addAccountsLayout.addView(button);
			}
		}
	
	}

	/**
	 * Clears and rebuilds one row per active account showing its email. A remove button appears
	 * only for rows labelled Google or Facebook.
	 */
	private void inflateActiveAccounts() {
		activeAccountsLayout.removeAllViews();
		activeAccounts = model.getMyProfile().activeAccounts;
		if (activeAccounts != null && !activeAccounts.isEmpty()) {
			for (Account account : activeAccounts) {
				final String type = returnAccountType(account);
				final int typeIconId = getDrawableResourceIdForAccountType(type);

				final RelativeLayout rl = (RelativeLayout) layoutInflater
						.inflate(R.layout.account_merge_textview,
								activeAccountsLayout, false);
				TextView tv = (TextView) rl.findViewById(R.id.account_name);
				customFontUtil.setBookTypeFace(tv);
				tv.setText(account.email);
				tv.setContentDescription(type + " " + account.email);
				tv.setCompoundDrawablesWithIntrinsicBounds(typeIconId, 0, 0, 0);

				Button btn = (Button) rl.findViewById(R.id.remove_account);
				if (!type.equalsIgnoreCase(GOOGLE)
						&& !type.equalsIgnoreCase(FACEBOOK)) {
					btn.setVisibility(View.GONE);
				} else {
					customFontUtil.setBookTypeFace(btn);
					// The Account is stored as the tag so the shared listener can pass the full
					// object to onRemoveItemClicked.
					btn.setTag(account);
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Account account = (Account) v.getTag();
							onRemoveItemClicked(account);
						}
					});
				}

				activeAccountsLayout.addView(rl);
			}
		}
	
	}

	/**
	 * Case-insensitive mapping: TGT gives TARGET_DOT_COM, GGL gives GOOGLE, and any other type, FB
	 * included, gives FACEBOOK.
	 */
	private String returnAccountType(Account account) {
		String type = "";
		if (account.type.equalsIgnoreCase("TGT")) {
			type = TARGET_DOT_COM;
		} else if (account.type.equalsIgnoreCase("GGL")) {
			type = GOOGLE;
		} else {
			type = FACEBOOK;
		}

		return type;
	}

	/**
	 * Uses case-sensitive equals, so it only accepts the exact constants returnAccountType
	 * produces; any other string throws.
	 */
	private int getDrawableResourceIdForAccountType(final String accountType) {
		int resId = 0;

		if (accountType.equals(TARGET_DOT_COM)) {
			resId = R.drawable.account_target;
		} else if (accountType.equals(FACEBOOK)) {
			resId = R.drawable.account_fb;
		} else if (accountType.equals(GOOGLE)) {
			resId = R.drawable.account_google;
		} else {
			throw new IllegalArgumentException("Unknown account type");
		}

		return resId;
	}

	/**
	 * Picks the dialog title by error code and records a tracking action for the three known
	 * codes. Any other code gets the oops title and is shown without tracking.
	 */
	private void trackErrorResponse(ErrorResponse errorResponse) {
		int errorTitle = R.string.error_title_oops;

		if (errorResponse.errorCode.equals("NA2001")) {
			errorTitle = R.string.error_title_uh_oh;

			// Page Tracking
			siteCat.trackActionClick("account merge", "merge - no account found");
		} else if (errorResponse.errorCode.equals("NA2002")) {
			errorTitle = R.string.error_title_oops;

			// Page Tracking
			siteCat.trackActionClick("account merge", "merge - already logged in");
		} else if (errorResponse.errorCode.equals("NA2003")) {
			errorTitle = R.string.error_title_oops;

			// Page Tracking
			siteCat.trackActionClick("account merge", "merge - already merged");
		}

		CommonUIUtils.showAlertStringDialog(getActivity(), errorResponse.errorMessage, errorTitle);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (uiHelper != null) {
			// Forwarded first so the Facebook login result reaches the session, which then calls
			// onSessionStateChange.
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == REQUEST_GOOGLE_MERGE) {
			// The client reconnects whatever the outcome. After a cancel googleSigninClicked is
			// false, so a further failure is only stored and no second resolution is launched.
			googleIntentInProgress = false;
			if (resultCode != Activity.RESULT_OK) {
				googleSigninClicked = false;
			}
			if (!googleApiClient.isConnecting()) {
				googleApiClient.connect();
			}
		}
		if (requestCode == 45 && resultCode == Activity.RESULT_OK) {
			populateMergeDialog(data);
		}
	}

	public static AccountMergeFragment newInstance() {
		AccountMergeFragment frag = new AccountMergeFragment();
		return frag;
	}

	/**
	 * Launches the stored resolution with REQUEST_GOOGLE_MERGE. If the intent can no longer be
	 * sent, the client reconnects to obtain a fresh result.
	 */
	private void resolveGoogleSignInErrors() {
		if (googleConnectionResult != null && googleConnectionResult.hasResolution()) {
			try {
				googleIntentInProgress = true;
				getActivity().startIntentSenderForResult(googleConnectionResult.getResolution().getIntentSender(),
						REQUEST_GOOGLE_MERGE, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				googleIntentInProgress = false;
				googleApiClient.connect();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures are ignored while a resolution is already on screen.
		if (!googleIntentInProgress) {
			googleConnectionResult = result;
			if (googleSigninClicked) {
				resolveGoogleSignInErrors();
			}
		}
	}

	/**
	 * Clears the click flag and saves the Plus person id and account name in Credentials. The
	 * merge token is then fetched in doInBackground, off the main thread, and onPostExecute posts
	 * the Google merge request on the main thread.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// At this point, the google api client is connected...
		googleSigninClicked = false;

		Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
		String accountName = Plus.AccountApi.getAccountName(googleApiClient);

		creds.setGoogleId(currentUser.getId());
		creds.setGoogleAccountName(accountName);

		// Run on background thread
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				googleToken = creds.getGoogleTokenforMerge();
				return googleToken;
			}

			@Override
			protected void onPostExecute(String token) {
				// Reads the googleToken field set in doInBackground, not the token argument; both
				// hold the same value.
				validateGoogleMergeSignIn();
			}
		};
		task.execute();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	// Facebook callback for the state of the session changing.
	private Session.StatusCallback callback = new Session.StatusCallback() {
		// Field initializers run when the fragment is constructed, so this callback exists before
		// onCreate passes it to UiLifecycleHelper.
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Each branch handles one action from setListeners and first dismisses the progress dialog.
	 * The base class onReceive runs after every branch.
	 */
	public class DataServiceReceiver extends DataServiceBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_SUCCESS)) {
				CustomProgress.removeProgressDialog();
				// The success intent itself carries the MergeSignInResult, so it goes straight to
				// the merge dialog.
				populateMergeDialog(intent);
			} else if (action.equals(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_FAILED)) {
				CustomProgress.removeProgressDialog();

				Bundle responseBundle = intent.getExtras();
				ErrorResponse errorResponse = (ErrorResponse) responseBundle
						.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);

				// An alert is shown only when the service attached an error that has a message;
				// otherwise the failure passes silently.
				if (errorResponse != null && errorResponse.errorMessage != null) {
					trackErrorResponse(errorResponse);
				}
				// clear the session so user can re-select the fb account.
				if (FbRequest != null
						&& FbRequest.getParameter("mergeType").equalsIgnoreCase(
								"FB")) {
					// Closing and clearing the token makes the next Facebook tap show the login
					// screen again, so a different account can be chosen.
					Session session = Session.getActiveSession();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
				}
			} else if (action.equals(DataServiceBroadcastReceiver.POST_MERGE_ACCOUNT_SUCCESS)) {
				// Page Tracking
				siteCat.trackActionClick("account merge", "merge successful");

				CustomProgress.removeProgressDialog();
				// Both lists are rebuilt from the profile, and the scoreboardUpdate message tells
				// other screens the totals have changed.
				inflateActiveAccounts();
				inflateMergeEligibleAccounts();

				MessageObject mo = new MessageObject();
				mo.setMessageType("scoreboardUpdate");
				MessageRouter.dispatchMessage(mo);

				if (model != null && !CommonUIUtils.isNullOrEmpty(model.getMyProfile().totalSaved)) {
					ToastUtils.showSuccessToastLong("Woohoo! Your new total savings is "
							+ model.getMyProfile().totalSaved + "!");
				}
			} else if (action.equals(DataServiceBroadcastReceiver.POST_MERGE_ACCOUNT_FAILED)) {
				CustomProgress.removeProgressDialog();

				Bundle responseBundle = intent.getExtras();
				ErrorResponse errorResponse = (ErrorResponse) responseBundle
						.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
				if (errorResponse != null && errorResponse.errorMessage != null) {
					trackErrorResponse(errorResponse);
				}
			} else if (action.equals(DataServiceBroadcastReceiver.POST_REMOVE_ACCOUNT_SUCCESS)) {
				CustomProgress.removeProgressDialog();

				// The stored Google token is invalidated on every successful removal, whatever
				// account type was removed.
				String invalidateToken = creds.getGoogleInvalidateToken();
				GoogleAuthUtil.invalidateToken(SocialSavingsApplication.getContext(), invalidateToken);	
				// Logs out when the profile lists exactly one active account at this point, or
				// when the session signed in with Google; otherwise both lists are rebuilt.
				if (model.getMyProfile().activeAccounts.size() == 1 || creds.isGoogleLogin()) {
					// one account left or signed in with Google, so log out.
					MessageObject mo = new MessageObject();
					mo.setMessageType("navigateLogOut");
					HashMap<String, Object> payload = new HashMap<String, Object>();
					payload.put("payloadDataKey", null);
					mo.setPayload(payload);
					MessageRouter.dispatchMessage(mo);
				} else {
					// still other accounts, so refresh the active list.
					inflateActiveAccounts();
					inflateMergeEligibleAccounts();	
				}
			} else if (action.equals(DataServiceBroadcastReceiver.POST_REMOVE_ACCOUNT_FAILED)) { 
				CustomProgress.removeProgressDialog();
				CustomProgress.removeProgressDialog();
				
				Bundle responseBundle = intent.getExtras();
				ErrorResponse errorResponse = (ErrorResponse) responseBundle
						.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
				if (errorResponse != null && errorResponse.errorMessage != null) {
					CommonUIUtils.showAlertStringDialog(getActivity(), errorResponse.errorMessage, R.string.error_title_uh_oh);
				}
			} else if (action.equals(DataServiceBroadcastReceiver.UPDATE_PROFILE_COMPLETE)) {
				CustomProgress.removeProgressDialog();
				ToastUtils.showSuccessToastLong("Email updated.");
				// The field is reset from the profile on both success and failure, so a failed
				// edit shows the saved email again.
				preferredEmail.setText(model.getMyProfile().getPrefrerredEmail());
			} else if (action.equals(DataServiceBroadcastReceiver.UPDATE_PROFILE_FAILED)) { 
				CustomProgress.removeProgressDialog();
				preferredEmail.setText(model.getMyProfile().getPrefrerredEmail());
				
				Bundle responseBundle = intent.getExtras();
				ErrorResponse errorResponse = (ErrorResponse) responseBundle
						.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
				
				if (errorResponse != null && errorResponse.errorMessage != null) {
					CommonUIUtils.showAlertStringDialog(getActivity(), errorResponse.errorMessage, R.string.error_title_uh_oh);
				}
			}
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onEditableTextSaved(int id, CharSequence updatedText) {
		// Only the preferred-email field is handled. The profile's updateRequest is sent with the
		// new text, and the result returns as UPDATE_PROFILE_COMPLETE or UPDATE_PROFILE_FAILED.
		if (id == R.id.preferred_email) {
			CustomProgress.showProgressDialog(getActivity(), getString(R.string.accounts_saving_email), false);
			HttpRequest emailRequest = model.getMyProfile().updateRequest;
			DataServiceHelper.getInstance(getActivity()).updateProfile(emailRequest, updatedText.toString(), null, null);
		}
		
	}
	
}
