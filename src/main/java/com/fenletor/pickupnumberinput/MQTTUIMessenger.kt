package com.fenletor.pickupnumberinput

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

object MQTTUIMessenger {
    @Volatile
    var mService: Messenger? = null
    @Volatile
    var mIsBound: Boolean = false
    var activity: MainActivity? = null

    val MQTT_ACTION_STATUS : Int = 1

    // Handler of incoming messages from service.
    internal class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            try {
                val data: Bundle = msg.data
                when (msg.what) {
                    MQTT_ACTION_STATUS->{
                        // activity is null until MainActivity.onResume sets it, and any status
                        // arriving before then is dropped.
                        if (activity != null) {
                            activity!!.setMqttStatus(data.getBoolean("status"))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handler() takes the Looper of the thread that first initializes this object, so status
     * replies are handled on that thread.
     */
    val mMessenger = Messenger(IncomingHandler())

    /**
     * Class for interacting with the main interface of the service.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = Messenger(service)
            // Also after a crash, when the system connects the still active binding again.
            mIsBound = true
            try {
                // Registering with replyTo = mMessenger tells the service where to send status
                // updates, such as MQTT_ACTION_STATUS.
                val msg = Message.obtain(null, MQTTService.MSG_REGISTER_CLIENT)
                msg.replyTo = mMessenger
                mService!!.send(msg)
            } catch (e: RemoteException) {
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null
            // Until the system connects the binding again, mIsBound is false and sends are dropped.
            mIsBound = false
        }
    }

    fun doBindService(context: Context) {
        // Establish a connection with the service.
        context.bindService(Intent(context, MQTTService::class.java), mConnection,
                Context.BIND_AUTO_CREATE)
        // Set as soon as the bind is requested, while mService can still be null.
        mIsBound = true
    }

    fun doUnbindService(context: Context) {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    // Unregister before unbinding so the service stops sending to this Messenger.
                    val msg = Message.obtain(null, MQTTService.MSG_UNREGISTER_CLIENT)
                    msg.replyTo = mMessenger
                    mService!!.send(msg)
                } catch (e: RemoteException) { // There is nothing special we need to do if the service has crashed.
                }

            }
            // Detach our existing connection.
            context.unbindService(mConnection)
            mIsBound = false
        }
    }

    fun sendPickUpNumber(topic: String, number: String) {
        val data = Bundle()
        data.putString("topic", topic)
        data.putString("message", number)
        data.putInt("replyWhat", 0)
        sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROKER, data);
    }

    /**
     * Runs on its own thread because sendMessageToService can block until the service connects,
     * which must not stall the caller.
     */
    private fun sendMessageThread(message: Int, data: Bundle) {
        val sendMessageThread = Thread(Runnable {
            sendMessageToService(message, data)
        })
        sendMessageThread.start()
    }

    private fun sendMessageToService(message: Int, data: Bundle) {
        // While the service is bound but not yet connected, waits, polling every 100 ms. mIsBound
        // turns true before onServiceConnected sets mService. Without a binding the send is dropped.
        while (mIsBound && mService == null) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        if (!mIsBound) return
        if (mService == null) return
        try {
            val msg = Message.obtain(null, message)

            // replyTo lets the service answer this request through mMessenger.
            msg.replyTo = mMessenger
            msg.setData(data)

            mService!!.send(msg)
        } catch (e: RemoteException) {
            // There is nothing special we need to do if the service has crashed.
        }

    }
}
