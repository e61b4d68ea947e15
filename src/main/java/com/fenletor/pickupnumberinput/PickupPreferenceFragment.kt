/*
 * Shows a settings screen backed by the shared preferences file named by MainActivity.PREF_NAME,
 * makes each list and text entry show its current value as its summary, and starts or stops
 * MQTTService from the enable-service switch. onCreate points the preference manager at that file
 * before inflating the XML. onResume registers the change listener, refreshes every summary and
 * restarts the service when it is enabled, and onPause unregisters the listener. A change to the
 * switch key starts or stops the service and binds or unbinds it through MQTTUIMessenger, while a
 * change to any other key on this screen only refreshes that preference's summary.
 */
package com.fenletor.pickupnumberinput

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.preference.PreferenceScreen
import android.preference.SwitchPreference

class PickupPreferenceFragment : PreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Opens the same file as the preference manager, so listener callbacks here report the edits
     * this screen makes.
     */
    lateinit var settings: SharedPreferences
    /**
     * Lazy because activity is null until the fragment is attached, so the Intent is built on
     * first use, after onCreate.
     */
    val service: Intent by lazy {
        Intent(activity, MQTTService::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before addPreferencesFromResource, or the inflated preferences would read and
        // write the default file instead of the one settings watches.
        preferenceManager.sharedPreferencesName = MainActivity.PREF_NAME
        settings = activity.getSharedPreferences(
            MainActivity.PREF_NAME,
            Context.MODE_PRIVATE
        )
        addPreferencesFromResource(R.xml.preference)
    }

    override fun onResume() {
        super.onResume()
        settings.registerOnSharedPreferenceChangeListener(this)


        //set summary when resume this page
        val preferenceScreen = findPreference(getString(R.string.pref_screen)) as PreferenceScreen
        // Descends into nested categories and screens through setSummary, so leaves at any depth
        // get their summary.
        setSummaryAll(preferenceScreen)

        // Restart the service if it is enabled
        if (preferenceManager.sharedPreferences.getBoolean(
                getString(R.string.pref_enable_service),
                false
            )
        ) {
            val enableServiceTwoStatePref =
                this.preferenceScreen.findPreference(getString(R.string.pref_enable_service)) as SwitchPreference
            // Unbinding and stopping first means an already-running service is recreated and picks
            // up the current settings. A plain startService would not recreate it, nor would a stop
            // while it is still bound.
            MQTTUIMessenger.doUnbindService(activity)
            activity.stopService(service)
            // The switch's checked state matches the stored value tested above, so this branch
            // normally starts the service again.
            if (enableServiceTwoStatePref.isChecked) {
                activity.startService(service)
                MQTTUIMessenger.doBindService(activity)
            } else MQTTUIMessenger.doUnbindService(activity)
        }
    }

    override fun onPause() {
        super.onPause()
        settings.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // Keys with no preference on this screen are ignored, so edits made elsewhere never touch
        // summaries or the service.
        if (findPreference(key) != null) {
            val pref = findPreference(key)
            if (key == getString(R.string.pref_enable_service)) {
                val enableServiceTwoStatePref = pref as SwitchPreference
                // A checked switch always gets a freshly started service; an unchecked one leaves
                // it stopped and unbound.
                activity.stopService(service)
                if (enableServiceTwoStatePref.isChecked) {
                    activity.startService(service)
                    MQTTUIMessenger.doBindService(activity)
                } else MQTTUIMessenger.doUnbindService(activity)
            } else {
                setSummary(pref)
            }
        }
    }

    private fun setSummaryAll(prefGroup: PreferenceGroup) {
        val preferenceCnt = prefGroup.preferenceCount
        for (i in 0 until preferenceCnt) {
            val pref = prefGroup.getPreference(i)
            setSummary(pref)
        }
    }

    /**
     * A ListPreference shows its selected entry label rather than its stored value, a text field
     * shows its raw text, groups recurse, and switches and other types keep their existing
     * summary.
     */
    private fun setSummary(pref: Preference) {
        if (pref is ListPreference) {
            pref.summary = pref.entry
        } else if (pref is EditTextPreference) {
            pref.summary = pref.text
        } else if (pref is PreferenceCategory) {
            setSummaryAll(pref)
        } else if (pref is PreferenceScreen) {
            setSummaryAll(pref)
        }
    }
}
