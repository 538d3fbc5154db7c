/*
 * Builds one USB device shaped like a CDC-ACM serial adapter and registers it with Robolectric's
 * UsbManager shadow, with or without permission already granted. The device has one configuration
 * holding a communication interface and a data interface.
 */
package uts.sdk.modules.host

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf

/**
 * The host's USB serial adapter (CDC-ACM): a communication interface, and a data interface with
 * 8-byte bulk endpoints.
 */
object SerialAdapter {
    fun attach(manager: UsbManager, permission: Boolean): UsbDevice {
        val comm = UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        // The data interface has a bulk IN endpoint (0x81, direction bit set) and a bulk OUT
        // endpoint (0x02), each with 8-byte packets.
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0)
        ))
        val configuration = UsbConfiguration(1, "serial", 0, 50)
        configuration.setInterfaces(arrayOf(comm, data))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0,
            "maker", "serial", "1.0", arrayOf(configuration), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        // permission decides whether hasPermission reports true for this device.
        shadowOf(manager).addOrUpdateUsbDevice(device, permission)
        return device
    }
}
