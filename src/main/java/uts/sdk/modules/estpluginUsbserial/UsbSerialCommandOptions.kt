/*
 * Typed options whose non-null cmd array holds the command numbers that sendMsg transmits.
 */
package uts.sdk.modules.estpluginUsbserial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class UsbSerialCommandOptions constructor (
    // 发送的指令数组
    @JsonNotNull
    var cmd: UTSArray<Number>
) : UTSObject()
