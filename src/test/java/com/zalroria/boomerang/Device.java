/* Stand-in for the device's own services in the start command (Start): push messages and the notification shade, the launcher's widgets, Google Play services. */
package com.zalroria.boomerang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalroria.boomerang.gcm.CloudMessagingRegistration;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the device does for the app beside its screens, for Start: it starts Firebase as the init
 * provider does and hands the app a token and messages as the push service does, shows the
 * notifications the app posts, places widgets as a launcher does, runs the services the app starts,
 * and answers for Play services. The app's own classes do the work; nothing here reaches Google.
 */
final class Device {
    static final String HELP = " | push KEY=VALUE... | tap notification [N] [ACTION] | widget full|launcher | tap widget [N] T"
            + " | arrive PLACE";
    private static final String TOKEN = "device-token-1";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The places the geocoder knows: the address, then latitude and longitude. */
    private static final String[] PLACES = {
            "Rua Augusta 100, Lisbon, Portugal; 38.7107; -9.1366",
            "Humberto Delgado Airport, Lisbon, Portugal; 38.7742; -9.1342",
            "Ferry Building, San Francisco, USA; 37.7955; -122.3937",
            "Central Station, Amsterdam, Netherlands; 52.3791; 4.9003",
    };

    /** The geofences the app registered, by id, with the PendingIntent their events go to. */
    private static final Map<String, Pair<Geofence, PendingIntent>> FENCES = new LinkedHashMap<>();

    private final Application app;
    private final CloudMessagingRegistration messaging;
    private final List<Integer> widgets = new ArrayList<>();
    private final Map<String, RemoteViewsService.RemoteViewsFactory> rows = new HashMap<>();
    private int started;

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
            case "widget":
                addWidget(arg);
                return true;
            case "arrive":
                arrive(arg);
                return true;
            case "tap":
                if (words.length > 1 && words[1].equals("notification")) {
                    tapNotification(words.length > 2 ? words[2] : "");
                    return true;
                } else if (words.length > 1 && words[1].equals("widget")) {
                    tapWidget(words.length > 2 ? words[2] : "");
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Runs the services the app started, as the device does; true when there were any. */
    boolean runServices() throws Exception {
        boolean ran = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ran = true) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, next).create().startCommand(0, ++started);
        }
        return ran;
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

    // ---- the launcher's widgets ----

    /** Places the app's widget of that kind as a launcher does, from its provider's info, and opens its configure screen. */
    private void addWidget(String kind) throws Exception {
        ComponentName provider = new ComponentName(app, "com.zalroria.boomerang.widget.WidgetProvider"
                + kind.substring(0, 1).toUpperCase(Locale.ROOT) + kind.substring(1));
        XmlResourceParser info = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.next() != XmlPullParser.START_TAG) {
            continue;
        }
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                Class.forName(provider.getClassName()).asSubclass(AppWidgetProvider.class), info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
        widgets.add(id);
        app.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, info.getAttributeValue(ANDROID, "configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The placed widgets' views by name, their lists showing the rows the app's service hands out, laid out on the home screen. */
    Map<String, View> widgets() throws Exception {
        Map<String, View> shown = new LinkedHashMap<>();
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < widgets.size(); i++) {
            // the launcher shows each widget in a host view, which its lists take their rows through
            View view = manager.getViewFor(widgets.get(i));
            if (!(view.getParent() instanceof AppWidgetHostView)) {
                AppWidgetHostView host = new AppWidgetHostView(app);
                host.setAppWidget(widgets.get(i), AppWidgetManager.getInstance(app).getAppWidgetInfo(widgets.get(i)));
                host.addView(view);
            }
            View host = (View) view.getParent();
            for (View list : views(host, new ArrayList<>())) {
                RemoteViewsAdapter remote = list instanceof AbsListView ? ReflectionHelpers.getField(list, "mRemoteAdapter") : null;
                if (remote != null) {
                    bind((AbsListView) list, remote.getRemoteViewsServiceIntent());
                }
            }
            host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            host.layout(0, 0, width, host.getMeasuredHeight());
            shown.put("widget " + (i + 1) + " (" + manager.getAppWidgetProviderFor(widgets.get(i)).getClass().getSimpleName() + ")", host);
        }
        return shown;
    }

    /**
     * Shows the rows of the widget's service in the list, as the launcher's host binds it: the
     * rows are collection items, so their fill-in intents go with the list's template.
     */
    private void bind(AbsListView list, Intent intent) throws Exception {
        if (!rows.containsKey(intent.toUri(0))) {
            Class<? extends RemoteViewsService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
            RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(type, intent).create().bind().get().onGetViewFactory(intent);
            factory.onCreate();
            rows.put(intent.toUri(0), factory);
        }
        RemoteViewsService.RemoteViewsFactory factory = rows.get(intent.toUri(0));
        factory.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View old, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
    }

    /** Taps what shows text T in widget N (the first when none is given): a list row, or the view that takes the click. */
    private void tapWidget(String arg) throws Exception {
        Matcher words = Pattern.compile("(\\d+\\s+)?(.*)").matcher(arg);
        words.matches();
        int n = words.group(1) != null ? Integer.parseInt(words.group(1).trim()) : 1;
        List<View> shown = new ArrayList<>(widgets().values());
        if (n < 1 || n > shown.size()) {
            throw new IllegalArgumentException("no widget " + n);
        }
        for (View view : views(shown.get(n - 1), new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().toLowerCase(Locale.ROOT).contains(words.group(2).toLowerCase(Locale.ROOT))) {
                for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                    if (at.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) at.getParent();
                        int position = list.getPositionForView(at);
                        list.performItemClick(at, position, list.getItemIdAtPosition(position));
                        return;
                    } else if (at.hasOnClickListeners()) {
                        at.performClick();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("nothing in widget " + n + " shows \"" + words.group(2) + "\"");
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

    /** Play services' dwell event, for the kept geofences around the place, sent where the app asked for it. */
    private void arrive(String name) throws Exception {
        Address place = places(name, 1).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("no place \"" + name + "\""));
        Map<PendingIntent, ArrayList<byte[]>> events = new LinkedHashMap<>();
        for (Pair<Geofence, PendingIntent> fence : FENCES.values()) {
            float[] distance = new float[1];
            Location.distanceBetween(place.getLatitude(), place.getLongitude(), fence.first.getLatitude(), fence.first.getLongitude(), distance);
            if (distance[0] <= fence.first.getRadius()) {
                Parcel parcel = Parcel.obtain();
                ((Parcelable) fence.first).writeToParcel(parcel, 0);
                events.computeIfAbsent(fence.second, key -> new ArrayList<>()).add(parcel.marshall());
                parcel.recycle();
            }
        }
        if (events.isEmpty()) {
            throw new IllegalArgumentException("no geofence is kept at " + place.getAddressLine(0));
        }
        for (Map.Entry<PendingIntent, ArrayList<byte[]>> event : events.entrySet()) {
            event.getKey().send(app, 0, new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", event.getValue()));
        }
    }

    /** The known places whose address has every word of the query, at most max. */
    private static List<Address> places(String query, int max) {
        List<Address> found = new ArrayList<>();
        for (String place : PLACES) {
            String[] parts = place.split("; ");
            if (found.size() < max && Arrays.stream(query.toLowerCase(Locale.ROOT).split("[\\s,]+"))
                    .allMatch(word -> parts[0].toLowerCase(Locale.ROOT).contains(word))) {
                Address address = new Address(Locale.US);
                address.setAddressLine(0, parts[0]);
                address.setFeatureName(parts[0].split(", ")[0]);
                address.setThoroughfare(parts[0].split(", ")[0]);
                address.setLocality(parts[0].split(", ")[1]);
                address.setLatitude(Double.parseDouble(parts[1]));
                address.setLongitude(Double.parseDouble(parts[2]));
                found.add(address);
            }
        }
        return found;
    }

    /** An object of the interface that does nothing: the interfaces it hands back are such too, and its tasks succeed. */
    private static Object blank(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            return result == Task.class ? Tasks.forResult(null) : result.isInterface() ? blank(result)
                    : result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        });
    }

    /** Play services' geofencing keeps the app's geofences until it removes them. */
    @Implements(LocationServices.class)
    public static class Locations {
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(), new Class<?>[] {GeofencingClient.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addGeofences")) {
                            for (Geofence fence : ((GeofencingRequest) args[0]).getGeofences()) {
                                FENCES.put(fence.getRequestId(), Pair.create(fence, (PendingIntent) args[1]));
                            }
                        } else if (method.getName().equals("removeGeofences") && args[0] instanceof List) {
                            FENCES.keySet().removeAll((List<?>) args[0]);
                        } else if (method.getName().equals("removeGeofences")) {
                            FENCES.values().removeIf(fence -> fence.second.equals(args[0]));
                        }
                        return method.getReturnType() == Task.class ? Tasks.forResult(null) : null;
                    });
        }
    }

    /** The geocoder answers from the places kept here. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return places(name, max);
        }
    }

    /** Play services' map: it stays blank, and is ready at once. */
    @Implements(MapFragment.class)
    public static class Maps {
        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) throws Exception {
            // as the map's start does, the camera updates get their (blank) factory
            for (Method method : CameraUpdateFactory.class.getMethods()) {
                if (Arrays.equals(method.getParameterTypes(), new Class<?>[] {ICameraUpdateFactoryDelegate.class})) {
                    method.invoke(null, blank(ICameraUpdateFactoryDelegate.class));
                }
            }
            callback.onMapReady(new GoogleMap((IGoogleMapDelegate) blank(IGoogleMapDelegate.class)));
        }
    }
}
