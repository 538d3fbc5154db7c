package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * networkType is "wifi", "2g" to "5g", "unknown" or "none".
 */
open class GetNetworkTypeSuccess (
	@JsonNotNull
	open var networkType: String
) : UTSObject()
