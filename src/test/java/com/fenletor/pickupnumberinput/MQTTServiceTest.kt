/*
 * Tests MQTTService through its Messenger interface, the way a bound client uses it. bind seeds
 * the device, creates the service and waits for the binder. send posts a message carrying a reply
 * Messenger and runs the looper once, and start replays a startService so that the service
 * connects. Results are read from reply messages, from log lines, and from a separate Broker
 * client that watches topics or the broker's subscription count. Every test must call bind first,
 * since send needs binder and the @After destroy needs service.
 */
package com.fenletor.pickupnumberinput

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MQTTServiceTest {
    /** A bound client's reply Messenger, keeping copies of what the service sends it. */
    private class Client {
        val replies = LinkedBlockingQueue<Message>()
        val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The copy is needed because the looper recycles the original message once
                // handleMessage returns.
                replies.add(Message.obtain(msg))
            }
        })

        fun reply(seconds: Int): Message? {
            // The idle result is ignored; poll returns null when nothing arrived within the time.
            Host.idleUntil(seconds) { replies.isNotEmpty() }
            return replies.poll()
        }
    }

    private val client = Client()
    private lateinit var service: ServiceController<MQTTService>
    private var binder: Messenger? = null
    private val intent = Intent(Host.app, MQTTService::class.java)

    private fun bind(androidId: String, broker: String) {
        Host.device(androidId, broker)
        service = Host.createService()
        Host.app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Wraps the binder that Host.createService registered for this component.
                binder = Messenger(service)
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        // The connection callback is run on the main looper, so the looper is pumped until binder
        // is set.
        Host.idleUntil(5) { binder != null }
    }

    private fun send(what: Int, data: Bundle = Bundle(), replyTo: Messenger = client.messenger) {
        // data carries the arguments, and replyTo tells the service where to answer.
        binder!!.send(Message.obtain(null, what).also { it.data = data; it.replyTo = replyTo })
        // A condition that is true at once makes this a single looper pass, which handles the
        // message before send returns.
        Host.idleUntil(0) { true }
    }

    private fun start() {
        Host.app.startService(intent)
        Host.runStart(service)
    }

    private fun assertStatus(expected: Boolean, reply: Message?) {
        // reply!! throws when nothing came, so a missing status fails here.
        assertEquals(MQTTUIMessenger.MQTT_ACTION_STATUS, reply!!.what)
        assertEquals(expected, reply.data.getBoolean("status"))
    }

    /** Registers the client and starts the service, which reports it connected. */
    private fun connect() {
        send(MQTTService.MSG_REGISTER_CLIENT)
        start()
        // 30 seconds leaves time for the connect to the broker.
        assertStatus(true, client.reply(30))
    }

    /** Connects the service with the broker's subscription count watched, and hands [check] the settled count. */
    private fun connectWatchingSubscriptions(androidId: String, check: (sys: Broker, before: Int) -> Unit) {
        Broker("\$SYS/broker/subscriptions/count").use { sys ->
            bind(androidId, "127.0.0.1:1883")
            connect()
            // The settled count is the baseline that the checks compare against once the service
            // subscribes or drops.
            check(sys, sys.settledCount())
        }
    }

    /**
     * Subscribe and unsubscribe take their topics as a String array under the key topic.
     */
    private fun topics(vararg topic: String) = Bundle().also { it.putStringArray("topic", arrayOf(*topic)) }

    @After
    fun stop() {
        // Runs after every test, so every test must have set service through bind.
        service.destroy()
    }

    @Test
    fun registeredClientsGetTheStatusUntilTheyUnregister() {
        bind("c11e0001", "127.0.0.1:1883")
        val other = Client()
        // other registers before connect, so it also receives the connected status.
        send(MQTTService.MSG_REGISTER_CLIENT, replyTo = other.messenger)
        connect()
        assertStatus(true, other.reply(1))

        send(MQTTService.MSG_UNREGISTER_CLIENT)
        // A second start on a connected service reports the status again to the clients still
        // registered.
        start()
        assertStatus(true, other.reply(30))
        // The unregistered client gets nothing more.
        assertNull(client.reply(1))
        // The second start keeps the service's one connection.
        assertEquals(1, ShadowLog.getLogsForTag("MQTTService").count { it.msg.startsWith("start to connect broker") })
    }

    @Test
    fun subscribeAndUnsubscribeReachTheBroker() {
        connectWatchingSubscriptions("c11e0002") { sys, before ->
            send(MQTTService.MSG_SUBSCRIBE_TO_BROKER, topics("wo/gs/one/", "wo/gs/two/"))
            // before + 2 because two topics were subscribed; each count update may take up to 30
            // seconds.
            assertTrue(sys.countReaches { it == before + 2 })
            send(MQTTService.MSG_UNSUBSCRIBE_TO_BROKER, topics("wo/gs/one/", "wo/gs/two/"))
            assertTrue(sys.countReaches { it == before })
        }
    }

    @Test
    fun publishGoesOutWhenConnectedAndIsAnsweredWhenNot() {
        bind("c11e0003", "127.0.0.1:1883")
        val publish = Bundle().also {
            it.putString("topic", "wo/gs/pickupDisplay/")
            it.putString("message", "B12")
            it.putInt("replyWhat", 42)
        }
        send(MQTTService.MSG_PUBLISH_TO_BROKER, publish)
        // Before connect, the publish is answered with the replyWhat value 42 as its what.
        val refused = client.reply(5)!!
        assertEquals(42, refused.what)
        // The default true makes a missing status key fail the check instead of reading false.
        assertEquals(false, refused.data.getBoolean("status", true))

        connect()
        Broker("wo/gs/#").use { broker ->
            send(MQTTService.MSG_PUBLISH_TO_BROKER, publish)
            // The wildcard subscription catches the publish as the topic, a space and the payload,
            // within 10 seconds.
            assertEquals("wo/gs/pickupDisplay/ B12", broker.next())
        }
        // A publish that went out gets no reply.
        assertNull(client.reply(1))
    }

    /** Destroys the service, then holds its client id on the broker for [seconds]: nothing may take it over. */
    private fun assertNothingConnectsAfterDestroy(androidId: String, seconds: Long) {
        service.destroy()
        // Points the setting back at a reachable broker, so any later try would connect and be
        // caught.
        Host.device(androidId, "127.0.0.1:1883")
        // Takes the upper-cased ANDROID_ID as client id; if anything connects under the same id,
        // the broker drops this client and isConnected turns false.
        Broker(id = androidId.uppercase()).use {
            Thread.sleep(seconds * 1000)
            assertTrue(it.client.isConnected)
        }
    }

    @Test
    fun reconnectConnectsAtOnceOnANewThread() {
        // An unreachable broker setting makes the first connect fail and report false.
        bind("c11e0004", "127.0.0.1:1")
        send(MQTTService.MSG_REGISTER_CLIENT)
        start()
        assertStatus(false, client.reply(30))
        // Kept to show that the reconnect runs on a different handler looper.
        val firstLooper = service.get().mServiceHandler.looper

        // The first thread now waits 10 seconds before it tries again; the new one connects at once.
        Host.device("c11e0004", "127.0.0.1:1883")
        send(MQTTService.MSG_RECONNECT_TO_BROKER)
        // 8 seconds is less than the first thread's 10-second wait, so a true status here comes
        // from the new thread.
        assertStatus(true, client.reply(8))
        assertNotEquals(firstLooper, service.get().mServiceHandler.looper)
        // The first thread's next try comes after the service is destroyed.
        assertNothingConnectsAfterDestroy("c11e0004", 8)
    }

    @Test
    fun lostConnectionIsMadeAgainWithTheStoredTopics() {
        connectWatchingSubscriptions("c11e0005") { sys, before ->
            // A second connection under the service's client id makes the broker drop the service's.
            Broker(id = "C11E0005").use {
                // The count drops by one when the broker drops the service's connection and its
                // subscription.
                assertTrue(sys.countReaches { it == before - 1 })
                // The service connects again by itself and reports true.
                assertStatus(true, client.reply(30))
                // Back to the baseline: the stored topics were subscribed again after the
                // reconnect.
                assertTrue(sys.countReaches { it == before })
            }
        }
    }

    @Test
    fun lostConnectionIsNotMadeAgainOnceTheServiceIsDestroyed() {
        bind("c11e0006", "127.0.0.1:1883")
        connect()
        // An unreachable setting makes the service's reconnect attempts fail once its connection
        // is taken over.
        Host.device("c11e0006", "127.0.0.1:1")
        Broker(id = "C11E0006").use {
            // The dropped connection is reported as status false.
            assertStatus(false, client.reply(30))
        }
        assertNothingConnectsAfterDestroy("c11e0006", 5)
    }
}
