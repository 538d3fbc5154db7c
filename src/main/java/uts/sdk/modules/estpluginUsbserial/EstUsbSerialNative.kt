/*
 * Keeps at most one open port in module state, guarded by lock. open finds the first interface
 * with bulk IN and OUT endpoints, checks permission, claims the interface, sets the line coding
 * and starts a daemon reader thread. send and rebindCallback use the stored state, and close
 * clears it. requestUsbPermission must succeed before open can; it answers through a one-shot
 * broadcast. A single receiver sends attach and detach events to whichever callback registered
 * last. Every entry point that takes a context stores its application context for hasPermission.
 */
package uts.sdk.modules.estpluginUsbserial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.nio.ByteBuffer

/**
 * One USB serial (CDC-ACM) port through Android's USB host API. Every result is a UTSJSONObject
 * with status, code and msg; code 0 is success. Received data reaches the open callback on the main
 * thread, with the bytes (0..255) under data.
 */
object EstUsbSerialNative {
    /**
     * Values for the code field. Each failure has its own number from 101 up; 107 is only the
     * answer to a refused permission request.
     */
    private const val CODE_OK = 0
    private const val CODE_NO_MANAGER = 101
    private const val CODE_NO_DEVICE = 102
    private const val CODE_NO_PERMISSION = 103
    private const val CODE_OPEN_FAILED = 104
    private const val CODE_NOT_OPEN = 105
    private const val CODE_SEND_FAILED = 106
    private const val CODE_PERMISSION_DENIED = 107

    // CDC-ACM class request that sets baud rate, stop bits, parity and data bits.
    private const val SET_LINE_CODING = 0x20
    /**
     * bmRequestType for a host-to-device class request addressed to an interface.
     */
    private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
    /**
     * Used both for the bulk write in send and for the SET_LINE_CODING control transfer.
     */
    private const val WRITE_TIMEOUT_MS = 1000

    /**
     * Data chunks are posted here so the callback runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    @Volatile private var appContext: Context? = null
    /**
     * Not null means a port is open. The reader compares it by identity to notice a close or a
     * later open.
     */
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var dataCallback: ((Any) -> Unit)? = null
    /**
     * Written and read only under lock, together with connection.
     */
    private var dataInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null
    private var readRequest: UsbRequest? = null

    private var attachReceiver: BroadcastReceiver? = null
    /**
     * Replaced on every registerReceiver call, even when the receiver already exists, so the
     * latest caller gets the events.
     */
    @Volatile private var attachCallback: ((Any) -> Unit)? = null

    /**
     * Data interface of a serial device: the first interface with a bulk IN and a bulk OUT endpoint.
     */
    private class SerialPort(val device: UsbDevice, val dataInterface: UsbInterface, val inEndpoint: UsbEndpoint, val outEndpoint: UsbEndpoint)

    @JvmStatic
    fun hasPermission(): Boolean {
        /**
         * When no call has stored a context yet, the app context from UTSAndroid is used. No
         * context, no port or no manager all give false.
         */
        val context = appContext ?: UTSAndroid.getAppContext() ?: return false
        val port = findPort(context) ?: return false
        return usbManager(context)?.hasPermission(port.device) == true
    }

    @JvmStatic
    fun hasUsbDevice(context: Context): UTSJSONObject {
        remember(context)
        if (usbManager(context) == null) return result(false, CODE_NO_MANAGER, "获取USB管理器失败")
        // Status true only means a device with bulk IN and OUT endpoints is present; permission is
        // not checked.
        return if (findPort(context) != null) result(true, CODE_OK, "已连接USB设备") else result(false, CODE_NO_DEVICE, "未找到USB设备")
    }

    @JvmStatic
    fun registerReceiver(context: Context, callback: (Any) -> Unit) {
        remember(context)
        // Set before the lock and before the early return, so a second call only swaps the
        // callback.
        attachCallback = callback
        synchronized(lock) {
            if (attachReceiver != null) return
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    val attached = intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED
                    // Code is 0 for both events; status is true for attached and false for
                    // detached.
                    attachCallback?.invoke(result(attached, CODE_OK, if (attached) "USB设备已连接" else "USB设备已断开"))
                }
            }
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            register(context.applicationContext, receiver, filter)
            attachReceiver = receiver
        }
    }

    @JvmStatic
    fun requestUsbPermission(context: Context, callback: (Any) -> Unit) {
        remember(context)
        // Each failure, and a permission already held, answers at once without asking the user.
        val manager = usbManager(context) ?: return callback(result(false, CODE_NO_MANAGER, "获取USB管理器失败"))
        val port = findPort(context) ?: return callback(result(false, CODE_NO_DEVICE, "未找到USB设备"))
        if (manager.hasPermission(port.device)) return callback(result(true, CODE_OK, "已获得USB权限"))
        val appContext = context.applicationContext
        // Built from the package name so that the action belongs to this app.
        val action = appContext.packageName + ".USB_PERMISSION"
        // The system answers through this broadcast once the user has chosen.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // The receiver removes itself on the first answer, so each request is answered
                // once.
                appContext.unregisterReceiver(this)
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                callback(if (granted) result(true, CODE_OK, "已获得USB权限") else result(false, CODE_PERMISSION_DENIED, "用户拒绝USB权限"))
            }
        }
        register(appContext, receiver, IntentFilter(action))
        // Mutable, so that the system can add the answer to the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // The explicit package keeps the broadcast inside this app.
        val pendingIntent = PendingIntent.getBroadcast(appContext, 0, Intent(action).setPackage(appContext.packageName), flags)
        manager.requestPermission(port.device, pendingIntent)
    }

    @JvmStatic
    fun open(context: Context, baud: Int, callback: (Any) -> Unit) {
        remember(context)
        val manager = usbManager(context) ?: return callback(result(false, CODE_NO_MANAGER, "获取USB管理器失败"))
        val port = findPort(context) ?: return callback(result(false, CODE_NO_DEVICE, "未找到USB设备"))
        if (!manager.hasPermission(port.device)) return callback(result(false, CODE_NO_PERMISSION, "没有USB权限"))
        // Checks run in order: manager, device, permission, then opening. The first one that fails
        // decides the code.
        val newConnection = manager.openDevice(port.device) ?: return callback(result(false, CODE_OPEN_FAILED, "打开USB设备失败"))
        // force true lets the claim take the interface from a kernel driver. On failure the
        // connection is closed before returning.
        if (!newConnection.claimInterface(port.dataInterface, true)) {
            newConnection.close()
            return callback(result(false, CODE_OPEN_FAILED, "打开USB设备失败"))
        }
        // A negative value means the transfer failed. The interface and connection are released in
        // the reverse order they were acquired.
        if (setLineCoding(newConnection, controlInterfaceId(port.device), baud) < 0) {
            newConnection.releaseInterface(port.dataInterface)
            newConnection.close()
            return callback(result(false, CODE_OPEN_FAILED, "设置波特率失败"))
        }
        // One request on the IN endpoint is reused for every read.
        val request = UsbRequest()
        request.initialize(newConnection, port.inEndpoint)
        // The state is stored before success is reported, so send works as soon as the callback
        // has run.
        synchronized(lock) {
            connection = newConnection
            dataInterface = port.dataInterface
            outEndpoint = port.outEndpoint
            readRequest = request
            dataCallback = callback
        }
        callback(result(true, CODE_OK, "打开成功"))
        // The reader starts after the success answer. Its first chunk is posted to the main
        // thread, so it can only reach the callback after that answer.
        startReader(newConnection, request, port.inEndpoint.maxPacketSize)
    }

    @JvmStatic
    fun isOpen(): Boolean = connection != null

    @JvmStatic
    fun close() {
        val oldConnection: UsbDeviceConnection
        val oldInterface: UsbInterface?
        val oldRequest: UsbRequest?
        synchronized(lock) {
            // Returns with nothing done when no port is open. Clearing connection first stops the
            // reader loop and drops posts already queued.
            oldConnection = connection ?: return
            oldInterface = dataInterface
            oldRequest = readRequest
            connection = null
            dataInterface = null
            outEndpoint = null
            readRequest = null
            dataCallback = null
        }
        // Cancelling and closing the request ends the reader's wait.
        oldRequest?.cancel()
        oldRequest?.close()
        // Release and close run outside the lock, on the values taken while holding it.
        if (oldInterface != null) oldConnection.releaseInterface(oldInterface)
        oldConnection.close()
    }

    @JvmStatic
    fun send(cmd: UTSArray<Number>): UTSJSONObject {
        val currentConnection: UsbDeviceConnection
        val endpoint: UsbEndpoint
        synchronized(lock) {
            // Both values are read under lock; the transfer runs outside it.
            currentConnection = connection ?: return result(false, CODE_NOT_OPEN, "串口未打开")
            endpoint = outEndpoint ?: return result(false, CODE_NOT_OPEN, "串口未打开")
        }
        // Only the low 8 bits of each number are sent, so 255 and -1 are both 0xFF.
        val bytes = ByteArray(cmd.size) { index -> (cmd[index].toInt() and 0xFF).toByte() }
        val written = currentConnection.bulkTransfer(endpoint, bytes, bytes.size, WRITE_TIMEOUT_MS)
        // Any count of zero or more is reported as success.
        return if (written < 0) result(false, CODE_SEND_FAILED, "发送失败") else result(true, CODE_OK, "发送成功")
    }

    @JvmStatic
    fun rebindCallback(callback: (Any) -> Unit): UTSJSONObject {
        synchronized(lock) {
            if (connection == null) return result(false, CODE_NOT_OPEN, "串口未打开")
            // Only the data callback changes. Posted chunks read dataCallback when they run, so
            // chunks already queued go to the new callback.
            dataCallback = callback
        }
        return result(true, CODE_OK, "回调已更新")
    }

    private fun startReader(readConnection: UsbDeviceConnection, request: UsbRequest, packetSize: Int) {
        val thread = Thread({
            // When the endpoint reports a packet size of 0 or less, 64 bytes are used.
            val buffer = ByteBuffer.allocate(if (packetSize > 0) packetSize else 64)
            // Each completed request is one chunk; the loop ends when the port is closed, also when
            // closing makes the wait fail.
            try {
                // The loop also stops when a later open replaces the connection, because the
                // identity no longer matches.
                while (connection === readConnection) {
                    buffer.clear()
                    if (!request.queue(buffer)) break
                    // requestWait returns the request that completed. Any other request, or a port
                    // closed during the wait, ends the loop.
                    if (readConnection.requestWait() !== request || connection !== readConnection) break
                    // After a read, position is the byte count; a 3-byte packet gives 3. Empty
                    // completions are skipped.
                    val length = buffer.position()
                    if (length <= 0) continue
                    val data = UTSArray<Number>()
                    for (index in 0 until length) {
                        // Signed bytes become 0..255, so byte -1 becomes 255.
                        data.add(buffer.get(index).toInt() and 0xFF)
                    }
                    val chunk = _uO("status" to true, "code" to CODE_OK, "msg" to "收到数据", "data" to data)
                    mainHandler.post {
                        // The check is repeated when the chunk is delivered, so a chunk read just
                        // before close is dropped.
                        if (connection === readConnection) dataCallback?.invoke(chunk)
                    }
                }
            } catch (_: Exception) {
            }
        }, "est-usb-serial-reader")
        // A daemon thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * SET_LINE_CODING: the baud rate as 4 little-endian bytes, then 1 stop bit, no parity and 8
     * data bits.
     */
    private fun setLineCoding(target: UsbDeviceConnection, interfaceId: Int, baud: Int): Int {
        // For example, 9600 (0x2580) gives 0x80, 0x25, 0, 0 and 115200 (0x1C200) gives 0x00, 0xC2,
        // 0x01, 0x00. The trailing 0, 0, 8 are stop bits, parity and data bits.
        val coding = byteArrayOf(
            (baud and 0xFF).toByte(),
            (baud shr 8 and 0xFF).toByte(),
            (baud shr 16 and 0xFF).toByte(),
            (baud shr 24 and 0xFF).toByte(),
            0, 0, 8
        )
        // wValue is 0; wIndex carries the interface number.
        return target.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, interfaceId, coding, coding.size, WRITE_TIMEOUT_MS)
    }

    /**
     * The CDC communication interface takes the class requests; without one, interface 0 does.
     */
    private fun controlInterfaceId(device: UsbDevice): Int {
        for (index in 0 until device.interfaceCount) {
            val candidate = device.getInterface(index)
            // The first interface of the communication class wins.
            if (candidate.interfaceClass == UsbConstants.USB_CLASS_COMM) return candidate.id
        }
        return 0
    }

    /**
     * Returns the first device in deviceList order with an interface that has both bulk
     * directions. Interrupt and control endpoints are skipped.
     */
    private fun findPort(context: Context): SerialPort? {
        val manager = usbManager(context) ?: return null
        for (device in manager.deviceList.values) {
            for (index in 0 until device.interfaceCount) {
                val candidate = device.getInterface(index)
                var inEndpoint: UsbEndpoint? = null
                var outEndpoint: UsbEndpoint? = null
                for (endpointIndex in 0 until candidate.endpointCount) {
                    val endpoint = candidate.getEndpoint(endpointIndex)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    // Any direction other than IN counts as OUT. With several bulk endpoints in
                    // one direction, the last one found is kept.
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) inEndpoint = endpoint else outEndpoint = endpoint
                }
                if (inEndpoint != null && outEndpoint != null) return SerialPort(device, candidate, inEndpoint, outEndpoint)
            }
        }
        return null
    }

    /**
     * Gives null when the service is missing or is not a UsbManager.
     */
    private fun usbManager(context: Context): UsbManager? = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    private fun remember(context: Context) {
        // The application context is stored rather than the caller's, so no activity is held.
        appContext = context.applicationContext
    }

    private fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // From Android 13 an export flag is passed. Not exported means other apps cannot send to
        // these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    private fun result(status: Boolean, code: Int, msg: String): UTSJSONObject {
        // The shape of every answer: status, code and msg.
        return _uO("status" to status, "code" to code, "msg" to msg)
    }
}
