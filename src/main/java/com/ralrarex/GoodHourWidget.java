/*
 * Draws a home-screen widget with today's converted day, month and year, a day-type label and the
 * good-hours text, then arms an alarm for just past the next midnight. onUpdate and onReceive both
 * funnel into updateAppWidget per widget id, and each redraw re-arms the alarm, whose broadcast
 * returns to onReceive to redraw every instance.
 */
package com.ralrarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.ralrarex.util.LichHelper;
import com.ralrarex.util.LunarHelper;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class GoodHourWidget extends AppWidgetProvider {
    /**
     * Action of the midnight alarm; onReceive matches it to recognize that broadcast.
     */
    private static final String ACTION_SCHEDULED_UPDATE = "ralrarex_gh.SCHEDULED_UPDATE";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.good_hour_widget);

        Calendar cal = Calendar.getInstance();
        Integer date = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so March reads 2 and becomes 3.
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer year = cal.get(Calendar.YEAR);
        int[] dateInfo = LunarHelper.Solar2Lunar(date, month, year);
        String chiString = LunarHelper.getChiDayLunar(date, month, year);

        // The Hoàng Đạo test runs first, so it wins if both tests pass; when neither passes, no
        // label text is set here.
        if (LichHelper.isHoangDao(chiString, dateInfo[1])) {
            views.setTextViewText(R.id.typeDay, "Ngày Hoàng Đạo");
        } else if (LichHelper.isHacDao(chiString, dateInfo[1])) {
            views.setTextViewText(R.id.typeDay, "Ngày Hắc Đạo");
        } else {
            views.setViewVisibility(R.id.typeDay, View.VISIBLE);
        }

        views.setTextViewText(R.id.goodHours, LichHelper.zodiacTime(chiString));
        // Element 0 of the converted array fills the day view, element 1 the month line, and
        // element 2 goes to yearLunar for the year name.
        views.setTextViewText(R.id.solarDay, String.valueOf(dateInfo[0]));
        String yearLunar = LunarHelper.yearLunar(dateInfo[2]);
        views.setTextViewText(R.id.lunarMonth, "Tháng " + String.valueOf(dateInfo[1]));
        views.setTextViewText(R.id.lunarYear, "N. " + yearLunar);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        _scheduleNextUpdate(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || ACTION_SCHEDULED_UPDATE.equals(action)) {
            ComponentName thisAppWidget = new ComponentName(context, GoodHourWidget.class);
            int widgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget);
            for (int widgetId : widgetIds) {
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                updateAppWidget(context, awm, widgetId);
            }
        }
        super.onReceive(context, intent);
    }

    private static void _scheduleNextUpdate(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent localIntent = new Intent(context, GoodHourWidget.class);
        localIntent.setAction(ACTION_SCHEDULED_UPDATE);
        // Request code 0 and an identical intent give the same PendingIntent each time, so a new
        // alarm replaces the pending one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, 0);

        // Example: at 14:30 on 5 March the fields become 00:00:59 on 5 March, and adding a day
        // gives 00:00:59 on 6 March, just after the date has changed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);

        // From KitKat on, set may fire late, hence setExact; RTC does not wake a sleeping device,
        // so delivery waits until it next wakes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        } else {
            am.setExact(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        }
    }
}
