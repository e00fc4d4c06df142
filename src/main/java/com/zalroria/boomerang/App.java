/*
 * Sets up process-wide state once, in onCreate. It stores the application context and reads the
 * version info. It initialises Locator and the in-app notification handler, and wraps the default
 * crash handler so the crash time is recorded first. It then picks a tracker, counts an app open
 * and creates a network listener. Static getters give the rest of the app the context and tracker,
 * which stay null until onCreate has run. DEBUG decides which tracker is used: DevTracker logs
 * calls and throws on reported exceptions, while GoogleTracker's reporting methods have empty
 * bodies.
 */
package com.zalroria.boomerang;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zalroria.boomerang.network.NetworkStateListener;
import com.zalroria.boomerang.ui.FeedbackAutoPopManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.InAppNotification;

/**
 * Main application object, holds the global context and tracker and provides
 * "global" constants and utilities.
 */
public class App extends Application {

    /**
     * Request codes used with startActivityForResult and matched in onActivityResult. Codes used
     * by the same screen must differ.
     */
    public static final int BOOMERANG_REQUEST_CODE = 1337;
    public static final int AUTHENTICATION_REQUEST_CODE = 0;
    public static final int ARCHIVE_TUTORIAL_REQUEST_CODE = 1;
    public static final int EDIT_REQUEST_CODE = 1338;
    public static final int REFRESH_REQUEST_CODE = 1339;

    /**
     * Filled in onCreate. If the package lookup fails, VERSION_NAME stays null and VERSION_CODE
     * stays 0.
     */
    public static String VERSION_NAME;
    public static int VERSION_CODE;
    public static boolean DEBUG;

    // global app context
    private static Context context;
    private static ITracker tracker;
    private static final int GOOGLE_ANALYTICS_DISPATCH_PERIOD = 60;
    private static final int GOOGLE_ANALYTICS_DELAY_AFTER_STARTUP = 15000;

    private NetworkStateListener networkStateListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context lasts for the whole process, so keeping it in a static field
        // holds no activity in memory.
        context = getApplicationContext();

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VERSION_CODE = pinfo.versionCode;
            VERSION_NAME = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        // True for version codes 0 and 1, including the case where the lookup failed and the code
        // stayed 0.
        DEBUG = VERSION_CODE <= 1;

        Locator.init();
        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        InAppNotification.setHandler(new Handler());

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept and called after the crash time is saved, so normal
        // crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler(new RecordCrashTime(defaultHandler));

        // Must be set before any activity starts, because activities call getTracker().sendView in
        // onStart.
        if (DEBUG) {
            tracker = new App.DevTracker();
        } else {
            tracker = new App.GoogleTracker();
        }

        // Register that the app was opened
        FeedbackAutoPopManager.incrementOpenCount();

        // Set up a network change listener
        networkStateListener = new NetworkStateListener(context);
    }

    public static Context getContext() {
        return context;
    }

    public static ITracker getTracker() {
        return tracker;
    }

    /**
     * Builds three lines of device and app details plus the current account type. It needs the
     * storage facade to already hold account capabilities.
     */
    public static String userStatsToString() {
        AccountType accountType = Locator.getStorageFacade().getAccountCapabilities().getAccountType();
        return "OS version: " + Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + "\n"
                + "App version: " + VERSION_NAME + ", " + VERSION_CODE + "\n" + "Model: " + Build.BRAND + "; "
                + Build.MANUFACTURER + "; " + Build.MODEL + "\n" + "Account Type: " + accountType.toString();
    }

    public NetworkStateListener getNetworkStateListener() {
        return networkStateListener;
    }

    /**
     * Saves the time of the crash, then passes the exception on to whichever handler was the
     * default before.
     */
    private static class RecordCrashTime implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler nextHandler;

        public RecordCrashTime(Thread.UncaughtExceptionHandler nextHandler) {
            this.nextHandler = nextHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            FeedbackAutoPopManager.saveLastAppCrashTime();

            // Pass the exception on to the next handler
            nextHandler.uncaughtException(thread, ex);
        }
    }

    public interface ITracker {
        public void setCustomDimension(int index, String value);
        public void sendEvent(String category, String action);
        public void sendEvent(String category, String action, String label);
        public void sendEvent(String category, String action, String label, Long value);
        public void sendView(String name);
        public void sendException(String description, boolean fatal);
        public void sendException(String description, Throwable exception, boolean fatal);
    }

    /**
     * The shorter sendEvent overloads pass a null label and value down to the four-argument form,
     * whose %d prints "null" for a missing value.
     */
    private static class DevTracker implements ITracker {
        @Override
        public void sendView(String name) {
            Log.i("B4A-tracking", "View screen -- " + name);
        }

        @Override
        public void sendEvent(String category, String action) {
            sendEvent(category, action, null);
        }

        @Override
        public void sendEvent(String category, String action, String label) {
            sendEvent(category, action, label, null);
        }

        @Override
        public void sendEvent(String category, String action, String label, Long value) {
            Log.i("B4A-tracking", String.format("Event -- %s, %s, %s, %d", category, action, label, value));
        }

        @Override
        public void setCustomDimension(int index, String value) {
            Log.i("B4A-tracking", String.format("Custom variable -- idx: %d; value: %s", index, value));
        }

        @Override
        public void sendException(String description, boolean fatal) {
            // Turns every reported exception into a thrown RuntimeException, so debug builds fail
            // at once whatever the fatal flag says.
            throw new RuntimeException(description);
        }

        @Override
        public void sendException(String description, Throwable exception, boolean fatal) {
            throw new RuntimeException(description, exception);
        }
    }

    /**
     * The shorter sendEvent overloads forward to the four-argument one, which, like every other
     * reporting method here, has an empty body, so release builds send nothing.
     */
    private static class GoogleTracker implements ITracker {
        public GoogleTracker() {

        }

        @Override
        public void sendView(String name) {

        }

        @Override
        public void sendEvent(String category, String action) {
            sendEvent(category, action, null);
        }

        @Override
        public void sendEvent(String category, String action, String label) {
            sendEvent(category, action, label, null);
        }

        @Override
        public void sendEvent(String category, String action, String label, Long value) {

        }

        @Override
        public void setCustomDimension(int index, String value) {

        }

        @Override
        public void sendException(String description, boolean fatal) {

        }

        @Override
        public void sendException(String description, Throwable exception, boolean fatal) {

        }
    }
}
