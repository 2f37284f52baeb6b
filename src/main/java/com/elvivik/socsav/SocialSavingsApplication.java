/*
 * Application subclass whose onCreate stores the process context and package manager in static
 * fields, sizes the bitmap cache, creates the Facebook, category and service-registry managers,
 * and then registers itself for registry callbacks. Other code reaches these objects through
 * static getters, so those getters return null until onCreate has run. Tutorial flags live in a
 * private "tutorial" preferences file, and barcode cache data lives in a separate one that
 * clearCache wipes along with the disk and memory caches. The network helpers query the system
 * connectivity and Wi-Fi services on every call and return a default result when the context is
 * not yet set.
 */
package com.elvivik.socsav;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.elvivik.socsav.facebook.FacebookManager;
import com.elvivik.socsav.manager.CategoryHierarchyManager;
import com.elvivik.socsav.manager.IServiceRegistryManager;
import com.elvivik.socsav.manager.IServiceRegistryManager.IServiceRegistry;
import com.elvivik.socsav.manager.IServiceRegistryManager.IServiceRegistryUpdatedCallback;
import com.elvivik.socsav.manager.ServiceRegistryManagerImpl;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.BitmapCache;
import com.lanvenix.http.cache.Cache;
import com.lanvenix.http.task.HttpBitmapLoadTask;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;
import com.lanvenix.util.AsyncTaskUtils;

public class SocialSavingsApplication extends Application implements IServiceRegistryUpdatedCallback
{
    private static final String LOG_TAG = LogTagUtil.getLogTag(SocialSavingsApplication.class);
    public static final String ACTION_LOGIN_STATE_CHANGED = "com.elvivik.socsav.loginStateChanged";
    public static final String APP_SECRET = "YOUR_APP_ID|YOUR_APP_SECRET";

    /**
     * These static holders are assigned only in onCreate and are shared by the whole process
     * through the static getters below.
     */
    private static ServiceRegistryManagerImpl serviceRegistryManager;
    private static CategoryHierarchyManager categoryManager;
    private static FacebookManager facebookManager;
    private static Context applicationContext;

    private static final String PREFS_BARCODE_CACHING = "barcodeCaching";
    private static final String WIFI_CONNECTION = "Wi-Fi";
    private static final String WIRELESS_CONNECTION = "Wireless";

    /**
     * Held only in memory, so it returns to false whenever the process restarts, unlike the
     * tutorial flags kept in preferences.
     */
    private static boolean tutorialDelay = false;

    private static AccessibilityManager accessibilityManager;
    /**
     * Cached in onCreate; the Facebook checks treat a null value as "not installed" or "not proper
     * version".
     */
    private static PackageManager pm;
    
    public SocialSavingsApplication()
    {
        Log.v(LOG_TAG, "Starting the social savings app.");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be assigned first, because getContext and every preferences or system-service
        // helper below depend on it.
        applicationContext = this;
        pm = applicationContext.getPackageManager();
        UberLog.setDebuggable(BuildConfig.DEBUG);

        setupStrictMode();

        // Turns on in-memory bitmap caching for image downloads, sized by the next call from the
        // device's memory class.
        HttpBitmapLoadTask.setUsingBitmapCache(true);
        try
        {
            BitmapCache.setCacheSizeBasedMemoryClass(this);
        }
        catch (IllegalStateException e)
        {
            // A sizing failure is only logged, so startup continues with whatever cache size was
            // already in effect.
            UberLog.e(LOG_TAG, "Error setting cache size", e);
        }

        facebookManager = new FacebookManager();
        
        categoryManager = new CategoryHierarchyManager();

        // The manager must be created and started before this application registers, so callbacks
        // arrive only from an initialised registry.
        serviceRegistryManager = ServiceRegistryManagerImpl.getInstance(this);
        serviceRegistryManager.onCreate();
        serviceRegistryManager.registerCallback(this);
    }

    /**
     * Registry updates and update-start notices are ignored here; only errors are reported.
     */
    @Override
    public void onServiceRegistryUpdated(IServiceRegistry serviceRegistry)
    {
    }

    @Override
    public void onServiceRegistryUpdating()
    {
    }

    @Override
    public void onServiceRegistryError(Throwable exc)
    {
        // Only logs the failure; no retry is scheduled from this class.
        UberLog.e(LOG_TAG, "Service registry update failed. Categories will not be reloaded. User status will not be reloaded.");
    }

    public static IServiceRegistryManager getServiceRegistryManager()
    {
        return serviceRegistryManager;
    }
    
    public static CategoryHierarchyManager getCategoryManager()
    {
        return categoryManager;
    }

    public static FacebookManager getFacebookManager()
    {
        return facebookManager;
    }
    
    public static Context getContext()
    {
        return applicationContext;
    }

    /**
     * Runs clearCache through AsyncTaskUtils instead of on the caller's thread, since it does disk
     * and preferences work.
     */
    public static void clearCacheAsync()
    {
        AsyncTaskUtils.runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                clearCache();
            }
        });
    }

    public static void clearCache()
    {
        // The disk cache is closed in the finally block even if clearing throws; in that case the
        // exception propagates and the barcode preferences and bitmap cache below are left
        // untouched.
        Cache cache = new Cache(getContext());
        try
        {
            cache.clearCache();
        }
        finally
        {
            cache.close();
        }

        Editor editor = getBarcodeCachingPreferences().edit();
        editor.clear();
        SharedPreferencesUtil.apply(editor);
        // The in-memory bitmap cache is cleared last, after the disk cache and the barcode
        // preferences.
        BitmapCache.getSingleton().clear();
    }

    /**
     * Every tutorial flag is read from the "tutorial" preferences file and defaults to false when
     * it was never written.
     */
    public static boolean isTutorialSeen()
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final boolean alreadySeen = prefs.getBoolean("tutorial_viewed", false);

        return alreadySeen;
    }

    /**
     * Writes through SharedPreferencesUtil.apply, the same path clearCache uses for the barcode
     * preferences.
     */
    public static void setTutorialSeen(boolean viewed)
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final Editor editor = prefs.edit();
        editor.putBoolean("tutorial_viewed", viewed);

        SharedPreferencesUtil.apply(editor);
    }

    public static boolean isBounceTutorialSeen()
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final boolean alreadySeen = prefs.getBoolean("bounce_tutorial_seen", false);

        return alreadySeen;
    }
    
    public static boolean isFirstMenuTutorialViewed()
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final boolean seen = prefs.getBoolean("menu_first_tutorial_seen", false);

        return seen;
    }
    
    public static boolean isSecondeMenuTutorialViewed()
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final boolean alreadySeen = prefs.getBoolean("menu_second_tutorial_seen", false);

        return alreadySeen;
    }

    public static boolean isSwipeTutorialViewed()
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final boolean seen = prefs.getBoolean("swipe_tutorial_seen", false);

        return seen;
    }

    public static boolean isPrivateOfferTutorialViewed()
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final boolean alreadySeen = prefs.getBoolean("private_offer_tutorial_seen", false);

        return alreadySeen;
    }
    
    public static void setBounceTutorialSeen(boolean viewed)
    {
        final SharedPreferences prefs = getTutorialPreferences();
        final Editor editor = prefs.edit();
        editor.putBoolean("bounce_tutorial_seen", viewed);

        SharedPreferencesUtil.apply(editor);
    }

    /**
     * Synchronized lazy lookup: the first caller fetches the system service, and later callers
     * reuse the cached instance.
     */
    public static synchronized AccessibilityManager getAccessibilityManager()
    {
        if (accessibilityManager == null)
            accessibilityManager = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager;
    }

    public static SharedPreferences getBarcodeCachingPreferences()
    {
        return getContext().getSharedPreferences(PREFS_BARCODE_CACHING, Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    public static String getVersionName()
    {
        final Context context = getContext();
        final PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try
        {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        }
        catch (NameNotFoundException e)
        {
            UberLog.w(LOG_TAG, e, "Error getting package info: %s", e.getMessage());
        }
        return info != null ? info.versionName : "";
    }

    private static SharedPreferences getTutorialPreferences()
    {
        return getContext().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
    }

    /**
     * Hook for enabling strict mode; currently left empty.
     */
    private static void setupStrictMode()
    {
    }

    /**
     * Returns false when the context is unset, when there is no active network, when it is not
     * connected, or when any exception is thrown.
     */
    public static boolean isConnected()
    {
        boolean status = false;
        try
        {
            if(applicationContext != null) 
            {
                ConnectivityManager connectivity =
                        (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected())
                    status = true;
                
            }
        }
        catch (Exception e)
        {
            // Just going to return the default status.
        }
        return status;
    }

    /**
     * Returns the type of connection.
     * <p>
     * <b>Note:</b> This method may return {@code null} if there is no connection.
     * 
     * @return The connection type. Will be one of {@code Wi-Fi} or {@code Wireless}. May be null.
     */
    public static String getConnectionType()
    {
        // Starts as null, which is also the result for connection types other than mobile or
        // Wi-Fi.
        String type = null;
        try
        {
            if(applicationContext != null) 
            {
                // The connection check runs first, so a disconnected device skips the type lookup
                // entirely.
                if(isConnected())
                {
                    ConnectivityManager connectivity =
                            (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo ni = connectivity.getActiveNetworkInfo();

                    // The active network is read again after isConnected, so it is checked for
                    // null separately.
                    if (ni != null)
                    {
                        int connType = ni.getType();

                        if (connType == ConnectivityManager.TYPE_MOBILE)
                        {
                            type = WIRELESS_CONNECTION;
                        }
                        else if (connType == ConnectivityManager.TYPE_WIFI)
                        {
                            type = WIFI_CONNECTION;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Just going to return the default type of null.
        }
        return type;
    }
    
    /**
     * True only when connected and the current Wi-Fi SSID matches one fixed store guest network
     * name, compared case-insensitively.
     */
    public static boolean isInstoreNetwork()
    {
        boolean isInstore = false;
        if(applicationContext != null) 
        {
            if(isConnected())
            {
                WifiManager wifiMan = (WifiManager) applicationContext.getSystemService(
                        Context.WIFI_SERVICE );
                WifiInfo wifiInfo = null;
                if(wifiMan != null)
                {
                    wifiInfo = wifiMan.getConnectionInfo();
                }
                if(wifiInfo != null)
                {
                    // Skips the name comparison when the reported SSID is null or empty.
                    if(wifiInfo.getSSID() != null && !wifiInfo.getSSID().equals(""))
                    {
                        String networkSSID = wifiInfo.getSSID();
                        // The SSID may or may not be reported wrapped in quotes
                        if(networkSSID.equalsIgnoreCase("\"Target Guest Wi-Fi\"") ||
                                networkSSID.equalsIgnoreCase("Target Guest Wi-Fi"))
                        {
                            isInstore = true;
                        }
                    }
                }
            }
        }
        return isInstore;
    }
    
    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, so reaching the
     * next assignment means it is installed.
     */
    public static boolean isFBInstalled()
    {
        boolean installed = false;
        try
        {
            if(pm != null)
            {
                pm.getApplicationInfo("com.facebook.katana", 0);
                installed = true;
            }
        }
        catch (NameNotFoundException e)
        {
        }
        return installed;
    }
    
    /**
     * True only when the Facebook app is installed and its major version is at least 2, and false
     * when the package manager is unset or the package is absent.
     */
    public static boolean isFBProperVersion()
    {
        boolean properVersion = false;
        try
        {
            if(pm != null)
            {
                PackageInfo pi = pm.getPackageInfo("com.facebook.katana", 0);
                if(pi != null)
                {
                    // major version is everything before the first dot
                    String versionStr = pi.versionName;
                    // Examples: "3.1.2" keeps "3" and gives true; "1.9" keeps "1" and gives false;
                    // "10" has no dot and is parsed whole, giving true.
                    int dot = versionStr.indexOf('.');
                    if(dot >= 0)
                        versionStr = versionStr.substring(0, dot);
                    if(Integer.parseInt(versionStr) < 2)
                    {
                        // installed version is < 2.0
                        properVersion = false;
                    }
                    else
                    {
                        properVersion = true;
                    }
                }
            }
        }
        catch (NameNotFoundException e)
        {
        }
        return properVersion;
    }

    /**
     * Read and written on the shared static field with no synchronization, unlike
     * getAccessibilityManager.
     */
    public static boolean isTutorialDelay()
    {
        return tutorialDelay;
    }

    public static void setTutorialDelay(boolean tutorialDelay)
    {
        SocialSavingsApplication.tutorialDelay = tutorialDelay;
    }
}
