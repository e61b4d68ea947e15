/*
 * Wraps a blocking Paho client so that a test can see what reaches the broker. Every message on a
 * subscribed topic is queued as the topic, a space and the payload, and next polls that queue with
 * a timeout. The count helpers parse the text after the first space of each message as an integer
 * and keep the latest value in count.
 */
package com.fenletor.pickupnumberinput

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/** The test's own Paho client on mosquitto at 127.0.0.1:1883, keeping "topic message" of what it receives. */
class Broker(vararg topics: String, id: String = MqttClient.generateClientId()) : Closeable {
    val client = MqttClient("tcp://127.0.0.1:1883", id, MemoryPersistence())
    val received = LinkedBlockingQueue<String>()

    init {
        client.connect()
        // Subscribing in init means that messages arriving before the test polls are already
        // queued.
        for (topic in topics) client.subscribe(topic) { t, m -> received.add(t + " " + String(m.payload)) }
    }

    fun next(seconds: Long = 10): String? = received.poll(seconds, TimeUnit.SECONDS)

    override fun close() {
        if (client.isConnected) client.disconnect()
        client.close()
    }

    /**
     * Stays -1 until the first count message arrives.
     */
    private var count = -1
    private fun nextCount(seconds: Long) = next(seconds)?.substringAfter(' ')?.toInt()?.also { count = it }

    /** With "\$SYS/broker/subscriptions/count" subscribed: the count once no update has come for 2 seconds. */
    fun settledCount(): Int {
        // Keeps reading until 2 seconds pass with no update, so the returned count has settled; it
        // is -1 if no count ever came.
        while (nextCount(2) != null) continue
        return count
    }

    /** With "\$SYS/broker/subscriptions/count" subscribed: whether the count meets [done] within 30 seconds. */
    fun countReaches(done: (Int) -> Boolean): Boolean {
        // Each wait is up to 30 seconds for one more update; a silent gap returns false at once.
        while (!done(count)) nextCount(30) ?: return false
        return true
    }
}
