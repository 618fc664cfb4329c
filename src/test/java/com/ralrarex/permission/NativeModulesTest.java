/*
 * Stands in for JavaScript by calling the modules that NativePackage creates. It checks the names
 * and order of those modules, and that SharedStorage.set stores JSON under a preferences file
 * named by its second argument. It also checks that set broadcasts an update only with the app in
 * the foreground, and then only to the widget class that reads that file. Location settings must
 * open only when some activity handles them, and the alarm module must report the exact-alarm
 * permission and open its settings screen when it is missing.
 */
package com.ralrarex.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralrarex.MainActivity;
import com.ralrarex.QuoteWidgetLNY;
import com.ralrarex.R;
import com.ralrarex.WidgetCalendar;
import com.ralrarex.WidgetsTest;
import com.ralrarex.rn.SharedStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh context with no host activity until onHostResume is called.
     */
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);

    /** The module that JavaScript finds under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T module(ReactApplicationContext reactContext, String name) {
        // Each call creates a new set of modules, so two lookups give two different instances. An
        // unknown name returns null, and the unchecked cast fails only at the caller's assignment
        // if the type is wrong.
        for (NativeModule module : new NativePackage().createNativeModules(reactContext)) {
            if (module.getName().equals(name)) return (T) module;
        }
        return null;
    }

    /** What the call resolves its promise with. */
    public static Object resolved(Consumer<Promise> call) {
        List<Object> answer = new ArrayList<>();
        // A resolve records its first argument and a reject records its whole argument array.
        // Requiring exactly one entry means the call must settle once, before returning; a
        // rejection comes back as an Object[] rather than as a failure.
        call.accept(new PromiseImpl(args -> answer.add(args[0]), args -> answer.add(args)));
        assertEquals(1, answer.size());
        return answer.get(0);
    }

    /** The device's location settings screen, as a device's package manager knows it. */
    public static void addLocationSettingsScreen(Application app) throws Exception {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.LocationSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so the filter needs that
        // category as well as the action to match.
        IntentFilter filter = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
    }

    @Test
    public void packageHandsOverItsModulesAndNoViewManagers() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : new NativePackage().createNativeModules(reactContext)) names.add(module.getName());
        // The list is compared in order, so reordering the modules in NativePackage fails this
        // test.
        assertEquals(List.of("AlarmPermissionModule", "SharedStorage", "SchemaModule"), names);
        assertTrue(new NativePackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void setStoresAppDataAndRedrawsTheWidgetThatReadsIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int calendarId = widgets.createWidget(WidgetCalendar.class, R.layout.widget_calendar);
        int quoteId = widgets.createWidget(QuoteWidgetLNY.class, R.layout.quote_widget_lny);
        SharedStorage storage = module(reactContext, "SharedStorage");

        // With the app in the background the data is stored and no widget is asked to redraw.
        storage.set("[\"01/01/2000\"]", "eventDays");
        // The JSON is stored unchanged under "appData" in the preferences named by the second
        // argument.
        assertEquals("[\"01/01/2000\"]", app.getSharedPreferences("eventDays", Context.MODE_PRIVATE).getString("appData", null));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        reactContext.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());
        Calendar cal = Calendar.getInstance();
        String today = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
        storage.set("[\"" + today + "\"]", "eventDays");
        // Only one broadcast has been sent, aimed at WidgetCalendar and carrying only the calendar
        // widget's id.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(new ComponentName(app, WidgetCalendar.class), sent.getComponent());
        assertArrayEquals(new int[]{calendarId}, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // A device delivers the broadcast to its component alone.
        new WidgetCalendar().onReceive(app, sent);
        assertNotNull(widgets.getViewFor(calendarId).findViewById(R.id.gridCalendar));
        // The second set replaced the stored list, so only today's cell carries a star after the
        // redraw.
        assertEquals(List.of(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))),
                WidgetsTest.starredDays(WidgetsTest.cellsOf(app, calendarId)));

        // Clearing the list lets get(0) below pick up the quote broadcast and not the calendar
        // one.
        shadowOf(app).clearBroadcastIntents();
        storage.set("[{\"quote\":\"Học, học nữa\",\"author\":\"Lê-nin\"}]", "quotes");
        sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(new ComponentName(app, QuoteWidgetLNY.class), sent.getComponent());
        assertArrayEquals(new int[]{quoteId}, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        new QuoteWidgetLNY().onReceive(app, sent);
        assertEquals("Học, học nữa", WidgetsTest.text(widgets.getViewFor(quoteId), R.id.quote));
    }

    @Test
    public void locationSettingsOpenOnlyWhereAScreenHandlesThem() throws Exception {
        SharedStorage storage = module(reactContext, "SharedStorage");
        storage.locationSourceSettings();
        // With no activity handling the action, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        addLocationSettingsScreen(app);
        storage.locationSourceSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void alarmPermissionIsAnsweredAndRequestedWhereMissing() {
        AlarmPermission permission = module(reactContext, "AlarmPermissionModule");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, resolved(permission::hasAlarmPermission));
        // The permission is already granted, so the request opens no screen; the promise's
        // callbacks are not looked at here.
        permission.requestAlarmPermission(new PromiseImpl(null, null));
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, resolved(permission::hasAlarmPermission));
        // JavaScript awaits the request: it settles once the screen is opened.
        assertNull(resolved(permission::requestAlarmPermission));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        // The data URI names the app's own package, so the settings screen opens for this app.
        assertEquals("package:com.ralrarex", opened.getDataString());
    }
}
