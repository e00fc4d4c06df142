package com.zalroria.boomerang.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Provider of the launcher widget: the app's icon under a name of the user's choice, counting one
 * account's unread inbox threads. WidgetConfigLauncher sets each one up; UpdateService builds it.
 */
public class WidgetProviderLauncher extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            UpdateService.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        UpdateService.forgetWidgets(context, appWidgetIds);
    }
}
