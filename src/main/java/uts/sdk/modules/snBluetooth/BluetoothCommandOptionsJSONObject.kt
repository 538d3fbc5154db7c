/*
 * JSON-object form of the command options; reading cmd before it is assigned throws.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class BluetoothCommandOptionsJSONObject : UTSJSONObject() {
    open lateinit var cmd: UTSArray<Number>
}
