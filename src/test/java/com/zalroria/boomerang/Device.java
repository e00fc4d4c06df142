/* Stand-in for the device's own services in the start command (Start): push messages and the notification shade, Google Play services. */
package com.zalroria.boomerang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalroria.boomerang.gcm.CloudMessagingRegistration;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the device does for the app beside its screens, for Start: it starts Firebase as the init
 * provider does, hands the app a token and messages as the push service does, shows the
 * notifications the app posts, and answers for Play services. The app's own classes do the work;
 * nothing here reaches Google.
 */
final class Device {
    static final String HELP = " | push KEY=VALUE... | tap notification [N] [ACTION]";
    private static final String TOKEN = "device-token-1";

    private final Application app;
    private final CloudMessagingRegistration messaging;

    /**
     * Starts Firebase as its init provider does when the process starts, with its components from
     * the merged manifest's discovery service and placeholder project values. The placeholder key
     * is no Firebase key, so Firebase refuses its own requests before making them. Then the push
     * service hands the app its registration token.
     */
    Device(Application app) {
        this.app = app;
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[] {"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar, "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1000:android:0001").setApiKey("stand-in-key").setProjectId("stand-in")
                .setGcmSenderId("1000").build());
        messaging = Robolectric.setupService(CloudMessagingRegistration.class);
        messaging.onNewToken(TOKEN);
    }

    /** Runs the device's commands; false for the others. */
    boolean command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "push":
                messaging.onMessageReceived(new RemoteMessage.Builder("1000@fcm.googleapis.com").setData(Start.fields(arg)).build());
                return true;
            case "tap":
                if (words.length > 1 && words[1].equals("notification")) {
                    tapNotification(words.length > 2 ? words[2] : "");
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    // ---- the notification shade ----

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The shade, one line a notification: its title, text, lines and the actions of its expanded view. */
    List<String> notifications() {
        List<String> lines = new ArrayList<>();
        StatusBarNotification[] posted = manager().getActiveNotifications();
        for (int i = 0; i < posted.length; i++) {
            Bundle extras = posted[i].getNotification().extras;
            List<CharSequence> texts = new ArrayList<>(Arrays.asList(extras.getCharSequence(Notification.EXTRA_TITLE),
                    extras.getCharSequence(Notification.EXTRA_TEXT)));
            CharSequence[] more = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            texts.addAll(Arrays.asList(more != null ? more : new CharSequence[0]));
            StringBuilder line = new StringBuilder("  notification " + (i + 1) + ":");
            for (CharSequence text : texts) {
                if (text != null) {
                    line.append(" \"").append(text.toString().replace('\u00a0', ' ').trim()).append('"');
                }
            }
            List<TextView> actions = actions(posted[i].getNotification());
            for (int j = 0; j < actions.size(); j++) {
                line.append(j == 0 ? " | actions:" : "").append(" \"").append(actions.get(j).getText()).append('"');
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** The texts one taps in the notification's expanded view. */
    private List<TextView> actions(Notification notification) {
        List<TextView> actions = new ArrayList<>();
        if (notification.bigContentView != null) {
            for (View view : views(notification.bigContentView.apply(app, new FrameLayout(app)), new ArrayList<>())) {
                if (view instanceof TextView && view.hasOnClickListeners()) {
                    actions.add((TextView) view);
                }
            }
        }
        return actions;
    }

    /** Opens notification N (the first when none is given), or taps one of its actions, as the shade does. */
    private void tapNotification(String arg) throws Exception {
        Matcher words = Pattern.compile("(\\d+)?\\s*(.*)").matcher(arg);
        words.matches();
        int n = words.group(1) != null ? Integer.parseInt(words.group(1)) : 1;
        StatusBarNotification[] posted = manager().getActiveNotifications();
        if (n < 1 || n > posted.length) {
            throw new IllegalArgumentException("no notification " + n);
        }
        Notification notification = posted[n - 1].getNotification();
        if (words.group(2).isEmpty()) {
            notification.contentIntent.send();
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager().cancel(posted[n - 1].getTag(), posted[n - 1].getId());
            }
            return;
        }
        for (TextView action : actions(notification)) {
            if (action.getText().toString().equalsIgnoreCase(words.group(2))) {
                action.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("notification " + n + " has no action \"" + words.group(2) + "\"");
    }

    private static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    // ---- Play services ----

    /** Play services are on the device. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
