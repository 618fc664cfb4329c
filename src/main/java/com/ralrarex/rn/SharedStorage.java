package com.ralrarex.rn;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralrarex.QuoteWidgetLNY;
import com.ralrarex.WidgetCalendar;

import javax.annotation.Nonnull;

/*
 * The SharedStorage module stores data coming from JavaScript in the app's
 * SharedPreferences and asks the home screen widgets to refresh.
 */
public class SharedStorage extends ReactContextBaseJavaModule {

  private ReactContext reactContext;
  public SharedStorage(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  @Nonnull
  public String getName() {
    return "SharedStorage";
  }

  /**
   * ****************************************************************************
   *                            EXPORTED METHODS
   * ****************************************************************************
   */

  /*
   * Opens the device location settings screen, if one is available.
   */
  @ReactMethod
  public void locationSourceSettings() {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    // Starting an activity nothing can handle would throw, so the intent is started only when a
    // handler resolves.
    if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
      reactContext.startActivity(intent);
    }
  }


  /**
   * Set
   * Sets the object in the app's SharedPreferences
   * @param object - value to store
   * @param storageName - string identifier for SharedStorage
   */
  @ReactMethod
  public void set(String object, String storageName) {

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    settings = reactContext.getSharedPreferences(storageName, Context.MODE_PRIVATE);
    editor = settings.edit();
    editor.putString("appData", object);
    // commit() writes synchronously, so the value is stored before any widget is asked to reload
    // it.
    editor.commit();
    // With no foreground activity the data is still saved, but no widget refresh is broadcast.
    if (getCurrentActivity() == null) {
      return;
    }
    final Context context = getCurrentActivity().getApplicationContext();
    if (context != null) {
      Intent intent = new Intent(context, "eventDays".equals(storageName) ? WidgetCalendar.class : QuoteWidgetLNY.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

      int[] ids = AppWidgetManager.getInstance(context).
              getAppWidgetIds(new ComponentName(context, QuoteWidgetLNY.class));


      // For the "eventDays" store the intent names WidgetCalendar and carries its ids; otherwise
      // it names QuoteWidgetLNY with the quote widget ids.
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, "eventDays".equals(storageName) ? AppWidgetManager.getInstance(context).
              getAppWidgetIds(new ComponentName(context, WidgetCalendar.class)) : ids);
      context.sendBroadcast(intent);


    }


  }
}
