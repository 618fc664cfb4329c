/*
 * Checks the three home-screen widgets under Robolectric. When placed, each provider draws today's
 * solar and lunar figures and schedules one alarm for just after midnight; the good-hour widget
 * redraws when that alarm fires. The quote widget moves from a default greeting to a stored quote,
 * and the calendar grid lays out a Monday-first month with lunar days, day colours and event
 * stars. A tapped cell must open MainActivity, whose day JavaScript can read once. The static
 * helpers are shared with AppExample and NativeModulesTest.
 */
package com.ralrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.ralrarex.permission.NativeModulesTest;
import com.ralrarex.rn.SchemaHandleModule;
import com.ralrarex.util.LichHelper;
import com.ralrarex.util.LunarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);

    /**
     * Throws NullPointerException if the id is not in the tree, and ClassCastException if the view
     * is not a TextView.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The one alarm set, checked to fire at 00:00:59 tomorrow. */
    private ScheduledAlarm midnightAlarm() {
        // Exactly one alarm may be pending, so a provider that scheduled twice, or not at all,
        // fails here.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // Builds tomorrow at 00:00:59.000 in the default zone; a test run at 14:30 on 10 May
        // expects 11 May 00:00:59.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 59);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);
        return alarm;
    }

    @Test
    public void goodHourWidgetShowsTodayAndItsAlarmRedrawsIt() {
        int id = shadowWidgets.createWidget(GoodHourWidget.class, R.layout.good_hour_widget);
        Calendar cal = Calendar.getInstance();
        int d = cal.get(Calendar.DAY_OF_MONTH), m = cal.get(Calendar.MONTH) + 1, y = cal.get(Calendar.YEAR);
        // Solar2Lunar takes day, a 1-based month and year, and returns {lunar day, lunar month,
        // lunar year, leap flag}. The view named solarDay is expected to hold the lunar day.
        int[] lunar = LunarHelper.Solar2Lunar(d, m, y);
        String chi = LunarHelper.getChiDayLunar(d, m, y);
        View view = shadowWidgets.getViewFor(id);
        assertEquals(String.valueOf(lunar[0]), text(view, R.id.solarDay));
        assertEquals("Tháng " + lunar[1], text(view, R.id.lunarMonth));
        assertEquals("N. " + LunarHelper.yearLunar(lunar[2]), text(view, R.id.lunarYear));
        // Hoàng Đạo is tested first, so a chi listed in both tables shows as Hoàng Đạo; a chi in
        // neither table gives an empty label.
        String type = LichHelper.isHoangDao(chi, lunar[1]) ? "Ngày Hoàng Đạo"
                : LichHelper.isHacDao(chi, lunar[1]) ? "Ngày Hắc Đạo" : "";
        assertEquals(type, text(view, R.id.typeDay));
        assertEquals(LichHelper.zodiacTime(chi), text(view, R.id.goodHours));

        ScheduledAlarm alarm = midnightAlarm();
        // With recreation on, updateAppWidget rebuilds the view from the bare layout instead of
        // applying onto the old one, so goodHours really goes blank and the alarm's redraw can be
        // seen.
        shadowWidgets.setAlwaysRecreateViewsDuringUpdate(true);
        widgets.updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.good_hour_widget));
        assertEquals("", text(shadowWidgets.getViewFor(id), R.id.goodHours));
        // Firing sends the alarm's PendingIntent; idling the main looper delivers that broadcast
        // to the provider, which redraws the texts.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LichHelper.zodiacTime(chi), text(shadowWidgets.getViewFor(id), R.id.goodHours));
    }

    @Test
    public void quoteWidgetShowsDefaultGreetingThenAStoredQuote() {
        int id = shadowWidgets.createWidget(QuoteWidgetLNY.class, R.layout.quote_widget_lny);
        View view = shadowWidgets.getViewFor(id);
        assertEquals("Xin chào bạn", text(view, R.id.quote));
        assertFalse(text(view, R.id.author).isEmpty());
        Calendar cal = Calendar.getInstance();
        int[] lunar = LunarHelper.Solar2Lunar(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
        assertEquals(String.valueOf(lunar[0]), text(view, R.id.solarDay));
        assertEquals("Tháng " + lunar[1], text(view, R.id.lunarMonth));
        midnightAlarm();

        // Quotes live in the "quotes" preferences under "appData" as a JSON array of quote/author
        // objects. commit writes at once, so the onUpdate that follows reads the new value.
        app.getSharedPreferences("quotes", Context.MODE_PRIVATE).edit()
                .putString("appData", "[{\"quote\":\"Có công mài sắt\",\"author\":\"Tục ngữ\"}]").commit();
        // Calls onUpdate directly rather than broadcasting, so the redraw happens before the next
        // line.
        new QuoteWidgetLNY().onUpdate(app, widgets, new int[]{id});
        view = shadowWidgets.getViewFor(id);
        assertEquals("Có công mài sắt", text(view, R.id.quote));
        assertEquals("Tục ngữ", text(view, R.id.author));
    }

    @Test
    public void calendarWidgetShowsHeaderAndMondayFirstMonthGrid() {
        Calendar cal = Calendar.getInstance();
        int d = cal.get(Calendar.DAY_OF_MONTH), m = cal.get(Calendar.MONTH) + 1, y = cal.get(Calendar.YEAR);
        // Today is stored as an event day before the grid is built, so today's cell is the one
        // expected to carry a star.
        app.getSharedPreferences("eventDays", Context.MODE_PRIVATE).edit()
                .putString("appData", "[\"" + new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()) + "\"]").commit();
        int id = shadowWidgets.createWidget(WidgetCalendar.class, R.layout.widget_calendar);
        int[] lunar = LunarHelper.Solar2Lunar(d, m, y);
        assertEquals(lunar[0] + " tháng " + lunar[1] + " năm " + LunarHelper.yearLunar(lunar[2]),
                text(shadowWidgets.getViewFor(id), R.id.currentDayLunar));
        midnightAlarm();

        RemoteViewsService.RemoteViewsFactory grid = cellsOf(app, id);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (dow + 5) % 7 turns it into blanks
        // before a Monday-first week: Monday gives 0, Sunday gives 6, and a month starting on
        // Wednesday (4) gives 2.
        int lead = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(0, grid.getCount() % 7);
        // Blanks after the last day fill out the final week; a 30-day month starting on Wednesday
        // has 2 + 30 = 32 days and blanks, so 35 cells and 3 trailing blanks.
        int trail = grid.getCount() - lead - days;
        assertTrue(trail >= 0 && trail < 7);
        for (int i = 0; i < grid.getCount(); i++) {
            RemoteViews cell = grid.getViewAt(i);
            View view = cell.apply(app, null);
            // Maps a cell to its day of the month; with 2 leading blanks, cell 2 is day 1 and cell
            // 0 is day -1, which is out of the month.
            int day = i - lead + 1;
            boolean inMonth = day >= 1 && day <= days;
            assertEquals(inMonth ? View.VISIBLE : View.INVISIBLE, view.findViewById(R.id.gridItem).getVisibility());
            if (!inMonth) continue;
            assertEquals(String.valueOf(day), text(view, R.id.gridItemDate));
            int[] cellLunar = LunarHelper.Solar2Lunar(day, m, y);
            // A lunar first day is shown with its month, such as "1/6"; every other day shows the
            // day alone.
            assertEquals(cellLunar[0] == 1 ? "1/" + cellLunar[1] : String.valueOf(cellLunar[0]),
                    text(view, R.id.gridItemLunarDate));
            String chi = LunarHelper.getChiDayLunar(day, m, y);
            // Colours are full ARGB ints: green for Hoàng Đạo, grey for Hắc Đạo, white otherwise.
            int colour = LichHelper.isHoangDao(chi, cellLunar[1]) ? 0xFF449D47
                    : LichHelper.isHacDao(chi, cellLunar[1]) ? 0xFFCCCCCC : 0xFFFFFFFF;
            assertEquals(colour, ((TextView) view.findViewById(R.id.gridItemLunarDate)).getCurrentTextColor());
            // Only today uses the today layout and shows the star, since today is the only stored
            // event day.
            assertEquals(day == d ? R.layout.calendar_item_today : R.layout.calendar_item, cell.getLayoutId());
            assertEquals(day == d ? View.VISIBLE : View.INVISIBLE, view.findViewById(R.id.star_event).getVisibility());
        }
    }

    /** The grid cells that WidgetCalendarService gives the widget, freshly built. */
    public static RemoteViewsService.RemoteViewsFactory cellsOf(Context context, int widgetId) {
        // Builds the same kind of intent a widget gives its collection service, keyed by the
        // widget id.
        Intent intent = new Intent(context, WidgetCalendarService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setupService creates the service, and onCreate on the factory loads its data; getCount
        // and getViewAt need that call first, as a launcher would make it.
        RemoteViewsService.RemoteViewsFactory grid =
                Robolectric.setupService(WidgetCalendarService.class).onGetViewFactory(intent);
        grid.onCreate();
        return grid;
    }

    /** The solar days of the visible cells that show a star. */
    public static List<String> starredDays(RemoteViewsService.RemoteViewsFactory grid) {
        // Returns the solar day texts in grid order; hidden out-of-month cells are skipped.
        List<String> days = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getViewAt(i).apply(RuntimeEnvironment.getApplication(), null);
            if (cell.getVisibility() == View.VISIBLE && cell.findViewById(R.id.star_event).getVisibility() == View.VISIBLE) {
                days.add(text(cell, R.id.gridItemDate));
            }
        }
        return days;
    }

    @Test
    public void tappedCalendarDayReachesJavaScriptOnce() {
        int id = shadowWidgets.createWidget(WidgetCalendar.class, R.layout.widget_calendar);
        GridView gridView = shadowWidgets.getViewFor(id).findViewById(R.id.gridCalendar);
        RemoteViewsService.RemoteViewsFactory grid = cellsOf(app, id);
        // The launcher's part: the grid shows the factory's cells, and a tap clicks one.
        gridView.setAdapter(new BaseAdapter() {
            public int getCount() { return grid.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews cell = grid.getViewAt(position);
                // The collection-child flag lets the cell's click fill-in intent take effect, as
                // it does for cells a launcher puts in a widget collection.
                cell.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return cell.apply(app, parent);
            }
        });
        // Measuring and laying out give the GridView a real size so it creates child views;
        // otherwise getChildAt(10) would be null and there would be nothing to click.
        gridView.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        gridView.layout(0, 0, 700, 2000);
        // Clicks position 10 with id 10, which fires the widget's pending intent template filled
        // in with that cell's intent.
        gridView.performItemClick(gridView.getChildAt(10), 10, 10);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), opened.getComponent());
        // Cell 10 is the 11th day from the Monday that starts the grid.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Moves from the 1st to the day cell 10 shows. For a month starting on Wednesday there are
        // 2 blanks, so cell 10 is the 9th. There are at most 6 blanks, so cell 10 is always a day
        // in the month.
        cal.add(Calendar.DAY_OF_MONTH, 10 - (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        String day = new SimpleDateFormat("dd,MM,yyyy").format(cal.getTime());
        assertEquals(day, opened.getStringExtra(WidgetCalendar.ON_PRESS_DAY));

        // Starting MainActivity with the opened intent stores its ON_PRESS_DAY extra for the
        // schema module.
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        SchemaHandleModule schema = NativeModulesTest.module(new ReactApplicationContext(app), "SchemaModule");
        assertEquals(day, NativeModulesTest.resolved(schema::getSchema));
        // The second read resolves an empty string, so the tapped day is handed over only once.
        assertEquals("", NativeModulesTest.resolved(schema::getSchema));
    }
}
