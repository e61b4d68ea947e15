/*
 * Keeps a list of MQTT topic strings in the default shared preferences under one key. setTopic
 * replaces the stored list. appendTopic and removeTopic read the stored list, combine it with the
 * given topics through Utils, and write the whole result back. Every write goes through saveTopic
 * and putStringSet, which store a native string set on HONEYCOMB and later. On older platforms
 * they store a count under key_size plus one string per key_i. Reads return a HashSet, so
 * duplicates collapse and insertion order is not kept.
 */
package com.fenletor.pickupnumberinput

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import java.util.Arrays

class MQTTTopicFactory {
    companion object {
        private val TAG = MQTTTopicFactory::class.simpleName!!

        /**
         * Preference key for the topic set; on older platforms it is also the prefix of the
         * "_size" and "_i" keys.
         */
        private var PREF_MQTT_TOPIC = "mqttTopics"
    }

    object instance {

        private fun saveTopic(context: Context, topic: Array<String>) {
            putStringSet(context, PREF_MQTT_TOPIC, topic)
            Log.d(TAG, "Topic subscribed")
            for (t in topic) {
                Log.d(TAG, t)
            }
        }

        fun setTopic(context: Context, topic: Array<String>) {
            for (t in topic) {
                Log.d(TAG, "set " + t)
            }
            saveTopic(context, topic)
        }

        fun appendTopic(context: Context, topic: Array<String>) {
            for (t in topic) {
                Log.d(TAG, "append " + t)
            }
            val curTopic = getTopic(context)
            // Both arrays are spread into new arrays of Any before Utils.concat, so the result is
            // cast back to String; stored {a} plus new {b} is passed on as a, b to Utils.unique.
            val nTopic = Utils.unique(Utils.concat(arrayOf(*curTopic), arrayOf(*topic))).map { it as String }.toTypedArray()
            saveTopic(context, nTopic)
        }

        fun removeTopic(context: Context, topic: Array<String>) {
            for (t in topic) {
                Log.d(TAG, "remove " + t)
            }
            val curTopic = getTopic(context)
            val nTopic = Utils.removeAllMatch(arrayOf(*curTopic), arrayOf(*topic)).map { it as String }.toTypedArray()
            saveTopic(context, nTopic)
        }

        fun getTopic(context: Context): Array<String> {
            val topicSet = getStringSet(context, PREF_MQTT_TOPIC)
            // The array follows the HashSet iteration order, so callers cannot rely on the order
            // topics were added.
            return topicSet.toTypedArray()
        }

        fun getStringSet(context: Context, key: String) : Set<String> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            var topicSet = HashSet<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The empty HashSet default means a missing key yields an empty result rather than
                // null.
                topicSet = prefs.getStringSet(key, HashSet()) as HashSet<String>
            }
            else {
                // use a loop instead
                val size = prefs.getInt(key + "_size", 0)
                for (i in 0 until size) {
                    // An index key that is absent is read as an empty string.
                    topicSet.add(prefs.getString(key + "_" + i, ""))
                }
            }
            return topicSet
        }

        fun putStringSet(context: Context, key: String, value: Array<String>) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                val st = HashSet<String>(value.size)
                // Copying into a set collapses duplicate entries in value.
                st.addAll(Arrays.asList(*value))
                prefs.edit().putStringSet(key, st).commit()
            }
            else {
                val editor = prefs.edit()
                // Old indexed entries are removed first so a shorter list leaves no stale keys;
                // old size 5 and new size 2 removes _0 to _4, then writes _0 and _1.
                val size = prefs.getInt(key + "_size", 0)
                for (i in 0 until size) {
                    editor.remove(key + "_" + i)
                }
                editor.putInt(key + "_size", value.size)
                for (i in value.indices) {
                    editor.putString(key + "_" + i, value[i])
                }
                // commit writes synchronously, so a following getTopic sees the new list.
                editor.commit()
            }
        }
    }
}
