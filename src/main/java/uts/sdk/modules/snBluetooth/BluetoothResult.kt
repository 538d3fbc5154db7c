/*
 * Result object in which every field is nullable and defaults to null, so one result can carry any
 * subset of them, from signal values such as rssi and dist to code, msg, status and a nested
 * device.
 */
package uts.sdk.modules.snBluetooth

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BluetoothResult (
    open var name: String? = null,
    open var address: String? = null,
    open var rssi: Number? = null,
    open var dist: Number? = null,
    open var data: UTSArray<Number>? = null,
    open var code: Number? = null,
    open var msg: String? = null,
    open var status: Boolean? = null,
    open var list: String? = null,
    open var value: UTSArray<Number>? = null,
    open var id: Number? = null,
    open var btAddress: String? = null,
    open var device: BluetoothDeviceInfo? = null,
    open var busy: Boolean? = null,
    open var deviceId: String? = null,
) : UTSObject()
