/*
 * Describes one Bluetooth device: address, status and numeric type are marked @JsonNotNull, while
 * name and alias may be null.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothDeviceInfo (
    @JsonNotNull
    open var address: String,
    open var name: String? = null,
    open var alias: String? = null,
    @JsonNotNull
    open var status: String,
    @JsonNotNull
    open var type: Number,
) : UTSObject()
