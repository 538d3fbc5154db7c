/*
 * Wraps one Paho asynchronous MQTT client behind static calls, and every outcome is reported as a
 * string posted to the Android main thread. connect replaces any earlier client under the lock.
 * Each operation's listeners check isCurrentClient, so results from a replaced or closed client
 * are dropped or reported as failures. subscribe records each acknowledged topic in a shared map,
 * and restoreSubscriptions replays that map after an automatic reconnect. connect, disconnect and
 * unsubscribe remove entries. subscribe, unsubscribe and publish require isConnected, so they only
 * work once connect has succeeded.
 */
package uts.sdk.modules.estpluginMqtt

import android.os.Handler
import android.os.Looper
import java.nio.charset.StandardCharsets
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

object MqttNative {
    /**
     * Holds what restoreSubscriptions needs to send a subscribe again: the requested QoS and the
     * callback that receives this topic's messages.
     */
    private data class Subscription(
        val qos: Int,
        val messageCallback: (String, String) -> Unit
    )

    /**
     * Every callback is posted through this handler, so user code always runs on the main thread,
     * whichever Paho thread produced the result.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val lock: Any = Object()
    /**
     * Keyed by topic filter, so a second subscribe to the same topic replaces its entry. Insertion
     * order is the order restoreSubscriptions replays them.
     */
    private val subscriptions: MutableMap<String, Subscription> = LinkedHashMap()

    @Volatile
    private var client: MqttAsyncClient? = null

    @Volatile
    private var eventCallback: ((String) -> Unit)? = null

    /**
     * Returns before the connection completes. The callback later gets "connect success" or
     * "connect fail", then connectComplete and connectionLost events through dispatchEvent.
     */
    @JvmStatic
    fun connect(
        serverUri: String,
        clientId: String,
        userName: String,
        passWord: String,
        cleanSession: Boolean,
        automaticReconnect: Boolean,
        connectionTimeout: Number,
        keepAliveInterval: Number,
        eventCallback: (String) -> Unit
    ) {
        // Rejected before the lock is taken, so a bad call leaves any existing session untouched.
        if (serverUri.isBlank() || clientId.isBlank()) {
            dispatch(eventCallback, "connect fail")
            return
        }

        val mqttClient: MqttAsyncClient
        try {
            // Closing the old client, clearing the map, swapping the callback and installing the
            // new client happen as one locked step. Acks checked under the same lock therefore see
            // either the old session or the new one, never a mix.
            synchronized(lock) {
                closeClientLocked()
                subscriptions.clear()
                this.eventCallback = eventCallback
                // If the constructor throws, for example on a malformed URI, client is already
                // null because closeClientLocked cleared it.
                mqttClient = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
                client = mqttClient
            }
        } catch (e: Exception) {
            dispatch(eventCallback, "connect fail")
            return
        }

        try {
            // Installed before connect, so the connectComplete of the first connection is seen
            // too.
            mqttClient.setCallback(createClientCallback(mqttClient))
            val options = MqttConnectOptions()
            options.setCleanSession(cleanSession)
            options.setAutomaticReconnect(automaticReconnect)
            // toInt truncates and negatives are clamped, e.g. 30.7 gives 30 and -5 gives 0.
            options.setConnectionTimeout(connectionTimeout.toInt().coerceAtLeast(0))
            options.setKeepAliveInterval(keepAliveInterval.toInt().coerceAtLeast(0))
            // An empty string leaves the field unset rather than sending an empty credential.
            if (userName.isNotEmpty()) {
                options.setUserName(userName)
            }
            if (passWord.isNotEmpty()) {
                options.setPassword(passWord.toCharArray())
            }

            mqttClient.connect(options, null, object : org.eclipse.paho.client.mqttv3.IMqttActionListener {
                override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                    // A connect that finishes after another connect or a disconnect has replaced
                    // this client reports nothing.
                    if (isCurrentClient(mqttClient)) {
                        dispatch(eventCallback, "connect success")
                    }
                }

                override fun onFailure(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?, exception: Throwable?) {
                    if (isCurrentClient(mqttClient)) {
                        dispatch(eventCallback, "connect fail")
                    }
                }
            })
        } catch (e: Exception) {
            // Closes only if a concurrent connect has not already installed a different client.
            synchronized(lock) {
                if (client == mqttClient) {
                    closeClientLocked()
                }
            }
            dispatch(eventCallback, "connect fail")
        }
    }

    @JvmStatic
    fun disconnect(callback: (String) -> Unit) {
        // Read once without the lock, and every later step acts on this snapshot.
        val mqttClient = client
        // Having nothing connected still counts as success, and the state is reset anyway, which
        // closes a client that never finished connecting.
        if (mqttClient == null || !mqttClient.isConnected()) {
            synchronized(lock) {
                closeClientLocked()
                subscriptions.clear()
                eventCallback = null
            }
            dispatch(callback, "disconnect success")
            return
        }

        try {
            mqttClient.disconnect(null, object : org.eclipse.paho.client.mqttv3.IMqttActionListener {
                override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                    // Tears down only if this client is still current, so a connect made in the
                    // meantime keeps its new client. Success is reported either way.
                    synchronized(lock) {
                        if (client == mqttClient) {
                            closeClientLocked()
                            subscriptions.clear()
                            eventCallback = null
                        }
                    }
                    dispatch(callback, "disconnect success")
                }

                override fun onFailure(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?, exception: Throwable?) {
                    // On failure the client, map and event callback are all kept.
                    dispatch(callback, "disconnect failed")
                }
            })
        } catch (e: Exception) {
            dispatch(callback, "disconnect failed")
        }
    }

    @JvmStatic
    fun subscribe(
        topic: String,
        qos: Number,
        resultCallback: (String) -> Unit,
        messageCallback: (String, String) -> Unit
    ) {
        val mqttClient = client
        val qosValue = qos.toInt()
        // Accepts QoS 0 to 2 after truncation, e.g. 2.9 becomes 2 and passes, while 3 is rejected.
        if (mqttClient == null || !mqttClient.isConnected() || topic.isBlank() || qosValue < 0 || qosValue >= 3) {
            dispatch(resultCallback, "subscribe topic failed.")
            return
        }

        val subscription = Subscription(qosValue, messageCallback)
        // The listener is passed with the subscribe, so this topic's messages go straight to
        // messageCallback instead of messageArrived.
        val messageListener = createMessageListener(messageCallback)
        try {
            mqttClient.subscribe(
                topic,
                qosValue,
                null,
                object : org.eclipse.paho.client.mqttv3.IMqttActionListener {
                    override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                        synchronized(lock) {
                            // Checked under the lock that connect holds while it replaces the
                            // client and clears the map, so an old session's topic is never stored.
                            if (!isCurrentClient(mqttClient)) {
                                dispatch(resultCallback, "subscribe topic failed.")
                                return
                            }
                            // Stored only after the broker acknowledges it, so
                            // restoreSubscriptions never replays a rejected topic.
                            subscriptions[topic] = subscription
                        }
                        dispatch(resultCallback, "subscribe topic success.")
                    }

                    override fun onFailure(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?, exception: Throwable?) {
                        dispatch(resultCallback, "subscribe topic failed.")
                    }
                },
                messageListener
            )
        } catch (e: Exception) {
            dispatch(resultCallback, "subscribe topic failed.")
        }
    }

    @JvmStatic
    fun unsubscribe(topic: String, callback: (String) -> Unit) {
        val mqttClient = client
        if (mqttClient == null || !mqttClient.isConnected() || topic.isBlank()) {
            dispatch(callback, "unsubscribe topic failed.")
            return
        }

        try {
            mqttClient.unsubscribe(topic, null, object : org.eclipse.paho.client.mqttv3.IMqttActionListener {
                override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                    synchronized(lock) {
                        // Checked under the lock, as in subscribe, so an old session's ack never
                        // removes the new session's topic.
                        if (!isCurrentClient(mqttClient)) {
                            dispatch(callback, "unsubscribe topic failed.")
                            return
                        }
                        // Removed only on acknowledgement; after a failed unsubscribe the topic
                        // stays and is restored on reconnect.
                        subscriptions.remove(topic)
                    }
                    dispatch(callback, "unsubscribe topic success.")
                }

                override fun onFailure(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?, exception: Throwable?) {
                    dispatch(callback, "unsubscribe topic failed.")
                }
            })
        } catch (e: Exception) {
            dispatch(callback, "unsubscribe topic failed.")
        }
    }

    @JvmStatic
    fun publish(topic: String, payload: String, qos: Number, callback: (String) -> Unit) {
        val mqttClient = client
        val qosValue = qos.toInt()
        // A missing connection and bad input give different messages to the caller.
        if (mqttClient == null || !mqttClient.isConnected()) {
            dispatch(callback, "not connected")
            return
        }
        if (topic.isBlank() || qosValue < 0 || qosValue >= 3) {
            dispatch(callback, "Error Publishing")
            return
        }

        // Encoded as UTF-8, the same charset createMessageListener decodes with.
        val message = MqttMessage(payload.toByteArray(StandardCharsets.UTF_8))
        message.setQos(qosValue)
        // Messages are never retained by the broker.
        message.setRetained(false)

        try {
            mqttClient.publish(topic, message, null, object : org.eclipse.paho.client.mqttv3.IMqttActionListener {
                override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                    dispatch(callback, "publish finished")
                }

                override fun onFailure(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?, exception: Throwable?) {
                    dispatch(callback, "Error Publishing")
                }
            })
        } catch (e: Exception) {
            dispatch(callback, "Error Publishing")
        }
    }

    /**
     * Bound to one client, so each event can check whether that client is still the current one.
     */
    private fun createClientCallback(mqttClient: MqttAsyncClient): org.eclipse.paho.client.mqttv3.MqttCallbackExtended {
        return object : org.eclipse.paho.client.mqttv3.MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                if (isCurrentClient(mqttClient)) {
                    dispatchEvent("connectComplete")
                    // Replays only on automatic reconnect. On a first connect the map is empty,
                    // since connect has just cleared it.
                    if (reconnect) {
                        restoreSubscriptions(mqttClient)
                    }
                } else {
                    // Replaced while it was still connecting, when closeClientLocked could not
                    // close it: it is closed now that it is connected.
                    try {
                        mqttClient.disconnectForcibly(0, 0, false)
                        mqttClient.close()
                    } catch (_: Exception) {
                    }
                }
            }

            override fun connectionLost(cause: Throwable?) {
                if (isCurrentClient(mqttClient)) {
                    dispatchEvent("connectionLost")
                }
            }

            /**
             * Messages are delivered through the per-subscription listeners, so nothing is done
             * here.
             */
            override fun messageArrived(topic: String?, message: org.eclipse.paho.client.mqttv3.MqttMessage?) {
            }

            override fun deliveryComplete(token: org.eclipse.paho.client.mqttv3.IMqttDeliveryToken?) {
            }
        }
    }

    private fun createMessageListener(callback: (String, String) -> Unit): org.eclipse.paho.client.mqttv3.IMqttMessageListener {
        return org.eclipse.paho.client.mqttv3.IMqttMessageListener { topicName, message ->
            val payloadText = String(message.getPayload(), StandardCharsets.UTF_8)
            // Posts the topic and the UTF-8 text together, in arrival order, to the main thread.
            dispatch(callback, topicName!!, payloadText)
        }
    }

    // Re-subscribes all remembered topics after an automatic reconnect.
    internal fun restoreSubscriptions(mqttClient: MqttAsyncClient) {
        // Copied under the lock so the subscribe calls, whose listeners may take the lock, run
        // without holding it.
        val subscriptionsSnapshot = synchronized(lock) {
            subscriptions.toMap()
        }
        // Sends one subscribe per topic and reports each result as a separate event, e.g. three
        // topics give three events.
        for ((topicFilter, subscription) in subscriptionsSnapshot) {
            try {
                mqttClient.subscribe(
                    topicFilter,
                    subscription.qos,
                    null,
                    object : org.eclipse.paho.client.mqttv3.IMqttActionListener {
                        override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                            if (isCurrentClient(mqttClient)) {
                                dispatchEvent("subscribe topic success.")
                            }
                        }

                        override fun onFailure(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?, exception: Throwable?) {
                            if (isCurrentClient(mqttClient)) {
                                dispatchEvent("subscribe topic failed.")
                            }
                        }
                    },
                    createMessageListener(subscription.messageCallback)
                )
            } catch (e: org.eclipse.paho.client.mqttv3.MqttException) {
                if (isCurrentClient(mqttClient)) {
                    dispatchEvent("subscribe topic failed.")
                }
            }
        }
    }

    internal fun dispatchEvent(message: String) {
        // Events are dropped when no session callback is set, e.g. after disconnect.
        val callback = eventCallback ?: return
        dispatch(callback, message)
    }

    private fun dispatch(callback: (String) -> Unit, payload: String) {
        // Posted rather than called, so callbacks run later on the main thread in the order they
        // were posted.
        mainHandler.post(Runnable { callback(payload) })
    }

    private fun dispatch(callback: (String, String) -> Unit, first: String, second: String) {
        mainHandler.post(Runnable { callback(first, second) })
    }

    internal fun isCurrentClient(expectedClient: MqttAsyncClient): Boolean {
        // Read without the lock. Returns false for any client once closeClientLocked has set
        // client to null.
        return client == expectedClient
    }

    // Caller must hold lock.
    private fun closeClientLocked() {
        // Clearing client before closing makes every pending listener of the old client fail
        // isCurrentClient, so its late results are dropped. Arguments mean no quiesce wait, no
        // disconnect wait and no DISCONNECT packet. Errors from a dying client are ignored; a
        // client still connecting refuses close, and connectComplete closes it once connected.
        val oldClient = client
        client = null
        if (oldClient != null) {
            try {
                if (oldClient.isConnected()) {
                    oldClient.disconnectForcibly(0, 0, false)
                }
            } catch (_: Exception) {
            }
            try {
                oldClient.close()
            } catch (_: Exception) {
            }
        }
    }
}
