/*
 * One scan filter that pairs a required type string with a required prefix string.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothScanFilter (
    @JsonNotNull
    open var type: String,
    @JsonNotNull
    open var prefix: String,
) : UTSObject()
