/*
 * Shows a month-grid widget whose cells come from WidgetCalendarService, plus a header with
 * today's converted date, and opens MainActivity when a cell is tapped. updateAppWidget binds the
 * grid to the service for each widget id, asks the grid to reload its data, pushes the views and
 * re-arms an alarm for just past the next midnight. That alarm returns to onReceive, which redraws
 * every instance.
 */
package com.ralrarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.ralrarex.util.LunarHelper;

import java.util.Calendar;

/**
 * Implementation of the calendar App Widget.
 */
public class WidgetCalendar extends AppWidgetProvider {
    private static final String ACTION_SCHEDULED_UPDATE = "ralrarex_c.SCHEDULED_UPDATE";
    /**
     * Extra key under which each grid cell's fill-in intent carries its date as dd,MM,yyyy.
     */
    public static final String ON_PRESS_DAY = "ON_PRESS_DAY";
    /**
     * Broadcasts with this action skip super.onReceive.
     */
    public static final String OPEN_APP = "OPEN_APP_ACTION";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        Intent svcIntent = new Intent(context, WidgetCalendarService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the intent's own URI as its data makes intents for different widget ids unequal,
        // since intent equality ignores extras; otherwise every widget would share one factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
        views.setRemoteAdapter(R.id.gridCalendar, svcIntent);

        // The emptyView is shown while the grid's adapter has no items.
        views.setEmptyView(R.id.gridCalendar, R.id.emptyView);

        Calendar cal = Calendar.getInstance();
        Integer date = cal.get(Calendar.DAY_OF_MONTH);
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer year = cal.get(Calendar.YEAR);
        int[] dateInfo = LunarHelper.Solar2Lunar(date, month, year);
        String yearLunar = LunarHelper.yearLunar(dateInfo[2]);
        views.setTextViewText(R.id.currentDayLunar, dateInfo[0] + " tháng " + dateInfo[1] + " năm " + yearLunar);

        Intent appIntent = new Intent(context, MainActivity.class);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context,0, appIntent, 0);
        // Cell clicks merge each item's fill-in intent into this template, so MainActivity starts
        // with the tapped date in the ON_PRESS_DAY extra.
        views.setPendingIntentTemplate(R.id.gridCalendar, appPendingIntent);

        // Makes the factory run onDataSetChanged, which rebuilds the month and reloads event days
        // after the date changes.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridCalendar);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        _scheduleNextUpdate(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            WidgetCalendar.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both the system update and the midnight alarm redraw every instance of this provider,
        // not only the ids in the intent.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || ACTION_SCHEDULED_UPDATE.equals(action)) {
            ComponentName thisAppWidget = new ComponentName(context, WidgetCalendar.class);
            int widgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget);
            for (int widgetId : widgetIds) {
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                WidgetCalendar.updateAppWidget(context, awm, widgetId);
            }
        }
        if (!action.equals(OPEN_APP)) {
            super.onReceive(context, intent);
        }
    }

    private static void _scheduleNextUpdate(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent localIntent = new Intent(context, WidgetCalendar.class);
        localIntent.setAction(ACTION_SCHEDULED_UPDATE);
        // Same request code and intent each time, so the new alarm replaces any pending one; it
        // fires at 00:00:59 of the next day.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, 0);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        } else {
            am.setExact(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        }
    }
}
