package com.zalroria.boomerang.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;

/**
 * Shows short messages and errors to the user as toasts. Callers may be on any thread: every toast
 * is posted to the Handler App sets at start-up, which runs on the main thread.
 */
public class InAppNotification {

    private static final String TAG = "InAppNotification";

    private static Handler handler;

    public static void setHandler(Handler mainHandler) {
        handler = mainHandler;
    }

    public static void showToast(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the string resource, formatted with the arguments when there are any, e.g.
     * showToast(R.string.x, 3) for "%d messages archived".
     */
    public static void showToast(int resId, Object... formatArgs) {
        show(getString(resId, formatArgs), Toast.LENGTH_SHORT);
    }

    /**
     * Shows the string resource (formatted with the arguments) for a failed operation. A
     * SilentErrorException is only logged, and a NoInternetException shows the no-connection
     * message instead of the given one.
     */
    public static void showError(int resId, Exception error, Object... formatArgs) {
        String message = getString(resId, formatArgs);
        if (error instanceof SilentErrorException) {
            Log.w(TAG, message, error);
            return;
        }
        Log.e(TAG, message, error);
        if (error instanceof NoInternetException) {
            message = App.getContext().getString(R.string.error_no_internet);
        }
        show(message, Toast.LENGTH_LONG);
    }

    /**
     * Without arguments the resource is read as is, so a '%' in it needs no escaping.
     */
    private static String getString(int resId, Object[] formatArgs) {
        Context context = App.getContext();
        if (formatArgs.length == 0) {
            return context.getString(resId);
        }
        return context.getString(resId, formatArgs);
    }

    private static void show(final String message, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getContext(), message, duration).show();
            }
        });
    }
}
