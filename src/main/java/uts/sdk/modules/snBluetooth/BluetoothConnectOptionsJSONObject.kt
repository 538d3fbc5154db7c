/*
 * JSON-object form of the connect options; btAddress is lateinit, while isSafety may stay null.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.UTSJSONObject

open class BluetoothConnectOptionsJSONObject : UTSJSONObject() {
    open lateinit var btAddress: String

    open var isSafety: Boolean? = null
}
