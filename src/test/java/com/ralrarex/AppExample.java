/*
 * Walks through the whole app as printed output rather than assertions. It places the three
 * widgets, prints their texts and the calendar grid, and passes a tapped day through MainActivity
 * to getSchema. It then brings the app to the foreground and calls the alarm and storage modules
 * the way JavaScript would. Last, it stores quotes and event days with SharedStorage.set and hands
 * each resulting update broadcast to its provider by hand. Later steps depend on earlier ones: the
 * foreground host must exist before set sends broadcasts, and the grid built first is refreshed at
 * the end.
 */
package com.ralrarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralrarex.permission.AlarmPermission;
import com.ralrarex.permission.NativeModulesTest;
import com.ralrarex.permission.NativePackage;
import com.ralrarex.rn.SchemaHandleModule;
import com.ralrarex.rn.SharedStorage;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Robolectric plays Android (it places the widgets, delivers broadcasts and starts
 * activities) and this class plays JavaScript, calling the modules that NativePackage hands over.
 * Run by `mvn -q test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * The application and the widget shadow are shared by every step, so widgets placed at the
     * start are the ones redrawn at the end.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void run() throws Exception {
        // createWidget runs the provider's update at once, so the views can be printed right
        // after, with no broadcast or looper step.
        int goodHourId = widgets.createWidget(GoodHourWidget.class, R.layout.good_hour_widget);
        int quoteId = widgets.createWidget(QuoteWidgetLNY.class, R.layout.quote_widget_lny);
        int calendarId = widgets.createWidget(WidgetCalendar.class, R.layout.widget_calendar);
        System.out.println("== Widgets placed");
        printTexts("GoodHourWidget", goodHourId, R.id.solarDay, R.id.lunarMonth, R.id.lunarYear, R.id.typeDay, R.id.goodHours);
        printTexts("QuoteWidgetLNY", quoteId, R.id.quote, R.id.author, R.id.solarDay, R.id.lunarMonth, R.id.lunarYear);
        printTexts("WidgetCalendar", calendarId, R.id.currentDayLunar);
        // The factory is kept so the same grid can be refreshed and printed again after event days
        // are stored.
        RemoteViewsService.RemoteViewsFactory grid = WidgetsTest.cellsOf(app, calendarId);
        printGrid(grid);

        System.out.println("== A calendar day tapped");
        // Uses the dd,MM,yyyy form that the calendar widget puts in ON_PRESS_DAY, so 5 March 2024
        // becomes "05,03,2024".
        String tapped = new SimpleDateFormat("dd,MM,yyyy").format(new Date());
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(WidgetCalendar.ON_PRESS_DAY, tapped)).setup();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        SchemaHandleModule schema = NativeModulesTest.module(reactContext, "SchemaModule");
        // The first call prints the tapped day; the second prints an empty string, because the
        // schema is handed over only once.
        System.out.println("getSchema -> \"" + NativeModulesTest.resolved(schema::getSchema) + "\"");
        System.out.println("getSchema -> \"" + NativeModulesTest.resolved(schema::getSchema) + "\"");

        System.out.println("== JavaScript's part, with the app's screen open");
        // Resuming the host with a live MainActivity makes the app count as being in the
        // foreground, which SharedStorage.set needs before it broadcasts widget updates.
        reactContext.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());
        for (NativeModule module : new NativePackage().createNativeModules(reactContext)) {
            System.out.println("NativePackage hands over " + module.getName());
        }
        // module builds a fresh set of modules on each call, so this instance shares no state with
        // the schema module above.
        AlarmPermission alarms = NativeModulesTest.module(reactContext, "AlarmPermissionModule");
        // As on a device where the user has not allowed exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With exact alarms refused, this prints false, and the request opens the exact-alarm
        // settings screen shown by getNextStartedActivity.
        System.out.println("hasAlarmPermission -> " + NativeModulesTest.resolved(alarms::hasAlarmPermission));
        System.out.println("requestAlarmPermission -> " + NativeModulesTest.resolved(alarms::requestAlarmPermission)
                + ", opened " + shadowOf(app).getNextStartedActivity());

        SharedStorage storage = NativeModulesTest.module(reactContext, "SharedStorage");
        // No activity handles the location settings action yet, so nothing starts and null is
        // printed.
        storage.locationSourceSettings();
        System.out.println("locationSourceSettings, no settings screen, opened " + shadowOf(app).getNextStartedActivity());
        // Registers a settings activity with a matching filter, so the second call has a screen to
        // open.
        NativeModulesTest.addLocationSettingsScreen(app);
        storage.locationSourceSettings();
        System.out.println("locationSourceSettings, with a settings screen, opened " + shadowOf(app).getNextStartedActivity());

        // From here on the main looper stays idle: Robolectric would also hand each update
        // broadcast to every widget provider whose filter matches, which a device does not.
        storage.set("[{\"quote\":\"Có công mài sắt, có ngày nên kim\",\"author\":\"Tục ngữ\"},"
                + "{\"quote\":\"Học, học nữa, học mãi\",\"author\":\"Lê-nin\"}]", "quotes");
        // set has just broadcast to QuoteWidgetLNY, and this delivery redraws it, so the quote
        // printed next is one of the stored ones.
        deliverUpdate();
        printTexts("QuoteWidgetLNY", quoteId, R.id.quote, R.id.author);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Stores event days as a JSON list of dd/MM/yyyy strings; the 2000 date falls outside the
        // shown month, so only today gets a star.
        storage.set("[\"" + today + "\",\"01/01/2000\"]", "eventDays");
        deliverUpdate();
        // What the launcher does on WidgetCalendar's notifyAppWidgetViewDataChanged.
        grid.onDataSetChanged();
        printGrid(grid);
    }

    /** Hands the update broadcast that set sent to its component, as a device does. */
    private void deliverUpdate() {
        // Takes the newest broadcast; if set sent none, sent.size() - 1 is -1 and get throws
        // IndexOutOfBoundsException.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        System.out.println("set broadcast " + last.getAction() + " to " + last.getComponent().getShortClassName()
                + " with ids " + Arrays.toString(last.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)));
        // Picks the provider by the intent's component; anything other than WidgetCalendar is
        // delivered to QuoteWidgetLNY.
        if (last.getComponent().getClassName().equals(WidgetCalendar.class.getName())) {
            new WidgetCalendar().onReceive(app, last);
        } else {
            new QuoteWidgetLNY().onReceive(app, last);
        }
    }

    /**
     * Prints one line such as "Name #3: [a] [b]", reading each view id from the views the widget
     * currently shows.
     */
    private void printTexts(String name, int id, int... viewIds) {
        StringBuilder line = new StringBuilder(name + " #" + id + ":");
        for (int viewId : viewIds) {
            line.append(" [").append(WidgetsTest.text(widgets.getViewFor(id), viewId)).append("]");
        }
        System.out.println(line);
    }

    /**
     * One row a week, Monday first: solar day/lunar day, then + for a Hoàng Đạo day (green),
     * - for a Hắc Đạo day (grey), * for an event day; today in brackets.
     */
    private void printGrid(RemoteViewsService.RemoteViewsFactory grid) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            // apply inflates the cell's RemoteViews into a real view with no parent, so visibility
            // and text colour can be read.
            View cell = grid.getViewAt(i).apply(app, null);
            // Cells outside the month are not visible and print as blanks, which keeps the weekday
            // columns lined up.
            String text = "";
            if (cell.getVisibility() == View.VISIBLE) {
                // Only the lunar date's colour marks the day type: green gives +, grey gives -,
                // and any other colour adds nothing.
                int colour = ((TextView) cell.findViewById(R.id.gridItemLunarDate)).getCurrentTextColor();
                text = WidgetsTest.text(cell, R.id.gridItemDate) + "/" + WidgetsTest.text(cell, R.id.gridItemLunarDate)
                        + (colour == Color.parseColor("#449D47") ? "+" : colour == Color.parseColor("#cccccc") ? "-" : "")
                        + (cell.findViewById(R.id.star_event).getVisibility() == View.VISIBLE ? "*" : "");
                // Today is found by its separate layout, not by any text.
                if (grid.getViewAt(i).getLayoutId() == R.layout.calendar_item_today) text = "[" + text + "]";
            }
            // Pads each cell to 11 characters so the columns line up, for example "[15/6+*]"
            // followed by three spaces.
            row.append(String.format("%-11s", text));
            // Cells 6, 13, 20 and so on close a week; the grid's length is a multiple of 7, so no
            // partial row is left unprinted.
            if (i % 7 == 6) {
                System.out.println("  " + row.toString().stripTrailing());
                row.setLength(0);
            }
        }
    }
}
