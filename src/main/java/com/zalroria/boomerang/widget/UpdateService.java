package com.zalroria.boomerang.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.NotificationHandlerActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.LabelId;
import com.zalroria.boomerang.util.Preferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the home-screen widgets from the settings their configure screens stored under each
 * widget's id, and serves the rows of the full list widget through WidgetRemoteViewsFactory.
 * Started with a widget's id, as the configure screens do, it builds that widget.
 */
public class UpdateService extends RemoteViewsService {
    private static final String PREFS_NAME = "com.zalroria.boomerang.widget";
    private static final String INBOX = LabelId.INBOX.toString();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
            }
        }
        // A host bound for list rows keeps the service alive past this stop.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Redraws every widget from the mail the app already holds: the full widgets reload their rows
     * and the launcher widgets recount their unread threads.
     */
    public static void refreshWidgets() {
        Context context = App.getContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(
                manager.getAppWidgetIds(new ComponentName(context, WidgetProviderFull.class)),
                R.id.widget_list);
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetProviderLauncher.class))) {
            updateWidget(context, manager, widgetId);
        }
    }

    /**
     * Fetches the inbox of each signed-in account shown in a widget from the server, then redraws
     * the widgets. Nothing is fetched when no widget is set up.
     */
    public static void refreshWidgetsFromServer() {
        Context context = App.getContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<Integer> widgetIds = new HashSet<>();
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetProviderFull.class))) {
            widgetIds.add(widgetId);
        }
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetProviderLauncher.class))) {
            widgetIds.add(widgetId);
        }
        // Each account is fetched once, however many widgets show it.
        Set<String> addresses = new HashSet<>();
        for (int widgetId : widgetIds) {
            String address = prefs.getString("email_id_" + widgetId, null);
            if (address != null && Preferences.hasAuthenticationToken(address)) {
                addresses.add(address);
            }
        }
        for (String address : addresses) {
            Locator.getStorageFacade(address).getThreadsByLabel(INBOX).fromServer(
                    new AsyncResult<List<EmailThread>>() {
                        @Override
                        public void onResult(List<EmailThread> threads) {
                            refreshWidgets();
                        }
                    });
        }
    }

    /**
     * Builds the widget as its configure screen set it up. A widget not yet configured is left as
     * it is.
     */
    static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String address = prefs.getString("email_id_" + widgetId, null);
        if (address == null) {
            return;
        }
        if (prefs.getBoolean("is_full_id_" + widgetId, false)) {
            updateFullWidget(context, manager, widgetId, address);
        } else {
            updateLauncherWidget(context, manager, widgetId, address,
                    prefs.getString("inbox_name_id_" + widgetId, ""));
        }
    }

    /**
     * Drops the stored settings of removed widgets.
     */
    static void forgetWidgets(Context context, int[] widgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (int widgetId : widgetIds) {
            editor.remove("email_id_" + widgetId)
                    .remove("max_emails_id_" + widgetId)
                    .remove("unread_id_" + widgetId)
                    .remove("inbox_name_id_" + widgetId)
                    .remove("is_full_id_" + widgetId);
        }
        editor.commit();
    }

    /**
     * The account's address over a list of its inbox threads. A signed-out account gets a message
     * in place of the list.
     */
    private static void updateFullWidget(Context context, AppWidgetManager manager, int widgetId, String address) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_full);
        views.setTextViewText(R.id.widget_full_account, address);
        views.setOnClickPendingIntent(R.id.widget_full_header, openInbox(context, widgetId, address));

        if (Preferences.hasAuthenticationToken(address)) {
            Intent adapter = new Intent(context, UpdateService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The data makes the intent, and so the rows' factory, distinct for each widget.
            adapter.setData(Uri.withAppendedPath(Uri.parse("WidgetConfig://widget/id/"), String.valueOf(widgetId)));
            views.setRemoteAdapter(R.id.widget_list, adapter);
            views.setEmptyView(R.id.widget_list, R.id.widget_empty);
            views.setTextViewText(R.id.widget_empty, context.getString(R.string.widget_empty_inbox));

            // Each row fills in the account, thread and email id of its thread.
            Intent template = new Intent(context, NotificationHandlerActivity.class);
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context,
                    widgetId * 2, template, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        } else {
            views.setViewVisibility(R.id.widget_list, View.GONE);
            views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            views.setTextViewText(R.id.widget_empty, context.getString(R.string.widget_signed_out, address));
        }
        manager.updateAppWidget(widgetId, views);
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
    }

    /**
     * The app's icon under the name the user gave, with a badge counting the unread threads of the
     * account's inbox as stored on the device.
     */
    private static void updateLauncherWidget(Context context, final AppWidgetManager manager, final int widgetId,
                                             String address, String name) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launcher);
        views.setTextViewText(R.id.widget_launcher_name, name);
        views.setViewVisibility(R.id.widget_launcher_count, View.GONE);
        views.setOnClickPendingIntent(R.id.widget_launcher, openInbox(context, widgetId, address));
        manager.updateAppWidget(widgetId, views);

        if (!Preferences.hasAuthenticationToken(address)) {
            return;
        }
        Locator.getStorageFacade(address).getThreadsByLabel(INBOX).fromLocal(
                new AsyncResult<List<EmailThread>>() {
                    @Override
                    public void onResult(List<EmailThread> threads) {
                        int unread = 0;
                        if (threads != null) {
                            for (EmailThread thread : threads) {
                                if (thread.hasUnReadEmail()) {
                                    unread++;
                                }
                            }
                        }
                        views.setTextViewText(R.id.widget_launcher_count, String.valueOf(unread));
                        views.setViewVisibility(R.id.widget_launcher_count, unread > 0 ? View.VISIBLE : View.GONE);
                        manager.updateAppWidget(widgetId, views);
                    }
                });
    }

    /**
     * Opens the account's inbox. The request code is kept apart from the full widget's row
     * template, which has the same target.
     */
    private static PendingIntent openInbox(Context context, int widgetId, String address) {
        Intent intent = new Intent(context, NotificationHandlerActivity.class);
        intent.putExtra(NotificationHandlerActivity.EMAIL, address);
        intent.putExtra(NotificationHandlerActivity.HANDLER, "view_email_list");
        return PendingIntent.getActivity(context, widgetId * 2 + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
