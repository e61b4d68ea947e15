/*
 * Screen where a pickup number is typed and published over MQTT. The Done action without a key
 * event, or an Enter key release, calls sendMessage. sendMessage picks a topic from the shape of
 * the input, formats the number, adds the saved prefix and hands both to MQTTUIMessenger, which
 * sends on a background thread. A preference fragment fills view_preference, and the input field
 * takes back focus whenever it loses it. In onResume the activity registers itself with
 * MQTTUIMessenger, so service status messages reach setMqttStatus.
 */
package com.fenletor.pickupnumberinput

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import kotlinx.android.synthetic.main.layout_main.*

class MainActivity : FragmentActivity() {
    companion object {
        val PREF_NAME = "pickupNumberPref"
    }

    val preferenceFragment = PickupPreferenceFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_main)

        fragmentManager.beginTransaction().replace(R.id.view_preference, preferenceFragment).commit()

        edittext_input.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Enter also comes here with its key event (and the Done id on a single line); onKey sends it.
                if (actionId == EditorInfo.IME_ACTION_DONE && keyEvent == null) {
                    sendMessage()
                }

                // Returning false leaves the editor's default handling in place.
                return false
            }
        })
        edittext_input.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
                // Only the key release triggers a send, so a single Enter press publishes once
                // rather than on both down and up.
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    sendMessage()
                }

                return false
            }
        })

        edittext_input.requestFocus()
        edittext_input.setOnFocusChangeListener(object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Focus is pulled back on every loss, so typed digits always go to this field.
                if (!hasFocus) {
                    edittext_input.requestFocus()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Set on each resume; this class never clears it.
        MQTTUIMessenger.activity = this
    }

    fun setMqttStatus(status: Boolean) {
        textview_mqtt.setText(if (status) R.string.mqtt_status_on else R.string.mqtt_status_off)
        textview_mqtt.setTextColor(if (status) resources.getColor(R.color.mqtt_status_on) else resources.getColor(R.color.mqtt_status_off))
    }

    fun sendMessage() {
        val pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The prefix is put in front of the payload; it is empty when unset.
        val prefix = pref.getString(getString(R.string.pref_prefix), "")
        var topic = "pickupDisplay/"
        var input = ""
        // Empty input or input containing ".." keeps topic "pickupDisplay/" and input "", so the
        // payload is just the prefix.
        if (edittext_input.text.length > 0 &&
                !edittext_input.text.contains("..")) {
            // "12." matches: the last dot is at index 2, so "12" is formatted to "012" with the
            // default length. "1.2" does not match and goes to the add branch unchanged.
            if (edittext_input.text.matches(Regex("[0-9]+\\.$"))) {
                // a trailing dot marks the number for removal
                topic = "manualRemovePickup/"
                val index = edittext_input.text.toString().indexOfLast { it.toString() == "." }
                input = formatNumber(edittext_input.text.toString().substring(0, index))
            } else {
                topic = "manualAddPickup/"
                input = formatNumber(edittext_input.text.toString())
            }
        }

        Log.i("DEBUG_TEST", MQTTService.MAIN_TOPIC + topic + ", " + prefix + input)
        MQTTUIMessenger.sendPickUpNumber(MQTTService.MAIN_TOPIC + topic, prefix + input)

        // The field is cleared right after queuing, before the background send completes.
        edittext_input.setText("")
    }

    private fun formatNumber(input: String) : String {
        var input = input
        try {
            val pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // The minimum length builds the pattern, default "%03d", so "7" becomes "007".
            val length = pref.getString(getString(R.string.pref_minimum_length), "3")
            val formatStr = "%0" + length + "d"
            input = String.format(formatStr, Integer.parseInt(input))
        }
        catch (ex: Exception) {
        }

        return input
    }
}
