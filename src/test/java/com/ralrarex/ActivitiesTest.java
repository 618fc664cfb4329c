/*
 * Checks under Robolectric that the package's launch intent opens MainActivity, and that each of
 * the four activity classes is declared in the manifest and gets through a full setup without
 * finishing itself.
 */
package com.ralrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Test
    public void launcherAndIconActivitiesOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If no activity answers the launcher, getLaunchIntentForPackage gives null and this line
        // fails with a NullPointerException rather than an assertion message.
        assertEquals(new ComponentName(app, MainActivity.class), launch.getComponent());
        for (Class<? extends Activity> type : List.of(MainActivity.class, MainActivityDefault.class,
                MainActivityTet.class, MainActivityValentine.class)) {
            // Declared in the manifest, else this throws.
            app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0);
            // setup() drives the activity from creation to resumed and visible, so a finish()
            // called in any of those steps makes the check below fail.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, new Intent(app, type)).setup();
            assertFalse(controller.get().isFinishing());
        }
    }
}
