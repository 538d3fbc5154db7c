/*
 * Wraps one required file path string in a UTS object.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothFileOptions (
    @JsonNotNull
    open var filePath: String,
) : UTSObject()
