/*
 * An Activity subclass with an empty body, so all its behaviour comes from Activity.
 */
package com.ralrarex

import android.app.Activity

class MainActivityValentine: Activity() {}
