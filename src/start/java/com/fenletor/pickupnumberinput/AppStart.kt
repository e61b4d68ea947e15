/*
 * Runs the whole app end to end under Robolectric. It seeds the device settings, launches the main
 * activity, switches the MQTT service on and waits until the status text reads on. It then enters
 * each space-separated number from the inputs property, and finally switches the service off and
 * destroys it, all through Host.
 */
package com.fenletor.pickupnumberinput

import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test: opens the app under Robolectric as a launcher does, with the broker setting at
 * 127.0.0.1:1883, switches the MQTT service on, types each of -Dinputs followed by Enter, and prints the status line
 * and the app's log. `mvn -q test -Dtest=AppStart -Dinputs="7 12."`
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        Host.device("a11d0e5f00d5ca1e", "127.0.0.1:1883")
        val activity = Host.launch().get()
        val service = Host.switchServiceOn(activity)
        val status = activity.findViewById<TextView>(R.id.textview_mqtt)
        // If the status never turns on within 30 seconds, the run still goes on with the inputs.
        Host.idleUntil(30) { status.text == activity.getString(R.string.mqtt_status_on) }
        val input = activity.findViewById<EditText>(R.id.edittext_input)
        // A missing property or repeated spaces give empty pieces, which are filtered out, so an
        // empty inputs value enters nothing.
        for (number in System.getProperty("inputs", "").split(" ").filter { it.isNotEmpty() }) {
            Host.enter(input, number)
            // With done always false, this only pumps the main looper for 2 seconds so each
            // publish can go out before the next number.
            Host.idleUntil(2) { false }
        }
        println("Status: " + status.text)
        Host.clickServiceSwitch(activity)
        service.destroy()
    }
}
