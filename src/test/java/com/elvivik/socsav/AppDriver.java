package com.elvivik.socsav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.activity.TargetLoginActivity;
import com.elvivik.socsav.customview.CustomEditTextControl;
import com.elvivik.socsav.manager.ServiceRegistryManagerImpl;
import com.elvivik.socsav.util.http.SocsavEnvironment;
import com.facebook.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as the system would: the stand-in backend on localhost:8080, the DEV
 * environment selected through the app's own setting, started services run, and started activities created.
 */
public class AppDriver {

    public static final int PORT = 8080;
    private static StubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();

    /** An activity the driver created, who started it and with which request code. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry parent;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    /** Starts the stand-in server (fresh state per driver), clears the app's singletons and selects DEV. */
    public AppDriver() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(PORT);
        forgetSingletons();
        Session.setActiveSession(null);
        forgetProcessStatics();
        // The application took a DataServiceHelper before the reset above: hand it the new one.
        ((ServiceRegistryManagerImpl) SocialSavingsApplication.getServiceRegistryManager()).onCreate();
        SocsavEnvironment.setEnvironmentValue(SocsavEnvironment.Environment.DEV.name());
    }

    /** Drops the app's singletons, as a new process starts without them (the sandbox's class loader outlives a test). */
    public static void forgetSingletons() throws Exception {
        String[][] singletons = {{"model.Model", "instance"}, {"service.helper.DataServiceHelper", "instance"},
                {"service.helper.ImageServiceHelper", "instance"}, {"security.Credentials", "instance"},
                {"analytics.SiteCatalyst", "instance"}, {"facebook.GraphUserManager", "instance"}};
        for (String[] s : singletons) {
            Field f = Class.forName("com.elvivik.socsav." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public StubServer server() {
        return server;
    }

    /** Starts the launcher activity named by the manifest. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent, null, -1);
    }

    /** Starts an activity as the system would for an outside intent (a link, a widget, a developer's intent). */
    public Activity start(Intent intent) {
        return start(intent, null, -1);
    }

    private Activity start(Intent intent, Entry parent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (parent != null && parent.resumed) {
                // as on a device, what the parent's looper already holds runs before it is paused
                shadowOf(Looper.getMainLooper()).idle();
                parent.controller.pause().stop();
                parent.resumed = false;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(new Entry(controller, parent, requestCode));
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs started services and the main looper once; ends finished activities (handing their result back and
     * resuming the one below); creates an activity the app started.
     */
    public Activity pump() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            runService(service);
        }
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        for (Entry e : new ArrayList<>(stack)) {
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            stack.remove(e);
            if (e.parent != null && e.requestCode >= 0 && !e.parent.controller.get().isFinishing()) {
                shadowOf(e.parent.controller.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (e.resumed) {
                e.controller.pause().stop();
            }
            e.controller.destroy();
            Entry top = top();
            if (top != null && !top.resumed) {
                top.controller.restart().resume();
                top.resumed = true;
            }
        }
        Intent next = shadowApp.getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Entry top = top();
        int requestCode = top == null ? -1 : shadowOf(top.controller.get()).getNextStartedActivityForResult().requestCode;
        return next.getComponent() != null ? start(next, top, requestCode) : null;
    }

    private Entry top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).controller.get().isFinishing()) {
                return stack.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in from the app's start with a store (TGT) account, as a user does; returns the home screen. */
    public NewMainActivity signIn(String email, String password) throws Exception {
        Activity login = launch();
        login.findViewById(R.id.get_started).performClick();
        pump();
        login.findViewById(R.id.target_login_btn).performClick();
        waitUntil("TGT sign-in screen", () -> current() instanceof TargetLoginActivity);
        Activity tgt = current();
        ((CustomEditTextControl) tgt.findViewById(R.id.email)).setText(email);
        ((CustomEditTextControl) tgt.findViewById(R.id.password)).setText(password);
        tgt.findViewById(R.id.signin).performClick();
        waitUntil("home screen", () -> find(NewMainActivity.class) != null);
        return find(NewMainActivity.class);
    }

    /** The newest running activity of a class (another, such as the expired-offers screen, may be on top). */
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (cls.isInstance(a) && !a.isFinishing()) {
                return cls.cast(a);
            }
        }
        return null;
    }

    /** Pumps until the condition holds, for at most 15 s. */
    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            Thread.sleep(10);
        }
    }

    /** Pumps until a dialog shows (one shown through the app's message thread comes later); returns it. */
    public AlertDialog dialog(String what) throws Exception {
        waitUntil(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The newest activity that is not finishing. */
    public Activity current() {
        Entry top = top();
        return top == null ? null : top.controller.get();
    }

    /** Whether an analytics hit (logged under the measurement library's tag) contains the part. */
    public static boolean tracked(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADMS_Measurement")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** All shown texts of a view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null, 0);
        return out;
    }

    /** The view tree as indented lines: class, id, text. */
    public static String dump(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, null, sb, 0);
        return sb.toString();
    }

    private static void collect(View v, List<String> texts, StringBuilder sb, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (texts != null && text != null && text.length() > 0) {
            texts.add(text.toString());
        }
        if (sb != null) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(v.getClass().getSimpleName());
            if (v.getId() > 0) {
                try {
                    sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException ignored) {
                    // an id made in code
                }
            }
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts, sb, depth + 1);
            }
        }
    }

    /**
     * Ends every activity the driver created, as when the user leaves the app: each is paused, stopped and destroyed;
     * activities started but not yet created are dropped.
     */
    public void finishAll() {
        // as on a device, what the looper already holds runs before the screens go
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            e.controller.get().finish();
            if (e.resumed) {
                e.controller.pause().stop();
            }
            e.controller.destroy();
        }
        stack.clear();
    }

    /**
     * Resets what else of the process the sandbox keeps between tests: the login type (a static of Credentials, "FB"
     * in a fresh process), the time of the last error toast (a later one within 2 s is not shown) and the Facebook
     * stand-in's list of resumed UiLifecycleHelpers (screens an earlier test left open would otherwise get this
     * test's session changes).
     */
    public void forgetProcessStatics() throws Exception {
        com.elvivik.socsav.security.Credentials.LOGIN_TYPE = com.elvivik.socsav.security.Credentials.FB_LOGIN_TYPE;
        Field lastErrorToast = com.elvivik.socsav.widget.ToastUtils.class.getDeclaredField("lastErrorToastTimestamp");
        lastErrorToast.setAccessible(true);
        lastErrorToast.setLong(null, 0L);
        Field resumed = com.facebook.UiLifecycleHelper.class.getDeclaredField("RESUMED");
        resumed.setAccessible(true);
        ((List<?>) resumed.get(null)).clear();
        // subscribers and queued messages of an earlier test's screens
        for (String name : new String[] {"cSubscribers", "cDispatchQueue"}) {
            Field f = com.lanvenix.util.messaging.MessageRouter.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
    }
}
