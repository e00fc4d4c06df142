package com.zalroria.boomerang.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Provider of the full list widget: the inbox threads of one account, as many as chosen, or only
 * the unread ones. WidgetConfigFull sets each one up; UpdateService builds it.
 */
public class WidgetProviderFull extends AppWidgetProvider {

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
