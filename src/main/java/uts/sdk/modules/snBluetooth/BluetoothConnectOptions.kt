/*
 * Connect options: a required address plus an optional isSafety flag that defaults to null.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothConnectOptions (
    @JsonNotNull
    open var btAddress: String,
    open var isSafety: Boolean? = null,
) : UTSObject()
