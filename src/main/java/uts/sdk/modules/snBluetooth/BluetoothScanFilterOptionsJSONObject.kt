/*
 * JSON-object form of the scan filter options; filters is lateinit and must be assigned before it
 * is read.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class BluetoothScanFilterOptionsJSONObject : UTSJSONObject() {
    open lateinit var filters: UTSArray<BluetoothScanFilter>
}
