/*
 * Bridges UDP socket calls from UTS and JS callers to UdpNative. The opening functions register
 * message, error and ready callbacks with UdpNative. Each incoming message passes through
 * emitMessage, which picks a string or byte-array payload before wrapping it in UdpMessage. The
 * ready callback hands back the numeric id that send, close and the other calls take. The ByJs
 * variants adapt UTSCallback objects to Kotlin function types and then delegate to the native
 * variants.
 */
package uts.sdk.modules.snplugin_udp

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import uts.sdk.modules.snpluginUdp.UdpNative

val emitMessage = fun(callback: (UdpMessage) -> Unit, id: Number, host: String, port: Number, data: String, byteData: Array<Number>, dataType: Number) {
	// A dataType of 0 delivers the string, and any other value delivers byteData converted to a
	// UTSArray. For example, dataType 1 yields the array even when data is non-empty.
	val finalData: Any = if (dataType == 0) { data } else { UTSArray.fromNative(byteData) }
	callback(UdpMessage(id, host, port, finalData))
}

val emitReady = fun(callback: (UdpIdResult) -> Unit, id: Number) {
	callback(UdpIdResult(id))
}


val send = fun(options: UdpSendOptions) {
	// An explicit dataType is forwarded unchanged. Otherwise non-string data gives 1 and string
	// data gives 0, so "hi" gives 0 and [1, 2] gives 1.
	val dataTypeValue: Number = if (options.dataType != null) { options.dataType as Number } else if (UTSAndroid.`typeof`(options.data) != "string") { 1 } else { 0 }
	var byteData: UTSArray<Number> = UTSArray()
	var stringData: String = ""
	// The payload is split by runtime type, and the unused argument keeps its empty default, so
	// UdpNative always receives both a string and an array.
	if (UTSAndroid.`typeof`(options.data) == "string") {
		stringData = options.data as String
	} else {
		// Any non-string data that is not a UTSArray makes this cast throw ClassCastException.
		byteData = options.data as UTSArray<Number>
	}
	// A missing host defaults to the broadcast address 255.255.255.255. A missing port is passed
	// as -1, and UdpNative decides what that means.
	UdpNative.send(options.id, options.host ?: "255.255.255.255", options.port ?: -1, stringData, byteData.toTypedArray(), dataTypeValue)
}

val close = fun(id: Number) {
	UdpNative.close(id)
}

val release = fun() {
	UdpNative.release()
}

val isConnected = fun(id: Number): Boolean {
	return UdpNative.isConnected(id)
}

val setRecvDataType = fun(id: Number, dataType: Number) {
	UdpNative.setRecvDataType(id, dataType)
}

val setIsDebug = fun(isDebug: Boolean) {
	UdpNative.setIsDebug(isDebug)
}

val getIPAddress = fun(): String {
	return UdpNative.getIPAddress()
}

// ---------- 直接原生使用 ----------

fun openUdp(listenPort: Number, messageCallback: (res: UdpMessage) -> Unit, errorCallback: (message: String) -> Unit, readyCallback: (res: UdpIdResult) -> Unit){
	// The message lambda routes raw native fields through emitMessage so callers receive a
	// UdpMessage. The ready lambda wraps the id through emitReady, and error strings pass through
	// unchanged.
	UdpNative.initUdp(listenPort, { id, host, port, data, byteArray, dataType ->
		emitMessage(messageCallback, id, host, port, data, byteArray, dataType)
	}, { error ->
		errorCallback(error)
	}, { id ->
		emitReady(readyCallback, id)
	})
}

fun initByUrl(url: String, messageCallback: (res: UdpMessage) -> Unit, errorCallback: (message: String) -> Unit, readyCallback: (res: UdpIdResult) -> Unit){
	// This is wired the same way as openUdp, except the endpoint comes from a url string.
	UdpNative.initByUrl(url, { id, host, port, data, byteArray, dataType ->
		emitMessage(messageCallback, id, host, port, data, byteArray, dataType)
	}, { error ->
		errorCallback(error)
	}, { id ->
		emitReady(readyCallback, id)
	})
}

fun initByType(type: Number, host: String, port: Number, messageCallback: (res: UdpMessage) -> Unit, errorCallback: (message: String) -> Unit, readyCallback: (res: UdpIdResult) -> Unit){
	// The names host2 and port2 keep the lambda parameters from shadowing this function's host and
	// port.
	UdpNative.initByType(type, host, port, { id, host2, port2, data, byteArray, dataType ->
		emitMessage(messageCallback, id, host2, port2, data, byteArray, dataType)
	}, { error ->
		errorCallback(error)
	}, { id ->
		emitReady(readyCallback, id)
	})
}

// ---------- JavaScript 版（App 端） ----------
// 说明：在 JS 端调用时，使用这些方法。

fun openUdpByJs(listenPort: Number, messageCallback: UTSCallback, errorCallback: UTSCallback, readyCallback: UTSCallback){
	// The wrapper is cached in fnJS, so later calls with the same UTSCallback reuse the same
	// function instance. The cast below assumes any preset fnJS has this function type, otherwise
	// it throws ClassCastException.
	if (messageCallback.fnJS == null) {
		messageCallback.fnJS = fun(message: UdpMessage) { messageCallback.invoke(message) }
	}
	val finalOnMessage = messageCallback.fnJS as (res: UdpMessage) -> Unit
	if (errorCallback.fnJS == null) {
		errorCallback.fnJS = fun(error: String) { errorCallback.invoke(error) }
	}
	val finalOnError = errorCallback.fnJS as (message: String) -> Unit
	if (readyCallback.fnJS == null) {
		readyCallback.fnJS = fun(result: UdpIdResult) { readyCallback.invoke(result) }
	}
	val finalOnOpen = readyCallback.fnJS as (res: UdpIdResult) -> Unit
	openUdp(listenPort, finalOnMessage, finalOnError, finalOnOpen)
}

/**
 * This uses the same fnJS caching as openUdpByJs, then delegates to initByUrl.
 */
fun initByUrlByJs(url: String, messageCallback: UTSCallback, errorCallback: UTSCallback, readyCallback: UTSCallback){
	if (messageCallback.fnJS == null) {
		messageCallback.fnJS = fun(message: UdpMessage) { messageCallback.invoke(message) }
	}
	val finalOnMessage = messageCallback.fnJS as (res: UdpMessage) -> Unit
	if (errorCallback.fnJS == null) {
		errorCallback.fnJS = fun(error: String) { errorCallback.invoke(error) }
	}
	val finalOnError = errorCallback.fnJS as (message: String) -> Unit
	if (readyCallback.fnJS == null) {
		readyCallback.fnJS = fun(result: UdpIdResult) { readyCallback.invoke(result) }
	}
	val finalOnOpen = readyCallback.fnJS as (res: UdpIdResult) -> Unit
	initByUrl(url, finalOnMessage, finalOnError, finalOnOpen)
}

/**
 * This uses the same fnJS caching as openUdpByJs, then delegates to initByType with host and port
 * unchanged.
 */
fun initByTypeByJs(type: Number, host: String, port: Number, messageCallback: UTSCallback, errorCallback: UTSCallback, readyCallback: UTSCallback){
	if (messageCallback.fnJS == null) {
		messageCallback.fnJS = fun(message: UdpMessage) { messageCallback.invoke(message) }
	}
	val finalOnMessage = messageCallback.fnJS as (res: UdpMessage) -> Unit
	if (errorCallback.fnJS == null) {
		errorCallback.fnJS = fun(error: String) { errorCallback.invoke(error) }
	}
	val finalOnError = errorCallback.fnJS as (message: String) -> Unit
	if (readyCallback.fnJS == null) {
		readyCallback.fnJS = fun(result: UdpIdResult) { readyCallback.invoke(result) }
	}
	val finalOnOpen = readyCallback.fnJS as (res: UdpIdResult) -> Unit
	initByType(type, host, port, finalOnMessage, finalOnError, finalOnOpen)
}

// 发送：在 JS 端调用时使用此方法，内部转换为 UdpSendOptions 后发送
fun sendByJs(options: UdpSendOptionsJSONObject){
	// Fields are copied one to one, so send's dataType inference and its host and port defaults
	// still apply. Because id and data are lateinit, reading them before they are set throws
	// UninitializedPropertyAccessException.
	val modelOptions = UdpSendOptions(
		id = options.id,
		dataType = options.dataType,
		data = options.data,
		host = options.host,
		port = options.port
	)
	send(modelOptions)
}

// ---------- JS 版其他方法 ----------
// 关闭：在 JS 端调用时使用此方法
fun closeByJs(id: Number){
	close(id)
}
// 释放：在 JS 端调用时使用此方法
fun releaseByJs(){
	release()
}
// 是否已连接：在 JS 端调用时使用此方法
fun isConnectedByJs(id: Number): Boolean {
	return isConnected(id)
}
// 设置接收数据类型：在 JS 端调用时使用此方法
fun setRecvDataTypeByJs(id: Number, dataType: Number){
	setRecvDataType(id, dataType)
}
// 设置调试开关：在 JS 端调用时使用此方法
fun setIsDebugByJs(isDebug: Boolean){
	setIsDebug(isDebug)
}
// 获取本机地址：在 JS 端调用时使用此方法
fun getIPAddressByJs(): String {
	return getIPAddress()
}
