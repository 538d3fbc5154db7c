package uts.sdk.modules.DCloudUniGetNetworkType

import android.net.ConnectivityManager
import android.net.Network

import io.dcloud.uts.Map

/**
 * The system callback behind onNetworkStatusChange: on each change every stored listener gets
 * whether a network is connected and the type of the active one.
 */
class UniNetworkCallback(
	private val connectManager: ConnectivityManager,
	private val callbacks: Map<Number, (res: OnNetworkStatusChangeCallbackResult) -> Unit>
) : ConnectivityManager.NetworkCallback() {

	override fun onAvailable(network: Network) {
		notifyListeners()
	}

	override fun onLost(network: Network) {
		notifyListeners()
	}

	fun unregister() {
		connectManager.unregisterNetworkCallback(this)
	}

	private fun notifyListeners() {
		val networkInfo = connectManager.activeNetworkInfo
		val result = OnNetworkStatusChangeCallbackResult(networkInfo?.isConnected == true, getRealNetworkType(networkInfo))
		callbacks.forEach(fun (callback, _, _) {
			callback(result)
		})
	}
}
