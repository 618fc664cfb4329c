/*
 * Shows a home-screen widget with one quote picked at random from a JSON array cached in the
 * "quotes" preferences, beside today's converted day, month and year. onUpdate and onReceive both
 * call updateAppWidget for each widget id. After each attempt an alarm for just past the next
 * midnight is re-armed, and its broadcast comes back to onReceive to draw a fresh quote for every
 * instance.
 */
package com.ralrarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.ralrarex.util.LunarHelper;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class QuoteWidgetLNY extends AppWidgetProvider {
    /**
     * Matched in onReceive to recognize this widget's own midnight alarm.
     */
    private static final String ACTION_SCHEDULED_UPDATE = "ralrarex_q.SCHEDULED_UPDATE";

    /**
     * Shows a random cached quote with today's lunar date, then re-arms the midnight alarm. Any
     * JSON failure skips the redraw alone.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        try {
            SharedPreferences sharePre = context.getSharedPreferences("quotes", Context.MODE_PRIVATE);
            // With no stored key, a one-element array is used, so the random draw still has
            // something to pick.
            String dataCache = sharePre.getString("appData", "[{\"quote\":\"Xin chào bạn\",\"author\":\"Lịch Như Ý\"}]");
            JSONArray dataStringArray = new JSONArray(dataCache);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quote_widget_lny);
            // A new Random per call, so several widget instances can show different quotes.
            Random rand = new Random();
            // The index is drawn within the stored array's length.
            int  n = rand.nextInt(dataStringArray.length());
            // Each element is turned into a string and parsed again, so it must be a JSON object;
            // a missing "quote" or "author" key makes get throw JSONException, leaving this widget
            // as it was.
            String quoteDataString = dataStringArray.get(n).toString();
            JSONObject quoteDataJson = new JSONObject(quoteDataString);

            views.setTextViewText(R.id.quote, quoteDataJson.get("quote").toString());
            views.setTextViewText(R.id.author, quoteDataJson.get("author").toString());

            Calendar cal = Calendar.getInstance();
            Integer date = cal.get(Calendar.DAY_OF_MONTH);
            Integer month = cal.get(Calendar.MONTH) + 1;
            Integer year = cal.get(Calendar.YEAR);
            int[] dateInfo = LunarHelper.Solar2Lunar(date, month, year);

            views.setTextViewText(R.id.solarDay, String.valueOf(dateInfo[0]));
            String yearLunar = LunarHelper.yearLunar(dateInfo[2]);
            views.setTextViewText(R.id.lunarMonth, "Tháng " + String.valueOf(dateInfo[1]));
            views.setTextViewText(R.id.lunarYear, "N. " + yearLunar);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Outside the try, so the alarm chain keeps running even when the stored data fails to
        // parse.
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
            ComponentName thisAppWidget = new ComponentName(context, QuoteWidgetLNY.class);
            int widgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget);
            for (int widgetId : widgetIds) {
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                updateAppWidget(context, awm, widgetId);
            }
        }
        // super.onReceive then routes the standard widget broadcasts, ACTION_APPWIDGET_UPDATE to
        // onUpdate among them; the scheduled action is handled only here.
        super.onReceive(context, intent);
    }

    private static void _scheduleNextUpdate(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent localIntent = new Intent(context, QuoteWidgetLNY.class);
        localIntent.setAction(ACTION_SCHEDULED_UPDATE);
        // Reusing request code 0 with the same intent keeps a single pending alarm, each call
        // replacing the last.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, 0);

        // Today at 00:00:59 plus one day gives the next midnight plus 59 seconds, when the
        // calendar day read by updateAppWidget has already changed.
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
