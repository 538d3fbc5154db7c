/*
 * Bridges a JavaScript-facing Bluetooth API to the native BluetoothNative class. Each *ByJs entry
 * point turns a UTSCallback into a Kotlin function and calls the matching plain function. Where a
 * context is needed, that function checks for one first, then calls BluetoothNative with a string
 * callback. invokeNative turns every JSON string the native side sends back into a BluetoothResult
 * through parseResult, while the BLE scan calls use parseScanResult instead. Failures found before
 * a native call are reported as code -200 with status false.
 */
package uts.sdk.modules.snBluetooth

import android.content.Context
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.globalError
import io.dcloud.uts.gson.reflect.TypeToken

/**
 * Builds the failure result used when no app context is available or a reply is not a JSON object;
 * the message is passed in unchanged.
 */
val contextError = fun(msg: String): BluetoothResult {
	return BluetoothResult(
		code = -200,
		msg = msg,
		status = false
	)
}

val getAppContext = fun(): Context? {
	return UTSAndroid.getAppContext()
}

/**
 * Missing keys fall back to an empty address, type 0 and a fixed default status string; name and
 * alias stay null when absent.
 */
val parseDevice = fun(value: UTSJSONObject): BluetoothDeviceInfo {
	return BluetoothDeviceInfo(
		address = value.getString("address") ?: (""),
		name = value.getString("name"),
		alias = value.getString("alias"),
		status = value.getString("status") ?: ("未配对"),
		type = value.getNumber("type") ?: (0)
	)
}

/**
 * Starts from a default BluetoothResult and overwrites only fields whose key is present with the
 * expected type, so absent keys keep the constructor defaults. Input that does not parse to a JSON
 * object becomes a -200 failure whose msg is the raw text itself.
 */
val parseResult = fun(raw: String): BluetoothResult {
	val json = JSON.parseObject(raw)
	if (json == null) {
		return contextError(raw)
	}

	val result = BluetoothResult()
	val code = json.getNumber("code")
	val msg = json.getString("msg")
	val status = json.getBoolean("status")
	val list = json.getString("list")
	var value: UTSArray<Number>? = null
	// The value is read untyped so the array's contents can be checked below before it is given a
	// type.
	val rawValue = json.resolveKeyPath("value")
	// Numeric arrays are taken as they are; arrays of objects are re-parsed through gson
	if (rawValue is UTSArray<*>) {
		// An empty array matches no item, so it is taken as an empty numeric value. A mixed array,
		// for example one number and one object, fails both tests and leaves value null.
		if (rawValue.find(fun(item: Any?): Boolean {
			return item !is Number
		}) == null) {
			value = rawValue as UTSArray<Number>
		} else if (rawValue.find(fun(item: Any?): Boolean {
			return item !is UTSJSONObject
		}) == null) {
			val arrayJson = JSON.stringify(rawValue)
			if (arrayJson != null) {
				var parsed: UTSArray<Number>?
				globalError[Thread.currentThread().name] = null
				try {
					parsed = JSON.cacheParseGson.fromJson<UTSArray<Number>>(arrayJson, object : TypeToken<UTSArray<Number>>() {}.type)
				} catch (e: Exception) {
					// On a gson failure the exception is kept under the thread name and value
					// stays null rather than being partly set.
					globalError[Thread.currentThread().name] = e
					parsed = null
				}
				if (parsed != null) {
					value = parsed
				}
			}
		}
	}
	val id = json.getNumber("id")
	val btAddress = json.getString("btAddress")
	val deviceJson = json.getJSON("device")
	val busy = json.getBoolean("busy")
	val deviceId = json.getString("deviceId")

	if (code != null) {
		result.code = code
	}
	if (msg != null) {
		result.msg = msg
	}
	if (status != null) {
		result.status = status
	}
	if (list != null) {
		result.list = list
	}
	if (value != null) {
		result.value = value
	}
	if (id != null) {
		result.id = id
	}
	if (btAddress != null) {
		result.btAddress = btAddress
	}
	// The device is only replaced when the key holds an object; parseDevice then fills in its own
	// defaults.
	if (deviceJson != null) {
		result.device = parseDevice(deviceJson)
	}
	if (busy != null) {
		result.busy = busy
	}
	if (deviceId != null) {
		result.deviceId = deviceId
	}

	return result
}

/**
 * Same shape as parseResult but for scan replies: reads name, address, rssi, dist and the data
 * array, plus code, msg and status, and keeps constructor defaults for absent keys. The non-object
 * case builds the same -200 result as contextError, written out inline.
 */
val parseScanResult = fun(raw: String): BluetoothResult {
	val json = JSON.parseObject(raw)
	if (json == null) {
		return BluetoothResult(
			code = -200,
			msg = raw,
			status = false
		)
	}

	val result = BluetoothResult()
	val name = json.getString("name")
	val address = json.getString("address")
	val rssi = json.getNumber("rssi")
	val dist = json.getNumber("dist")
	var data: UTSArray<Number>? = null
	val rawData = json.resolveKeyPath("data")
	// Numeric arrays are taken as they are; arrays of objects are re-parsed through gson
	if (rawData is UTSArray<*>) {
		// Same array rules as parseResult: empty or all-number arrays are kept, all-object arrays
		// go through gson, and anything else leaves data null.
		if (rawData.find(fun(item: Any?): Boolean {
			return item !is Number
		}) == null) {
			data = rawData as UTSArray<Number>
		} else if (rawData.find(fun(item: Any?): Boolean {
			return item !is UTSJSONObject
		}) == null) {
			val arrayJson = JSON.stringify(rawData)
			if (arrayJson != null) {
				var parsed: UTSArray<Number>?
				globalError[Thread.currentThread().name] = null
				try {
					parsed = JSON.cacheParseGson.fromJson<UTSArray<Number>>(arrayJson, object : TypeToken<UTSArray<Number>>() {}.type)
				} catch (e: Exception) {
					globalError[Thread.currentThread().name] = e
					parsed = null
				}
				if (parsed != null) {
					data = parsed
				}
			}
		}
	}
	val code = json.getNumber("code")
	val msg = json.getString("msg")
	val status = json.getBoolean("status")

	if (name != null) {
		result.name = name
	}
	if (address != null) {
		result.address = address
	}
	if (rssi != null) {
		result.rssi = rssi
	}
	if (dist != null) {
		result.dist = dist
	}
	if (data != null) {
		result.data = data
	}
	if (code != null) {
		result.code = code
	}
	if (msg != null) {
		result.msg = msg
	}
	if (status != null) {
		result.status = status
	}

	return result
}

/**
 * Hands method a string callback that parses each reply with parseResult before passing it on; if
 * the native side calls back more than once, callback runs once per reply. The native call decides
 * whether callback runs before this returns.
 */
val invokeNative = fun(callback: (BluetoothResult) -> Unit, method: ((String) -> Unit) -> Unit) {
	method(fun(raw: String) {
		callback(parseResult(raw))
	})
}

/**
 * Substituted for a null caller callback so native calls still get a receiver; the result is
 * dropped.
 */
val emptyCallback = fun(_result: BluetoothResult) {
}

val emptyScanCallback = fun(_result: BluetoothResult) {
}

/**
 * Requests only the permissions BluetoothNative reports as missing. With none missing it answers
 * at once; successCallback decides whether a success result is sent, and onGranted runs afterwards
 * either way.
 */
val requestPermission = fun(callback: (BluetoothResult) -> Unit, onGranted: (() -> Unit)?, successCallback: Boolean) {
	val context = getAppContext()
	val activity = UTSAndroid.getUniActivity()
	if (context == null || activity == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	val missingPermissions = UTSArray.fromNative(BluetoothNative.getMissingPermissions(context))
	if (missingPermissions.length == 0) {
		if (successCallback) {
			callback(BluetoothResult(
				code = 200,
				status = true,
				list = "[]"
			))
		}
		if (onGranted != null) {
			onGranted()
		}
		return
	}

	// Ensures only one outcome is reported: whichever of the grant or deny callbacks fires first
	// with an outcome wins, and later calls are ignored. A grant callback with allRight false does
	// nothing, leaving the deny callback to report.
	var handled = false
	UTSAndroid.requestSystemPermission(activity, missingPermissions, fun(allRight: Boolean, _granted: UTSArray<String>) {
		if (allRight && !handled) {
			handled = true
			if (successCallback) {
				callback(BluetoothResult(
					code = 200,
					status = true,
					list = "[]"
				))
			}
			if (onGranted != null) {
				onGranted()
			}
		}
	}, fun(_doNotAskAgain: Boolean, denied: UTSArray<String>) {
		if (!handled) {
			handled = true
			// The denied permissions come back as a JSON string in list, while a success always
			// carries "[]".
			callback(BluetoothResult(
				code = -200,
				msg = "缺少蓝牙权限",
				status = false,
				list = JSON.stringify(denied)
			))
		}
	})
}

/**
 * Reports the permission state to callback and runs nothing further on success.
 */
val hasPermission = fun(callback: (BluetoothResult) -> Unit) {
	requestPermission(callback, null, true)
}

val isSupport = fun(callback: (BluetoothResult) -> Unit) {
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.isSupport(nativeCallback)
	})
}

val isOpen = fun(callback: (BluetoothResult) -> Unit) {
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.isOpen(nativeCallback)
	})
}

val openBT = fun(callback: ((BluetoothResult) -> Unit)?) {
	val finalCallback = callback ?: emptyCallback
	// The activity is fetched here and handed to the native call as it is.
	val activity = UTSAndroid.getUniActivity()
	invokeNative(finalCallback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.openBT(activity, nativeCallback)
	})
}

val closeBT = fun(callback: ((BluetoothResult) -> Unit)?) {
	val finalCallback = callback ?: emptyCallback
	val activity = UTSAndroid.getUniActivity()
	invokeNative(finalCallback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.closeBT(activity, nativeCallback)
	})
}

/**
 * Stops before any native call when no context is available, reporting the failure to callback
 * synchronously.
 */
val listBondedBT = fun(callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.listBondedBT(context, nativeCallback)
	})
}

fun listBT(callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.listBT(context, nativeCallback)
	})
}

/**
 * The null callback is swapped out first, so when no callback was given, a missing-context failure
 * goes to emptyCallback and is dropped.
 */
val stopSearch = fun(callback: ((BluetoothResult) -> Unit)?) {
	val finalCallback = callback ?: emptyCallback
	val context = getAppContext()
	if (context == null) {
		finalCallback(contextError("获取应用上下文失败"))
		return
	}
	invokeNative(finalCallback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.stopSearch(context, nativeCallback)
	})
}

val findBT = fun(options: BluetoothAddressOptions, callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.findBT(context, options.btAddress, nativeCallback)
	})
}

fun pairBT(options: BluetoothAddressOptions, callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.pairBT(context, options.btAddress, nativeCallback)
	})
}

fun removeBond(options: BluetoothAddressOptions, callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.removeBond(context, options.btAddress, nativeCallback)
	})
}

fun connectBT(options: BluetoothConnectOptions, callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(contextError("获取应用上下文失败"))
		return
	}
	// An unset isSafety is treated as true before it is passed to the native connect.
	val safety = options.isSafety ?: true
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.connectBT(context, options.btAddress, safety, nativeCallback)
	})
}

/**
 * Unlike the other calls, the native status is fetched synchronously, so callback runs before this
 * returns.
 */
val connectStatus = fun(callback: (BluetoothResult) -> Unit) {
	callback(parseResult(BluetoothNative.connectStatus()))
}

val breakBT = fun(callback: (BluetoothResult) -> Unit) {
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.breakBT(nativeCallback)
	})
}

val sendMsg = fun(options: BluetoothCommandOptions, callback: (BluetoothResult) -> Unit) {
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		// The command list is copied into a Kotlin array for the native method.
		BluetoothNative.sendMsg(options.cmd.toTypedArray(), nativeCallback)
	})
}

val sendFile = fun(options: BluetoothFileOptions, callback: (BluetoothResult) -> Unit) {
	invokeNative(callback, fun(nativeCallback: (String) -> Unit) {
		BluetoothNative.sendFile(options.filePath, nativeCallback)
	})
}

/**
 * Builds two parallel arrays so that types[i] and prefixes[i] come from the same filter entry.
 * Both arrays get one element per filter, so an empty filter list sends two empty arrays.
 */
val BLEScan_SetFilter = fun(filter: BluetoothScanFilterOptions) {
	val types = UTSArray<String>()
	val prefixes = UTSArray<String>()
	for (item in filter.filters) {
		types.push(item.type)
		prefixes.push(item.prefix)
	}
	BluetoothNative.setBleScanFilters(types.toTypedArray(), prefixes.toTypedArray())
}

/**
 * Starts a scan with the given filter and the flag false. Every reply is read with
 * parseScanResult, so scan fields such as rssi and data are filled rather than the general ones.
 */
fun BLEScan_Start(filter: String, callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(BluetoothResult(
			code = -200,
			msg = "获取应用上下文失败",
			status = false
		))
		return
	}
	BluetoothNative.startBleScan(filter, false, context, fun(raw: String) {
		callback(parseScanResult(raw))
	})
}

/**
 * A null callback becomes emptyScanCallback; stopping the scan needs no context.
 */
val BLEScan_Stop = fun(callback: ((BluetoothResult) -> Unit)?) {
	val finalCallback = callback ?: emptyScanCallback
	BluetoothNative.stopBleScan(fun(raw: String) {
		finalCallback(parseScanResult(raw))
	})
}

/**
 * Uses the same native scan as BLEScan_Start, with an empty filter and the flag true, and reads
 * replies the same way.
 */
fun BLEScan_Dist(callback: (BluetoothResult) -> Unit) {
	val context = getAppContext()
	if (context == null) {
		callback(BluetoothResult(
			code = -200,
			msg = "获取应用上下文失败",
			status = false
		))
		return
	}
	BluetoothNative.startBleScan("", true, context, fun(raw: String) {
		callback(parseScanResult(raw))
	})
}

// The native wrapper is cached on the JS callback so the same callback always maps to one function
fun hasPermissionByJs(callback: UTSCallback) {
	// The cast restores the Kotlin function type of the cached wrapper, which forwards each result
	// to callback.invoke.
	hasPermission((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun isSupportByJs(callback: UTSCallback) {
	isSupport((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun isOpenByJs(callback: UTSCallback) {
	isOpen((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

/**
 * A null JS callback is passed through as null, so openBT falls back to emptyCallback.
 */
fun openBTByJs(callback: UTSCallback?) {
	openBT(if (callback != null) {
		(if (callback.fnJS != null) {
			callback.fnJS
		} else {
			callback.fnJS = fun(result: BluetoothResult) {
				callback.invoke(result)
			}
			callback.fnJS
		}) as (res: BluetoothResult) -> Unit
	} else {
		null
	})
}

fun closeBTByJs(callback: UTSCallback?) {
	closeBT(if (callback != null) {
		(if (callback.fnJS != null) {
			callback.fnJS
		} else {
			callback.fnJS = fun(result: BluetoothResult) {
				callback.invoke(result)
			}
			callback.fnJS
		}) as (res: BluetoothResult) -> Unit
	} else {
		null
	})
}

fun listBondedBTByJs(callback: UTSCallback) {
	listBondedBT((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun listBTByJs(callback: UTSCallback) {
	listBT((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun stopSearchByJs(callback: UTSCallback?) {
	stopSearch(if (callback != null) {
		(if (callback.fnJS != null) {
			callback.fnJS
		} else {
			callback.fnJS = fun(result: BluetoothResult) {
				callback.invoke(result)
			}
			callback.fnJS
		}) as (res: BluetoothResult) -> Unit
	} else {
		null
	})
}

/**
 * Copies the JSON options into a typed BluetoothAddressOptions before the call.
 */
fun findBTByJs(options: BluetoothAddressOptionsJSONObject, callback: UTSCallback) {
	findBT(BluetoothAddressOptions(btAddress = options.btAddress), (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun pairBTByJs(options: BluetoothAddressOptionsJSONObject, callback: UTSCallback) {
	pairBT(BluetoothAddressOptions(btAddress = options.btAddress), (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun removeBondByJs(options: BluetoothAddressOptionsJSONObject, callback: UTSCallback) {
	removeBond(BluetoothAddressOptions(btAddress = options.btAddress), (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun connectBTByJs(options: BluetoothConnectOptionsJSONObject, callback: UTSCallback) {
	// isSafety is copied as given, so a missing value still reaches the default of true in
	// connectBT.
	connectBT(BluetoothConnectOptions(btAddress = options.btAddress, isSafety = options.isSafety), (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun connectStatusByJs(callback: UTSCallback) {
	connectStatus((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun breakBTByJs(callback: UTSCallback) {
	breakBT((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun sendMsgByJs(options: BluetoothCommandOptionsJSONObject, callback: UTSCallback) {
	sendMsg(BluetoothCommandOptions(cmd = options.cmd), (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun sendFileByJs(options: BluetoothFileOptionsJSONObject, callback: UTSCallback) {
	sendFile(BluetoothFileOptions(filePath = options.filePath), (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

/**
 * Only forwards the filters; there is no callback, so the caller gets no report on whether they
 * were applied.
 */
fun BLEScan_SetFilterByJs(options: BluetoothScanFilterOptionsJSONObject) {
	BLEScan_SetFilter(BluetoothScanFilterOptions(filters = options.filters))
}

fun BLEScan_StartByJs(filter: String, callback: UTSCallback) {
	BLEScan_Start(filter, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

fun BLEScan_DistByJs(callback: UTSCallback) {
	BLEScan_Dist((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: BluetoothResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (res: BluetoothResult) -> Unit)
}

/**
 * Passes null through so BLEScan_Stop falls back to emptyScanCallback.
 */
fun BLEScan_StopByJs(callback: UTSCallback?) {
	BLEScan_Stop(if (callback != null) {
		(if (callback.fnJS != null) {
			callback.fnJS
		} else {
			callback.fnJS = fun(result: BluetoothResult) {
				callback.invoke(result)
			}
			callback.fnJS
		}) as (res: BluetoothResult) -> Unit
	} else {
		null
	})
}
