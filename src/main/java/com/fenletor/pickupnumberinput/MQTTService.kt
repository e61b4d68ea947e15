/*
 * Keeps an MQTT connection to a broker alive in the background and lets bound components drive it
 * through Messenger messages. Each start request queues a job on a background handler thread. That
 * job retries connectToBroker until it succeeds, then subscribes to the topic list held by
 * MQTTTopicFactory at QoS 2. Bound clients register a reply Messenger and can ask the main-thread
 * IncomingHandler to subscribe, unsubscribe, publish or rebuild the connect thread, and every
 * connect attempt reports its outcome to all registered clients after a 5 second pause. If the
 * link drops, the Paho callback reconnects and resubscribes, and the volatile isDestroy flag set
 * in onDestroy ends both retry loops.
 */
package com.fenletor.pickupnumberinput

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import java.util.Arrays
import java.util.Locale

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MQTTService : Service() {
    /**
     * Looper of the current connect thread; MSG_RECONNECT_TO_BROKER swaps it and onDestroy quits
     * it.
     */
    private lateinit var mServiceLooper: Looper
    /**
     * Replaced together with mServiceLooper, so messages must always go through the current value
     * of this field.
     */
    lateinit var mServiceHandler: ServiceHandler
    /**
     * Rebuilt from preferences on every connect attempt and only read inside connectToBroker.
     */
    private lateinit var BROKER_URL: String
    /**
     * Null until the first connect attempt; each attempt replaces it with a new client, so the
     * other methods act on the latest one.
     */
    private var mqttClient: MqttAsyncClient? = null
    private lateinit var mqttClientId: String
    private val MAX_MQTT_CLIENTID_LENGTH = 22


    /**
     * Created while the service is constructed on the main thread, so IncomingHandler binds to the
     * main looper and client requests run there one at a time.
     */
    val mMessenger = Messenger(IncomingHandler())

    /**
     * Written by onDestroy on the main thread and read by the connect thread and Paho's callback
     * thread.
     */
    @Volatile
    private var isDestroy: Boolean = false
    /**
     * QoS 2 (exactly once) is used for all publishes and for every subscription that gives no QoS
     * of its own.
     */
    private val defQOS = 2
    private lateinit var mqttConnectOptions: MqttConnectOptions
    /**
     * Reply Messengers of bound clients, locked on itself because the main, connect and callback
     * threads all touch it.
     */
    private val mClients = ArrayList<Messenger>()
    private val retryToBroker: Long = 10000         //retry to connect to mqtt broker about 10 sec
    /**
     * Seeded in onCreate and refreshed from MQTTTopicFactory before each subscribe or unsubscribe,
     * where it is only logged.
     */
    private lateinit var topic: Array<String>
    /**
     * Keep-alive in seconds, handed to MqttConnectOptions.
     */
    private val keepAliveInterval = 15
    private lateinit var mPushCallBack: MqttCallback
    private val TAG = MQTTService::class.simpleName!!

    inner class ServiceHandler(looper: Looper) : Handler(looper) {

        /**
         * The message content, including the startId in arg1, is ignored, so every message runs
         * the same connect-then-subscribe job. The thread handles one message at a time, so a
         * second start waits for the first job.
         */
        override fun handleMessage(msg: Message) {

            try {

                // Keep retrying the broker until connected or the service is destroyed
                while (!connectToBroker()) {
                    if (isDestroy)
                        return
                    // Waits 10 seconds between attempts; isDestroy is checked after a failed attempt
                    // and after the wait, so a connect in progress still completes but none starts
                    // once the service is destroyed.
                    Thread.sleep(retryToBroker)
                    if (isDestroy)
                        return
                }


                // Subscribes the list stored in MQTTTopicFactory with one defQOS per topic; one
                // topic gives qos [2].
                val topic = MQTTTopicFactory.instance.getTopic(applicationContext)
                val qos = IntArray(topic.size) { defQOS }
                subscribeToTopic(topic, qos)
                Toast.makeText(applicationContext, "Mqtt start normal", Toast.LENGTH_SHORT).show()
            } catch (e: InterruptedException) {
                Toast.makeText(applicationContext, "Something went wrong! " + e.message, Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        }
    }


    /**
     * Any exception while handling a request, such as one caused by a missing key in the request
     * Bundle, is printed and the request is dropped.
     */
    private inner class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    MSG_REGISTER_CLIENT -> {
                        // Only registered Messengers receive status broadcasts; registering the
                        // same one twice makes it get each broadcast twice until it is
                        // unregistered twice.
                        synchronized(mClients) { mClients.add(msg.replyTo) }
                    }
                    MSG_UNREGISTER_CLIENT -> {
                        synchronized(mClients) { mClients.remove(msg.replyTo) }
                    }
                    MSG_SUBSCRIBE_TO_BROKER -> {
                        val subTopic = msg.data.getStringArray("topic")
                        // The QoS array is optional; without it each topic gets defQOS, so two
                        // topics give [2, 2].
                        var subQOS = msg.data.getIntArray("qos")
                        if (subQOS == null) {
                            subQOS = IntArray(subTopic.size) { defQOS }
                        }
                        // Goes to the broker only and leaves MQTTTopicFactory untouched, so a
                        // later reconnect resubscribes just the stored list.
                        subscribeToTopic(subTopic, subQOS)
                    }
                    MSG_UNSUBSCRIBE_TO_BROKER -> {
                        val unsubTopic = msg.data.getStringArray("topic")
                        unsubscribeToTopic(unsubTopic)
                    }
                    MSG_PUBLISH_TO_BROKER -> {
                        val pubTopic = msg.data.getString("topic")
                        val pubMessage = msg.data.getString("message")
                        // A replyWhat of 0 means no reply is wanted. Only a failed publish is
                        // answered, with status false; a success sends nothing back.
                        val replyWhat = msg.data.getInt("replyWhat")
                        if (!publishToTopic(pubTopic, pubMessage)) {
                            if (replyWhat != 0) {
                                val replyMsg = Message.obtain(null, replyWhat)
                                val replyData = Bundle()
                                replyData.putBoolean("status", false)
                                replyMsg.data = replyData
                                msg.replyTo.send(replyMsg)
                            }
                        }
                    }
                    MSG_RECONNECT_TO_BROKER -> {
                        // Does nothing while connected; otherwise it starts a fresh connect
                        // thread.
                        if (!isAlreadyConnected()) {
                            val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
                            thread.start()

                            // The old thread ends once its current connect loop is done.
                            mServiceLooper.quitSafely()
                            // Get the HandlerThread's Looper and use it for our Handler
                            mServiceLooper = thread.looper
                            // Replaces mServiceHandler, so this and every later onStartCommand
                            // message runs the connect loop on this new thread.
                            mServiceHandler = ServiceHandler(mServiceLooper)
                            // Queues the connect-then-subscribe job at once on the new thread.
                            mServiceHandler.sendEmptyMessage(0)
                        }
                    }
                    else -> super.handleMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Bound clients talk to the service only through this Messenger.
     */
    override fun onBind(intent: Intent): IBinder {
        return mMessenger.binder
    }

    override fun onCreate() {

        // Connect attempts block for seconds, so they run on this background thread instead of the
        // main thread.
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        mqttClientId = generateClientId()


        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.looper
        mServiceHandler = ServiceHandler(mServiceLooper)

        mPushCallBack = MQTTPushCallback()
        // The topic list starts as MAIN_TOPIC + "all/" and is stored in MQTTTopicFactory, from
        // which every later subscribe and reconnect reads it.
        topic = arrayOf(MAIN_TOPIC + "all/")
        MQTTTopicFactory.instance.setTopic(this, topic)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show()
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        mServiceHandler.obtainMessage().also { msg ->
            msg.arg1 = startId
            mServiceHandler.sendMessage(msg)
        }

        // If we get killed, after returning from here, restart
        return START_STICKY
    }

    /**
     * isDestroy is set before the looper quits so that running retry loops stop at their next
     * check; quitSafely lets already-due messages finish before the thread ends.
     */
    override fun onDestroy() {
        Toast.makeText(this, "service stopping", Toast.LENGTH_SHORT).show()
        isDestroy = true
        mServiceLooper.quitSafely()
        if (isAlreadyConnected()) {
            try {
                // A quiesce timeout of 0 disconnects without waiting for in-flight work.
                mqttClient!!.disconnect(0)
                Toast.makeText(this, "mqtt disconnect", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "mqtt disconnect")
            } catch (e: MqttException) {
                e.printStackTrace()
            }

        } else {
            Log.e(TAG, "Unable to disconnect as we are not connected")
        }
    }


    /**
     * Walks from the end so that removeAt on a dead client skips no one: with three clients and
     * the last one dead, index 2 is removed and 1 and 0 are still sent. Every message shares the
     * same Bundle.
     */
    fun sendMessageToUI(message: Int, data: Bundle) = synchronized(mClients) {
        for (i in mClients.size - 1 downTo 0) {
            try {
                val msg = Message.obtain(null, message)
                msg.data = data
                mClients[i].send(msg)

            } catch (e: RemoteException) {
                mClients.removeAt(i) // Client is dead. Remove it from list
            }
        }
    }

    /**
     * Blocks the caller: a new client connects synchronously, then sendMqttStatus waits 5 seconds,
     * so each call takes at least 5 seconds, even the early return.
     */
    fun connectToBroker(): Boolean {
        // Another start while connected keeps this connection: a second client under the same id would make the
        // broker drop the first, and each would then drop the other as it reconnects.
        if (isAlreadyConnected()) {
            sendMqttStatus(true)
            return true
        }
        var status = true
        try {
            // Host and port are read on each attempt, so a changed setting takes effect on the
            // next connect.
            val pref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
            BROKER_URL = "tcp://" + pref.getString(getString(R.string.pref_mqtt), "10.0.1.235:1883")
            // MemoryPersistence keeps in-flight QoS state only in memory, so that state is lost if
            // the process dies.
            mqttClient = MqttAsyncClient(BROKER_URL, mqttClientId, MemoryPersistence())
            Log.d(TAG, "start to connect broker : $BROKER_URL")
            mqttConnectOptions = MqttConnectOptions()
            mqttConnectOptions.keepAliveInterval = keepAliveInterval
            // The callback is set before connecting so that a loss right after the connect is
            // already handled.
            mqttClient!!.setCallback(mPushCallBack)
            val connectToken = mqttClient!!.connect(mqttConnectOptions)
            connectToken.waitForCompletion()
        } catch (e: MqttException) {
            e.printStackTrace()
            // After a failure, the status reported is whatever the new client's isConnected says.
            status = isAlreadyConnected()
        }

        sendMqttStatus(status)
        return status

    }

    private fun isAlreadyConnected(): Boolean {

        return if (mqttClient != null && mqttClient!!.isConnected) {
            true
        } else {
            false
        }
    }


    /**
     * The default QoS array has one defQOS per entry of topicName. When not connected the request
     * is only logged, not queued.
     */
    fun subscribeToTopic(topicName: Array<String>, qualitiesOfService: IntArray = IntArray(topicName.size) { defQOS }) {
        if (isAlreadyConnected()) {
            try {
                // Refreshed only for logging; the broker is asked for topicName, which may differ
                // from this list.
                topic = MQTTTopicFactory.instance.getTopic(this)
                Log.d(TAG, "TOPIC subscribed")
                for (t in topic) {
                    Log.d(TAG, t)

                }
                Log.d(TAG, "topicName " + Arrays.toString(topicName))
                Log.d(TAG, "qualitiesOfService " + Arrays.toString(qualitiesOfService))
                mqttClient!!.subscribe(topicName, qualitiesOfService)
                Log.d(TAG, "subscribe")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            Log.e(TAG, "Unable to subscribe as we are not connected")
        }
    }

    /**
     * Same guard as subscribeToTopic: when not connected the request is logged and dropped.
     */
    fun unsubscribeToTopic(topicName: Array<String>) {
        if (isAlreadyConnected()) {
            try {
                topic = MQTTTopicFactory.instance.getTopic(this)
                Log.d(TAG, "TOPIC subscribed")
                for (t in topic) {
                    Log.d(TAG, t)
                }
                mqttClient!!.unsubscribe(topicName)
                Log.d(TAG, "unsubscribe")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            Log.e(TAG, "Unable to unsubscribe as we are not connected")
        }
    }

    /**
     * Attached to each new client in connectToBroker, so it keeps watching across reconnects.
     */
    inner class MQTTPushCallback : MqttCallback {

        /**
         * Runs on the Paho callback thread of the lost client and blocks that thread for the whole
         * retry loop.
         */
        override fun connectionLost(cause: Throwable?) {
            try {
                // Retries every 2 seconds until connected or the service is destroyed; each try
                // also includes the 5 second wait in sendMqttStatus.
                while (!isDestroy && !connectToBroker()) {
                    Thread.sleep(2000)
                }
            } catch (e: Exception) {
                Log.e(TAG, "connection recover error", cause)
            }

            try {
                // Resubscribes the stored list at defQOS, since a new clean-session client starts
                // with no subscriptions. If the loop ended because the service was destroyed, this
                // only logs that it is not connected.
                subscribeToTopic(MQTTTopicFactory.instance.getTopic(this@MQTTService))
            } catch (e: Exception) {
                Log.e(TAG, "connection recover subscribe error", cause)
            }

        }

        /**
         * Incoming messages are not processed here.
         */
        override fun messageArrived(topic: String?, message: MqttMessage?) {
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
        }
    }

    /**
     * Sets the mqttClientId field as well as returning it. The upper-cased Android ID is cut to 22
     * characters: an ID of 16 characters stays whole, while one of 30 keeps its first 22.
     */
    private fun generateClientId(): String {
        mqttClientId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault())
        if (mqttClientId.length > MAX_MQTT_CLIENTID_LENGTH) {

            mqttClientId = mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH)
        }
        return mqttClientId

    }

    /**
     * Waits up to 1000 ms and returns whether the token completed; not being connected or any
     * exception gives false.
     */
    fun publishToTopic(topic: String, message: String): Boolean {
        if (isAlreadyConnected()) {
            try {
                Log.d(TAG, "publish start")
                // Not retained; the null context and listener mean no asynchronous notice is
                // given.
                val token = mqttClient!!.publish(topic, message.toByteArray(), defQOS, false, null, null)
                token.waitForCompletion(1000)
                Log.d(TAG, "publish complete")
                return token.isComplete
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.e(TAG, "Unable to publish as we are not connected")
        }
        return false
    }

    /**
     * Sleeps 5 seconds on the caller's thread before broadcasting and swallows any failure, an
     * interrupt included.
     */
    fun sendMqttStatus(status: Boolean) {
        try {
            Thread.sleep(5000)
            val data = Bundle()
            data.putBoolean("status", status)
            sendMessageToUI(MQTTUIMessenger.MQTT_ACTION_STATUS, data)
        } catch (e: Exception) {
        }
    }

    /**
     * Request codes matched against msg.what in IncomingHandler; MAIN_TOPIC prefixes the topic set
     * in onCreate.
     */
    companion object {
        //for UI communication
        val MSG_REGISTER_CLIENT = 1
        val MSG_UNREGISTER_CLIENT = 2
        val MSG_SUBSCRIBE_TO_BROKER = 3
        val MSG_UNSUBSCRIBE_TO_BROKER = 4
        val MSG_PUBLISH_TO_BROKER : Int = 5
        val MSG_RECONNECT_TO_BROKER : Int = 6
        val MAIN_TOPIC = "wo/gs/"

    }
}
