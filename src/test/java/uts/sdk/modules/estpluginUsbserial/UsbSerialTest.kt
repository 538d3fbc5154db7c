/*
 * Tests the USB serial plugin against Robolectric's UsbManager. SerialAdapter supplies a CDC-ACM
 * device, and DeviceSideUsbManager keeps the connection the plugin opens, so a test can read what
 * was written and feed bytes back through that connection's shadow. Results are UTSJSONObject
 * values checked by code and status: 102 with no device, 103 without permission, 105 on a closed
 * port, 106 on a failed write and 107 on a denied permission. Permission answers are delivered by
 * sending the app's own pending broadcast. @After closes the port.
 */
package uts.sdk.modules.estpluginUsbserial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import uts.sdk.modules.host.JsCallback
import uts.sdk.modules.host.SerialAdapter
import uts.sdk.modules.host.TestHost

/**
 * The device end of the connection the plugin opens.
 */
@Implements(UsbManager::class)
class DeviceSideUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        /**
         * Held in the companion, so it outlives each test instance; deviceSide() throws if nothing
         * has been opened yet.
         */
        var opened: UsbDeviceConnection? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSideUsbManager::class])
class UsbSerialTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    @After
    fun closePort() {
        closeByJs()
    }

    /**
     * permission decides whether the shadow manager already reports permission for the new device.
     */
    private fun attachDevice(permission: Boolean): UsbDevice = SerialAdapter.attach(manager, permission)

    /**
     * The shadow of the most recently opened connection, which is the device's end of the port.
     */
    private fun deviceSide() = shadowOf(DeviceSideUsbManager.opened!!)

    private fun call(function: (io.dcloud.uts.UTSCallback) -> Unit): UTSJSONObject {
        val result = JsCallback()
        function(result.callback)
        // Waits for the first call, then returns the latest one.
        assertTrue(result.await())
        return result.last() as UTSJSONObject
    }

    /**
     * Reads the result right after the call without waiting, so isOpenByJs must answer
     * synchronously; otherwise last() is null and the cast fails.
     */
    private fun isOpen(): Boolean = JsCallback().also { isOpenByJs(it.callback) }.last() as Boolean

    private fun send(vararg bytes: Number): UTSJSONObject {
        val options = UsbSerialCommandOptionsJSONObject()
        // The bytes travel as a UTS array of numbers, as a JS caller passes them.
        options.cmd = _uA(*bytes)
        return call { sendMsgByJs(options, it) }
    }

    @Test
    fun withoutADeviceEveryJobReportsItsError() {
        TestHost.start()
        // With no device, the device check, the permission request and open all give code 102.
        assertEquals(102, call { hasUsbDeviceByJs(it) }.getNumber("code"))
        assertEquals(false, call { hasPermissionByJs(it) }.getBoolean("status"))
        assertEquals(102, call { requestPermissionByJs(it) }.getNumber("code"))
        assertEquals(102, call { openByJs(9600, it) }.getNumber("code"))
        assertEquals(false, isOpen())
        // Sending on a port that was never opened gives status false and code 105.
        val notOpen = send(1)
        assertEquals(false, notOpen.getBoolean("status"))
        assertEquals(105, notOpen.getNumber("code"))
    }

    @Test
    fun aDeviceWithoutPermissionIsFoundButNotOpenedUntilTheUserGrantsIt() {
        TestHost.start()
        val device = attachDevice(permission = false)
        assertEquals(true, call { hasUsbDeviceByJs(it) }.getBoolean("status"))
        assertEquals(false, call { hasPermissionByJs(it) }.getBoolean("status"))
        // The device is found but lacks permission, so open gives 103.
        assertEquals(103, call { openByJs(9600, it) }.getNumber("code"))

        val answer = JsCallback()
        requestPermissionByJs(answer.callback)
        // The system hands the user's choice back through the app's pending intent.
        shadowOf(manager).addOrUpdateUsbDevice(device, true)
        // FLAG_NO_CREATE returns only an intent already registered for the package name plus
        // .USB_PERMISSION, so this finds the one requestPermissionByJs created, and it is null if
        // none was.
        val pending = PendingIntent.getBroadcast(context, 0, Intent(context.packageName + ".USB_PERMISSION").setPackage(context.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // The fill-in intent carries the user's answer in EXTRA_PERMISSION_GRANTED.
        pending.send(context, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(answer.await())
        assertEquals(true, (answer.last() as UTSJSONObject).getBoolean("status"))
        assertEquals(true, call { hasPermissionByJs(it) }.getBoolean("status"))
    }

    @Test
    fun aDeniedPermissionIsReported() {
        TestHost.start()
        attachDevice(permission = false)
        val answer = JsCallback()
        requestPermissionByJs(answer.callback)
        val pending = PendingIntent.getBroadcast(context, 0, Intent(context.packageName + ".USB_PERMISSION").setPackage(context.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        pending.send(context, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertTrue(answer.await())
        // A false answer is reported as code 107.
        assertEquals(107, (answer.last() as UTSJSONObject).getNumber("code"))
    }

    @Test
    fun openSendReceiveRebindAndClose() {
        TestHost.start()
        attachDevice(permission = true)
        // The page's first USB call: the object knows only the runtime's app context.
        assertEquals(true, call { hasPermissionByJs(it) }.getBoolean("status"))
        val received = JsCallback()
        // This callback serves twice: first the open result with code 0, then each block of
        // received data.
        openByJs(9600, received.callback)
        assertTrue(received.await())
        assertEquals(0, (received.last() as UTSJSONObject).getNumber("code"))
        assertEquals(true, isOpen())

        // Each number is cut to its low byte: 1 stays 1, 255 and -1 both become 0xFF (-1 as a
        // signed byte), and 256 becomes 0.
        assertEquals(true, send(1, 255, -1, 256).getBoolean("status"))
        val written = ByteArray(4)
        deviceSide().readOutgoingData(written)
        assertArrayEquals(byteArrayOf(1, -1, -1, 0), written)

        // Eight bytes fit one 8-byte bulk packet; -128 comes back as 128, so received bytes are
        // reported unsigned.
        deviceSide().writeIncomingData(byteArrayOf(1, 2, 3, 4, 5, 6, 7, -128))
        // await(2) waits for the data report that follows the open result.
        assertTrue(received.await(2))
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 128), (received.last() as UTSJSONObject)["data"])

        // A second open keeps the port and moves the data to the new callback.
        val rebound = JsCallback()
        openByJs(115200, rebound.callback)
        assertTrue(rebound.await())
        deviceSide().writeIncomingData(ByteArray(8) { 9 })
        assertTrue(rebound.await(2))
        assertEquals(UTSArray.fromNative(Array<Number>(8) { 9 }), (rebound.last() as UTSJSONObject)["data"])
        // The first callback still holds only its two calls, so the new data went only to the
        // rebound one.
        assertEquals(2, received.calls.size)

        // The device end takes one more byte, then goes away: the next write fails.
        assertEquals(true, send(7).getBoolean("status"))
        // Drains the pending byte on its own thread and joins it before the next send, which then
        // fails with 106.
        Thread { deviceSide().readOutgoingData(ByteArray(1)) }.apply { start() }.join()
        val failed = send(8)
        assertEquals(false, failed.getBoolean("status"))
        assertEquals(106, failed.getNumber("code"))

        closeByJs()
        // After close the port reports not open, and sending gives 105 again.
        assertEquals(false, isOpen())
        assertEquals(105, send(1).getNumber("code"))
    }

    @Test
    fun attachAndDetachReachTheReceiverCallback() {
        TestHost.start()
        val events = JsCallback()
        registerReceiverByJs(events.callback)
        // The attach and detach broadcasts reach the registered callback as status true and then
        // status false.
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertTrue(events.await())
        assertEquals(true, (events.last() as UTSJSONObject).getBoolean("status"))
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertTrue(events.await(2))
        assertEquals(false, (events.last() as UTSJSONObject).getBoolean("status"))
    }
}
