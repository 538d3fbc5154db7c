/*
 * The result of a network change: whether a network is connected, and the active network's type.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OnNetworkStatusChangeCallbackResult (
	@JsonNotNull
	open var isConnected: Boolean,
	@JsonNotNull
	open var networkType: String
) : UTSObject()
