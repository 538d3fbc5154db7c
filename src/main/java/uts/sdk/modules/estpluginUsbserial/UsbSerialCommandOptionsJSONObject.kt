/*
 * JSON-backed options form; cmd is lateinit and must be assigned before it is read.
 */
package uts.sdk.modules.estpluginUsbserial

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class UsbSerialCommandOptionsJSONObject constructor () : UTSJSONObject() {
    lateinit var cmd: UTSArray<Number>
}
