/*
 * Reports the device's current network type and passes network changes on to registered listeners.
 * getNetworkType reads the active NetworkInfo once and maps it through getRealNetworkType and
 * getRealTypeById to labels such as "wifi" or "4g". onNetworkStatusChange stores each listener in
 * StatusChangeCallbacks under an incrementing numeric id and, when no system callback is held,
 * registers one shared UniNetworkCallback with the ConnectivityManager. offNetworkStatusChange
 * removes listeners, and unregisterNetworkChange drops the system callback once the map is empty.
 * The ByJs functions adapt script-side callbacks onto these.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.telephony.TelephonyManager

import io.dcloud.uniapp.UniError
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

// 网络状态变化回调
var networkCallback: UniNetworkCallback? = null
/**
 * Answers through success and then complete, never through fail: with no activity, or without
 * ACCESS_NETWORK_STATE granted, it reports "none" rather than an error.
 */
val getNetworkType =
	fun (options: GetNetworkTypeOptions?) {
		val connectManager = UTSAndroid.getAppContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val requirePermission = _uA("android.permission.ACCESS_NETWORK_STATE")
		val uniActivity = UTSAndroid.getUniActivity()
		if (uniActivity == null) {
			val success = GetNetworkTypeSuccess("none")
			options?.success?.invoke(success)
			options?.complete?.invoke(success)
			return
		}
		val hasPermission = UTSAndroid.checkSystemPermissionGranted(uniActivity, requirePermission)
		if (!hasPermission) {
			val success = GetNetworkTypeSuccess("none")
			options?.success?.invoke(success)
			options?.complete?.invoke(success)
			return
		}
		// activeNetworkInfo is null when nothing is connected, and getRealNetworkType turns that
		// into "none".
		val networkInfo = connectManager.activeNetworkInfo
		val success = GetNetworkTypeSuccess(getRealNetworkType(networkInfo))
		options?.success?.invoke(success)
		options?.complete?.invoke(success)
	}

/**
 * Last id handed out; it is incremented before use, so the first listener gets id 1, while a call
 * denied for permission returns the current value without creating a new id.
 */
var callbackIndex: Number = 0
// 网络变化监听缓存
var StatusChangeCallbacks = Map<Number, (res: OnNetworkStatusChangeCallbackResult) -> Unit>()

/**
 * Returns the id to pass later to offNetworkStatusChange. Without permission the callback fires
 * once immediately with (false, "unknown"), nothing is stored and no system callback is
 * registered.
 */
val onNetworkStatusChange =
	fun (callback: (res: OnNetworkStatusChangeCallbackResult) -> Unit): Number {
		val uniActivity = UTSAndroid.getUniActivity()!!
		val requirePermission = _uA("android.permission.ACCESS_NETWORK_STATE")
		val hasPermission = UTSAndroid.checkSystemPermissionGranted(uniActivity, requirePermission)
		if (!hasPermission) {
			callback(OnNetworkStatusChangeCallbackResult(false, "unknown"))
			return callbackIndex
		}
		callbackIndex++
		if (networkCallback == null) {
			// Runs only when no shared callback exists, that is for the first listener or the
			// first after a full unregister; the callback is handed StatusChangeCallbacks itself
			// rather than a single listener.
			val connectManager = UTSAndroid.getAppContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			networkCallback = UniNetworkCallback(connectManager, StatusChangeCallbacks)
			// From API 24 the default-network callback follows the network the system uses by
			// default; older versions instead register a request for internet-capable Wi-Fi or
			// cellular networks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				connectManager.registerDefaultNetworkCallback(networkCallback!!)
			} else {
				val networkRequest = NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.build()
								
				connectManager.registerNetworkCallback(networkRequest, networkCallback!!)
			}
		}
		// The id becomes the map key that removal by number uses.
		StatusChangeCallbacks.set(callbackIndex, callback)
		return callbackIndex
	}

/**
 * Accepts null to drop every listener, a number to drop that id, or a function to drop entries
 * whose stored callback equals it; other values are ignored. Each branch then calls
 * unregisterNetworkChange, which tears down the system callback only once no listener remains.
 */
val offNetworkStatusChange =
	fun (callback: Any?) {
		if (callback == null) {
			StatusChangeCallbacks.clear()
			unregisterNetworkChange()
		} else if (UTSAndroid.`typeof`(callback) == "number") {
			StatusChangeCallbacks.delete(callback as Number)
			unregisterNetworkChange()
		} else if (UTSAndroid.`typeof`(callback) == "function") {
			StatusChangeCallbacks.forEach(fun (item, key, map) {
				if (callback == item) {
					StatusChangeCallbacks.delete(key)
					unregisterNetworkChange()
				}
			})
		}
	}

/**
 * A null NetworkInfo means there is no active network and gives "none"; a connection that is
 * neither Wi-Fi nor mobile, such as Ethernet, gives "unknown".
 */
fun getRealNetworkType(networkInfo: NetworkInfo?): String {
	if (networkInfo != null) {
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi"
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return getRealTypeById(networkInfo.getSubtype())
		} else {
			return "unknown"
		}
	}
	return "none"
}

/**
 * Groups a TelephonyManager subtype by generation: for example, NETWORK_TYPE_HSPAP yields "3g",
 * and IWLAN is counted as "4g" together with LTE. Any subtype not listed, including
 * NETWORK_TYPE_UNKNOWN, yields "unknown".
 */
fun getRealTypeById(subtype: Number): String {
	
	if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_CDMA)
		|| numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EDGE)
		|| numberEquals(subtype, TelephonyManager.NETWORK_TYPE_GPRS)
		|| numberEquals(subtype, TelephonyManager.NETWORK_TYPE_GSM)
		|| numberEquals(subtype, TelephonyManager.NETWORK_TYPE_IDEN)
		|| numberEquals(subtype, TelephonyManager.NETWORK_TYPE_1xRTT)) {
		return "2g"
	} else if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EVDO_0)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EVDO_A)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EVDO_B)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EHRPD)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSDPA)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSUPA)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSPA)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSPAP)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_UMTS)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_TD_SCDMA)) {
		return "3g"
	} else if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_LTE)
			   || numberEquals(subtype, TelephonyManager.NETWORK_TYPE_IWLAN)) {
		return "4g"
	} else if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_NR)) {
		return "5g"
	} else {
		return "unknown"
	}
}

/**
 * Keeps the shared callback while any listener remains; an empty map unregisters it and clears
 * networkCallback, so the next onNetworkStatusChange registers a fresh one.
 */
fun unregisterNetworkChange() {
	if (StatusChangeCallbacks.size() == 0) {
		networkCallback?.unregister()
		networkCallback = null
	}
}

/**
 * Forwards each typed callback to the matching optional script callback and skips any that are
 * absent.
 */
fun getNetworkTypeByJs(options: GetNetworkTypeOptionsJSONObject) {
	return getNetworkType(GetNetworkTypeOptions(fun (res: GetNetworkTypeSuccess) {
		options.success?.invoke(res)
	}, fun (err: UniError) {
		options.fail?.invoke(err)
	}, fun (res: Any) {
		options.complete?.invoke(res)
	}))
}

/**
 * Returns the id issued by onNetworkStatusChange, so script code can remove the listener either by
 * that id or by passing the same UTSCallback.
 */
fun onNetworkStatusChangeByJs(listener: UTSCallback): Number {
	// 复用同一个包装函数，便于之后按函数取消监听
	if (listener.fnJS == null) {
		listener.fnJS = fun (result: OnNetworkStatusChangeCallbackResult) {
			listener.invoke(result)
		}
	}
	return onNetworkStatusChange(listener.fnJS as (result: OnNetworkStatusChangeCallbackResult) -> Unit)
}

/**
 * A plain number or null passes through unchanged, so removing by id, or removing every listener,
 * behaves as it does when called from Kotlin.
 */
fun offNetworkStatusChangeByJs(listener: Any?) {
	// The map holds the wrapper cached on the UTSCallback, so that is what a callback is looked up by.
	return offNetworkStatusChange((listener as? UTSCallback)?.fnJS ?: listener)
}
