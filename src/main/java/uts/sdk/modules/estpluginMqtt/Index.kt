/*
 * Provides MQTT connect, subscribe, publish, unsubscribe and disconnect by delegating each call to
 * MqttNative and wrapping each string result it reports in an MqttResult. connect fills in
 * defaults for options left null before passing them on. subscribe takes a second callback that
 * receives incoming messages as an MqttMessage made of topic and payload. The ByJs functions build
 * the same typed calls from script-side arguments and cache the Kotlin wrapper for each
 * UTSCallback on its fnJS field.
 */
package uts.sdk.modules.estpluginMqtt

import io.dcloud.uts.UTSCallback

val result = fun (res: String): MqttResult {
    return MqttResult(res)
}

/**
 * A null connectionTimeout becomes 30, and any other value passes through unchanged;
 * keepAliveInterval below works the same way with a default of 60.
 */
val connectionTimeout = fun (options: MqttConnectOptions): Number {
    return if (options.connectionTimeout == null) 30 else options.connectionTimeout!!
}	
val keepAliveInterval = fun (options: MqttConnectOptions): Number {
    return if (options.keepAliveInterval == null) 60 else options.keepAliveInterval!!
}	
val disconnect = fun (callback: (res: MqttResult) -> Unit) {
    return MqttNative.disconnect(fun (res: String) {
        callback(result(res))
    })
}	
val unsubscribe = fun (topic: String, callback: (res: MqttResult) -> Unit) {
    return MqttNative.unsubscribe(topic, fun (res: String) {
        callback(result(res))
    })
}	
val publish = fun (topic: String, payload: String, qos: Number, callback: (res: MqttResult) -> Unit) {
    return MqttNative.publish(topic, payload, qos, fun (res: String) {
        callback(result(res))
    })
}

/**
 * cleanSession and automaticReconnect both default to true when left null; serverUri, clientId,
 * userName and passWord go to MqttNative as given.
 */
fun connect(options: MqttConnectOptions, callback: (res: MqttResult) -> Unit) {
    val cleanSession = if (options.cleanSession == null) true else options.cleanSession!!
    val automaticReconnect = if (options.automaticReconnect == null) true else options.automaticReconnect!!
    return MqttNative.connect(options.serverUri, options.clientId, options.userName, options.passWord, cleanSession, automaticReconnect, connectionTimeout(options), keepAliveInterval(options), fun (res: String) {
        callback(result(res))
    })
}	

/**
 * callback receives the outcome of the subscribe request, while messageCallback receives the topic
 * and message strings that MqttNative hands back for incoming messages.
 */
fun subscribe(topic: String, qos: Number, callback: (res: MqttResult) -> Unit, messageCallback: (res: MqttMessage) -> Unit) {
    return MqttNative.subscribe(topic, qos, fun (res: String) {
        callback(result(res))
    }, fun (topic: String, message: String) {
        messageCallback(MqttMessage(topic, message))
    })
}	

/* js：start */

fun connectByJs(options: MqttConnectOptionsJSONObject, callback: UTSCallback) {
    // Null fields stay null here so that connect applies its defaults.
    val connectOptions = MqttConnectOptions(
        options.serverUri,
        options.clientId,
        options.userName,
        options.passWord,
        options.cleanSession,
        options.automaticReconnect,
        options.connectionTimeout,
        options.keepAliveInterval
    )
    // The wrapper is created once per UTSCallback and reused afterwards, so a UTSCallback passed
    // again keeps the wrapper cached on it.
    if (callback.fnJS == null) {
        callback.fnJS = fun (res: MqttResult) {
            callback.invoke(res)
        }
    }
    connect(connectOptions, callback.fnJS as (res: MqttResult) -> Unit)
}

fun disconnectByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun (res: MqttResult) {
            callback.invoke(res)
        }
    }
    disconnect(callback.fnJS as (res: MqttResult) -> Unit)
}
fun subscribeByJs(topic: String, qos: Number, callback: UTSCallback, messageCallback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun (res: MqttResult) {
            callback.invoke(res)
        }
    }
    val resultCallback = callback.fnJS as (res: MqttResult) -> Unit
    // The message listener gets its own cached wrapper, separate from the result callback's.
    if (messageCallback.fnJS == null) {
        messageCallback.fnJS = fun (message: MqttMessage) {
            messageCallback.invoke(message)
        }
    }
    subscribe(topic, qos, resultCallback, messageCallback.fnJS as (res: MqttMessage) -> Unit)
}
fun unsubscribeByJs(topic: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun (res: MqttResult) {
            callback.invoke(res)
        }
    }
    unsubscribe(topic, callback.fnJS as (res: MqttResult) -> Unit)
}
fun publishByJs(topic: String, payload: String, qos: Number, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun (res: MqttResult) {
            callback.invoke(res)
        }
    }
    publish(topic, payload, qos, callback.fnJS as (res: MqttResult) -> Unit)
}
/* js：end */
