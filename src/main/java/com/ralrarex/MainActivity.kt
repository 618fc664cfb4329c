package com.ralrarex

import android.app.Activity
import android.os.Bundle
import com.ralrarex.rn.SchemaHandleModule

/**
 * Hands the day tapped in the calendar widget (the ON_PRESS_DAY extra) on to JavaScript, which
 * reads it once through SchemaModule.getSchema.
 */
class MainActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(WidgetCalendar.ON_PRESS_DAY)?.let { SchemaHandleModule.schema = it }
    }
}
