/*
 * JSON-object form of the address options; btAddress is lateinit, so reading it before assignment
 * throws.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.UTSJSONObject

open class BluetoothAddressOptionsJSONObject : UTSJSONObject() {
    open lateinit var btAddress: String
}
