/*
 * Supplies the cells of the calendar widget's grid. A factory per bound widget builds consecutive
 * dates covering the current month in whole Monday-first weeks, and getViewAt turns each date into
 * a cell with the solar day, the converted day, a day-type colour, a today layout and an event
 * star. onCreate and each onDataSetChanged, which WidgetCalendar triggers on every redraw, rebuild
 * the list, the event days, and the currentMonth and currentDay that decide visibility and today.
 */
package com.ralrarex;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralrarex.util.LichHelper;
import com.ralrarex.util.LunarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class WidgetCalendarService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridItemFactory(this.getApplicationContext(), intent);
    }

    class GridItemFactory implements RemoteViewsFactory {
        /**
         * Dates of the grid cells in row-major order, seven per row, starting on a Monday.
         */
        private ArrayList<Date> data;
        private Context context;
        private int appWidgetId;
        /**
         * Today's month (1–12) and day of month as of the last rebuild; getViewAt compares each
         * cell against them.
         */
        private int currentMonth;
        private int currentDay;
        /**
         * Event dates as zero-padded "dd/MM/yyyy" strings, such as "05/03/2024", because getViewAt
         * builds its lookup key that way.
         */
        private ArrayList<String> eventDays;

        GridItemFactory(Context ctx, Intent intent) {
            this.context = ctx;
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        }

        @Override
        public void onCreate() {
            try {
                SharedPreferences sharePre = context.getSharedPreferences("eventDays", Context.MODE_PRIVATE);
                // Without a stored key the list is ["1"], which matches no date key, so no star
                // shows.
                String dataCache = sharePre.getString("appData", "[\"1\"]");
                JSONArray dataStringArray = new JSONArray(dataCache);
                ArrayList<String> dataList = new ArrayList<String>();
                for (int i=0;i<dataStringArray.length();i++){
                    dataList.add(dataStringArray.getString(i));
                }
                this.eventDays = dataList;

                Log.d("onDataSetChanged", String.valueOf(eventDays.size()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<Date> dataList = new ArrayList<>();
            // Vietnamese weeks start on Monday, as the grid's rows do, so that WEEK_OF_MONTH
            // counts the grid's rows whatever the device's locale.
            Calendar monthCalendar = Calendar.getInstance(new Locale("vi", "VN"));

            // Read before DAY_OF_MONTH is moved back, so these describe today rather than the
            // first cell.
            currentMonth = monthCalendar.get(Calendar.MONTH) + 1;
            currentDay = monthCalendar.get(Calendar.DAY_OF_MONTH);

            // Number of weeks this month touches; the grid gets that many rows of 7 cells, so for
            // example 5 weeks give 35 cells.
            int maxWeekNumber = monthCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

            monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

            // step back to the Monday that starts the first row of the grid
            int dayOfWeek = monthCalendar.get(Calendar.DAY_OF_WEEK);
            // Maps SUNDAY=1 to 6, MONDAY=2 to 0 and THURSDAY=5 to 3; a month starting on a
            // Thursday steps back 3 days, so the first cells belong to the previous month.
            int daysFromMonday = (dayOfWeek + 5) % 7;
            monthCalendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);

            while (dataList.size() < maxWeekNumber * 7) {
                dataList.add(monthCalendar.getTime());
                monthCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            this.data = dataList;
        }

        @Override
        public void onDataSetChanged() {
            try {
                SharedPreferences sharePre = context.getSharedPreferences("eventDays", Context.MODE_PRIVATE);
                String dataCache = sharePre.getString("appData", "[\"1\"]");
                JSONArray dataStringArray = new JSONArray(dataCache);
                ArrayList<String> dataList = new ArrayList<String>();
                for (int i=0;i<dataStringArray.length();i++){
                    dataList.add(dataStringArray.getString(i));
                }
                this.eventDays = dataList;

                Log.d("onDataSetChanged", String.valueOf(eventDays.size()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<Date> dataList = new ArrayList<>();
            Calendar monthCalendar = Calendar.getInstance(new Locale("vi", "VN"));

            currentMonth = monthCalendar.get(Calendar.MONTH) + 1;
            currentDay = monthCalendar.get(Calendar.DAY_OF_MONTH);

            int maxWeekNumber = monthCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

            monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

            // step back to the Monday that starts the first row of the grid
            int dayOfWeek = monthCalendar.get(Calendar.DAY_OF_WEEK);
            int daysFromMonday = (dayOfWeek + 5) % 7;
            monthCalendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);

            while (dataList.size() < maxWeekNumber * 7) {
                dataList.add(monthCalendar.getTime());
                monthCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            this.data = dataList;
        }

        @Override
        public void onDestroy() {}

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.calendar_item);

            SimpleDateFormat frmStr = new SimpleDateFormat("dd,MM,yyyy");
            // format receives the millisecond value, which DateFormat accepts as a Number; 5 March
            // 2024 yields "05,03,2024", which splits into day, month and year strings.
            String[] currDateStr = frmStr.format(data.get(position).getTime()).split(",");

            // The year is not compared, which is enough because the grid spans only a few weeks.
            if (Integer.parseInt(currDateStr[1]) == currentMonth && Integer.parseInt(currDateStr[0]) == currentDay) {
                rv = new RemoteViews(this.context.getPackageName(), R.layout.calendar_item_today);
            }
            Integer date = Integer.parseInt(currDateStr[0]);
            Integer month = Integer.parseInt(currDateStr[1]);
            Integer year = Integer.parseInt(currDateStr[2]);
            int[] dateInfo = LunarHelper.Solar2Lunar(date, month, year);
            rv.setTextViewText(R.id.gridItemDate, String.valueOf(date));
            // On the first converted day the month is appended, so a result {1, 4, ...} shows
            // "1/4"; other days show the day alone.
            rv.setTextViewText(R.id.gridItemLunarDate, dateInfo[0] == 1 ? dateInfo[0] + "/" + dateInfo[1] : String.valueOf(dateInfo[0]));

            Intent fillInIntent = new Intent();
            // The same "dd,MM,yyyy" string is merged into WidgetCalendar's template intent when
            // this cell is tapped.
            fillInIntent.putExtra(WidgetCalendar.ON_PRESS_DAY, frmStr.format(data.get(position).getTime()));
            rv.setOnClickFillInIntent(R.id.gridItem, fillInIntent);

            String chiString = LunarHelper.getChiDayLunar(date, month, year);
            // Three text colours, for Hoàng Đạo days, Hắc Đạo days and all others, tested in the
            // same order as GoodHourWidget.
            if (LichHelper.isHoangDao(chiString, dateInfo[1])) {
                rv.setTextColor(R.id.gridItemLunarDate, Color.parseColor("#449D47"));
            } else if (LichHelper.isHacDao(chiString, dateInfo[1])) {
                rv.setTextColor(R.id.gridItemLunarDate, Color.parseColor("#cccccc"));
            } else {
                rv.setTextColor(R.id.gridItemLunarDate, Color.parseColor("#ffffff"));
            }

            if(Integer.parseInt(currDateStr[1]) != currentMonth){
                // INVISIBLE keeps the cell's space, so days from adjacent months stay blank while
                // the columns stay aligned.
                rv.setViewVisibility(R.id.gridItem, View.INVISIBLE);
            }else{
                rv.setViewVisibility(R.id.gridItem, View.VISIBLE);
            }

            if(!eventDays.contains(currDateStr[0] + "/" + currDateStr[1] + "/" + currDateStr[2])){
                rv.setViewVisibility(R.id.star_event, View.INVISIBLE);
            }else{
                rv.setViewVisibility(R.id.star_event, View.VISIBLE);
            }

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts are used: calendar_item and calendar_item_today.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() { return true; }
    }

}
