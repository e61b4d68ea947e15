/*
 * Tests MainActivity as the launcher opens it. It checks the settings fragment and the order of
 * its five preferences, text settings written to the preference file, and the service switch
 * starting, binding, renewing and stopping MQTTService. It also checks the colored status text and
 * pickup numbers published with prefix and minimum length. Service steps go through Host, since
 * Robolectric only records service requests. Each test that switches the service on switches it
 * off and destroys its controller at the end.
 */
package com.fenletor.pickupnumberinput

import android.content.Context
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Counts live threads whose stack holds a sendMessageToService frame, meaning sends that are
     * still blocked; zero means none is waiting.
     */
    private fun waitingSends() =
        Thread.getAllStackTraces().values.count { trace -> trace.any { it.methodName == "sendMessageToService" } }

    private fun statusShows(activity: MainActivity, on: Boolean): Boolean {
        val status = activity.findViewById<TextView>(R.id.textview_mqtt)
        val text = if (on) R.string.mqtt_status_on else R.string.mqtt_status_off
        val color = if (on) R.color.mqtt_status_on else R.color.mqtt_status_off
        // Text and color must both match, and the wait is up to 30 seconds because the status
        // follows the connection.
        return Host.idleUntil(30) {
            status.text == activity.getString(text) && status.currentTextColor == activity.getColor(color)
        }
    }

    @Test
    fun launcherOpensMainActivityWithTheSettings() {
        val activity = Host.launch().get()

        val fragment = activity.fragmentManager.findFragmentById(R.id.view_preference) as PreferenceFragment
        // The fragment found by its view id must be the one the activity exposes.
        assertEquals(activity.preferenceFragment, fragment)
        val screen = fragment.preferenceScreen
        assertEquals(
            listOf(R.string.pref_mqtt, R.string.pref_prefix, R.string.pref_minimum_length,
                R.string.pref_enable_service, R.string.pref_auto_startup).map { activity.getString(it) },
            (0 until screen.preferenceCount).map { screen.getPreference(it).key })
    }

    @Test
    fun textSettingsShowTheirValuesAndLandInThePreferenceFile() {
        Host.device("5e77a1e5", "127.0.0.1:1883")
        val activity = Host.launch().get()
        val fragment = activity.preferenceFragment
        val broker = fragment.findPreference(activity.getString(R.string.pref_mqtt)) as EditTextPreference
        // The summary shows the value seeded into the preference file before launch.
        assertEquals("127.0.0.1:1883", broker.summary)

        val length = fragment.findPreference(activity.getString(R.string.pref_minimum_length)) as EditTextPreference
        // Setting the text through the preference both updates the summary and persists the value.
        length.text = "4"
        assertEquals("4", length.summary)
        val file = activity.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
        assertEquals("4", file.getString(activity.getString(R.string.pref_minimum_length), null))
    }

    @Test
    fun serviceSwitchStartsAndBindsTheServiceShowsItsStatusAndStopsIt() {
        Host.device("5a1c4e0a", "127.0.0.1:1883")
        val screen = Host.launch()
        val activity = screen.get()
        val service = Host.switchServiceOn(activity)
        assertTrue(MQTTUIMessenger.mIsBound)
        assertTrue(statusShows(activity, true))

        // Back on the screen, the fragment unbinds and stops the service, so that Android destroys it, and starts and
        // binds a new one, which connects on the current settings.
        Host.device("5a1c4e0a", "localhost:1883")
        // Pausing and resuming makes the fragment renew the service, as the comment above
        // describes.
        screen.pause().resume()
        assertEquals(1, shadowOf(Host.app).boundServiceConnections.size)
        // The old service's stop request is recorded under its class name.
        assertEquals(MQTTService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        // Destroys the old instance by hand, as Android would after the stop.
        service.destroy()
        // runStart delivers the start that the fragment sent on resume to a fresh instance.
        val renewed = Host.createService().also { Host.runStart(it) }
        assertTrue(Host.idleUntil(10) {
            // This log line proves that the new instance read the changed broker setting.
            ShadowLog.getLogsForTag("MQTTService").any { it.msg == "start to connect broker : tcp://localhost:1883" }
        })

        Host.clickServiceSwitch(activity)
        assertEquals(MQTTService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        assertFalse(MQTTUIMessenger.mIsBound)
        // Switching off unbinds exactly one connection.
        assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
        renewed.destroy()
    }

    @Test
    fun statusShowsOffWhileTheBrokerCannotBeReached() {
        Host.device("5a1c4e0b", "127.0.0.1:1")
        val activity = Host.launch().get()
        val service = Host.switchServiceOn(activity)
        assertTrue(statusShows(activity, false))

        Host.clickServiceSwitch(activity)
        service.destroy()
    }

    @Test
    fun pickupNumbersArePublishedWithPrefixAndMinimumLength() {
        Host.device("5a1c4e0c", "127.0.0.1:1883")
        Host.app.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(Host.app.getString(R.string.pref_prefix), "A")
            .putString(Host.app.getString(R.string.pref_minimum_length), "3").commit()
        val activity = Host.launch().get()
        val input = activity.findViewById<EditText>(R.id.edittext_input)
        // With the service off, a number is dropped at once: no send keeps waiting for a binding.
        Host.enter(input, "5")
        // A real sleep rather than a looper pass, because a blocked send would sit on another
        // thread.
        Thread.sleep(1000)
        assertEquals(0, waitingSends())

        val service = Host.switchServiceOn(activity)
        assertTrue(statusShows(activity, true))

        Broker("wo/gs/#").use { broker ->
            for ((typed, published) in listOf("7" to "manualAddPickup/ A007", "1234" to "manualAddPickup/ A1234",
                    "12." to "manualRemovePickup/ A012", "" to "pickupDisplay/ A", "1..2" to "pickupDisplay/ A")) {
                Host.enter(input, typed)
                // The input is cleared after every Enter, whatever was typed.
                assertEquals("", input.text.toString())
                Host.idleUntil(10) { broker.received.isNotEmpty() }
                assertEquals("wo/gs/$published", broker.received.poll())
            }
            // No further message arrives, so each Enter published exactly once.
            assertEquals(null, broker.next(1))
        }
        Host.clickServiceSwitch(activity)
        service.destroy()
    }
}
