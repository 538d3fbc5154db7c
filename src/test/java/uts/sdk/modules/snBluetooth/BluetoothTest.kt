/*
 * Tests the Bluetooth plugin's classic and BLE functions on Robolectric's BluetoothAdapter shadow;
 * @Before grants the scan and connect permissions and enables the adapter. Devices come from
 * getRemoteDevice and are shaped through their shadow, and system events are played by sending the
 * broadcasts the plugin listens for. Results arrive as BluetoothResult on JsCallback, and their
 * list fields hold JSON text read with JSONArray. @After releases the native side, clears the BLE
 * filters and idles the main looper, so receivers, scans and filters set in one test are undone
 * before the next.
 */
package uts.sdk.modules.snBluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.host.JsCallback
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val scan = "android.permission.BLUETOOTH_SCAN"
    private val connect = "android.permission.BLUETOOTH_CONNECT"
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: android.app.Activity
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun start() {
        activity = TestHost.start(scan, connect)
        adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun release() {
        // release reports its result through the lambda, which is ignored here.
        BluetoothNative.release(context) {}
        // An empty filter list resets the filters that the BLE scan test sets.
        BLEScan_SetFilterByJs(BluetoothScanFilterOptionsJSONObject().apply { filters = UTSArray() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the adapter's device for this address, with its name, bond state and classic type
     * set on the shadow.
     */
    private fun device(address: String, name: String, bond: Int = BluetoothDevice.BOND_NONE): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(bond)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        return device
    }

    private fun broadcast(action: String, device: BluetoothDevice) {
        // Sends the action with the device in EXTRA_DEVICE, the way found, bond and link events
        // carry it.
        context.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    private fun call(function: (UTSCallback) -> Unit): BluetoothResult {
        val result = JsCallback()
        function(result.callback)
        assertTrue(result.await())
        // Waits for the first call, then returns the latest one.
        return result.last() as BluetoothResult
    }

    private fun JsCallback.result(): BluetoothResult = last() as BluetoothResult

    private fun address(value: String) = BluetoothAddressOptionsJSONObject().apply { btAddress = value }

    @Test
    fun hasPermissionReportsTheMissingOnesOrGranted() {
        shadowOf(context).denyPermissions(scan, connect)
        val denied = call { hasPermissionByJs(it) }
        assertEquals(-200, denied.code)
        assertEquals("缺少蓝牙权限", denied.msg)
        // The list field names the missing permissions in order, scan before connect.
        assertEquals(listOf(scan, connect), JSONArray(denied.list).let { list -> List(list.length()) { list.getString(it) } })

        shadowOf(context).grantPermissions(scan, connect)
        val granted = call { hasPermissionByJs(it) }
        assertEquals(200, granted.code)
        assertEquals(true, granted.status)
    }

    @Test
    fun supportAndOpenStateFollowTheAdapter() {
        assertEquals(true, call { isSupportByJs(it) }.status)
        assertEquals(true, call { isOpenByJs(it) }.status)
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, call { isOpenByJs(it) }.status)
    }

    @Test
    fun openAndCloseAskTheUserThroughTheSystem() {
        assertEquals("蓝牙已开启", call { openBTByJs(it) }.msg)
        assertEquals("请在系统设置中关闭蓝牙", call { closeBTByJs(it) }.msg)
        // With the adapter on, close opens the system Bluetooth settings screen for the user.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(adapter).setEnabled(false)
        assertEquals("蓝牙开启请求已提交", call { openBTByJs(it) }.msg)
        // With the adapter off, open starts the system's ACTION_REQUEST_ENABLE activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        assertEquals("蓝牙已关闭", call { closeBTByJs(it) }.msg)
    }

    @Test
    fun bondedDevicesComeBackAsTheListJson() {
        shadowOf(adapter).setBondedDevices(setOf(device("00:11:22:33:44:55", "printer", BluetoothDevice.BOND_BONDED)))
        val result = call { listBondedBTByJs(it) }
        // Each bonded device becomes one JSON object with address, name, a bond-status text and
        // the device type.
        val entry = JSONArray(result.list).getJSONObject(0)
        assertEquals(200, result.code)
        assertEquals("00:11:22:33:44:55", entry.getString("address"))
        assertEquals("printer", entry.getString("name"))
        assertEquals("已配对", entry.getString("status"))
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, entry.getInt("type"))
    }

    @Test
    fun discoveryReportsStartedFoundAndFinishedUntilStopped() {
        val search = JsCallback()
        listBTByJs(search.callback)
        // listBT starts discovery; the events below are sent only once the adapter reports it
        // running.
        assertTrue(TestHost.idleUntil { adapter.isDiscovering })
        val found = device("00:11:22:33:44:66", "scale")
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        broadcast(BluetoothDevice.ACTION_FOUND, found)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertTrue(search.await(3))
        // Each event gets its own code, in the order of the broadcasts: started 0, found 2,
        // finished 1.
        assertEquals(listOf(0, 2, 1), search.calls.map { (it as BluetoothResult).code })
        // The finished result carries the list of found devices, here the one unbonded scale.
        val entry = JSONArray(search.result().list).getJSONObject(0)
        assertEquals("scale", entry.getString("name"))
        assertEquals("未配对", entry.getString("status"))

        val stop = call { stopSearchByJs(it) }
        assertEquals(true, stop.status)
        assertFalse(adapter.isDiscovering)
        broadcast(BluetoothDevice.ACTION_FOUND, found)
        TestHost.idleUntil(200) { false }
        // After stopSearch, another ACTION_FOUND adds no call, even after 200 ms of idling.
        assertEquals(3, search.calls.size)
    }

    @Test
    fun findPairAndRemoveBondReportTheBondStates() {
        val target = device("00:11:22:33:44:77", "headset")
        val found = call { findBTByJs(address(target.address), it) }
        assertEquals("headset", found.device?.name)
        assertEquals("00:11:22:33:44:77", found.device?.address)
        // An empty address gives code -200.
        assertEquals("-200", call { findBTByJs(address(""), it) }.code.toString())

        // With setCreatedBond(true), the shadow's createBond succeeds, and the wait below sees the
        // bond state become BOND_BONDED once pairBT has called it.
        shadowOf(target).setCreatedBond(true)
        val pair = JsCallback()
        pairBTByJs(address(target.address), pair.callback)
        assertTrue(TestHost.idleUntil { target.bondState == BluetoothDevice.BOND_BONDED })
        // The system reports each step once the device is in it.
        shadowOf(target).setBondState(BluetoothDevice.BOND_BONDING)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target)
        assertTrue(pair.await())
        shadowOf(target).setBondState(BluetoothDevice.BOND_BONDED)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target)
        assertTrue(pair.await(2))
        // Bonding and then bonded produce two calls, in that order.
        assertEquals(listOf("配对中...", "配对成功"), pair.calls.map { (it as BluetoothResult).msg })
        // A device that is already bonded is answered at once, with no bond event.
        assertEquals("已配对", call { pairBTByJs(address(target.address), it) }.msg)

        shadowOf(target).setCreatedBond(true)
        val unpair = JsCallback()
        removeBondByJs(address(target.address), unpair.callback)
        // The wait shows that removeBond dropped the shadow's bond state to BOND_NONE; the
        // broadcast with that state then gives code 200.
        assertTrue(TestHost.idleUntil { target.bondState == BluetoothDevice.BOND_NONE })
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target)
        assertTrue(unpair.await())
        assertEquals("200", unpair.result().code.toString())
        assertEquals("未配对", unpair.result().msg)
        // Removing the bond again is answered at once.
        assertEquals("未配对", call { removeBondByJs(address(target.address), it) }.msg)
    }

    @Test
    fun aSerialSessionCarriesBytesBothWaysUntilItIsBroken() {
        val target = device("00:11:22:33:44:88", "printer")
        val session = JsCallback()
        connectBTByJs(BluetoothConnectOptionsJSONObject().apply { btAddress = target.address }, session.callback)
        assertTrue(session.await())
        assertEquals(true, session.result().status)
        assertEquals(target.address, session.result().btAddress)
        val id = session.result().id
        val status = call { connectStatusByJs(it) }
        assertEquals(true, status.status)
        // connectStatus reports the same session id that connect returned.
        assertEquals(id, status.id)

        // The socket is the device's end of the session.
        val socket = shadowOf(target.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        // Bytes from the device reach the session callback as signed numbers: 1, -1, 127 and -128
        // arrive unchanged.
        socket.inputStreamFeeder.write(byteArrayOf(1, -1, 127, -128))
        assertTrue(session.await(2))
        assertEquals(_uA<Number>(1, -1, 127, -128), session.result().value)

        // Each number is sent as its low byte: 65 stays 65, 255 becomes -1 and 256 becomes 0.
        assertEquals("发送完成", call { sendMsgByJs(BluetoothCommandOptionsJSONObject().apply { cmd = _uA(65, 255, 256) }, it) }.msg)
        val sent = ByteArray(3)
        socket.outputStreamSink.read(sent)
        assertArrayEquals(byteArrayOf(65, -1, 0), sent)

        // A 600-byte file whose values run 0 to 255 and wrap around.
        val file = File(context.filesDir, "label.bin").apply { writeBytes(ByteArray(600) { it.toByte() }) }
        assertEquals("发送完成", call { sendFileByJs(BluetoothFileOptionsJSONObject().apply { filePath = file.absolutePath }, it) }.msg)
        val fileBytes = ByteArray(600)
        // One read returns all 600 bytes, so sendFile wrote the whole file.
        assertEquals(600, socket.outputStreamSink.read(fileBytes))
        assertArrayEquals(file.readBytes(), fileBytes)
        // A file that can't be opened is an error of its own; the session goes on.
        assertEquals(-200, call { sendFileByJs(BluetoothFileOptionsJSONObject().apply { filePath = File(context.filesDir, "missing.bin").absolutePath }, it) }.code)
        assertEquals("发送完成", call { sendMsgByJs(BluetoothCommandOptionsJSONObject().apply { cmd = _uA(0x55) }, it) }.msg)
        // The next byte read is 0x55 itself, so the failed file send wrote nothing to the socket.
        assertEquals(0x55, socket.outputStreamSink.read())

        assertEquals("已断开连接", call { breakBTByJs(it) }.msg)
        // After breakBT the status is false, and a send reports the not-connected message.
        assertEquals(false, call { connectStatusByJs(it) }.status)
        assertEquals("尚未连接或连接断开", call { sendMsgByJs(BluetoothCommandOptionsJSONObject().apply { cmd = _uA(1) }, it) }.msg)
    }

    @Test
    fun bleScanFiltersAdvertisersAndReportsTheirManufacturerData() {
        BLEScan_SetFilterByJs(BluetoothScanFilterOptionsJSONObject().apply {
            // The two filters are name SN- and MAC AA:BB; the third advertiser below matches
            // neither and is dropped.
            filters = _uA(BluetoothScanFilter("name", "SN-"), BluetoothScanFilter("mac", "AA:BB"))
        })
        // Flags, then two manufacturer blocks.
        val advertisement = byteArrayOf(2, 1, 6, 5, -1, 0x59, 0, 1, 2, 3, -1, 10, 11)
        fun advertise(address: String, name: String, rssi: Int) {
            val result = ScanResult(device(address, name), ScanRecord.parseFromBytes(advertisement), rssi, 0)
            // Hands the result straight to the single scan callback that the plugin registered
            // with the shadow scanner.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, result)
        }

        val results = JsCallback()
        BLEScan_StartByJs("", results.callback)
        advertise("11:22:33:44:55:01", "SN-01", -50)
        advertise("AA:BB:CC:00:00:02", "other", -60)
        advertise("11:22:33:44:55:03", "nope", -40)
        assertTrue(results.await(2))
        // Idles 200 more ms so that a report for the third advertiser would have time to arrive.
        TestHost.idleUntil(200) { false }
        assertEquals(listOf("SN-01", "other"), results.calls.map { (it as BluetoothResult).name })
        val first = results.calls.first() as BluetoothResult
        assertEquals(_uA<Number>(0x59, 0, 1, 2, 10, 11), first.data)
        assertEquals(-50, first.rssi)
        // Distance follows RSSI in these cases: -50 gives 1, -60 gives 2, and -80 below gives 3.
        assertEquals(1, first.dist)
        assertEquals(2, results.result().dist)

        val distance = JsCallback()
        BLEScan_DistByJs(distance.callback)
        advertise("11:22:33:44:55:04", "SN-04", -80)
        assertTrue(distance.await())
        assertEquals(3, distance.result().dist)
        // BLEScan_Dist reports only the distance, with no manufacturer data.
        assertNull(distance.result().data)

        assertEquals("已结束扫描", call { BLEScan_StopByJs(it) }.msg)
        // Stopping leaves no active scan on the shadow scanner.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun nativeCallersHearAdapterBondAndLinkEventsUntilRelease() {
        val target = device("00:11:22:33:44:99", "watch")
        call { findBTByJs(address(target.address), it) }
        val events = mutableListOf<BluetoothResult>()
        // Each event arrives as a string that parseResult turns into a BluetoothResult; the first
        // event confirms the registration.
        BluetoothNative.registerBroadcast(context) { events.add(parseResult(it)) }
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(target).setBondState(BluetoothDevice.BOND_BONDED)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target)
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, target)
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, target)
        // A link event for a device other than the one found earlier is not reported, so exactly
        // five events are expected.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:00", "other"))
        assertTrue(TestHost.idleUntil { events.size >= 5 })
        assertEquals(listOf("蓝牙广播已注册", "蓝牙已开启", "配对成功", "与设备已连接", "与设备连接断开"), events.map { it.msg })
        // The disconnect event carries code -300.
        assertEquals(-300, events.last().code)

        // Release ends discovery or a BLE scan, whichever runs, and the receiver.
        val search = JsCallback()
        // Checks release once while a classic discovery runs and once while a BLE scan runs.
        for (start in listOf({ listBTByJs(search.callback) }, { BLEScan_StartByJs("", JsCallback().callback) })) {
            start()
            assertTrue(TestHost.idleUntil { adapter.isDiscovering || shadowOf(adapter.bluetoothLeScanner).activeScans.isNotEmpty() })
            val released = mutableListOf<String>()
            BluetoothNative.release(context) { released.add(it) }
            assertTrue(TestHost.idleUntil { released.isNotEmpty() })
            assertEquals("蓝牙资源已释放", parseResult(released.single()).msg)
            assertFalse(adapter.isDiscovering)
            assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        }
        // Also while listBT's worker still waits to restart a discovery that was running.
        adapter.startDiscovery()
        // Discovery is already running, so listBT's worker waits to restart it, and release comes
        // before that restart.
        listBTByJs(search.callback)
        BluetoothNative.release(context) {}
        // Discovery must not come back within 1.2 seconds, so the worker's pending restart was
        // dropped.
        assertFalse(TestHost.idleUntil(1200) { adapter.isDiscovering })
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, target)
        TestHost.idleUntil(200) { false }
        // After release the receiver is gone: these broadcasts add no native events and no listBT
        // results.
        assertEquals(5, events.size)
        assertEquals(0, search.calls.size)
    }
}
