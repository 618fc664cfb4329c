/*
 * A React Native native module that gives JavaScript two promise-based calls about exact alarm
 * scheduling. One call opens the system screen for granting exact alarms when AlarmManager reports
 * they are not allowed. The other reports whether they are allowed now. Both look up AlarmManager
 * through the stored context each time and share no other state.
 */
package com.ralrarex.permission

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlarmPermission(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
    private val reactContext: ReactContext = reactContext

    override fun getName(): String {
        // JavaScript finds this module under NativeModules by this name.
        return "AlarmPermissionModule"
    }

    @ReactMethod
    fun requestAlarmPermission(promise: Promise) {
        // The safe cast gives null instead of throwing if the service is not an AlarmManager, and
        // then nothing opens.
        val alarmManager =
          reactContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        
          alarmManager?.also {  // Use ?. for null safety
            // On API 33 and later, the intent carries a package: URI naming this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!it.canScheduleExactAlarms()) {
                    val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${reactContext.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // Add this flag for startActivity from non-Activity context
                    }
                    // Resolves as soon as settings is launched; hasAlarmPermission reports the
                    // user's choice later.
                    reactContext.startActivity(intent)
                } else {
                    Log.d("MainActivity", "Able to schedule exact alarms (USE_EXACT_ALARM)")
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!it.canScheduleExactAlarms()) {
                    val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    reactContext.startActivity(intent)
                } else {
                    Log.d("MainActivity", "onCreate: can schedule exact alarms (SCHEDULE_EXACT_ALARM)")
                }
            }
        }
        // Resolves with null on every path, including a missing AlarmManager and an already
        // granted permission.
        promise.resolve(null)
    }

    @ReactMethod
    fun hasAlarmPermission(promise: Promise) {
        val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // A missing AlarmManager gives false.
        alarmManager?.let {
            // Below API 31 this gives true. For example, API 30 gives true, and API 33 without the
            // grant gives false.
            promise.resolve(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) it.canScheduleExactAlarms() else true)
        } ?: promise.resolve(false)
    }
}
