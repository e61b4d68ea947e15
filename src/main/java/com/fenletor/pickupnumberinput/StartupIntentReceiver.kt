/*
 * Handles any broadcast it receives by opening MainActivity, but only when the auto-startup
 * preference is true; it defaults to false, so nothing opens until the user enables it.
 */
package com.fenletor.pickupnumberinput

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

class StartupIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context!=null) {
            val settings: SharedPreferences =
                context.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
            val restart =
                settings.getBoolean(context.getString(R.string.pref_auto_startup), false)
            if (restart) {
                val startUpIntent =
                    Intent(context, MainActivity::class.java)
                // Starting an activity from a receiver's non-activity context needs a new task.
                startUpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(startUpIntent)
            }
        }
    }
}
