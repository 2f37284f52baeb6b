/*
 * Shows a settings screen with a profile header and a fixed set of rows: checkboxes, buttons and
 * one label. Two of the checkbox rows are kept in step with the user's profile on the server.
 * onCreate picks the profile request and restores saved state, onCreateView builds the rows into
 * settingsRows, and onResume either fetches the profile through PopulateUserStatusTask or redraws
 * from the cached userStatus. Toggling the total-savings row sends the new value through
 * UpdateNetworkSettingsTask, while the push row only writes a local preference. Both tasks report
 * back through package-private callbacks and drive the shared networkSettingsLoadState, which
 * controls how the checkbox rows look.
 */
package com.elvivik.socsav.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.activity.DeveloperSettingsActivity;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.http.GetMyProfileTask;
import com.elvivik.socsav.http.UpdateMyProfileTask;
import com.elvivik.socsav.model.GenericResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.providers.SocialSavingsSuggestionProvider;
import com.elvivik.socsav.search.SearchHistoryManager;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.ILoadListener;
import com.elvivik.socsav.util.http.ToastNoNetworkListener;
import com.elvivik.socsav.view.CircleTransformation;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;
import com.lanvenix.util.AsyncTaskUtils;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Retained fragment: views are rebuilt by each onCreateView, while userStatus, request and any
 * running task stay with the instance across configuration changes.
 */
public class SettingsFragment extends BaseFragment {

	// The load states of the network settings rows.
    private static final int STATE_LOADING = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 2;

    /**
     * Row positions: each value is both an index into settingsRows and the pos passed to getView,
     * onItemClicked and onBooleanItemChanged, so SETTING_ITEM_COUNT must stay one more than the
     * highest index.
     */
    private static final int IDX_RECEIVE_PUSH_NOTIFICATIONS = 0;
    private static final int IDX_SHOW_TOTAL_SAVINGS = 1;
    private static final int IDX_CLEAR_SUGGESTIONS = 2;
    private static final int IDX_PRIVACY_POLICY = 3;
    private static final int IDX_CA_PRIVACY_POLICY = 4;
    private static final int IDX_TERMS_AND_CONDITIONS = 5;
    private static final int IDX_LICENSES = 6;
    private static final int IDX_DEVELOPER_OPTIONS = 7;
    private static final int IDX_VERSION = 8;
	private static final int IDX_MERGE_ACCOUNTS = 9;
	private static final int IDX_RECALLS = 10;

    private static final String KEY_FB_USER_ID = "fbUserId";
    private static final String KEY_FB_USER_NAME = "fbUserName";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; KEY_REQUEST is instead
     * the argument key set by getInstance.
     */
    private static final String KEY_NETWORK_PREFS_STATE = "networkPrefsState";
    private static final String KEY_REQUEST = "request";
    private static final String KEY_USER_STATUS = "userStatus";

    private static final String LOG_TAG = LogTagUtil.getLogTag(SettingsFragment.class);

    /**
     * Length of settingsRows; with positions 0 to 10 it must be 11, or the last rows are never
     * built or wired.
     */
    private static final int SETTING_ITEM_COUNT = 11;

    private static final String RECALL_LINK = "http://www.shop.example/HelpContent?help=/sites/html/StoreOnline/help/product_safety_and_recalls/product_safety_and_recalls.html#?lnk=snav_rd_recalls&orginalSearchTerm=product+recall";

    /**
     * Profile fetch request handed to PopulateUserStatusTask; it stays null when neither the
     * arguments nor the model supply one.
     */
    private HttpRequest request;

    /**
     * Each task field is non-null only while that task may still call back; the task itself resets
     * it through clearPopulateUserStatusTask or clearUpdateNetworkSettingsTask when it finishes,
     * fails or is cancelled.
     */
    private PopulateUserStatusTask populateUserStatusTask;
    private UpdateNetworkSettingsTask updateNetworkSettingsTask;

    private ImageView profilePictureView;
    private TextView savingSinceView;
    private TextView userNameView;
    private LinearLayout nameContainer;


    /**
     * Last profile received from the server; while it is null, onResume fetches it and
     * setPrivateTotalSavingsAllowed fetches instead of updating.
     */
    private UserStatus userStatus;
    private String fbUserName, fbUserId;
    /**
     * Row views indexed by the IDX_ constants, rebuilt in each onCreateView and set to null in
     * onDestroy.
     */
    private View[] settingsRows;
    private SiteCatalyst siteCat;
    /**
     * One of the STATE_ constants, kept even while there is no view so onCreateView can draw the
     * rows in the right state; it is also saved across recreation.
     */
    private int networkSettingsLoadState = STATE_LOADING;

    private CustomFontUtil customFontUtil;
    private Model model;

    @Override
    public boolean hasScoreboard() {
        return false;
    }

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // getModel caches the singleton in the model field, so later code can use the field
        // directly.
        model = getModel();

        // Arguments come from getInstance; without them the myProfile service's request is used,
        // and request stays null if the model has no such service.
        if (getArguments()!= null) {
            request = (HttpRequest) getArguments().getParcelable(KEY_REQUEST);
        } else {
            RestService rs = getModel().getServiceByName(RestService.ServiceName.myProfile);
            if (rs != null) {
                this.request = rs.serviceRequest;
            }
        }


        // Restores state after the process was recreated; because the instance is retained, a
        // configuration change keeps the fields and does not call onCreate again.
        if (savedInstanceState != null) {
            userStatus = savedInstanceState.getParcelable(KEY_USER_STATUS);
            fbUserName = savedInstanceState.getString(KEY_FB_USER_NAME);
            fbUserId = savedInstanceState.getString(KEY_FB_USER_ID);
            networkSettingsLoadState =
                    savedInstanceState.getInt(KEY_NETWORK_PREFS_STATE, STATE_LOADING);
        }
        // The analytics instance is looked up once per fragment instance, while a page view is
        // tracked on every onCreate.
        if (null == siteCat) {
            siteCat = SiteCatalyst
            .getInstance();
        }
        siteCat.trackPageView("settings");
        customFontUtil = new CustomFontUtil(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings, container, false);
        profilePictureView = (ImageView) view.findViewById(R.id.profile_pic);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        savingSinceView = (TextView) view.findViewById(R.id.saving_date);
        nameContainer = (LinearLayout) view.findViewById(R.id.name_holder);
        customFontUtil.setMediumTypeFace(userNameView);
        customFontUtil.setBookTypeFace(savingSinceView);

        // The header is filled only when the model already holds a profile; the picture source
        // depends on the login type, and with neither social nor Google login the picture is
        // hidden.
        if (model.getMyProfile() != null) {
            populateSavingsViews();
            if(model.isSocialExperience()){
            	populateFacebookViews();
            } else if (model.isGoogleLogin()) {
                populateGoogleViews();
            } else {
            	profilePictureView.setVisibility(View.GONE);
            }
        }

        // set the about TEXT
        TextView aboutHeadingView = (TextView) view.findViewById(R.id.settings_section_header_about);
        aboutHeadingView.setText(R.string.settings_header_about);
        customFontUtil.setBookTypeFace(aboutHeadingView);


        // Each position goes to getView, which both finds the row and wires its label and
        // listeners; a position for which getView returns null leaves a null slot.
        settingsRows = new View[SETTING_ITEM_COUNT];
        for (int i = 0; i < settingsRows.length; i++) {
            View v = getView(view, i);
            if (v != null) {
                settingsRows[i] = v;
            }
        }


        // Draws the checkbox rows in the current load state, which may have been restored or set
        // by a task that finished while there was no view.
        setNetworkSettingsLoadState();
        return view;
    }

    /**
     * @return the label for the current app version
     */
    private static CharSequence getVersionLabel() {
        // Fills the version name into the settings_version_label format string, reading resources
        // through the application context rather than the fragment's.
        Resources resources = SocialSavingsApplication.getContext().getResources();
        return resources.getString(R.string.settings_version_label, SocialSavingsApplication.getVersionName());
    }

    @Override
    public void onResume() {
    	super.onResume();
        // With no profile yet, a fetch starts; otherwise the views are redrawn from userStatus,
        // which also covers a fetch that finished while the view was gone.
        if (userStatus == null) {
            startPopulateUserStatusTask();
        } else {
            populateUserStatusViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnecting before cancelling means any callback the task still reaches finds
        // mFragment null and leaves this fragment alone.
        if (populateUserStatusTask != null) {
            populateUserStatusTask.disconnectFragment();
            populateUserStatusTask.cancel(true);
        }

        if (updateNetworkSettingsTask != null) {
            updateNetworkSettingsTask.disconnectFragment();
            updateNetworkSettingsTask.cancel(true);
        }

        // Null out fields
        profilePictureView = null;
        savingSinceView = null;
        settingsRows = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_USER_STATUS, userStatus);
        outState.putString(KEY_FB_USER_ID, fbUserId);
        outState.putString(KEY_FB_USER_NAME, fbUserName);
        // The load state is saved so a recreated fragment starts its rows in loading, loaded or
        // error as before.
        outState.putInt(KEY_NETWORK_PREFS_STATE, networkSettingsLoadState);
    }

	public CharSequence getAccessibilityTitle() {
        return getString(R.string.settings_header);
	}

    /**
     * Called by the tasks' load listeners; the state is always stored but only drawn when the
     * no-argument Fragment getView reports a view.
     */
    void setNetworkSettingsLoadState(int state) {
        networkSettingsLoadState = state;
        if (getView() != null) {
            setNetworkSettingsLoadState();
        }
    }

    void onPopulateUserStatusResult(UserStatus result) {
        // The result is kept even without a view so onResume can redraw from it; the model's
        // profile is replaced and the views refreshed only while a view exists.
        userStatus = result;

        if (getView() != null) {
            if (model == null) {
                model = Model.getInstance();
            }
            model.setMyProfile(result);
            populateUserStatusViews();
        }
    }

    void onUpdateNetworkSettingsResult(GenericResponse<UserStatus> result) {
        // The server reply carries the updated profile in its updatedOffer field, which replaces
        // userStatus before the checkboxes are re-synced.
        userStatus = result.updatedOffer;
        if (getView() != null) {
            populateNetworkSettingsViews();
        }
    }

    void clearPopulateUserStatusTask() {
        // Called by the task as it ends, so a later toggle or onResume starts a fresh task rather
        // than reusing a finished one.
        populateUserStatusTask = null;
    }

    void clearUpdateNetworkSettingsTask() {
        updateNetworkSettingsTask = null;
    }

    /**
     * @param parent the parent view
     * @param pos the position of the view to get
     * @return the view to use in the list display for the given list position
     */
    private View getView(View parent, int pos) {
        // Overloads the no-argument Fragment getView: this version returns the row for pos and
        // sets it up as a side effect. It must run once per row of a freshly inflated layout,
        // since checkbox setup inflates a ViewStub.
        final View view;
        switch (pos) {
            case IDX_RECEIVE_PUSH_NOTIFICATIONS:
                view = parent.findViewById(R.id.settings_receive_in_app_notifications);
                setUpCheckBoxItem(view, R.string.settings_title_receive_in_app_notifications, IDX_RECEIVE_PUSH_NOTIFICATIONS);
                break;

            case IDX_SHOW_TOTAL_SAVINGS:
                view = parent.findViewById(R.id.settings_private_total_savings);
                // Outside the social experience this row is hidden and gets neither its checkbox
                // stub inflated nor any listeners.
                if(!model.isSocialExperience()) {
                    view.setVisibility(View.GONE);
                } else {
                    setUpCheckBoxItem(view, R.string.settings_title_private_total_savings, IDX_SHOW_TOTAL_SAVINGS);
                }
                break;

            case IDX_CLEAR_SUGGESTIONS:
                view = parent.findViewById(R.id.settings_search_suggestions_clear);
                setUpButtonItem(view, R.string.settings_title_search_suggestions_clear, IDX_CLEAR_SUGGESTIONS);
                break;

            case IDX_PRIVACY_POLICY:
                view = parent.findViewById(R.id.settings_privacy_policy);
                setUpButtonItem(view, R.string.settings_title_privacy_policy, IDX_PRIVACY_POLICY);
                break;

            case IDX_CA_PRIVACY_POLICY:
                view = parent.findViewById(R.id.settings_ca_privacy_policy);
                setUpButtonItem(view, R.string.settings_title_ca_privacy_policy, IDX_CA_PRIVACY_POLICY);
                break;

            case IDX_TERMS_AND_CONDITIONS:
                view = parent.findViewById(R.id.settings_terms_and_conditions);
                setUpButtonItem(view, R.string.settings_title_terms_and_conditions, IDX_TERMS_AND_CONDITIONS);
                break;

            case IDX_LICENSES:
                view = parent.findViewById(R.id.settings_licenses);
                setUpButtonItem(view, R.string.settings_title_licenses, IDX_LICENSES);
                break;

            case IDX_DEVELOPER_OPTIONS:
                view = parent.findViewById(R.id.settings_developer_options);
                // This row is always hidden and never wired, so it takes no taps.
                view.setVisibility(View.GONE);
                break;

            case IDX_VERSION:
                view = parent.findViewById(R.id.settings_version);
                // The version row is a plain label and gets no click listener.
                setUpLabelItem(view, getVersionLabel());
                break;
                
            case IDX_MERGE_ACCOUNTS:
            	view = parent.findViewById(R.id.settings_merge_accounts);
            	setUpButtonItem(view, R.string.settings_title_accounts, IDX_MERGE_ACCOUNTS);
                break;
                
            case IDX_RECALLS:
            	view = parent.findViewById(R.id.settings_recalls);
            	setUpButtonItem(view, R.string.settings_title_recalls, IDX_RECALLS);
                break;

            default:
                view = null;
                break;
        }

        return view;
    }
    
    /**
     * Fired when a user clicks an item in the list
     * @param pos the position of the clicked item
     */
    private void onItemClicked(int pos) {
        final android.content.Intent intent;

        switch (pos) {
            case IDX_CLEAR_SUGGESTIONS:
                // The dialog's show method checks the manager first, so repeated taps do not stack
                // copies.
                ClearSearchSuggestionsDialogFragment.show(getFragmentManager());
                break;

            case IDX_PRIVACY_POLICY:
            	launchWebView(RestService.ServiceName.privacyPolicy);
                break;
                
            case IDX_CA_PRIVACY_POLICY:
                launchWebView(RestService.ServiceName.caPrivacyPolicy);
                break;

            case IDX_TERMS_AND_CONDITIONS:
            	launchWebView(RestService.ServiceName.termsAndConditions);
                break;

            case IDX_LICENSES:
                // Navigation is done by dispatching a typed message through MessageRouter; this
                // payload holds the key with a null value.
                MessageObject mo = new MessageObject();
                mo.setMessageType("navigateLicense");
                HashMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("payloadDataKey", null);
                mo.setPayload(payload);
                MessageRouter.dispatchMessage(mo);
                break;

            case IDX_DEVELOPER_OPTIONS:
                startActivity(DeveloperSettingsActivity.createIntent(getActivity()));
                break;

            case IDX_VERSION:
                break;
                
            case IDX_MERGE_ACCOUNTS:
            	mo = new MessageObject();
                mo.setMessageType("navigateMergeAccounts");
                payload = new HashMap<String, Object>();
                payload.put("payloadDataKey", null);
                mo.setPayload(payload);
                MessageRouter.dispatchMessage(mo);
                break;
                
            case IDX_RECALLS:
            	// Opens the fixed recall link in whichever activity handles ACTION_VIEW for it.
            	intent = new android.content.Intent(Intent.ACTION_VIEW, 
                        Uri.parse(RECALL_LINK));
                startActivity(intent);
            	break;
            default:
                break;
        }
    }
    
    /**
 	 * Launch the webview from tapping on one of the webview items
 	 */
 	private void launchWebView(RestService.ServiceName serviceName){
 		 // If the model has no such service, or the service has no request, the tap does nothing;
 		 // otherwise the request becomes the payload of a navigateWebView message.
 		 RestService service = getModel().getServiceByName(serviceName);
 		 HttpRequest req = service != null ? service.serviceRequest : null;
 	     if (req != null) {
 		        MessageObject mo = new MessageObject();
 		        mo.setMessageType("navigateWebView");
 		        HashMap<String,Object> payload = new HashMap<String,Object>();
 		    	payload.put("payloadDataKey",req);
 		    	mo.setPayload(payload);
 		        MessageRouter.dispatchMessage(mo);
 	        }
 	}
 	
    private Model getModel() {
        // Lazily caches the Model singleton; onCreate calls this before any other use of the
        // model.
        if (model == null) {
            model = Model.getInstance();
        }

        return model;
    }


    /**
     * Receives every checked change of the checkbox rows, whether it comes from a tap or from
     * setCheckboxChecked.
     */
    private void onBooleanItemChanged(int pos, boolean checked) {
        switch (pos) {
            case IDX_RECEIVE_PUSH_NOTIFICATIONS:
                setPushNotificationsAllowed(checked);
                break;

            case IDX_SHOW_TOTAL_SAVINGS:
                // The row is checked when savings are shown, so the value is inverted: unchecking
                // passes allowed true. Changes during loading are ignored, so the box cannot start
                // an update until the fetch or update settles.
                if (networkSettingsLoadState != STATE_LOADING) {
                    setPrivateTotalSavingsAllowed(!checked);
                }
                break;

        }
    }

    /**
     * Sets up an item in the settings list as a checkbox-type item
     * @param itemView the parent view for the item
     * @param labelResId the resource ID of the label for the item
     * @param pos the position of the item in the list 
     */
    private void setUpCheckBoxItem(View itemView, int labelResId, final int pos) {
        // The checkbox lives in this ViewStub, and the checkbox lookup below only finds it after
        // the inflate.
        final ViewStub checkboxStub = (ViewStub) itemView.findViewById(R.id.checkbox_group);
        checkboxStub.inflate();

        TextView labelView = (TextView) itemView.findViewById(R.id.label);
        labelView.setText(labelResId);
        customFontUtil.setBookTypeFace(labelView);
        
        final CheckBox cbx = (CheckBox) itemView.findViewById(R.id.checkbox);
        // Every checked change, from a tap or from code, is forwarded with this row's position.
        cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onBooleanItemChanged(pos, isChecked);
            }
        });

        // Check the box if the user clicks anywhere on the row.
        itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	                // performClick toggles the checkbox and so fires its checked listener, as a
	                // direct tap would.
	                cbx.performClick();
				
			}
		});
        // The push preference defaults to true when unset, so on first use the box starts checked
        // and true is stored.
        if(pos == IDX_RECEIVE_PUSH_NOTIFICATIONS && isPushEnabled()) {
        	cbx.setChecked(true);
        	setPushNotificationsAllowed(true);
        }
        
       
    }

    /**
     * Sets up an item in the settings list as a button-type item
     * @param itemView the parent view for the item
     * @param labelResId the resource ID of the label for the item
     * @param pos the position of the item in this list
     */
    private void setUpButtonItem(View itemView, int labelResId, final int pos) {
        TextView labelView = (TextView) itemView.findViewById(R.id.label);
        labelView.setText(labelResId);
        customFontUtil.setBookTypeFace(labelView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(pos);
            }
        });
    }

    /**
     * Sets up an item in the settings list as a label-type item
     * @param itemView the parent view for the item
     * @param label the label for the item
     */
    private void setUpLabelItem(View itemView, CharSequence label) {
        TextView labelView = (TextView) itemView.findViewById(R.id.label);
        labelView.setText(label);
        // The disabled text appearance marks the version row as information only.
        labelView.setTextAppearance(getActivity(), R.style.TextAppearance_SettingsItem_Disabled);
        customFontUtil.setBookTypeFace(labelView);
    }

    private void populateFacebookViews() {
        // Get Facebook profile picture.
        if (model != null && model.getMyProfile() != null && model.getMyProfile().socialMergeId != null) {
            final String FB_PIC_SIZE = "?type=large";

            final String userId = model.getMyProfile().socialMergeId;
            // The id and a size query form the Facebook picture URL, which Picasso loads, fits,
            // center-crops and draws through CircleTransformation.
            final String facebookPictureUri = "https://graph.facebook.com/"
                    + userId
                    + "/picture"
                    +FB_PIC_SIZE;

            Picasso.with(getActivity())
                    .load(facebookPictureUri)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(profilePictureView);
        }
    }
    
    private void populateGoogleViews() {
    	String googlePicUri = model.getGoogleProfileImageUrl();        
        if (googlePicUri != null) {
                int imageWidthPixels = getResources().getDimensionPixelSize(R.dimen.profile_picture);	
                // Drops the last two characters of the stored URL and appends twice the
                // profile_picture size in pixels. For example, with a 60 px size a URL ending in
                // 50 ends in 120 instead; the URL must be at least two characters long.
                googlePicUri = googlePicUri.substring(0, googlePicUri.length() - 2) + (imageWidthPixels * 2);
                Picasso.with(getActivity())
                        .load(googlePicUri)
                        .fit()
                        .centerCrop()
                        .transform(new CircleTransformation())
                        .into(profilePictureView);
            }
        }

    /**
     * Fills in the user name field in the view with the first and last name if available, or a placeholder if not
     */
    private void populateName() {
        // Both names must be present: Ann and Lee become ANN above LEE, uppercased in the default
        // locale. If either name is missing, the placeholder string is shown.
        if (model.getMyProfile().firstName != null && model.getMyProfile().lastName != null) {
            customFontUtil.setBoldTypeFace(userNameView);
            String firstName = model.getMyProfile().firstName;
            String lastName = model.getMyProfile().lastName;
            String name = firstName + "\n" + lastName;
            name = name.toUpperCase(Locale.getDefault());
            userNameView.setText(name);
        } else {
            userNameView.setText(R.string.settings_empty_user_name);
        }
    }

    /**
     * Fills in the text field in the view with the date the user has been using savings
     */
    private void populateSavingsViews() {

        populateName();

        // Without a picture, the name container gets wrap_content params (-2) with weight 1, so it
        // takes the space the picture would have used.
        if(!model.isSocialExperience() && !model.isGoogleLogin()) {
        	profilePictureView.setVisibility(View.GONE);
        	
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2,-2,1.0f);
        	nameContainer.setLayoutParams(params);
        }
        if (savingSinceView != null && model.getMyProfile() != null) {
            customFontUtil.setBookTypeFace(savingSinceView);
            // The userSince value is shown exactly as stored in the profile.
            savingSinceView.setText("Saving since " + model.getMyProfile().userSince);
        } else {
            savingSinceView.setVisibility(View.GONE);
        }
    }

    /**
     * Both checkbox rows share one load state, since a single fetch or update covers both.
     */
    private void setNetworkSettingsLoadState() {
        setCheckboxRowState(IDX_RECEIVE_PUSH_NOTIFICATIONS, networkSettingsLoadState);
        setCheckboxRowState(IDX_SHOW_TOTAL_SAVINGS, networkSettingsLoadState);
    }

    private void setCheckboxRowState(int rowIdx, int state) {
        // Reads settingsRows, so it needs a view built by onCreateView.
        View row = settingsRows[rowIdx];
        View loadingView = row.findViewById(R.id.loading);
        View checkboxView = row.findViewById(R.id.checkbox);
        View errorView = row.findViewById(R.id.error);

        // A row missing any of the three child views is left as it is.
        if (loadingView == null || checkboxView == null || errorView == null) {
            return;
        }

        // While loading, the row is disabled so its click listener does not fire, and only the
        // loading view shows. In the error state the row is enabled again, so a tap still reaches
        // onBooleanItemChanged, which for the savings row refetches when userStatus is null.
        switch (state) {
            case STATE_LOADING:
                row.setEnabled(false);
                checkboxView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.INVISIBLE);
                break;

            case STATE_LOADED:
                row.setEnabled(true);
                checkboxView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);
                break;

            case STATE_ERROR:
                row.setEnabled(true);
                checkboxView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void populateNetworkSettingsViews() {
        // Sets both boxes from current values. Because setChecked fires the listeners, the push
        // row writes its preference back, and the savings row passes the same flag it already
        // holds, so no update is sent.
        if (userStatus != null) {
            setCheckboxChecked(IDX_RECEIVE_PUSH_NOTIFICATIONS, isPushEnabled());
            if(model.isSocialExperience()) {
            	setCheckboxChecked(IDX_SHOW_TOTAL_SAVINGS, !userStatus.isPrivateTotalSavings());
            }
        }
    }
    
    private boolean isPushEnabled() {
		   // Defaults to true when the pushSetting key has never been written.
		   return getActivity().getSharedPreferences("pushPrefs",Context.MODE_PRIVATE).getBoolean("pushSetting", true);
	   }

    private void setCheckboxChecked(int rowIdx, boolean checked) {
        View row = settingsRows[rowIdx];
        CompoundButton cbx = (CompoundButton) row.findViewById(R.id.checkbox);
        // CompoundButton only notifies its checked listener when the value actually changes, so
        // setting the same value triggers nothing.
        cbx.setChecked(checked);
    }

    private void populateUserStatusViews() {
        // The boxes are set before the rows are redrawn in their load state, and the header is
        // refreshed only when the model holds a profile.
        populateNetworkSettingsViews();
        if (model.getMyProfile() != null) {
            populateSavingsViews();
        }
        setNetworkSettingsLoadState();
    }

    private void setPrivateTotalSavingsAllowed(boolean allowed) {
        // allowed is the new private flag. The task is built before the flag changes, and the
        // start reads the changed flag into its parameters. If no task could be built, the start
        // returns and the new flag stays local only.
        if (userStatus == null) {
            startPopulateUserStatusTask();
        } else if (allowed != userStatus.isPrivateTotalSavings()) {
            // Update the value in the server
            initUpdateNetworkSettingsTask();
            userStatus.setPrivateTotalSavings(allowed);
            startUpdateNetworkSettingsTask();
        }
    }

    private void setPushNotificationsAllowed(boolean allowed) {
    	// Writes the same file and key that isPushEnabled reads; nothing is sent to the server.
    	String PUSHPREFS = "pushPrefs";
        SharedPreferences prefs = getActivity().getSharedPreferences(PUSHPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pushSetting", allowed);
        SharedPreferencesUtil.apply(edit);
    }

    private void startPopulateUserStatusTask() {
        // Each call replaces the field with a new task; the listener maps its start, finish, error
        // and cancel to the load state of the checkbox rows.
        populateUserStatusTask = new PopulateUserStatusTask(getActivity(), this.request);
        populateUserStatusTask.connectFragment(this);
        populateUserStatusTask.setNoNetworkListener(new ToastNoNetworkListener(getActivity()));
        populateUserStatusTask.setLoadListener(new ILoadListener() {
                @Override
                public void onLoadCanceled() {
                    setNetworkSettingsLoadState(STATE_ERROR);
                }

                @Override
                public void onLoadError(Throwable e) {
                    setNetworkSettingsLoadState(STATE_ERROR);
                }

                @Override
                public void onLoadFinished() {
                    setNetworkSettingsLoadState(STATE_LOADED);
                }

                @Override
                public void onLoadStarted(ILoadListener.OnCancelRequestedListener l) {
                    setNetworkSettingsLoadState(STATE_LOADING);
                }

        });

        populateUserStatusTask.execute();
    }

    private void initUpdateNetworkSettingsTask() {
        // Only logs, leaving updateNetworkSettingsTask untouched, when there is no profile or no
        // update request; otherwise it builds a task with the same load-state mapping as the
        // fetch.
        if (userStatus == null) {
            UberLog.e(LOG_TAG, "Unable to update preferences because userStatus is null");
        } else if (userStatus.updateRequest == null) {
            UberLog.e(LOG_TAG, "Unable to update preferences because userStatus.updateRequest is null");
        } else {
            updateNetworkSettingsTask = new UpdateNetworkSettingsTask(getActivity(), userStatus.updateRequest);
            updateNetworkSettingsTask.connectFragment(this);
            updateNetworkSettingsTask.setLoadListener(new ILoadListener() {
                    @Override
                    public void onLoadCanceled() {
                        setNetworkSettingsLoadState(STATE_ERROR);
                    }

                    @Override
                    public void onLoadError(Throwable e) {
                        setNetworkSettingsLoadState(STATE_ERROR);
                    }

                    @Override
                    public void onLoadFinished() {
                        setNetworkSettingsLoadState(STATE_LOADED);
                    }

                    @Override
                    public void onLoadStarted(ILoadListener.OnCancelRequestedListener l) {
                        setNetworkSettingsLoadState(STATE_LOADING);
                    }

            });

            updateNetworkSettingsTask.setNoNetworkListener(new ToastNoNetworkListener(getActivity()));

        }
    }

    private void startUpdateNetworkSettingsTask() {
        // Sends both flags as strings; for example, a private flag of true with in-app
        // notifications off becomes "true" and "false". The in-app value comes from userStatus,
        // not from the push preference.
        if (updateNetworkSettingsTask == null) {
            return;
        }
        // Pass the value of each field as a string parameter.
        Map<String, String> parameterValues = new HashMap<String, String>();
        parameterValues.put("inAppNotificationsEnabled", String.valueOf(userStatus.isInAppNotificationsEnabled()));
        parameterValues.put("privateTotalSavings", String.valueOf(userStatus.isPrivateTotalSavings()));
        updateNetworkSettingsTask.setParameterValues(parameterValues);

        updateNetworkSettingsTask.execute();
    }

    /**
     * A dialog fragment used to clear the user's search suggestions
     */
    public static class ClearSearchSuggestionsDialogFragment extends DialogFragment {
        /**
         * Tag under which the dialog is added, and which show checks for.
         */
        private static final String FRAG_NAME = ClearSearchSuggestionsDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearSearchSuggestions();
                }
            };

            // Only the positive button clears the history; the negative button just dismisses.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_confirm_title_search_suggestions_clear)
                    .setMessage(R.string.settings_confirm_message_search_suggestions_clear)
                    .setPositiveButton(R.string.settings_clear_search_history_yes, positiveButtonListener)
                    .setNegativeButton(R.string.settings_cancel, null)
                    .create();
        }

        /**
         * Shows the dialog fragment to the user
         * @param manager the fragment manager to use for showing the fragment
         */
        public static void show(FragmentManager manager) {
            // A dialog already held by the manager under this tag blocks a second one, for example
            // on a double tap.
            if (manager.findFragmentByTag(ClearSearchSuggestionsDialogFragment.FRAG_NAME) == null) {
                ClearSearchSuggestionsDialogFragment frag = new ClearSearchSuggestionsDialogFragment();
                frag.show(manager, FRAG_NAME);
            }
        }

        /**
         * Clears the search suggestions (asynchronously)
         */
        private static void clearSearchSuggestions() {
            // Hands the work to AsyncTaskUtils.runAsync. It clears both the framework's
            // recent-suggestion history for the app's provider authority and the history kept by
            // SearchHistoryManager, and does nothing if the application context is null.
            AsyncTaskUtils.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        Context context = SocialSavingsApplication.getContext();
                        if (context != null) {
                            SearchRecentSuggestions suggestions =
                                    new SearchRecentSuggestions(context,
                                            SocialSavingsSuggestionProvider.AUTHORITY,
                                            1);
                            suggestions.clearHistory();
                            SearchHistoryManager searchHistoryManager = new SearchHistoryManager(context);
                            searchHistoryManager.clearHistory();
                        }
                    }
            });
        }
    }

    /**
     * An AsyncTask used to update the user's network settings
     */
    private static final class UpdateNetworkSettingsTask extends UpdateMyProfileTask {
        /**
         * Set by connectFragment and cleared in onDestroy; every callback below checks it, so a
         * disconnected task never calls into the fragment.
         */
        private SettingsFragment mFragment;

        private UpdateNetworkSettingsTask(Context context, HttpRequest httpRequest) {
            super(context, httpRequest);
        }

        /**
         * Connects the fragment to the task
         */
        public void connectFragment(SettingsFragment fragment) {
            mFragment = fragment;
        }

        /**
         * Disconnects the fragment from the task
         */
        public void disconnectFragment() {
            mFragment = null;
        }

        @Override
        protected void onRealPostExecute(GenericResponse<UserStatus> response) {
            // Only a connected fragment gets the success toast, the new profile and the reset of
            // its task field.
            if (mFragment != null) {
                ToastUtils.showSuccessToast(R.string.settings_updated_success);
                mFragment.onUpdateNetworkSettingsResult(response);
                mFragment.clearUpdateNetworkSettingsTask();
            }
        }

        @Override
        protected void onCancelled() {
            // The cancel, error and no-network paths here only reset the fragment's task field
            // after the base handling.
            super.onCancelled();
            if (mFragment != null) {
                mFragment.clearUpdateNetworkSettingsTask();
            }
        }

        @Override
        protected void onError(Throwable ex) {
            super.onError(ex);
            if (mFragment != null) {
                mFragment.clearUpdateNetworkSettingsTask();
            }
        }

        @Override
        protected void onNoNetwork() {
            super.onNoNetwork();
            if (mFragment != null) {
                mFragment.clearUpdateNetworkSettingsTask();
            }
        }
    }

    /**
     * Fetch counterpart of UpdateNetworkSettingsTask, with the same connect, disconnect and reset
     * pattern.
     */
    private static final class PopulateUserStatusTask extends GetMyProfileTask {
        private SettingsFragment mFragment;

        private PopulateUserStatusTask(Context context, HttpRequest request) {
            super(context, request);
        }

        public void connectFragment(SettingsFragment fragment) {
            mFragment = fragment;
        }

        public void disconnectFragment() {
            mFragment = null;
        }

        @Override
        protected void onRealPostExecute(UserStatus result) {
            if (mFragment != null) {
                // A null result is dropped, leaving userStatus null so the next onResume fetches
                // again, but the task field is still reset.
                if (result != null) {
                    mFragment.onPopulateUserStatusResult(result);
                }
                mFragment.clearPopulateUserStatusTask();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mFragment != null) {
                mFragment.clearPopulateUserStatusTask();
            }
        }

        @Override
        protected void onError(Throwable ex) {
            super.onError(ex);
            if (mFragment != null) {
                mFragment.clearPopulateUserStatusTask();
            }
        }

        @Override
        protected void onNoNetwork() {
            super.onNoNetwork();
            if (mFragment != null) {
                mFragment.clearPopulateUserStatusTask();
            }
        }

    }

    public static SettingsFragment getInstance(HttpRequest request, boolean fromWebView) {
        // Puts the request in the arguments under KEY_REQUEST, where onCreate reads it in
        // preference to the model's myProfile request.
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_REQUEST, request);
        fragment.setArguments(bundle);
        return fragment;
    }

}
