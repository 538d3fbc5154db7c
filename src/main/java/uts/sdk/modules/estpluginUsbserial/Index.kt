/*
 * Exposes USB serial operations such as permission checks, device detection, open, close, send and
 * receive as top-level functions that fetch the application context and delegate to
 * EstUsbSerialNative, handing each result to a caller callback. Each ByJs variant turns a
 * UTSCallback into a Kotlin function, caches it in fnJS and forwards to the plain version. A
 * missing context is reported differently depending on the path: as a plain false, as a
 * status/code/msg object, or with no callback at all.
 */
package uts.sdk.modules.estpluginUsbserial

import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO

// 是否有USB权限
val hasPermission: (callback: (res: Any) -> Unit) -> Unit = { callback ->
    val status = EstUsbSerialNative.hasPermission()
    callback(_uO("status" to status))
}

/**
 * Without a context the callback gets a bare false, not the code 101 object that requestPermission
 * and open report.
 */
val hasUsbDevice: (callback: (res: Any) -> Unit) -> Unit = fun(callback: (res: Any) -> Unit) {
    val context = getAppContext()
    if (context == null) {
        callback(false)
        return
    }
    callback(EstUsbSerialNative.hasUsbDevice(context))
}

val isOpen: (callback: (res: Any) -> Unit) -> Unit = { callback ->
    callback(EstUsbSerialNative.isOpen())
}

val close: () -> Unit = {
    EstUsbSerialNative.close()
}

val sendMsg: (options: UsbSerialCommandOptions, callback: (res: Any) -> Unit) -> Unit = { options, callback ->
    callback(EstUsbSerialNative.send(options.cmd))
}

fun getAppContext(): Context? {
    return UTSAndroid.getAppContext()
}

/**
 * With no context this returns without ever invoking the callback, so a caller waiting for data
 * gets no reply.
 */
fun registerReceiver(callback: (res: Any) -> Unit) {
    val context = getAppContext()
    if (context == null) {
        return
    }
    EstUsbSerialNative.registerReceiver(context, { it: Any ->
        callback(it)
    })
}

fun requestPermission(callback: (res: Any) -> Unit) {
    val context = getAppContext()
    if (context == null) {
        callback(_uO("status" to false, "code" to 101, "msg" to "获取USB管理器失败"))
        return
    }
    EstUsbSerialNative.requestUsbPermission(context, { it: Any ->
        callback(it)
    })
}

/**
 * An already open port is not reopened: rebindCallback routes later results to this callback, and
 * its return value is reported at once. The baud is truncated by toInt, so 115200.7 becomes
 * 115200.
 */
fun open(baud: Number, callback: (res: Any) -> Unit) {
    if (EstUsbSerialNative.isOpen()) {
        callback(EstUsbSerialNative.rebindCallback({ it: Any ->
            callback(it)
        }))
        return
    }

    val context = getAppContext()
    if (context == null) {
        callback(_uO("code" to 101, "msg" to "获取USB管理器失败"))
        return
    }
    EstUsbSerialNative.open(context, baud.toInt(), { it: Any ->
        callback(it)
    })
}

fun registerReceiverByJs(callback: UTSCallback) {
    // Reuses the cached fnJS when present; otherwise it wraps the UTSCallback once and stores it,
    // so repeated calls with the same callback pass the same function object.
    return registerReceiver((if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}
fun hasPermissionByJs(callback: UTSCallback) {
    return hasPermission((if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}
fun requestPermissionByJs(callback: UTSCallback) {
    return requestPermission((if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}

fun hasUsbDeviceByJs(callback: UTSCallback) {
    return hasUsbDevice((if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}
fun isOpenByJs(callback: UTSCallback) {
    return isOpen((if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}
fun openByJs(baud: Number, callback: UTSCallback) {
    return open(baud, (if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}
fun closeByJs() {
    return close()
}
fun sendMsgByJs(options: UsbSerialCommandOptionsJSONObject, callback: UTSCallback) {
    // Copies cmd from the JSON form into the typed options object that sendMsg expects.
    val bean = UsbSerialCommandOptions(options.cmd)
    return sendMsg(bean, (if (callback.fnJS != null) callback.fnJS else {
        callback.fnJS = fun(res: Any) { callback(res) }
        callback.fnJS
    }) as (res: Any) -> Unit)
}
