/*
 * Typed options for a network-type request: success, fail and complete handlers, all null by
 * default.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSObject

open class GetNetworkTypeOptions (
	open var success: ((res: GetNetworkTypeSuccess) -> Unit)? = null,
	open var fail: ((res: UniError) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
