/*
 * Plays the device around the app for the start and the tests. It seeds ANDROID_ID and the broker
 * preference, launches the activity and creates MQTTService by hand. It replays recorded start
 * requests as start commands, taps settings rows, types keys and pumps the main looper. Call
 * device before launch, because the activity and the service read those settings. Call
 * createService before the app binds, so that the bind reaches the registered binder.
 */
package com.fenletor.pickupnumberinput

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The device's part that Robolectric leaves out, for the start and the tests: the device's ANDROID_ID, the service that
 * the app starts and binds (Robolectric only records startService and bindService), the user's taps and keys, and
 * running the main looper.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun device(androidId: String, broker: String) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // commit writes synchronously, so the setting is in the file before anything launched
        // afterwards reads it.
        app.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.pref_mqtt), broker).commit()
    }

    /** Opens the app as the launcher does. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /** Creates MQTTService, as Android does for the first start or bind, and hands its binder to binds. */
    fun createService(): ServiceController<MQTTService> {
        val intent = Intent(app, MQTTService::class.java)
        val service = Robolectric.buildService(MQTTService::class.java, intent).create()
        // Maps the service's component to this instance's own onBind binder, so a later
        // bindService from the app connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.get().onBind(intent))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on Android
        return service
    }

    /** Delivers the app's startService as a start command; bindService is recorded among started services too. */
    fun runStart(service: ServiceController<MQTTService>) {
        // Pops the earliest recorded start; with none recorded, nothing is delivered.
        val intent = shadowOf(app).nextStartedService ?: return
        // Drops the remaining records, such as those left by bindService, so the next call sees
        // only starts made after this one.
        shadowOf(app).clearStartedServices()
        // Delivers the intent as onStartCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1)
    }

    /** Taps the MQTT service switch, the fourth setting. */
    fun clickServiceSwitch(activity: MainActivity) =
        activity.findViewById<ListView>(android.R.id.list).performItemClick(null, 3, 0)

    /** Switches the service on in the settings and runs the start that the app sends. */
    fun switchServiceOn(activity: MainActivity) = createService().also {
        // The tap makes the app call startService; runStart then hands that request to the service
        // created just before.
        clickServiceSwitch(activity)
        runStart(it)
    }

    /** Types [typed] into [input] and presses Enter on a hardware keyboard. */
    fun enter(input: EditText, typed: String) {
        input.setText(typed)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** Runs the main looper until [done] holds or [seconds] pass. */
    fun idleUntil(seconds: Int, done: () -> Boolean): Boolean {
        // Wall-clock deadline. With seconds 0 the loop still idles once and checks done once,
        // which send in MQTTServiceTest relies on.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            // The pause lets other threads make progress between looper runs.
            Thread.sleep(50)
        }
    }
}
