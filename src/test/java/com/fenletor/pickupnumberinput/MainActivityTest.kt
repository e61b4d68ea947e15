package com.fenletor.pickupnumberinput

import android.preference.PreferenceFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensMainActivityWithTheSettings() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val fragment = activity.fragmentManager.findFragmentById(R.id.view_preference) as PreferenceFragment
        assertEquals(activity.preferenceFragment, fragment)
        val screen = fragment.preferenceScreen
        assertEquals(
            listOf(R.string.pref_mqtt, R.string.pref_prefix, R.string.pref_minimum_length,
                R.string.pref_enable_service, R.string.pref_auto_startup).map { activity.getString(it) },
            (0 until screen.preferenceCount).map { screen.getPreference(it).key })
    }
}
