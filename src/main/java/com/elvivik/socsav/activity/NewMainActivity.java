/*
 * Runs the main drawer screen: one content container shows either a first-level page picked from
 * the navigation drawer or second-level detail pages stacked on top of it. Navigation requests
 * come from the drawer and menus, from MessageRouter messages subscribed while resumed, and from
 * deep links read once in onCreate; each ends in navigateFirstLevelFragment or
 * addSecondLevelFragment. Results of DataServiceHelper requests come back as broadcasts to the
 * inner receiver, which updates the scoreboard, shows dialogs, reloads data or starts sign-out.
 * onBackStackChanged keeps the second-level count, scoreboard visibility, home icon and drawer
 * selection in step with the fragment back stack. Sign-out follows one of three paths chosen by
 * the stored login type, and the local cleanup in handleTgtSignOut is where they end.
 */
package com.elvivik.socsav.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.apsalar.sdk.Apsalar;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.zxing.client.android.CaptureActivity;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.dialog.AccomplishmentDialogFragment;
import com.elvivik.socsav.dialog.ConfirmManageOffersDialogFragment;
import com.elvivik.socsav.dialog.LogoutDialogFragment;
import com.elvivik.socsav.dialog.MergeSuggestionDialogFragment;
import com.elvivik.socsav.facebook.ApplicationUtils;
import com.elvivik.socsav.facebook.GraphUserManager;
import com.elvivik.socsav.facebook.SessionUtils;
import com.elvivik.socsav.fragment.AccountMergeFragment;
import com.elvivik.socsav.fragment.BadgeDetailFragment;
import com.elvivik.socsav.fragment.BadgesFragment;
import com.elvivik.socsav.fragment.BaseFragment;
import com.elvivik.socsav.fragment.BrowseFragment;
import com.elvivik.socsav.fragment.CollectionDetailFragment;
import com.elvivik.socsav.fragment.CollectionFragment;
import com.elvivik.socsav.fragment.FriendDetailFragment;
import com.elvivik.socsav.fragment.HelpCenterFragment;
import com.elvivik.socsav.fragment.IScrollableNewMainFragment;
import com.elvivik.socsav.fragment.LicenseFragment;
import com.elvivik.socsav.fragment.MyBarcodeFragment;
import com.elvivik.socsav.fragment.MyCartwheelFragment;
import com.elvivik.socsav.fragment.OfferCardFragment;
import com.elvivik.socsav.fragment.OfferDetailsFragment;
import com.elvivik.socsav.fragment.ScoreboardFragment;
import com.elvivik.socsav.fragment.SettingsFragment;
import com.elvivik.socsav.fragment.SortableOfferCardFragment;
import com.elvivik.socsav.fragment.WebViewFragment;
import com.elvivik.socsav.model.Accomplishment;
import com.elvivik.socsav.model.BarcodeSearchResponse;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.navigation.NavigationDrawerFragment;
import com.elvivik.socsav.search.SearchSuggestHandler;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.security.ProgressDialogLogoutTask;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.sharing.PinterestShareInterceptor;
import com.elvivik.socsav.sharing.ShareDialogFragment;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.IntentUtil;
import com.elvivik.socsav.util.OfferStateTracker;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.elvivik.socsav.widget.CustomProgress;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.DeepLinkParserUtil;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is itself the callback for the drawer, browse list, search suggestions, popup menu,
 * MessageRouter, the Google API client and back-stack changes, so all of these run on this one
 * instance and share its fields.
 */
public class NewMainActivity extends FragmentActivity implements PopupMenu.OnMenuItemClickListener, 
						BrowseFragment.OnBrowseItemSelectedListener, NavigationDrawerFragment.NavigationDrawerCallbacks,
						IMessageSubscriber, SearchSuggestHandler.SearchSuggestCallback,
						GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FragmentManager.OnBackStackChangedListener {

	public	static final String 	ACTION_NAVIGATE = "action_navigate";
	public	static final String 	EXTRA_NAV_TARGET = "extra_nav_target";
	public	static final String 	EXTRA_NAV_HIERARCHY = "extra_nav_hierarchy";
	private static final String		APP_OPEN = "App Open";
	private static final String		REGISTRATION = "Registration";
	private static final String		ACCOUNT_ID = "accountId";
	private static final String		ACCOUNT_TYPE = "accountType";
	/**
	 * Results with either of these request codes are passed to the fragment tagged
	 * account_merge_frag_tag in onActivityResult; GOOGLE_AUTH_EXCEPTION is also the code used to
	 * launch the intent carried by a googleSignInAuthException message.
	 */
	private static final int		REQUEST_GOOGLE_MERGE = 6354;
	private static final int		GOOGLE_AUTH_EXCEPTION = 775;

	/**
	 * Rebuilt on every setListeners call, so removeListeners unsubscribes exactly the objects
	 * registered by the latest resume.
	 */
	private	ArrayList<SubscriberObject>	subscriberList;
	private DataServiceHelper 		dataServiceHelper;
	private Model 					model;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private Menu					mPopupMenu;
	private IScrollableNewMainFragment mVisibleScrollableFragment;
	/**
	 * Number of entries pushed by addSecondLevelFragment that are still on the back stack. It goes
	 * up there, and goes down only in onBackStackChanged when the stack shrinks, never below zero.
	 * Drawer and browse navigation read it to decide whether to pop detail pages first.
	 */
	private	int						mSecondLevelFragmentsOnStack;
	private Credentials 			creds;
	private OfferStateTracker		offerStateTracker;
	private ProgressDialogLogoutTask logoutTask;
	private ScoreboardFragment 		scoreboardFrag;
	/**
	 * Records whether the scoreboard was last shown (true) or hidden (false) by a transaction
	 * built here. A show or hide is only added when the wanted state differs from this flag. It
	 * starts false, so the first page that wants the scoreboard issues a show.
	 */
	private boolean 				scoreboardAdded = false;
	private dataServiceReceiver		dataReceiver;
	/**
	 * Makes registration happen at most once per resume and lets unregistration happen only when
	 * the receiver is actually registered.
	 */
	private	boolean					receiverRegistered = false;
	/**
	 * Saved in onSaveInstanceState, so a recreated activity, for example after rotation, does not
	 * send initData's requests a second time.
	 */
	private	boolean					hasInitDataBeenExecuted = false;
	private DeepLinkParserUtil 		deeplinkParser;
	private boolean 				isDeeplink = false;
	private String 					deeplinkUrlString;
	private SiteCatalyst 			siteCat;
	/**
	 * Defaults to the MY_CARTWHEEL drawer key and is overwritten with the parsed type when the
	 * launch intent holds a deep link.
	 */
	private String 					deeplinkType = NavigationDrawerFragment.MY_CARTWHEEL;
	/**
	 * True from the moment onResume requests root services until the complete broadcast or
	 * onPause. This stops repeated resumes from sending parallel requests.
	 */
	private boolean					rootServicesInFlight;
	private GoogleApiClient 		googleApiClient;
	private static final int 		REQUEST_CODE_WIFI_TC = 154;
	/**
	 * True while the Wi-Fi redirect web view is open. Further WIFI_REDIRECT broadcasts are ignored
	 * until that view returns its result.
	 */
	private boolean					isWifiRedirectOpen;
	protected String[] 				categoryHierarchy;
	/**
	 * True when the top page is second-level, so the action bar home button pops pages instead of
	 * acting on the drawer. updateHomeIconState sets it, and navigateFirstLevelFragment clears it.
	 */
	private	boolean					isHomeUp;
	private SharedPrefsUtil			sharedPrefsUtil;
	private static final String		KEY_INIT_DATA = "keyInitData";
	/**
	 * Back stack size seen at the previous onBackStackChanged call. A smaller current size means
	 * an entry was popped rather than pushed.
	 */
	private int						mLastKnownBackStackSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Facebook app id is handed to Apsalar before the Apsalar session is started.
		Apsalar.setFBAppId(ApplicationUtils.getApplicationId());
		Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");

		if (dataServiceHelper == null) {
			dataServiceHelper = DataServiceHelper.getInstance(this);
		}
		
		if (model == null) {
			model = Model.getInstance();
		}

		if (sharedPrefsUtil == null) {
			sharedPrefsUtil = new SharedPrefsUtil(this);
		}

		dataReceiver = new dataServiceReceiver();
		
		// The listener is registered before any navigation below, so every back-stack change,
		// including those caused by deep links, reaches onBackStackChanged.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		if (savedInstanceState != null) {
			hasInitDataBeenExecuted = savedInstanceState.getBoolean(KEY_INIT_DATA);
		}
		
		// On a fresh start the flag is false and the initial requests go out; on recreation the
		// restored flag skips them.
		if (!hasInitDataBeenExecuted) {
			initData();
		}
		
		setContentView(R.layout.activity_new_main);

		if (offerStateTracker == null) {
			offerStateTracker = new OfferStateTracker();
		}
		
		if (siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		// The drawer fragment is declared in the layout, so it can only be looked up after
		// setContentView. setUp then binds it to the DrawerLayout.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		Uri data = this.getIntent().getData();
		String url = IntentUtil.getStringExtra(getIntent(), Intent.EXTRA_TEXT);

		// A link in the intent data is checked first. A link found in EXTRA_TEXT below replaces
		// it, so when both are present the text wins.
		if (data != null && getDeeplinkParser().hasDeeplink(data.toString())) {
			isDeeplink = true;
			deeplinkUrlString = data.toString();
		}

		//url could be null so compared to the string "null" which is the return for null url
		if (url != null && !url.equals("null") && getDeeplinkParser().hasDeeplink(url)) {
			isDeeplink = true;
			deeplinkUrlString = url;
		}

		// The same link is handled in two passes. This pass covers types that have a drawer
		// position (index 0 or above): it selects that drawer item and, when the URL has
		// parameters, gives the analytics object a page name and the parameters.
		if (isDeeplink) {
			deeplinkType = getDeeplinkParser().getTypeFromString(deeplinkUrlString);
			int pageToShow = findDeepLinkIndex(deeplinkType);

			if (pageToShow >= 0) {
				// A null parameter map means nothing is sent to analytics, but the drawer item is
				// still selected.
				HashMap<String, String> params = getDeeplinkParser().getParamsFromUrl(deeplinkUrlString);
				if (params != null) {
					if (deeplinkType.equals(NavigationDrawerFragment.MY_CARTWHEEL)) {
						siteCat.setDeeplinkPageName("my offer list");
					} else if (deeplinkType.equals(NavigationDrawerFragment.BROWSE_COUPONS)) {
						siteCat.setDeeplinkPageName("browse");
					}
					siteCat.setDeeplinkParams(params);
				}

				mNavigationDrawerFragment.selectItem(pageToShow);
			}
		}

		// This pass covers types with no drawer position (index below zero). For example, an
		// offer-detail link opens OfferDetailsFragment with the id parsed from the URL on top of
		// the current page. A search link runs the same path as a search suggestion, using the
		// category name.
		if (isDeeplink) {
			int pageToShow = findDeepLinkIndex(deeplinkType);

			if (pageToShow < 0) {
				HashMap<String, String> params = getDeeplinkParser().getParamsFromUrl(deeplinkUrlString);
				if (params != null) {
					siteCat.setDeeplinkParams(params);
				}

				if (deeplinkType.equals(NavigationDrawerFragment.COLLECTION_DETAIL)) {
					String id = getDeeplinkParser().getIdfromString(deeplinkUrlString, deeplinkType);	
					siteCat.setDeeplinkPageName("featured");
					navigateSecondLevelDeepLink(deeplinkType, id);
				} else if (deeplinkType.equals(NavigationDrawerFragment.FRIEND_DETAIL)) {
					String id = getDeeplinkParser().getIdfromString(deeplinkUrlString, deeplinkType);
					siteCat.setDeeplinkPageName("friends offer list");
					navigateSecondLevelDeepLink(deeplinkType, id);
				} else if (deeplinkType.equals(NavigationDrawerFragment.OFFER_DETAIL)) {
					String id = getDeeplinkParser().getIdfromString(deeplinkUrlString, deeplinkType);
					siteCat.setDeeplinkPageName("offer detail");
					navigateSecondLevelDeepLink(deeplinkType, id);
				} else if (deeplinkType.equals(NavigationDrawerFragment.SEARCH)) {
					siteCat.setDeeplinkPageName("search");
					String category = getDeeplinkParser().getCategoryNameFromString(deeplinkUrlString);		
					onSearchItemSelected(category);
				}
			}

			// Both fields are cleared so the link is acted on only once per creation.
			isDeeplink = false;
			deeplinkUrlString = null;
		}

		// Initial sync of the home icon and back-to-top item with the starting fragments;
		// trackApsalar then sends the registration and app-open events.
		updateHomeIconState();
		updateBackToTopVisibility();
		trackApsalar();
	}

	/**
	 * Returns the drawer position for a key. onCreate treats a value below zero as "no drawer
	 * item" and routes the link to a second-level page instead.
	 */
	private int findDeepLinkIndex(String linkType) {
		return mNavigationDrawerFragment.getNavDrawerItemPosition(linkType);
	}

	/**
	 * Requests the category list, expired offers, init events and the badges earned since the last
	 * check (shown by the receiver as accomplishment dialogs). It also runs again on every
	 * GET_ROOT_SERVICES_COMPLETE.
	 */
	private void initData() {
		dataServiceHelper.getCategoryList();
		dataServiceHelper.getMyExpiredOffers(true);
		dataServiceHelper.postInitEvents();	
		dataServiceHelper.getMyMilestoneAccomplishments(true);
		
		// The flag is set as soon as the requests are sent, not when they complete.
		hasInitDataBeenExecuted = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Paired with stopActivity in onPause, so analytics brackets exactly the resumed period.
		if (siteCat != null) {
			siteCat.startActivity(this);
		}
		// Subscriptions and the broadcast receiver exist only between onResume and onPause, so
		// messages and broadcasts sent while paused are not handled here.
		setListeners();

		if (dataServiceHelper == null) {
			dataServiceHelper = DataServiceHelper.getInstance(this);
		}

		if (model == null) {
			model = Model.getInstance();
		}
		
		//fetch root services if they are not loaded and no request is pending
		if (!rootServicesInFlight && model.getServices() == null) {
			dataServiceHelper.getRootServices();
			rootServicesInFlight = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (siteCat != null) {
			siteCat.stopActivity();
		}
		removeListeners();
		// A reply that arrives while paused is missed, so onResume may request root services again.
		rootServicesInFlight = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Persisted so onCreate can tell a recreation from a first start.
		outState.putBoolean(KEY_INIT_DATA, hasInitDataBeenExecuted);
	}

	@Override
	public void onDestroy() {
		// Any exception from unregistering is only printed, so super.onDestroy still runs.
		try {
			Apsalar.unregisterApsalarReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	private void setListeners() {
		// A fresh list each time; MessageRouter receives the whole set at once.
		subscriberList = new ArrayList<SubscriberObject>();
		createSubscriber("changeMainNavigation");
		createSubscriber("notificationCountUpdate");
		createSubscriber("navigate");
		createSubscriber("navigateCollectionDetail");
		createSubscriber("navigateFriendDetail");
		createSubscriber("navigateOfferDetail");
		createSubscriber("navigateBadgeDetail");
		createSubscriber("navigateWebView");
		createSubscriber("navigateLogOut");
		createSubscriber("navigateLicense");
		createSubscriber("navigateMergeAccounts");
		createSubscriber("tutorialLaunch");
		createSubscriber("offerListFull");
		createSubscriber("share");
		createSubscriber("googleSignInAuthException");
		
		MessageRouter.addListenerList(subscriberList);
		
		// The filter lists every action the inner receiver tests; an action left out here never
		// reaches onReceive. Passing DataServiceBroadcastReceiver.PERMISSION means only senders
		// holding that permission are delivered.
		if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.WIFI_REDIRECT);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_PROFILE_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_MILESTONE_ACCOMPLISHMENTS_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_EXPIRED_OFFERS_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.AUTHENTICATION_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_UNREAD_NOTIFICATIONS_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_UNREAD_NOTIFICATIONS_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.MARK_READ_NOTIFICATIONS_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_SUCCESS);
            filter.addAction(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.SIGN_OUT_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.SIGN_OUT_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.POST_INIT_EVENTS_SUCCESS);
            filter.addAction(DataServiceBroadcastReceiver.POST_INIT_EVENTS_FAILED);
            registerReceiver(dataReceiver, filter, DataServiceBroadcastReceiver.PERMISSION, null);
            receiverRegistered = true;
		}
	}
	
	/**
	 * Each subscriber routes one message type to handleMessageRouterMessages on this activity.
	 */
	private void createSubscriber(String messageType) {
		SubscriberObject subscriber = new SubscriberObject();
		subscriber.setMessageType(messageType);
		subscriber.setSubscriber(this);	
		
		subscriberList.add(subscriber);
	}
	
	/**
	 * Only the objects from the latest setListeners call are removed. The receiver is unregistered
	 * only when the flag says it is registered, because Android throws IllegalArgumentException
	 * when unregistering a receiver that is not registered.
	 */
	private void removeListeners() {
		if (subscriberList != null && !subscriberList.isEmpty()) {
			for (SubscriberObject subscriber : subscriberList) {
				MessageRouter.removeListener(subscriber);
			}
		}
		
		if (receiverRegistered) {
			unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Handles the page names carried by a changeMainNavigation message. Browse, barcode and badges
	 * are reached by selecting their drawer item, which needs the drawer fragment. Help is pushed
	 * as a first-level page kept on the back stack. Offer detail becomes a second-level page built
	 * from the Offer under payloadDataKey. Unknown names do nothing.
	 */
	private void routeNavigationMessage(String navPage, MessageObject message) {
		HashMap<String, Object> payload = message.getPayload();

		if (navPage.equals("navigateOfferDetail")) {

			if (payload.containsKey("payloadDataKey")) {
				Offer offer = (Offer) payload.get("payloadDataKey");
				if (offer != null) {
					String offerId = String.valueOf(offer.id);
					OfferDetailsFragment newFragment = OfferDetailsFragment.getInstance(offerId);
					setCurrentPageName("offer detail");
					this.addSecondLevelFragment(newFragment, newFragment.toString());
				}
			}
		} else if (navPage.equals("navigateBrowse")) {

			setCurrentPageName("browse");
			if (mNavigationDrawerFragment != null) {
				setCurrentPageName(NavigationDrawerFragment.BROWSE_COUPONS);
				int position = mNavigationDrawerFragment.getNavDrawerItemPosition(NavigationDrawerFragment.BROWSE_COUPONS);
				mNavigationDrawerFragment.selectItem(position);
			}
		} else if (navPage.equals("navigateBarcode")) {

			if (mNavigationDrawerFragment != null) {
				// The navigateBarcode name leads to the MY_CARTWHEEL drawer item, whose page is
				// MyBarcodeFragment in onNavigationDrawerItemSelected.
				setCurrentPageName(NavigationDrawerFragment.MY_CARTWHEEL);
				int myCartwheelPosition = mNavigationDrawerFragment.getNavDrawerItemPosition(NavigationDrawerFragment.MY_CARTWHEEL);
				mNavigationDrawerFragment.selectItem(myCartwheelPosition);
			}	
		} else if (navPage.equals("navigateBadges")) {
			setCurrentPageName("badges");
			if (mNavigationDrawerFragment != null) {
				int badgesPosition = mNavigationDrawerFragment.getNavDrawerItemPosition(NavigationDrawerFragment.BADGES);
				mNavigationDrawerFragment.selectItem(badgesPosition);
			}
		} else if (navPage.equals("navigateHelp")) {
			HelpCenterFragment helpFrag = new HelpCenterFragment();
			setCurrentPageName("help center");
			this.navigateFirstLevelFragment(helpFrag, this.getString(R.string.page_title_help), true);
		}
	}

	/**
	 * Types with their own handling are tested first. Every other subscribed type, the navigate*
	 * family, falls through to navigateSecondLevel with the payload, which stays null when the
	 * message carries none.
	 */
	@Override
	public void handleMessageRouterMessages(MessageObject message) {
		HashMap<String, Object> payload = null;

		if (message.getPayload() != null) {
			payload = message.getPayload();
		}

		if (message.getMessageType().equals("changeMainNavigation")) {
			// The target page name sits in the payload under the same key as the message type.
			String navPage = (String) payload.get("changeMainNavigation");
			this.routeNavigationMessage(navPage, message);

		} else if (message.getMessageType().equals("tutorialLaunch")) {
			this.launchTutorialActivity("first_tutorial");
		} else if (message.getMessageType().equals("notificationCountUpdate")) {
			// notification count updates need no handling here
		} else if (message.getMessageType().equals("navigateLogOut")) {
			this.logOutRequested();
		} else if (message.getMessageType().equals("offerListFull")) {
			ConfirmManageOffersDialogFragment.showIfNecessary(getSupportFragmentManager());
		} else if (message.getMessageType().equals("share")) {
			// share message received
			if (payload != null
					&& payload.containsKey("payloadShareText")
					&& payload.containsKey("payloadShareUrl")) {
				String url = (String) payload.get("payloadShareUrl");
				String text = (String) payload.get("payloadShareText");
				String imageUrl = (String) payload.get("payloadShareImage");
				launchShare(text, url, imageUrl);
			}

		} else if (message.getMessageType().equals("googleSignInAuthException")) {
			// Launched with GOOGLE_AUTH_EXCEPTION so its result is forwarded to the account-merge
			// fragment in onActivityResult.
			HashMap<String, Object> map = message.getPayload();
			if (map.containsKey("googleExceptionIntent")) {
				Intent exceptionIntent = (Intent) map.get("googleExceptionIntent");
				if (exceptionIntent != null) {
					startActivityForResult(exceptionIntent, GOOGLE_AUTH_EXCEPTION);
				}
			}
		} else {
			this.navigateSecondLevel(message.getMessageType(), payload);
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent whose EXTRA_TEXT is share_generic_format filled with
	 * the text, then the url. The three raw parts are also attached so an interceptor such as
	 * PinterestShareInterceptor can use the image url. The intent is handed to ShareDialogFragment
	 * rather than started directly.
	 */
	private void launchShare(String text, String url, String imageUrl) {
		String shareBlob = getString(R.string.share_generic_format, text, url);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareBlob);

		// raw share parts for the share interceptors
		intent.putExtra("cartwheelMessage", text);
		intent.putExtra("cartwheelUrl", url);
		intent.putExtra("cartwheelImageUrl", imageUrl);

		ShareDialogFragment.newInstance(intent, new PinterestShareInterceptor())
				.show(getSupportFragmentManager(), ShareDialogFragment.class.getSimpleName());
	}

	private void launchTutorialActivity(String version) {
		Intent intent = new Intent(this, TutorialActivity.class);
		intent.putExtra("tutorialState", version);
		startActivity(intent);
	}

	/**
	 * Called on POST_INIT_EVENTS_SUCCESS. The merge dialog appears only when the model holds both
	 * a non-empty text and a non-empty title.
	 */
	private void displayAccountMergeSuggestion() {
		String mergeSuggest = model.getMergeSuggestText();
		String mergeSuggestTitle = model.getMergeSuggestTitle();
		if (!CommonUIUtils.isNullOrEmpty(mergeSuggest) && !CommonUIUtils.isNullOrEmpty(mergeSuggestTitle)) {
			MergeSuggestionDialogFragment.show(getSupportFragmentManager());
		}
	}

	/**
	 * The path depends on the credentials. TGT logins ask the server to sign out, and the work
	 * finishes in the receiver on SIGN_OUT_COMPLETE or SIGN_OUT_FAILED. Google logins first
	 * connect a GoogleApiClient, and the work continues in onConnected. Any other login runs
	 * ProgressDialogLogoutTask and clears local state straight away.
	 */
	private void logOutRequested() {
		if (this.getCreds().isTgtLogin()) {
			// Prevents a second progress dialog when sign-out is requested again; handleTgtSignOut
			// removes it.
			if (!CustomProgress.isShowing()) {
				CustomProgress.showProgressDialog(this, this.getString(R.string.login_out), false);
			}
			dataServiceHelper.signOut();
		} else if (this.getCreds().isGoogleLogin()) {
			// sign out continues in onConnected
			googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API, null)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.build();
			googleApiClient.connect();
		} else {
			logoutTask = new ProgressDialogLogoutTask(this);
			logoutTask.connectContext(this);
			logoutTask.execute();

			this.handleTgtSignOut();
		}
	}

	/**
	 * Local sign-out shared by all paths. It resets the login type to "FB", removes the progress
	 * dialog, and clears the model, credentials, Facebook session, graph user, application cache
	 * and shared preferences. It then opens LoginActivity and finishes this activity.
	 */
	private void handleTgtSignOut() {
		Credentials.LOGIN_TYPE = "FB";

		CustomProgress.removeProgressDialog();
		model.clear();
		Credentials.clear();
		SessionUtils.logout();
		GraphUserManager.clearInstance();
		SocialSavingsApplication.clearCache();
		SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());
		sharedPrefsUtil.clearSharedPrefs();

		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void handleGoogleSignOut() {
		UberLog.e("LogOut", "handleGoogleSignOut");
		// clearDefaultAccount needs a connected client, so it runs only when connected. The local
		// sign-out below runs either way.
		if (googleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(googleApiClient);
			googleApiClient.disconnect();
		}
		this.handleTgtSignOut();
	}

	@Override
	public void onSearchItemSelected(String query) {

		// The scoreboard's category search status is cleared before results are shown. The results
		// page is pushed only when the offersSearch service is loaded in the model; otherwise the
		// query has no visible effect. Search deep links also enter here.
		scoreboardFrag = (ScoreboardFragment)getSupportFragmentManager().findFragmentByTag(this.getString(R.string.scoreboard));
		if (scoreboardFrag != null) {
			// runOnUiThread runs the clear immediately when already on the main thread and posts
			// it otherwise, so this callback can come from any thread.
			this.runOnUiThread(new Runnable() {
				public void run() {
					scoreboardFrag.clearCategorySearchStatus();
				}
			});
		}

		RestService service = model.getServiceByName(RestService.ServiceName.offersSearch);
		if (service != null) {
			SortableOfferCardFragment sortableFragment = SortableOfferCardFragment.newInstance(null, SortableOfferCardFragment.FRAGMENT_TYPE_SEARCH, query, null);

			setCurrentPageName("search:results");
			this.addSecondLevelFragment(sortableFragment, sortableFragment.toString());
		}
	}

	/**
	 * Each recognised type builds its detail fragment from the id parsed out of the deep link. Any
	 * other type does nothing.
	 */
	private void navigateSecondLevelDeepLink(String navType, String id) {
		if (navType.equals(NavigationDrawerFragment.COLLECTION_DETAIL)) {
			CollectionDetailFragment newFragment = CollectionDetailFragment.newInstance(id);
			setCurrentPageName("list detail");
			this.addSecondLevelFragment(newFragment, newFragment.toString());
		}

		if (navType.equals(NavigationDrawerFragment.FRIEND_DETAIL)) {
			FriendDetailFragment newFragment = FriendDetailFragment.newInstance(id);
			setCurrentPageName("friends offer list");
			this.addSecondLevelFragment(newFragment, newFragment.toString());
		}

		if (navType.equals(NavigationDrawerFragment.OFFER_DETAIL)) {
			OfferDetailsFragment newFragment = OfferDetailsFragment.getInstance(id);
			setCurrentPageName("offer detail");
			this.addSecondLevelFragment(newFragment, newFragment.toString());
		}
	}

	/**
	 * The payload's payloadDataKey holds a different object for each message type: an OfferList,
	 * Milestone, HttpRequest or Offer. The cast below must match the type that sent the message.
	 */
	private void navigateSecondLevel(String navType, HashMap<String, Object> payload) {
		if (navType.equals("navigateCollectionDetail")) {
			OfferList offerList = (OfferList) payload.get("payloadDataKey");
			String listId = String.valueOf(offerList.id);
			// A list with id 0 takes its id from its request URL instead. The regex keeps the last
			// path segment before any query, so "a/b/c123?x=1" gives "c123".
			if (listId == null || offerList.id == 0) {
				//handle the case when we have an offerList but no id
				listId = offerList.offerListRequest.url.replaceFirst(".*/([^/?]+).*", "$1");
			}

			CollectionDetailFragment newFragment = CollectionDetailFragment.newInstance(listId);
			setCurrentPageName("list detail");
			this.addSecondLevelFragment(newFragment, newFragment.toString());
		}

		if (navType.equals("navigateBadgeDetail")) {
			Milestone badge = (Milestone) payload.get("payloadDataKey");

			BadgeDetailFragment newFragment = BadgeDetailFragment.newInstance(badge);
			setCurrentPageName("badge detail");
			this.addSecondLevelFragment(newFragment, newFragment.toString());
		}

		if (navType.equals("navigateFriendDetail")) {
			String friendURL, friendId;
			// The friend id is the text after the last slash of the request URL, so a URL ending
			// "/friends/42" gives "42". With no request, no page is pushed.
			HttpRequest request = (HttpRequest) payload.get("payloadDataKey");

			if (request != null) {
				friendURL = request.url;
				friendId = friendURL.substring(friendURL.lastIndexOf('/')+1, friendURL.length());

				FriendDetailFragment newFragment = FriendDetailFragment.newInstance(friendId);
				setCurrentPageName("friends offer list");
				this.addSecondLevelFragment(newFragment, newFragment.toString());
			}
		}

		if (navType.equals("navigateOfferDetail")) {
			Offer offer = (Offer) payload.get("payloadDataKey");
			if (offer != null) {
				String offerId = String.valueOf(offer.id);
				OfferDetailsFragment newFragment = OfferDetailsFragment.getInstance(offerId);
				setCurrentPageName("offer detail");
				this.addSecondLevelFragment(newFragment, newFragment.toString());
			}
		}

		if (navType.equals("navigateWebView")) {
			HttpRequest request = (HttpRequest)payload.get("payloadDataKey");
			if (request != null) {
				WebViewFragment frag = WebViewFragment.newInstance(request);
				// Web view and license pages are both reported to analytics under the "settings"
				// page name.
				setCurrentPageName("settings");
				this.addSecondLevelFragment(frag, frag.toString());
			}
		}

		if (navType.equals("navigateLicense")) {
			LicenseFragment frag = LicenseFragment.newInstance();
			setCurrentPageName("settings");
			this.addSecondLevelFragment(frag, frag.toString());
		}

		if (navType.equals("navigateMergeAccounts")) {
			AccountMergeFragment frag = AccountMergeFragment.newInstance();
			// Tagged with account_merge_frag_tag so onActivityResult can find it and forward
			// Google results to it.
			this.addSecondLevelFragment(frag, this.getString(R.string.account_merge_frag_tag));
		}
	}

	@Override
	public void onBrowseNavigationItemSelected(Category category) {

		// Any detail pages are popped first, so the browse results replace them rather than
		// stacking on top.
		if (mSecondLevelFragmentsOnStack > 0) {
			this.clearAllSecondLevelFragments();
		}
		scoreboardFrag = (ScoreboardFragment)getSupportFragmentManager().findFragmentByTag(this.getString(R.string.scoreboard));
		if (scoreboardFrag != null) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					scoreboardFrag.clearCategorySearchStatus();
				}
			});
		}

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(NavigationDrawerFragment.BROWSE_COUPONS);

		SortableOfferCardFragment sortableFragment;
		// When a fragment tagged BROWSE_COUPONS exists and a category is given, that fragment is
		// reused and nothing is pushed. Otherwise a new browse list for the category is pushed as
		// a second-level page tagged page_title_browse.
		if (fragment != null && category != null) {
			sortableFragment = (SortableOfferCardFragment) fragment;
		} else {
			sortableFragment = SortableOfferCardFragment.newInstance(category, SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE, null, null);
			setCurrentPageName("browse");
			this.addSecondLevelFragment(sortableFragment, this.getString(R.string.page_title_browse));
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(String itemKey) {
		if (siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		// Detail pages are popped first. The first-level pages below pass addToBackStack false, so
		// they also clear the rest of the history. The barcode scanner is different: it starts
		// CaptureActivity with request code 99, and the result is handled in onActivityResult.
		if (mSecondLevelFragmentsOnStack > 0) {
			this.clearAllSecondLevelFragments();
		}

		if (itemKey.equals(NavigationDrawerFragment.MY_CARTWHEEL)) {

			// Selecting this item while its page is already on top does nothing, and an existing
			// MyBarcodeFragment is reused rather than recreated.
			if (!(getTopFragment() instanceof MyBarcodeFragment)) {
				Fragment fragment = returnMyBarcodeFragmentIfExists();
				if (fragment == null) {
					fragment = MyBarcodeFragment.newInstance();
				}
				setCurrentPageName("my offer list");
				siteCat.trackMenuClick("my offer list");
				this.navigateFirstLevelFragment(fragment, this.getString(R.string.page_title_my_cartwheel), false);
			}	
		} else if (itemKey.equals(NavigationDrawerFragment.BROWSE_COUPONS)) {
			Fragment fragment = new BrowseFragment();

			setCurrentPageName("browse");
			this.navigateFirstLevelFragment(fragment, this.getString(R.string.page_title_browse), false);
			siteCat.trackMenuClick("browse");

		} else if (itemKey.equals(NavigationDrawerFragment.BARCODE_SCAN)) {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 99);  

			setCurrentPageName("item barcode scan");
			siteCat.trackMenuClick("item barcode scan");
		} else if (itemKey.equals(NavigationDrawerFragment.COLLECTIONS)) {
			Fragment fragment = CollectionFragment.newInstance();

			setCurrentPageName("featured");
			this.navigateFirstLevelFragment(fragment, this.getString(R.string.page_title_collections), false);
			siteCat.trackMenuClick("featured");
		} else if (itemKey.equals(NavigationDrawerFragment.NEWS_FEED)) {
			MyCartwheelFragment fragment = MyCartwheelFragment.newInstance();

			setCurrentPageName("home page");
			this.navigateFirstLevelFragment(fragment, this.getString(R.string.page_title_activity), false);
			siteCat.trackMenuClick("home page");
		} else if (itemKey.equals(NavigationDrawerFragment.BADGES)) {
			Fragment fragment = BadgesFragment.newInstance();

			setCurrentPageName("badges");
			this.navigateFirstLevelFragment(fragment, this.getString(R.string.page_title_badges), false);
			siteCat.trackMenuClick("badges");
		}
	}

	/**
	 * The page name is forwarded only when the analytics object exists.
	 */
	private void setCurrentPageName(String pageName) {
		if (siteCat != null) {
			siteCat.setCurrentPageName(pageName);
		}
	}

	/**
	 * Replaces the default title with the custom action_bar_title view in standard navigation
	 * mode.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = true;
		if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show main menu if drawer is closed
			getMenuInflater().inflate(R.menu.new_main, menu);
			// The custom title is applied only together with the main menu, so it is not set while
			// the drawer is open.
			restoreActionBar();
		} else {
			handled = super.onCreateOptionsMenu(menu);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			// One press pops every consecutive top page of the same class. For example, two
			// OfferDetailsFragments over a CollectionDetailFragment are both popped, and popping
			// stops at the collection page. Each pop lowers the second-level count through
			// onBackStackChanged.
			if (isHomeUp) {
				Class<? extends Fragment> topClass = (Class<? extends Fragment>)getTopFragment().getClass();
				FragmentManager fragments = getSupportFragmentManager();

				// Keep popping off the back stack until the back stack doesn't have any more of
				// this fragment class
				while (fragments.getBackStackEntryCount() > 0 && getTopFragment().getClass() == topClass) {
					fragments.popBackStackImmediate();
				}
			} else {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.action_overflow:
			// The popup is anchored to the overflow item's view. If that view is not found,
			// showPopUpMenu does nothing.
			View menuItemView = findViewById(R.id.action_overflow); 
			showPopUpMenu(menuItemView);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void showPopUpMenu(View menuView) {
		if (menuView != null) {
			PopupMenu popupMenu = new PopupMenu(this, menuView);
			popupMenu.setOnMenuItemClickListener(this);

			// Inflate our menu resource into the PopupMenu's Menu
			popupMenu.inflate(R.menu.overflow);
			popupMenu.show();

			// The popup's menu is kept after display so later back-stack changes can show or hide
			// its back-to-top item.
			mPopupMenu = popupMenu.getMenu();
			updateBackToTopVisibility();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_back_to_top:
			// Scrolls the scrollable fragment most recently recorded by navigateFirstLevelFragment
			// or updateBackToTopVisibility.
			if (mVisibleScrollableFragment != null) {
				mVisibleScrollableFragment.onBackToTopClicked();
			}
			break;
		case R.id.signout:
			LogoutDialogFragment.show(getSupportFragmentManager());
			break;

		case R.id.settings:
			Fragment settingsFrag = new SettingsFragment();
			setCurrentPageName("settings");
			this.navigateFirstLevelFragment(settingsFrag, this.getString(R.string.page_title_settings), true);
			break;

		case R.id.feedback:

			//the feedback service may not be loaded yet
			RestService feedbackService = model.getServiceByName(RestService.ServiceName.feedback);
			// Opens the feedback URL in a browser only when the service, its request and its url
			// all exist; otherwise the item does nothing.
			HttpRequest request = feedbackService != null ? feedbackService.serviceRequest : null;

			if (request != null) {
				setCurrentPageName("feedback");
				if (request.url != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.url));
					startActivity(browserIntent);
				}
			}
			break;

		case R.id.help:
			HelpCenterFragment helpFrag = new HelpCenterFragment();
			setCurrentPageName("help center");
			this.navigateFirstLevelFragment(helpFrag, this.getString(R.string.page_title_help), true);
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * Created on first use and reused for every later deep-link call.
	 */
	private DeepLinkParserUtil getDeeplinkParser() {
		if (deeplinkParser == null) {
			deeplinkParser = new DeepLinkParserUtil();
		}
		return deeplinkParser;
	}

	/**
	 * Copies the stored login type into the static Credentials.LOGIN_TYPE. For "TGT" it also loads
	 * the stored token and user id into the credentials. With no stored type, nothing changes.
	 */
	private void checkForActiveTGTSession() {
		SharedPrefsUtil sharedPrefsUtil = new SharedPrefsUtil(getApplicationContext());
		String loginType = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY);

		if (loginType != null) {
			Credentials.LOGIN_TYPE = loginType;
			if (loginType.equals("TGT")) {
				String token = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN);
				getCreds().setTgtAccessToken(token);

				String userId = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_USER_ID);
				getCreds().setTgtId(userId);
			}
		}
	}

	/**
	 * Fetched lazily from Credentials.getInstance and cached; the receiver fills the same field
	 * directly.
	 */
	private Credentials getCreds() {
		if (creds == null) {
			creds = Credentials.getInstance();
		}
		return creds;
	}

	/**
	 * Only logs whether the active Facebook session is open.
	 */
	private void checkForActiveFBSession() {
		Session session = Session.getActiveSession();
		final boolean hasActiveFBSession = SessionUtils.isOpened(session);
		UberLog.d("NewMainActivity", "hasActiveFBSession: " + hasActiveFBSession);
	}

	/**
	 * Shows one dialog per accomplishment, in list order. A null or empty list shows none.
	 */
	private void showAccomplishmentDialog(List<Accomplishment> accomplishments) {
		if (accomplishments != null && !accomplishments.isEmpty()) {
			for(Accomplishment accomplishment : accomplishments) {
				//throw up alert dialog
				AccomplishmentDialogFragment.show(getSupportFragmentManager(), accomplishment);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.closeNavigationFragment();
		} else {
			/**
			 *  With an empty back stack on a first-level page other than My Cartwheel,
			 *  go back to My Cartwheel instead of leaving the activity
			 */
			Fragment firstLevelFrag = getFirstLevelFragment();
			boolean isTopBarcode = firstLevelFrag instanceof MyBarcodeFragment;
			// If the first-level page is hidden or the back stack has entries, this is a normal
			// back press. For example, on the badges page with an empty stack and no detail pages,
			// back opens the MY_CARTWHEEL page and selects its drawer item. On MyBarcodeFragment
			// itself, back falls to super and leaves the activity.
			if ((!isTopBarcode && !firstLevelFrag.isVisible()) || (getSupportFragmentManager().getBackStackEntryCount() > 0)) {
				super.onBackPressed();
			} else if (!isTopBarcode && mSecondLevelFragmentsOnStack == 0) {
				Fragment fragment = returnMyBarcodeFragmentIfExists();
				if (fragment == null) {
					fragment = MyBarcodeFragment.newInstance();
				}
				setCurrentPageName("my offer list");
				this.navigateFirstLevelFragment(fragment, this.getString(R.string.page_title_my_cartwheel), false);
				mNavigationDrawerFragment.selectItemById(R.id.nav_my_barcode);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Checks the level of the top-level fragment to see if 
	 * we need to be displaying a back arrow indicator in the action bar
	 */
	private void updateHomeIconState() {
		if (mNavigationDrawerFragment != null) {

			Fragment topFrag = getTopFragment();
			// Only a BaseFragment reporting level 2 counts as second-level. Any other top page, or
			// none, turns the drawer indicator back on and clears isHomeUp.
			if (topFrag != null && topFrag instanceof BaseFragment && ((BaseFragment) topFrag).getLevel() == 2) {
				mNavigationDrawerFragment.setDrawerIndicatorEnabled(false);
				isHomeUp = true;
			} else {
				mNavigationDrawerFragment.setDrawerIndicatorEnabled(true);
				isHomeUp = false;
			}
		}
	}

	/**
	 * Does nothing until the popup has been shown once. With an empty back stack the item is
	 * hidden. Otherwise the top entry's name is used as a fragment tag; second-level entries are
	 * named with their tag. The item is visible only when that fragment is scrollable, and that
	 * fragment becomes the back-to-top target.
	 */
	private void updateBackToTopVisibility() {
		if (mPopupMenu != null) {
			FragmentManager fm = getSupportFragmentManager();

			if (fm.getBackStackEntryCount() < 1) {
				mPopupMenu.findItem(R.id.action_back_to_top).setVisible(false);
			} else {
				// Look at the top fragment on the back stack to see if it's supposed to display this
				int topFragPosition = fm.getBackStackEntryCount() - 1;
				String topFragTag = fm.getBackStackEntryAt(topFragPosition).getName();
				Fragment frag = getSupportFragmentManager().findFragmentByTag(topFragTag);
				if (frag instanceof IScrollableNewMainFragment) {
					mVisibleScrollableFragment = (IScrollableNewMainFragment)frag;
					mPopupMenu.findItem(R.id.action_back_to_top).setVisible(true);
				} else {
					mPopupMenu.findItem(R.id.action_back_to_top).setVisible(false);
				}
			}
		}
	}

	/**
	 * Selects the drawer item that matches the current first-level fragment
	 */
	private void updateNavigationSelection() {
		// A first-level page of any other type leaves the drawer selection unchanged.
		Fragment firstLevelFrag = getFirstLevelFragment();
		if (firstLevelFrag instanceof MyBarcodeFragment) {
			mNavigationDrawerFragment.selectItemById(R.id.nav_my_barcode);
		} else if (firstLevelFrag instanceof MyCartwheelFragment) {
			mNavigationDrawerFragment.selectItemById(R.id.nav_my_cartwheel);
		} else if (firstLevelFrag instanceof SortableOfferCardFragment) {
			mNavigationDrawerFragment.selectItemById(R.id.nav_offers);
		} else if (firstLevelFrag instanceof CollectionFragment) {
			mNavigationDrawerFragment.selectItemById(R.id.nav_collections);
		} else if (firstLevelFrag instanceof BadgesFragment) {
			mNavigationDrawerFragment.selectItemById(R.id.nav_badges);
		}
	}

	/**
	 * Without addToBackStack, the whole back stack is popped first, so drawer pages start a fresh
	 * history. Settings and help pass true so back returns to the page they covered. A fragment
	 * not yet added replaces the container content with a fade; an added but hidden one is only
	 * shown.
	 */
	private void navigateFirstLevelFragment(Fragment fragment, String itemKey, boolean addToBackStack) {
		if (fragment != null) {
			// Only BaseFragment pages and MyBarcodeFragment may be shown here; anything else
			// throws IllegalArgumentException.
			if (!(fragment instanceof BaseFragment) && !(fragment instanceof MyBarcodeFragment)) {
				throw new IllegalArgumentException("All Fragments in NewMainActivity must be BaseFragments");
			}
			FragmentManager fragments = getSupportFragmentManager();

			if (!addToBackStack) {
				// Clear the whole back stack
				while (fragments.getBackStackEntryCount() > 0) {
					fragments.popBackStackImmediate();
				}
			} 
			scoreboardFrag = (ScoreboardFragment)getSupportFragmentManager().findFragmentByTag(this.getString(R.string.scoreboard));

			// update the content
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (!fragment.isAdded()) {
				transaction.setCustomAnimations(R.anim.fade_in, 0);
				transaction.replace(R.id.container, fragment, itemKey);
			} else if (!fragment.isVisible()) {
				transaction.show(fragment);
			}

			if (addToBackStack) {
				// Add this fragment to the back stack so hitting the back button returns to the previous page
				transaction.addToBackStack(null);
			}

			if (scoreboardFrag != null) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						scoreboardFrag.clearCategorySearchStatus();
					}
				});

				// MyBarcodeFragment is not a BaseFragment, so it keeps the default and shows the
				// scoreboard. A BaseFragment whose hasScoreboard is false hides it if it was
				// shown; the next page that returns true shows it again.
				boolean displayScoreboard = true;
				if (fragment instanceof BaseFragment) {
					displayScoreboard = ((BaseFragment)fragment).hasScoreboard();
				}

				// add the scoreboard
				if (displayScoreboard && !scoreboardAdded) {
					transaction.show(scoreboardFrag);
					scoreboardAdded = true;
				} else if (!displayScoreboard && scoreboardAdded) {
					transaction.hide(scoreboardFrag);
					scoreboardAdded = false;
				}
			}

			transaction.commit();

			// First-level pages always get the drawer indicator, not the up state.
			if (mNavigationDrawerFragment != null) {
				mNavigationDrawerFragment.setDrawerIndicatorEnabled(true);
				isHomeUp = false;
			}

			// Lets a scrollable first-level page offer back-to-top once the popup menu has been
			// created.
			if (mPopupMenu != null && fragment instanceof IScrollableNewMainFragment) {
				mVisibleScrollableFragment = (IScrollableNewMainFragment)fragment;
				mPopupMenu.findItem(R.id.action_back_to_top).setVisible(true);
			}
		}
	}

	/**
	 * 
	 * @return the current first-level fragment that should either already be on top of the stack,
	 * or the previous first-level fragment in the stack 
	 */
	private Fragment getFirstLevelFragment() {
		// Scans every fragment the manager lists. The last level-1 BaseFragment or
		// MyBarcodeFragment in list order wins, and null is returned when there is none.
		FragmentManager fragments = getSupportFragmentManager();

		List<Fragment> listFrags = fragments.getFragments();
		Fragment topFirstLevelFrag = null;
		for (Fragment frag : listFrags) {
			if (!(frag instanceof BaseFragment)) {
				if (frag instanceof MyBarcodeFragment) {
					topFirstLevelFrag = frag;
				}
				continue;
			}
			BaseFragment baseFrag = (BaseFragment)frag;
			if (baseFrag.getLevel() == 1) {
				topFirstLevelFrag = baseFrag;
			}
		}

		return topFirstLevelFrag;
	}
	
	private Fragment getTopFragment() {
		// Returns the first added fragment in the manager's list that is neither the scoreboard
		// nor the drawer, or null. The null check is there because the list can hold null entries.
		FragmentManager fragmentManager = getSupportFragmentManager();
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment != null && fragment.isAdded()) {
				if (!(fragment instanceof ScoreboardFragment || fragment instanceof NavigationDrawerFragment)) {
					return fragment;
				}
			}
		}

		return null;
	}

	/**
	 * call to find a MyBarcodeFragment
	 * @return the existing MyBarcodeFragment, or null if there is none
	 */
	private Fragment returnMyBarcodeFragmentIfExists() {
		// Finds a MyBarcodeFragment whether or not it is currently added, so drawer and back
		// navigation can reuse it.
		FragmentManager fragmentManager = getSupportFragmentManager();
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment != null && fragment instanceof MyBarcodeFragment) {
				return fragment;
			}
		}

		return null;
	}

	/**
	 * Replaces the container content and pushes a back-stack entry named with the tag, raising the
	 * second-level count. The four animations are: slide in from the right on entry, wait on exit,
	 * wait when returning, and slide out to the right when popped.
	 */
	private void addSecondLevelFragment(BaseFragment newFragment, String tag) {
		String fragTag = tag;
		if (newFragment instanceof CollectionFragment) {
			// A CollectionFragment passed with the tag "collections" is stored under "collection
			// details" instead.
			if (tag.equals("collections")) {
				fragTag = "collection details";
			}
		}

		scoreboardFrag = (ScoreboardFragment)getSupportFragmentManager().findFragmentByTag(this.getString(R.string.scoreboard));

		// update the content
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.wait_medium, R.anim.wait_medium, R.anim.slide_out_right);
		transaction.replace(R.id.container, newFragment, fragTag);

		// The back stack entry is named with the tag so the top fragment can be looked up by it
		transaction.addToBackStack(fragTag);
		// The count goes up here before commit, and goes back down only in onBackStackChanged.
		mSecondLevelFragmentsOnStack++;

		if (scoreboardFrag != null) {
			// add the scoreboard
			if (newFragment.hasScoreboard() && !scoreboardAdded) {
				transaction.show(scoreboardFrag);
				scoreboardAdded = true;
			} else if (!newFragment.hasScoreboard() && scoreboardAdded) {
				transaction.hide(scoreboardFrag);
				scoreboardAdded = false;
			}
		}

		transaction.commit();
	}

	/**
	 * The loop ends because each pop makes onBackStackChanged lower the count. For example, a
	 * count of 2 leads to two pops.
	 */
	public void clearAllSecondLevelFragments() {
		while (mSecondLevelFragmentsOnStack > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	public int getSecondLevelFragmentCount() {
		return mSecondLevelFragmentsOnStack;
	}

	/**
	 * This inner receiver reads and writes the activity's fields directly. It is registered only
	 * between onResume and onPause, for the actions listed in setListeners.
	 */
	public class dataServiceReceiver extends DataServiceBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The scoreboard is looked up again for each broadcast, so the latest fragment
			// instance is used.
			scoreboardFrag = (ScoreboardFragment) getSupportFragmentManager()
					.findFragmentByTag(getString(R.string.scoreboard));
			
			if (NewMainActivity.this.creds == null) {
				NewMainActivity.this.creds = Credentials.getInstance();
			}

			if (action.equals(GET_CATEGORY_LIST_SUCCESS)
					|| action.equals(GET_CATEGORY_LIST_FAILED)) {
				// category list results need no handling here
			} else if (action.equals(WIFI_REDIRECT) && !isWifiRedirectOpen) {
				final String redirectString = intent.getStringExtra(WIFI_REDIRECT_DATA_KEY);
				if (redirectString != null && SocialSavingsApplication.isInstoreNetwork()) {
					handleWifiRedirect(redirectString);
				} else {
					if (dataServiceHelper == null) {
						dataServiceHelper = DataServiceHelper.getInstance(context);
					}
					dataServiceHelper.getRootServices();
				}
			} else if (action.equals(GET_MY_MILESTONE_ACCOMPLISHMENTS_COMPLETE)) {
				// Shows one dialog for each accomplishment now in the model, after the request
				// sent by initData completes.
				if (model.getAccomplishments() != null &&
						model.getAccomplishments().accomplishments != null) {
					showAccomplishmentDialog(model.getAccomplishments().accomplishments);
				}


			} else if (action.equals(GET_MY_UNREAD_NOTIFICATIONS_COMPLETE)
					|| action.equals(GET_MY_UNREAD_NOTIFICATIONS_FAILED)) {
				// unread notification results need no handling here
			} else if (action.equals(MARK_READ_NOTIFICATIONS_COMPLETE)) {
				model.getUnreadNotifications().notifications.clear();
			} else if (action.equals(GET_MY_PROFILE_COMPLETE)) {
				//update scoreboard
				if (scoreboardFrag != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							scoreboardFrag.updateMyOfferStatus();
						}
					});
				}
			} else if (action.equals(GET_MY_EXPIRED_OFFERS_COMPLETE)) {
				//update scoreboard
				if (scoreboardFrag != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							scoreboardFrag.updateMyOfferStatus();
						}
					});
				}

				//show the expired offers screen
				if (model.getExpiredOffers() != null &&
						model.getExpiredOffers().expiredOffers != null &&
						!model.getExpiredOffers().expiredOffers.isEmpty()) {
					
					Intent i = ExpiredOffersActivity.createIntent(context, model.getExpiredOffers());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			} else if (action.equals(SIGN_OUT_COMPLETE)) {
				//just log out as it will be clear if did not login by google or facebook
				if (creds.isGoogleLogin()) {
					logOutRequested();
				} else {
					handleTgtSignOut();
				}
			} else if (action.equals(SIGN_OUT_FAILED)) {

				//just log out as it will be clear if did not login by google or facebook
				if (creds.isGoogleLogin()) {
					logOutRequested();
				} else {
					handleTgtSignOut();
				}
			} else if (action.equals(AUTHENTICATION_FAILED)) {

				//just log out as it will be clear if did not login by google or facebook
				if (creds.isGoogleLogin()) {
					logOutRequested();
				} else {
					handleTgtSignOut();
				}
			} else if (action.equals(GET_ROOT_SERVICES_COMPLETE)) {
				Model model = Model.getInstance();

				if (!model.isAuthenticated()) {
					Intent loginIntent = new Intent(context, LoginActivity.class);
					startActivity(loginIntent);
				}

				rootServicesInFlight = false;
				initData();

				MessageObject message = new MessageObject();
				message.setMessageType("rootRefreshed");
				MessageRouter.dispatchMessage(message);
			} else if (action.equals(GET_ROOT_SERVICES_FAILED)) {

				Model model = Model.getInstance();
				// With no services loaded the start screen asks for them again; the saved sign-in is kept.
				if (model.getServices() == null) {
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
					finish();
				}
			} else if (action.equals(POST_INIT_EVENTS_SUCCESS)) {
				displayAccountMergeSuggestion();
			}
		}
	} //end of dataServiceReceiver

	/**
	 * The flag is set before the web view opens, so repeat redirects are ignored until
	 * REQUEST_CODE_WIFI_TC comes back.
	 */
	private void handleWifiRedirect(String redirectString) {
		isWifiRedirectOpen = true;
		Intent startWebview = new Intent(this, WebviewActivityNoNav.class);
		startWebview.putExtra("com.elvivik.socsav.webview.key", 99);
		startWebview.putExtra("com.elvivik.socsav.webview.ext.url", redirectString);
		startActivityForResult(startWebview, REQUEST_CODE_WIFI_TC);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Request code 99 is the barcode scan started from the drawer. Result code 8 carries a
	    // BarcodeSearchResponse. Direct matches open the first offer in detail view; otherwise
	    // suggested offers open as a card list. Any other scan result is ignored.
	    if (requestCode == 99) {
	        if (resultCode == 8) {
	            Bundle responseBundle = data.getExtras();
	            if (responseBundle != null) {
	                BarcodeSearchResponse bsResponse = (BarcodeSearchResponse)responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);

	                if (bsResponse != null && bsResponse.offers != null && !bsResponse.offers.isEmpty()) {
	                    // automatically launch the first offer returned from the list in Offer Details
	                    Offer bestOffer = bsResponse.offers.get(0);
	                    if (bestOffer != null) {
	                        if (mNavigationDrawerFragment != null) {
	                            String myCartwheel = NavigationDrawerFragment.MY_CARTWHEEL;
	                            int position = mNavigationDrawerFragment.getNavDrawerItemPosition(myCartwheel);
	                            if (position >= 0) {
	                                // The MY_CARTWHEEL item is selected and the drawer closed
	                                // before the detail page is pushed.
	                                mNavigationDrawerFragment.selectItem(position);
	                            }

	                            mNavigationDrawerFragment.closeNavigationFragment();
	                        }

	                        OfferDetailsFragment frag = OfferDetailsFragment.getInstance(String.valueOf(bestOffer.id), true);
	                        setCurrentPageName("offer detail");
	                        this.addSecondLevelFragment(frag, frag.toString());
	                    }
	                } else if (bsResponse != null && bsResponse.suggestedOffers != null && !bsResponse.suggestedOffers.isEmpty()) {
	                    if (mNavigationDrawerFragment != null) {
	                        String myCartwheel = NavigationDrawerFragment.MY_CARTWHEEL;
	                        int position = mNavigationDrawerFragment.getNavDrawerItemPosition(myCartwheel);
	                        if (position >= 0) {
	                            mNavigationDrawerFragment.selectItem(position);
	                        }

	                        mNavigationDrawerFragment.closeNavigationFragment();
	                    }
	                    OfferCardFragment frag = OfferCardFragment.getInstance(bsResponse.suggestedOffers);
	                    this.addSecondLevelFragment(frag, frag.toString());
	                }
	            }
	        }

	    } else if (resultCode == 69) {
	        checkForActiveFBSession();
	        checkForActiveTGTSession();
	    }    
	    else if (requestCode == REQUEST_GOOGLE_MERGE || requestCode == GOOGLE_AUTH_EXCEPTION) {

	        Fragment fragment = getSupportFragmentManager().findFragmentByTag(this.getString(R.string.account_merge_frag_tag));
	        if (fragment != null) {
	            fragment.onActivityResult(requestCode, resultCode, data);
	        }
	    } else  if (requestCode == REQUEST_CODE_WIFI_TC) {
	        isWifiRedirectOpen = false;
	        // Clears the flag so a later redirect can open again, then shows the MY_CARTWHEEL
	        // page.
	        onNavigationDrawerItemSelected(NavigationDrawerFragment.MY_CARTWHEEL);
	    }
	} 

	@Override
	public void onConnectionFailed(ConnectionResult result) { }

	/**
	 * The only client built in this class is the one created for Google sign-out, so a connection
	 * here means sign-out continues.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		this.handleGoogleSignOut();
	}

	@Override
	public void onConnectionSuspended(int cause) { }

	/**
	 * For example, if the last size was 3 and the stack now has 2 entries, the second-level count
	 * drops by one, the scoreboard is matched to the new top page, and the category search status
	 * is cleared. A push changes neither the count nor the search status.
	 */
	@Override
	public void onBackStackChanged() {
		// Keep the second-level fragment count in step with the back stack
		FragmentManager fragments = getSupportFragmentManager();
		// The transaction is opened up front to carry any scoreboard show or hide, and is
		// committed even when it holds neither.
		FragmentTransaction transaction = fragments.beginTransaction();

		int backStackSize = fragments.getBackStackEntryCount();

		if (backStackSize < mLastKnownBackStackSize) {
			// An entry was popped
			if (mSecondLevelFragmentsOnStack > 0) {
				mSecondLevelFragmentsOnStack--;
			}
		}

		scoreboardFrag = (ScoreboardFragment)getSupportFragmentManager().findFragmentByTag(this.getString(R.string.scoreboard));

		// Check the top fragment for a showing scoreboard                
		Fragment topFrag = getTopFragment();
		boolean displayScoreboard = true;

		if (topFrag instanceof BaseFragment) {
			displayScoreboard = ((BaseFragment)topFrag).hasScoreboard();
		}
		if (scoreboardFrag != null) {
			// show or hide the scoreboard to match the top fragment
			if (scoreboardAdded && !displayScoreboard) {
				transaction.hide(scoreboardFrag);
				scoreboardAdded = false;
			} else if (!scoreboardAdded && displayScoreboard) {
				transaction.show(scoreboardFrag);
				scoreboardAdded = true;
			}

			if (backStackSize < mLastKnownBackStackSize) {
				scoreboardFrag.clearCategorySearchStatus();
			}
		}

		transaction.commit();
		updateBackToTopVisibility();
		updateHomeIconState();
		updateNavigationSelection();


		// Keep track of the current fragment backstack size, so next time this method is called
		// this Activity can make sure things like our second-level fragment count and other ui
		// display remains consistent
		mLastKnownBackStackSize = backStackSize;
	}

	/**
	 * When the first-time flag is set, a registration event is sent if both the barcode and login
	 * type are non-empty, and the flag is cleared either way. An app-open event is then sent on
	 * every creation that has a stored barcode.
	 */
	private void trackApsalar() {
		if (sharedPrefsUtil != null) {
			String barcodeId = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY);
			String loginType = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY);
			boolean isFirstTimeLogin = sharedPrefsUtil.getBooleanFromSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY);

			if (isFirstTimeLogin) {
				if (!CommonUIUtils.isNullOrEmpty(barcodeId) && !CommonUIUtils.isNullOrEmpty(loginType)) {
					Apsalar.event(REGISTRATION, ACCOUNT_ID, barcodeId, ACCOUNT_TYPE, loginType);
					UberLog.e("Apsalar", REGISTRATION + " EVENT " + ACCOUNT_ID + "=" + barcodeId + ", " + ACCOUNT_TYPE + "=" +loginType);

				}

				sharedPrefsUtil.addBooleanToSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY, false);
			}

			if (!CommonUIUtils.isNullOrEmpty(barcodeId)) {
				Apsalar.event(APP_OPEN, ACCOUNT_ID, barcodeId);
				UberLog.e("Apsalar", APP_OPEN + " EVENT " + ACCOUNT_ID + "=" + barcodeId);
			}
		}
	}
}
