/*
 * Carries one required Bluetooth address string as a UTS options object.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothAddressOptions (
    @JsonNotNull
    open var btAddress: String,
) : UTSObject()
