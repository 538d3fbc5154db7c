/*
 * The same three handlers as UTSCallback fields on a JSON object, the form passed to
 * getNetworkTypeByJs.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetNetworkTypeOptionsJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
