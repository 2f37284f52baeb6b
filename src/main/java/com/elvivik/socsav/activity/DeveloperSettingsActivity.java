/*
 * Hosts the developer preference screen: it loads the preferences from XML, sets click handlers
 * and summaries, and acts on changed values only while the screen is resumed. Changing the
 * environment runs a fixed sequence: store the new value, reset the service registry, request root
 * services again, mark saved offers stale, drop the Facebook session, and start a logout that
 * closes the screen on success. The logout task is carried across configuration changes through
 * the non-configuration instance. The private-adding task sends an authenticated text request in
 * the background and shows the response or a failure as a toast. Changing either tracking-server
 * setting relabels the screen and rebuilds the analytics tracker.
 */
package com.elvivik.socsav.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.facebook.Session;
import com.facebook.internal.Utility;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.facebook.ApplicationUtils;
import com.elvivik.socsav.manager.IServiceRegistryManager;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.security.LogoutTask;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.SocsavEnvironment;
import com.elvivik.socsav.util.http.SocsavHttpRequestBuilder;
import com.elvivik.socsav.widget.NotificationsUtility;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.http.converter.TextConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Failure;
import com.lanvenix.util.http.UberHttpRequestUtil;

import java.lang.ref.WeakReference;

public class DeveloperSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tag used by the request log line and passed to the fetch helper in UpdatePrivateAddingTask.
     */
    private static final String LOG_TAG = LogTagUtil.getLogTag(DeveloperSettingsActivity.class);

    /**
     * Logout started by an environment change; onRetainNonConfigurationInstance hands it to the
     * next instance, and onCreate reattaches it.
     */
    private MyLogoutTask logoutTask;
    /**
     * Only one private-adding request is tracked at a time; a new tap cancels the previous one,
     * and onDestroy cancels whatever is pending.
     */
    private UpdatePrivateAddingTask updatePrivateAddingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a rotation, the previous instance's logout task may still be running; reattaching
        // this activity lets it close the new screen when it succeeds. On a fresh start this is
        // null.
        logoutTask = (MyLogoutTask) getLastNonConfigurationInstance();
        if (logoutTask != null) {
            logoutTask.connectContext(this);
        }

        // The preferences must be loaded before the configure calls, because each call looks its
        // preference up by key and uses the result without a null check.
        addPreferencesFromResource(R.xml.developer_prefs);

        configureEnvironmentPreference();
        configureResetNotification();
        configureClearCache();
        configureFacebookAppId();
        configurePrivateAddingOn();
        configurePrivateAddingOff();
        configureCustomOmnitureServer();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys come from string resources, so they match the keys declared in the preference XML.
        if (key.equals(getString(R.string.developer_settings_key_environment))) {
            String environmentValue = sharedPreferences.getString(key,
                    SocsavEnvironment.DEFAULT_ENVIRONMENT.toString());
            findPreference(key).setSummary(environmentValue);
            configureFacebookAppId();
            updateEnvironmentPreference(environmentValue);

        } else if (key.equals(getString(R.string.developer_settings_key_custom_omniture_server))
                || key.equals(getString(R.string.developer_settings_key_use_custom_omniture_server))) {
            configureCustomOmnitureServer();
            // A new tracker reads the server choice and reconfigures the shared measurement.
            SiteCatalyst.reset();
            SiteCatalyst.getInstance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listening only between onResume and onPause means changes made while the screen is
        // hidden are not acted on here, and the listener is removed before the activity goes away.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The logout task is only detached, not cancelled, so it keeps running through a rotation
        // until the new instance reattaches it in onCreate.
        if (logoutTask != null) {
            logoutTask.disconnectContext();
        }

        if (updatePrivateAddingTask != null) {
            // Cancelling with interruption stops the background request, and a cancelled task
            // shows no toast.
            updatePrivateAddingTask.cancel(true);
            updatePrivateAddingTask = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This value comes back from getLastNonConfigurationInstance in the next instance's
        // onCreate; it is null when no logout was started.
        return logoutTask;
    }

    private void configureEnvironmentPreference() {
        String prefKey = getEnvironmentPrefKey();

        ListPreference pref = (ListPreference) findPreference(prefKey);

        // Entries and entry values are the same strings, so the stored value is the environment's
        // string form, which is later passed to SocsavEnvironment.setEnvironmentValue.
        CharSequence[] environmentStrings = SocsavEnvironment.Environment.asArray();
        pref.setEntries(environmentStrings);
        pref.setEntryValues(environmentStrings);
        pref.setDefaultValue(SocsavEnvironment.DEFAULT_ENVIRONMENT.toString());

        // On first launch nothing is stored yet, so the default environment is written; this keeps
        // the summary and later reads from being null.
        if (pref.getValue() == null) {
            pref.setValue(SocsavEnvironment.DEFAULT_ENVIRONMENT.toString());
        }

        pref.setSummary(pref.getValue());
    }

    private void configureResetNotification() {
        String prefKey = getResetNotificationPrefKey();

        Preference pref = findPreference(prefKey);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleResetNotificationTime();
                return true;
            }
        });
    }

    private void configureClearCache() {
        String prefKey = getClearCachePrefKey();

        Preference pref = findPreference(prefKey);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleClearCache();
                return true;
            }
        });
    }

    private void configurePrivateAddingOn() {
        String prefKey = getPrivateAddingOnPrefKey();

        Preference pref = findPreference(prefKey);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                updatePrivateAdding(true);
                return true;
            }
        });
    }

    private void configurePrivateAddingOff() {
        String prefKey = getPrivateAddingOffPrefKey();

        Preference pref = findPreference(prefKey);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                updatePrivateAdding(false);
                return true;
            }
        });
    }

    private void configureCustomOmnitureServer() {
        String prefUseServerKey = getString(R.string.developer_settings_key_use_custom_omniture_server);
        // The checkbox decides which server the tracker uses. When the checkbox is off, the URL
        // field is only relabelled and stays editable.
        CheckBoxPreference prefUseServer = (CheckBoxPreference) findPreference(prefUseServerKey);

        boolean useCustomServer = prefUseServer.isChecked();

        String prefServerKey = getString(R.string.developer_settings_key_custom_omniture_server);
        EditTextPreference prefServer = (EditTextPreference) findPreference(prefServerKey);

        // Both branches set the checkbox summary and the URL field's title and summary, so the
        // screen matches the current choice after every change.
        if (useCustomServer) {
            prefUseServer.setSummary("Currently using Bloodhound server. SSL is OFF. (Tap here to disable Bloodhound)");
            prefServer.setTitle("Proxy URL (tap to edit)");
            prefServer.setSummary(prefServer.getText());
        } else {
            prefUseServer.setSummary("Currently using SiteCatalyst server. SSL is ON. (Tap here to enable Bloodhound)");
            prefServer.setTitle(R.string.developer_settings_title_custom_omniture_server);
            prefServer.setSummary("Enable the above preference to use Bloodhound");
        }
    }

    private void updatePrivateAdding(boolean value) {
        // The running request is cancelled first, so only the response to the last tap produces a
        // toast.
        if (updatePrivateAddingTask != null) {
            updatePrivateAddingTask.cancel(true);
        }

        // The task receives this activity as its context but holds it only through a weak
        // reference.
        updatePrivateAddingTask = new UpdatePrivateAddingTask(this, value);
        updatePrivateAddingTask.execute();
    }

    private void configureFacebookAppId() {
        String fbAppIdPrefKey = getFbAppIdPrefKey();
        final Preference fbAppIdPref = findPreference(fbAppIdPrefKey);
        // Shows whatever application id ApplicationUtils reports now; it is called again after an
        // environment change to refresh the summary.
        fbAppIdPref.setSummary(ApplicationUtils.getApplicationId());
    }

    private String getEnvironmentPrefKey() {
        return getString(R.string.developer_settings_key_environment);
    }

    private String getResetNotificationPrefKey() {
        return getString(R.string.developer_settings_key_reset_notification_time);
    }

    private String getClearCachePrefKey() {
        return getString(R.string.developer_settings_key_clear_cache);
    }

    private String getFbAppIdPrefKey() {
        return getString(R.string.developer_settings_key_fb_app_id);
    }

    private String getPrivateAddingOnPrefKey() {
        return getString(R.string.developer_settings_key_private_adding_on);
    }

    private String getPrivateAddingOffPrefKey() {
        return getString(R.string.developer_settings_key_private_adding_off);
    }

    /**
     * The new value is stored before the registry is reset and root services are requested again.
     * Saved offers are then marked stale, but only when the model already holds some, and the user
     * is logged out last.
     */
    private void updateEnvironmentPreference(String environmentValue) {
        //update the environment with the new value
        SocsavEnvironment.setEnvironmentValue(environmentValue);

        //Reset the ServiceRegistry
        IServiceRegistryManager serviceRegistryManager = SocialSavingsApplication.getServiceRegistryManager();
        serviceRegistryManager.reset();

        //Request the root services again
        DataServiceHelper dataServiceHelper = DataServiceHelper.getInstance(this.getApplicationContext());
        dataServiceHelper.getRootServices();

        //Mark any existing my-offers as stale
        Model model = Model.getInstance();
        if (model.hasMyOffers()) {
            model.getMyOffers().setStale(true);
        }

        //log out
        Session.setActiveSession(null);
        // The task is kept in the field so that, if a rotation happens during logout, the same
        // task is handed to the next instance.
        logoutTask = new MyLogoutTask(this);
        logoutTask.execute();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the screen is reached only
     * through getContext(), which connectContext and disconnectContext switch.
     */
    public static class MyLogoutTask extends LogoutTask {

        public MyLogoutTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // A null or false result leaves the screen open; only a successful logout closes it,
            // and only if an activity is still attached.
            if (result != null && result) {
                final PreferenceActivity context = (PreferenceActivity) getContext();
                if (context != null) {
                    context.finish();
                }
            }

        }
    }

    private static void handleResetNotificationTime() {
        // Clears the stored notification state and then the Facebook cookies, using the
        // application context, so no activity is needed.
        NotificationsUtility.clearNotificationState();

        // also clear facebook cookies
        Utility.clearFacebookCookies(SocialSavingsApplication.getContext());
    }

    private static void handleClearCache() {
        SocialSavingsApplication.clearCacheAsync();
    }

    /**
     * Builds the intent other screens use to open this activity; it carries no extras.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, DeveloperSettingsActivity.class);
    }

    /**
     * A non-static inner class, so it can call the activity's getString; the context used for the
     * request is held weakly.
     */
    private final class UpdatePrivateAddingTask extends AsyncTask<Void, Void, Box<String>> {
        private final WeakReference<Context> contextRef;
        private final boolean enable;

        private UpdatePrivateAddingTask(final Context context, boolean enable) {
            this.contextRef = new WeakReference<Context>(context);
            this.enable = enable;
        }

        @Override
        protected Box<String> doInBackground(Void... params) {
            // Empty is returned when the task is already cancelled or the context has been
            // collected, and onPostExecute treats it like a failure.
            Box<String> result = new Empty<String>();

            if (!isCancelled()) {
                Context context = contextRef.get();

                if (context != null) {

                    //main URL
                    final String rootUrl = SocsavEnvironment.getEnvironmentString(context, R.string.root_url);
                    // The root URL comes from the environment-specific string lookup, so the
                    // request follows the environment selected on this screen.
                    final Uri.Builder uriBuilder = Uri.parse(rootUrl).buildUpon();

                    // The path template gets "on" when enable is true and "off" otherwise; it is
                    // appended as already encoded, so it is not escaped again.
                    uriBuilder.appendEncodedPath(getString(R.string.url_private_adding_config, enable ? "on" : "off"));
                    final String requestUrl = uriBuilder.toString();

                    // build the request
                    final HttpRequest request = new HttpRequest(requestUrl);
                    // The response body is read as plain text through TextConverter, and the
                    // shared Credentials instance is attached to the request.
                    final BaseHttpRequest<String> baseHttpRequest = SocsavHttpRequestBuilder
                            .getRequestBuilder(context, TextConverter.instance, request)
                            .setCredentials(Credentials.getInstance())
                            .toRequest();

                    UberLog.v(LOG_TAG, "Request started with url: %s using class: %s", baseHttpRequest.getUrl(),
                            baseHttpRequest.getClass().getSimpleName());

                    // The returned Box is checked in onPostExecute: a Failure or Empty becomes an
                    // error toast, and anything else is shown as text.
                    result = UberHttpRequestUtil.attemptToFetchResult(LOG_TAG, baseHttpRequest);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Box<String> result) {
            super.onPostExecute(result);

            // A task cancelled by a newer tap or by onDestroy shows nothing.
            if (!isCancelled()) {
                if (result instanceof Failure || result instanceof Empty) {
                    ToastUtils.showErrorToast(R.string.failed_request_title);
                } else {
                    // The server's response text itself is shown as the success message.
                    ToastUtils.showSuccessToast(result.get());
                }
            }

        }
    }


}
