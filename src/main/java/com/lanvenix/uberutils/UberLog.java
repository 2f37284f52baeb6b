/*
 * Sends log calls to android.util.Log only when the tag is loggable at that level or when the
 * static DEBUGGABLE flag, set by setDebuggable, is true. Each level has a plain overload and one
 * that takes a Throwable. Both check first, then format the message under Locale.US if parameters
 * were given, then write. They return Log's own result when they write and NO_LOGGING_WAS_DONE
 * when they don't. The flag is static and shared, so setting it changes logging for every tag and
 * every caller.
 */
package com.lanvenix.uberutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Locale;

/**
 * A simple wrapper of {@link android.util.Log} that provides support for a global debug flag on the application.
 * The global debug flag provides an additional handle for debugging in addition to <code>Log.isLoggable(String)</code>
 * provided by <code>android.util.Log</code>. 
 * <p>
 * Note that certain applications may also consider leaving the logging off for the production app for performance reasons.
 *
 */

public class UberLog {

    /**
     * These priorities have the same values as the matching android.util.Log constants, so they
     * can be passed straight to println.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    
    /**
     * Log's write methods never return a negative value, so -1 tells a caller that the level check
     * blocked the write.
     */
    private static final int NO_LOGGING_WAS_DONE = -1;
        
    /**
     * The global debuggable flag for the application. If specified, it will override the Log.isLoggable 
     * setting for the tag.
     */
    private static boolean DEBUGGABLE = false;

    /**
     * The class has only static members, so it is never instantiated.
     */
    private UberLog() {}

    /**
     * DEPRECATED: Just call {@link #setDebuggable(boolean)}
     */
    @Deprecated
    public static void determineDebugMode(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
        }
        setDebuggable(false);
    }

    public static void setDebuggable(boolean debuggable) {
        // When this is true, every level of every tag passes the check, even if Log.isLoggable
        // would return false.
        DEBUGGABLE = debuggable;
    }
    
    
    
    /**
     * The message is formatted only after the check passes, so a blocked call does no
     * String.format work.
     */
    public static int v(String tag, String msg, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.VERBOSE) || DEBUGGABLE) {
            msg = formatMessage (msg, formatParameters);
            return Log.v(tag, msg);
        }
        return NO_LOGGING_WAS_DONE;
    }

    /**
     * The Throwable comes before the template because the varargs parameters must be last; its
     * stack trace is written after the message.
     */
    public static int v(String tag, Throwable tr, String templateMessage, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.VERBOSE) || DEBUGGABLE) {
            templateMessage = formatMessage (templateMessage, formatParameters);
            return Log.v(tag, templateMessage, tr);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int d(String tag, String msg, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.DEBUG) || DEBUGGABLE) {
            msg = formatMessage (msg, formatParameters);
            return Log.d(tag, msg);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int d(String tag, Throwable tr, String templateMessage, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.DEBUG) || DEBUGGABLE) {
            templateMessage = formatMessage(templateMessage, formatParameters);
            return Log.d(tag, templateMessage, tr);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int i(String tag, String msg, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.INFO) || DEBUGGABLE) {
            msg = formatMessage(msg, formatParameters);
            return Log.i(tag, msg);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int i(String tag, Throwable tr, String templateMessage, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.INFO) || DEBUGGABLE) {
            templateMessage = formatMessage(templateMessage, formatParameters);
            return Log.i(tag, templateMessage, tr);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int w(String tag, String msg, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.WARN) || DEBUGGABLE) {
            msg = formatMessage(msg, formatParameters);
            return Log.w(tag, msg);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int w(String tag, Throwable tr, String templateMessage, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.WARN) || DEBUGGABLE) {
            templateMessage = formatMessage(templateMessage, formatParameters);
            return Log.w(tag, templateMessage, tr);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int e(String tag, String msg, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.ERROR) || DEBUGGABLE) {
            msg = formatMessage(msg, formatParameters);
            return Log.e(tag, msg);
        }
        return NO_LOGGING_WAS_DONE;
    }

    public static int e(String tag, Throwable tr, String templateMessage, Object... formatParameters) {
        if (Log.isLoggable(tag, Log.ERROR) || DEBUGGABLE) {
            templateMessage = formatMessage(templateMessage, formatParameters);
            return Log.e(tag, templateMessage, tr);
        }
        return NO_LOGGING_WAS_DONE;
    }

    /**
     * The same caller-supplied priority is used both for the check and for the write.
     */
    public static int println(int priority, String tag, String msg, Object... formatParameters) {
        if (Log.isLoggable(tag, priority) || DEBUGGABLE) {
            msg = formatMessage(msg, formatParameters);
            return Log.println(priority, tag, msg);
        }
        return NO_LOGGING_WAS_DONE;
    }

    /**
     * This only delegates to Log and ignores the debug flag.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * With null or empty params the text is returned unchanged, so a bare '%' stays as it is. With
     * params, Locale.US makes "%.1f" with 1.5f give "1.5" and not "1,5".
     */
    private static String formatMessage (String baseMessage, Object... params) {
        //Remember to use Locale.US or you might get odd results on devices that use , instead of . for fractions in the system language
        return (params == null || params.length <=0 ) ? baseMessage : String.format(Locale.US, baseMessage, params);
    }
    
    
}
