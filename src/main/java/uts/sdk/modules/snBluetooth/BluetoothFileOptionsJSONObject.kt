/*
 * JSON-object form of the file options; filePath throws if read before assignment.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.UTSJSONObject

open class BluetoothFileOptionsJSONObject : UTSJSONObject() {
    open lateinit var filePath: String
}
