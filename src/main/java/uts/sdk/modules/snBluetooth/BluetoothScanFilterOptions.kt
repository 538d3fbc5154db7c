/*
 * Holds the required list of scan filters as a UTS array of BluetoothScanFilter.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BluetoothScanFilterOptions (
    @JsonNotNull
    open var filters: UTSArray<BluetoothScanFilter>,
) : UTSObject()
