/*
 * Exposes Android Bluetooth to a script layer through static functions that answer with JSON
 * strings posted to the main thread. These cover permission checks, switching the adapter on and
 * off, classic discovery, pairing, one RFCOMM serial session with reading and writing, and BLE
 * scanning. Every blocking step runs on its own daemon thread, and fields changed together are
 * guarded by stateLock. Three counters act as generation tokens for connection sessions, classic
 * discovery and BLE scans; bumping one makes older workers and queued callbacks discard their
 * results. One broadcast receiver, registered lazily on the application context, feeds discovery,
 * bond and link events to the stored search, bond and event callbacks until release tears
 * everything down.
 */
package uts.sdk.modules.snBluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object BluetoothNative {
  /**
   * Result codes written under "code"; CODE_DISCONNECTED marks a session lost after it was
   * established, which is kept apart from a failed connect attempt.
   */
  private const val CODE_OK = 200
  private const val CODE_ERROR = -200
  private const val CODE_DISCONNECTED = -300
  /**
   * Fallback request code used by requestPermissions when the caller passes a negative number.
   */
  private const val REQUEST_PERMISSION_DEFAULT = 18
  /**
   * Bond labels written into the device JSON "status" and into pairing replies; deviceJson uses
   * NOT_BONDED whenever the state is not bonded or cannot be read.
   */
  private const val BONDED = "已配对"
  private const val NOT_BONDED = "未配对"
  /**
   * Service UUID passed to both the secure and the insecure RFCOMM socket factories in
   * connectAndRead.
   */
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  /**
   * All callbacks run through this handler, so script code is always called on the main thread
   * whichever worker produced the result.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Guards the socket handoff, the receiver registration, discoveredDevices, the bond callback and
   * the BLE scanner fields; outputLock separately serializes writes so a file and a message never
   * interleave on the stream.
   */
  private val stateLock = Any()
  private val outputLock = Any()
  /**
   * Session token: each connectBT and each disconnectSession increments it, and workers compare
   * their captured value before touching state or posting results.
   */
  private val generation = AtomicLong(0)
  private val discoveryGeneration = AtomicLong(0)
  private val bleGeneration = AtomicLong(0)
  /**
   * Incremented per connect attempt and echoed as "id" in connection and read payloads so callers
   * can tell attempts apart.
   */
  private val connectionId = AtomicInteger(0)
  /**
   * Keyed by address, so repeated ACTION_FOUND broadcasts for one device replace its entry while
   * it keeps its first-seen position in the list.
   */
  private val discoveredDevices = LinkedHashMap<String, JSONObject>()

  private var receiver: BroadcastReceiver? = null
  private var receiverContext: Context? = null
  /**
   * socket is the established session; pendingSocket holds a socket while connect() blocks, so
   * disconnectSession can close it and abort the attempt.
   */
  @Volatile private var socket: BluetoothSocket? = null
  @Volatile private var pendingSocket: BluetoothSocket? = null

  /**
   * connecting is true from connectBT until the attempt succeeds or fails; reading becomes true
   * only once socket is set, and sendMsg and sendFile refuse to write without it.
   */
  @Volatile private var connecting = false
  @Volatile private var reading = false
  @Volatile private var activeConnectionId = 0
  /**
   * Target device address: connection payloads report it, and matchesTarget filters bond and ACL
   * broadcasts by it, with an empty value matching every device.
   */
  @Volatile private var btAddress = ""
  /**
   * Each callback is replaced by the latest caller; the dispatchers compare identity at delivery
   * time, so a replaced or cleared callback receives nothing more.
   */
  @Volatile private var searchCallback: ((String) -> Unit)? = null
  @Volatile private var bondCallback: ((String) -> Unit)? = null
  /**
   * The bond callback of the latest removeBond call: while it is the stored one, BOND_NONE is that
   * call's success.
   */
  @Volatile private var unbondCallback: ((String) -> Unit)? = null
  @Volatile private var eventCallback: ((String) -> Unit)? = null

  // 默认不筛选蓝牙，只有调用 setBleScanFilters 后才启用筛选。
  private var bleFilterTypes: Array<String> = emptyArray()
  /**
   * Parallel arrays: index i of bleFilterTypes pairs with index i of bleFilterPrefixes, and
   * setBleScanFilters keeps their lengths equal.
   */
  private var bleFilterPrefixes: Array<String> = emptyArray()
  /**
   * Held so stopBleScanInternal can stop exactly the scan that was started; both are set and
   * cleared together under stateLock.
   */
  private var bleScanner: BluetoothLeScanner? = null
  private var bleScanCallback: ScanCallback? = null

  @JvmStatic
  fun getRequiredPermissions(): Array<String> {
    // API 31 and later use the runtime Bluetooth scan and connect permissions; older releases need
    // fine location for discovery results.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    } else {
      arrayOf("android.permission.ACCESS_FINE_LOCATION")
    }
  }

  @JvmStatic
  fun getMissingPermissions(context: Context): Array<String> {
    val denied = ArrayList<String>()
    getRequiredPermissions().forEach { permission ->
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        denied.add(permission)
      }
    }
    // Holds only the permissions not yet granted, so an empty array means every required
    // permission is held.
    return denied.toTypedArray()
  }

  @JvmStatic
  fun hasPermission(context: Context, callback: (String) -> Unit) {
    val missing = getMissingPermissions(context)
    // status is true only when nothing is missing; list is the JSON text of the missing names, for
    // example ["android.permission.BLUETOOTH_SCAN"] when only scan is denied.
    dispatch(callback, jsonOf(
      "code" to if (missing.isEmpty()) CODE_OK else CODE_ERROR,
      "status" to missing.isEmpty(),
      "list" to JSONArray(missing).toString()
    ))
  }

  @JvmStatic
  fun requestPermissions(activity: Activity, requestCode: Number, callback: (String) -> Unit) {
    val missing = getMissingPermissions(activity)
    if (missing.isEmpty()) {
      dispatch(callback, jsonOf("code" to CODE_OK, "status" to true, "list" to "[]"))
      return
    }
    try {
      // A negative code such as -1 falls back to REQUEST_PERMISSION_DEFAULT; 0 and above pass
      // through unchanged.
      val code = requestCode.toInt().takeIf { it >= 0 } ?: REQUEST_PERMISSION_DEFAULT
      activity.requestPermissions(missing, code)
      // status false here means the system dialog was launched, not that access was granted; the
      // outcome arrives through onRequestPermissionsResult.
      dispatch(callback, jsonOf(
        "code" to CODE_OK,
        "status" to false,
        "msg" to "权限申请已发起",
        "list" to JSONArray(missing).toString()
      ))
    } catch (error: Exception) {
      dispatchError(callback, "权限申请失败: ${errorMessage(error)}")
    }
  }

  @JvmStatic
  fun onRequestPermissionsResult(permissions: Array<String>, grantResults: Array<Number>, callback: (String) -> Unit) {
    val denied = JSONArray()
    permissions.forEachIndexed { index, permission ->
      if (index >= grantResults.size || grantResults[index].toInt() != PackageManager.PERMISSION_GRANTED) {
        denied.put(permission)
      }
    }
    dispatch(callback, jsonOf(
      "code" to if (denied.length() == 0) CODE_OK else CODE_ERROR,
      "status" to (denied.length() == 0),
      "list" to denied.toString()
    ))
  }

  @JvmStatic
  fun isSupport(callback: (String) -> Unit) {
    // Support means only that a default adapter exists; code is always CODE_OK and status carries
    // the answer.
    dispatch(callback, jsonOf("code" to CODE_OK, "status" to (adapter() != null)))
  }

  @JvmStatic
  fun isOpen(callback: (String) -> Unit) {
    // A missing adapter is reported as Bluetooth being off, not as an error.
    val adapter = adapter() ?: run {
      dispatch(callback, jsonOf("code" to CODE_OK, "status" to false))
      return
    }
    try {
      dispatch(callback, jsonOf("code" to CODE_OK, "status" to adapter.isEnabled))
    } catch (_: SecurityException) {
      dispatchPermissionError(callback)
    }
  }

  @JvmStatic
  fun openBT(activity: Activity?, callback: (String) -> Unit) {
    val adapter = adapter() ?: return dispatchError(callback, "没有找到蓝牙适配器")
    try {
      // From API 33 the app cannot switch the adapter itself, so this branch shows the system
      // enable prompt and reports the request as submitted; the real state change reaches
      // eventCallback later via ACTION_STATE_CHANGED.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (adapter.isEnabled) {
          dispatch(callback, jsonOf("code" to CODE_OK, "status" to true, "msg" to "蓝牙已开启"))
          return
        }
        activity ?: return dispatchError(callback, "获取当前页面失败", "status" to false)
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        dispatch(callback, jsonOf("code" to CODE_OK, "status" to true, "msg" to "蓝牙开启请求已提交"))
        return
      }
      // Below API 33, enable() is called only when the adapter is off, so an adapter that is
      // already on reports success without a call.
      val ok = adapter.isEnabled || adapter.enable()
      dispatch(callback, jsonOf(
        "code" to if (ok) CODE_OK else CODE_ERROR,
        "status" to ok,
        "msg" to if (ok) "蓝牙开启请求已提交" else "蓝牙开启失败"
      ))
    } catch (_: SecurityException) {
      dispatchPermissionError(callback)
    } catch (error: Exception) {
      dispatchError(callback, "蓝牙开启失败: ${errorMessage(error)}")
    }
  }

  @JvmStatic
  fun closeBT(activity: Activity?, callback: (String) -> Unit) {
    val adapter = adapter() ?: return dispatchError(callback, "没有找到蓝牙适配器")
    // The serial session is torn down first, so it is dropped even when switching off then fails
    // or only opens settings.
    disconnectSession()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (!adapter.isEnabled) {
          dispatch(callback, jsonOf("code" to CODE_OK, "status" to true, "msg" to "蓝牙已关闭"))
          return
        }
        activity ?: return dispatchError(callback, "获取当前页面失败", "status" to false)
        // On API 33 and later the user must turn Bluetooth off in system settings; the reply
        // confirms only that the screen was opened.
        activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        dispatch(callback, jsonOf(
          "code" to CODE_OK,
          "status" to true,
          "msg" to "请在系统设置中关闭蓝牙"
        ))
        return
      }
      val ok = !adapter.isEnabled || adapter.disable()
      dispatch(callback, jsonOf(
        "code" to if (ok) CODE_OK else CODE_ERROR,
        "status" to ok,
        "msg" to if (ok) "蓝牙关闭请求已提交" else "蓝牙关闭失败"
      ))
    } catch (_: SecurityException) {
      dispatchPermissionError(callback)
    } catch (error: Exception) {
      dispatchError(callback, "蓝牙关闭失败: ${errorMessage(error)}")
    }
  }

  @JvmStatic
  fun listBondedBT(context: Context, callback: (String) -> Unit) {
    // Listing bonded devices needs only the connect permission; no receiver or discovery is
    // involved.
    if (!ensureConnectPermission(context, callback)) return
    val adapter = adapter() ?: return dispatchError(callback, "没有找到蓝牙适配器", "list" to "[]")
    try {
      val result = JSONArray()
      for (device in adapter.bondedDevices) {
        result.put(deviceJson(device))
      }
      dispatch(callback, jsonOf("code" to CODE_OK, "list" to result.toString()))
    } catch (_: SecurityException) {
      dispatchPermissionError(callback, "list" to "[]")
    } catch (error: Exception) {
      dispatchError(callback, errorMessage(error), "list" to "[]")
    }
  }

  @JvmStatic
  fun listBT(context: Context, callback: (String) -> Unit) {
    // Any BLE scan is stopped first so only one kind of search feeds results at a time.
    stopBleScanInternal()
    if (!ensureScanPermission(context, callback)) return
    val adapter = adapter() ?: return dispatchError(callback, "没有找到蓝牙适配器", "list" to "[]")
    // The receiver must be in place before discovery starts, since the started, found and finished
    // broadcasts are the only way results reach searchCallback.
    if (!registerReceiverInternal(context)) {
      dispatchError(callback, "蓝牙广播注册失败", "list" to "[]")
      return
    }
    searchCallback = callback
    // The new token makes an earlier discovery worker still sleeping in startDiscoveryWithRetry
    // give up before it calls startDiscovery.
    val token = discoveryGeneration.incrementAndGet()
    startWorker("sn-bluetooth-discovery") {
      startDiscoveryWithRetry(adapter, token, callback)
    }
  }

  @JvmStatic
  fun stopSearch(context: Context, callback: (String) -> Unit) {
    if (!ensureScanPermission(context, callback)) return
    val adapter = adapter() ?: return dispatchError(callback, "没有找到蓝牙适配器", "status" to false)
    // Bumping the token and clearing searchCallback stops further search results; one already
    // posted is dropped because dispatchSearch compares callback identity at delivery.
    discoveryGeneration.incrementAndGet()
    searchCallback = null
    try {
      // Not discovering counts as success, so calling this twice reports OK both times.
      val ok = !adapter.isDiscovering || adapter.cancelDiscovery()
      dispatch(callback, jsonOf("code" to if (ok) CODE_OK else CODE_ERROR, "status" to ok))
    } catch (_: SecurityException) {
      dispatchPermissionError(callback, "status" to false)
    } catch (error: Exception) {
      dispatchError(callback, errorMessage(error), "status" to false)
    }
  }

  @JvmStatic
  fun findBT(context: Context, address: String, callback: (String) -> Unit) {
    if (!ensureConnectPermission(context, callback)) return
    if (address.isBlank()) {
      dispatchError(callback, "蓝牙地址不能为空", "device" to emptyDeviceJson())
      return
    }
    val device = remoteDevice(address)
    if (device == null) {
      dispatchError(callback, "未查到给定MAC的蓝牙设备", "device" to emptyDeviceJson())
      return
    }
    synchronized(stateLock) {
      // The address becomes the target only while no session is connected or connecting, so
      // looking up another device cannot redirect an ongoing session's events.
      if (connectedSocket() == null && !connecting) btAddress = address
    }
    dispatch(callback, jsonOf("code" to CODE_OK, "device" to deviceJson(device)))
  }

  @JvmStatic
  fun pairBT(context: Context, address: String, callback: (String) -> Unit) {
    if (!ensureConnectPermission(context, callback)) return
    val device = validateAddress(address, callback) ?: return
    // Pairing is refused while any session is connected or connecting, even for the same address.
    if (isConnectionBusy(address, callback, "已有设备正在连接，不能配对新设备")) return
    btAddress = address
    // The callback is stored and the receiver registered before createBond so the bond broadcast
    // cannot arrive unseen; it stays stored through BOND_BONDING and is cleared on a final state
    // or any early exit.
    setBondCallback(callback)
    if (!registerReceiverInternal(context)) {
      clearBondCallback(callback)
      dispatchError(callback, "蓝牙广播注册失败")
      return
    }
    try {
      cancelDiscoverySafely()
      // An already bonded device is answered at once with the bonded label, without waiting for a
      // broadcast.
      if (device.bondState == BluetoothDevice.BOND_BONDED) {
        clearBondCallback(callback)
        dispatch(callback, jsonOf("code" to CODE_OK, "msg" to BONDED))
        return
      }
    } catch (_: SecurityException) {
      clearBondCallback(callback)
      dispatchPermissionError(callback)
      return
    }
    startWorker("sn-bluetooth-pair") {
      try {
        // createBond only starts pairing; progress and result come from ACTION_BOND_STATE_CHANGED
        // via handleBondState, so only a false return is reported here.
        val created = device.createBond()
        if (!created) {
          clearBondCallback(callback)
          dispatchError(callback, "配对异常")
        }
      } catch (_: SecurityException) {
        clearBondCallback(callback)
        dispatchPermissionError(callback)
      } catch (error: Exception) {
        clearBondCallback(callback)
        dispatchError(callback, "配对异常: ${errorMessage(error)}")
      }
    }
  }

  @JvmStatic
  fun removeBond(context: Context, address: String, callback: (String) -> Unit) {
    if (!ensureConnectPermission(context, callback)) return
    val device = validateAddress(address, callback) ?: return
    if (isConnectionBusy(address, callback, "已有设备正在连接，不能操作其它设备")) return
    btAddress = address
    unbondCallback = callback
    setBondCallback(callback)
    if (!registerReceiverInternal(context)) {
      clearBondCallback(callback)
      dispatchError(callback, "蓝牙广播注册失败")
      return
    }
    try {
      cancelDiscoverySafely()
      // A device that is not bonded is answered at once with the unpaired label.
      if (device.bondState != BluetoothDevice.BOND_BONDED) {
        clearBondCallback(callback)
        dispatch(callback, jsonOf("code" to CODE_OK, "msg" to NOT_BONDED))
        return
      }
    } catch (_: SecurityException) {
      clearBondCallback(callback)
      dispatchPermissionError(callback)
      return
    }
    startWorker("sn-bluetooth-unpair") {
      try {
        // removeBond is called through reflection, and any non-Boolean result counts as failure;
        // the final outcome arrives later as a BOND_NONE broadcast, which handleBondState sends
        // with CODE_OK and the unpaired label.
        val method = BluetoothDevice::class.java.getMethod("removeBond")
        val removed = method.invoke(device) as? Boolean ?: false
        if (!removed) {
          clearBondCallback(callback)
          dispatchError(callback, "解除配对异常")
        }
      } catch (_: SecurityException) {
        clearBondCallback(callback)
        dispatchPermissionError(callback)
      } catch (error: Exception) {
        clearBondCallback(callback)
        dispatchError(callback, "解除配对异常: ${errorMessage(error)}")
      }
    }
  }

  @JvmStatic
  fun connectBT(context: Context, address: String, isSafety: Boolean, callback: (String) -> Unit) {
    if (!ensureConnectPermission(context, callback)) return
    val device = validateAddress(address, callback) ?: return
    if (!registerReceiverInternal(context)) {
      dispatchError(callback, "蓝牙广播注册失败")
      return
    }
    // The state check and the claim happen in one locked block, so two concurrent connectBT calls
    // cannot both set connecting; the returns inside the block leave connectBT directly.
    val (token, id) = synchronized(stateLock) {
      if (socket?.isConnected == true) {
        // The same address, compared ignoring case, gets a success reply without reconnecting; a
        // different address gets a busy reply naming the current target.
        if (btAddress.equals(address, true)) {
          dispatch(callback, connectionJson(CODE_OK, "与设备已连接", true, false, activeConnectionId, address))
        } else {
          dispatch(callback, connectionJson(CODE_ERROR, "已有设备正在连接", false, true, activeConnectionId, btAddress))
        }
        return
      }
      if (connecting) {
        dispatch(callback, connectionJson(CODE_ERROR, "正在连接蓝牙，请稍候", false, true, activeConnectionId, btAddress))
        return
      }
      connecting = true
      reading = false
      btAddress = address
      // The new token invalidates any older connect worker or read loop; the id is published at
      // once so connectStatus reports it while connecting.
      val token = generation.incrementAndGet()
      val id = connectionId.incrementAndGet()
      activeConnectionId = id
      Pair(token, id)
    }
    // A socket still stored but no longer connected is detached and closed off the caller's thread
    // before the new attempt starts.
    closeSocketAsync(takeSocket())
    startWorker("sn-bluetooth-connect-${id}") {
      connectAndRead(device, address, isSafety, token, id, callback)
    }
  }

  @JvmStatic
  fun connectStatus(): String {
    // isConnected may throw on a socket being closed, which is treated as not connected.
    val connected = try {
      socket?.isConnected == true
    } catch (_: Exception) {
      false
    }
    // Unlike the other entry points this returns the JSON text directly on the calling thread;
    // connected takes precedence over connecting in the message.
    return connectionJson(
      CODE_OK,
      if (connected) "已经连接" else if (connecting) "正在连接" else "未连接",
      connected,
      connecting,
      activeConnectionId,
      btAddress
    ).toString()
  }

  @JvmStatic
  fun breakBT(callback: (String) -> Unit) {
    disconnectSession()
    // activeConnectionId and btAddress are read after teardown and still describe the session just
    // closed.
    dispatch(callback, connectionJson(CODE_OK, "已断开连接", true, false, activeConnectionId, btAddress))
  }

  @JvmStatic
  fun sendMsg(data: Array<Number>, callback: (String) -> Unit) {
    if (data.isEmpty()) {
      dispatchError(callback, "发送数据不能为空")
      return
    }
    // Each number keeps only its low 8 bits, so 255 is sent as 0xFF and 256 as 0x00.
    val payload = ByteArray(data.size) { index -> data[index].toInt().toByte() }
    // The token is taken before the socket check, so if a new session starts before the worker
    // writes, isCurrentSession fails and the write is reported as disconnected.
    val token = generation.get()
    val currentSocket = connectedSocket()
    // reading stays false until connectAndRead has stored the socket, so a half-finished
    // connection is rejected.
    if (currentSocket == null || !reading) {
      dispatchError(callback, "尚未连接或连接断开")
      return
    }
    startWorker("sn-bluetooth-write") {
      writeBytes(currentSocket, payload, token, callback, "发送完成")
    }
  }

  @JvmStatic
  fun sendFile(filePath: String, callback: (String) -> Unit) {
    if (filePath.isBlank()) {
      dispatchError(callback, "请输入文件的绝对路径")
      return
    }
    val token = generation.get()
    val currentSocket = connectedSocket()
    if (currentSocket == null || !reading) {
      dispatchError(callback, "尚未连接或连接断开")
      return
    }
    startWorker("sn-bluetooth-file") {
      // A file that can't be opened is reported as such; only a failed write ends the session.
      val input = try { FileInputStream(filePath) } catch (error: Exception) { return@startWorker dispatchError(callback, errorMessage(error)) }
      try {
        input.use {
          val buffer = ByteArray(4096)
          // The output lock is held for the whole file, so a concurrent sendMsg waits until the
          // file is done rather than mixing its bytes in.
          synchronized(outputLock) {
            val output = currentSocket.outputStream
            while (true) {
              // The session is rechecked before every 4096-byte chunk so a disconnect stops the
              // copy early; stopping that way is then reported as an error rather than as
              // completion.
              if (!isCurrentSession(token, currentSocket)) break
              val length = input.read(buffer)
              if (length < 0) break
              output.write(buffer, 0, length)
            }
            if (!isCurrentSession(token, currentSocket)) throw IOException("连接已断开")
            output.flush()
          }
        }
        dispatch(callback, jsonOf("code" to CODE_OK, "msg" to "发送完成"))
      } catch (error: Exception) {
        handleWriteFailure(token, currentSocket, callback, error)
      }
    }
  }

  @JvmStatic
  fun setBleScanFilters(types: Array<String>, prefixes: Array<String>) {
    synchronized(stateLock) {
      // Extra entries in the longer array are dropped: three types and two prefixes yield two
      // pairs.
      val count = minOf(types.size, prefixes.size)
      bleFilterTypes = Array(count) { index -> types[index] }
      bleFilterPrefixes = Array(count) { index -> prefixes[index] }
    }
  }

  @JvmStatic
  fun startBleScan(filter: String, distanceMode: Boolean, context: Context, callback: (String) -> Unit) {
    // Starting a BLE scan stops any previous BLE scan and cancels classic discovery, including its
    // callback, before permission is even checked.
    stopBleScanInternal()
    discoveryGeneration.incrementAndGet()
    searchCallback = null
    cancelDiscoverySafely()
    if (!ensureScanPermission(context, callback)) return
    val adapter = adapter() ?: return dispatchError(callback, "没有找到蓝牙适配器", "status" to false)
    try {
      if (!adapter.isEnabled) {
        dispatchError(callback, "蓝牙未开启", "status" to false)
        return
      }
      val scanner = adapter.bluetoothLeScanner ?: return dispatchError(callback, "BLE扫描器不可用", "status" to false)
      // The token is captured by the scan callback, so results from this scan stop being delivered
      // once another start or a stop bumps bleGeneration.
      val token = bleGeneration.incrementAndGet()
      val scanCallback = createBleScanCallback(token, distanceMode, callback)
      val settings = createBleScanSettings(adapter)
      val filters = createSystemBleFilters(filter)
      // Scanner and callback are stored before startScan so a failure path or a later stop can
      // reach them.
      synchronized(stateLock) {
        bleScanner = scanner
        bleScanCallback = scanCallback
      }
      // Success is not acknowledged; the caller next hears either scan results or a failure
      // message.
      scanner.startScan(filters, settings, scanCallback)
    } catch (_: SecurityException) {
      failBleStart(callback, "缺少蓝牙权限")
    } catch (error: Exception) {
      failBleStart(callback, "BLE扫描失败:${errorMessage(error)}")
    }
  }

  @JvmStatic
  fun stopBleScan(callback: (String) -> Unit) {
    // Only a SecurityException while stopping becomes an error; having no scan to stop still
    // replies with the ended message.
    val permissionError = stopBleScanInternal()
    if (permissionError) return dispatchPermissionError(callback, "status" to false)
    dispatch(callback, jsonOf("status" to true, "msg" to "已结束扫描", "code" to 500))
  }

  @JvmStatic
  fun registerBroadcast(context: Context, callback: (String) -> Unit) {
    // The callback is stored before registration so events from the receiver reach it; a receiver
    // registered earlier is reused and starts feeding this callback.
    eventCallback = callback
    val ok = registerReceiverInternal(context)
    dispatch(callback, jsonOf(
      "code" to if (ok) CODE_OK else CODE_ERROR,
      "status" to ok,
      "msg" to if (ok) "蓝牙广播已注册" else "蓝牙广播注册失败"
    ))
  }

  @JvmStatic
  fun release(context: Context, callback: (String) -> Unit) {
    // Session, BLE scan and discovery are stopped before the receiver goes, so no worker posts
    // into callbacks that are about to be cleared.
    disconnectSession()
    stopBleScanInternal()
    discoveryGeneration.incrementAndGet()
    cancelDiscoverySafely()
    val registered: BroadcastReceiver?
    val registeredContext: Context?
    synchronized(stateLock) {
      registered = receiver
      registeredContext = receiverContext
      receiver = null
      receiverContext = null
      searchCallback = null
      bondCallback = null
      eventCallback = null
      discoveredDevices.clear()
    }
    if (registered != null) {
      // Unregisters through the context it was registered with, falling back to the caller's
      // application context; any failure here is ignored.
      try {
        (registeredContext ?: context.applicationContext).unregisterReceiver(registered)
      } catch (_: Exception) {
      }
    }
    dispatch(callback, jsonOf("code" to CODE_OK, "status" to true, "msg" to "蓝牙资源已释放"))
  }

  @JvmStatic
  fun getBtAddress(): String = btAddress

  private fun connectAndRead(device: BluetoothDevice, address: String, isSafety: Boolean, token: Long, id: Int, callback: (String) -> Unit) {
    var createdSocket: BluetoothSocket? = null
    try {
      cancelDiscoverySafely()
      // isSafety chooses the secure RFCOMM socket; otherwise the insecure variant is created.
      createdSocket = if (isSafety) {
        device.createRfcommSocketToServiceRecord(sppUuid)
      } else {
        device.createInsecureRfcommSocketToServiceRecord(sppUuid)
      }
      // The first token check drops a socket created after a disconnect or a newer connect;
      // storing it as pendingSocket lets disconnectSession close it during the blocking connect.
      synchronized(stateLock) {
        if (generation.get() != token) {
          closeQuietly(createdSocket)
          return
        }
        pendingSocket = createdSocket
      }
      // Blocks until connected or failed; closing the socket from another thread makes it throw,
      // which lands in the catch below.
      createdSocket.connect()
      // The token is rechecked after connecting because a disconnect or newer attempt may have
      // happened while connect blocked; only a still-current attempt is promoted to socket.
      synchronized(stateLock) {
        if (generation.get() != token) {
          if (pendingSocket === createdSocket) pendingSocket = null
          closeQuietly(createdSocket)
          return
        }
        pendingSocket = null
        socket = createdSocket
        connecting = false
        reading = true
        activeConnectionId = id
      }
      dispatchSession(token, callback, connectionJson(CODE_OK, "与设备已连接", true, false, id, address))
      // The read loop runs on this same worker thread until the session ends.
      readLoop(createdSocket, token, id, callback)
    } catch (_: SecurityException) {
      clearPendingSocket(createdSocket)
      closeQuietly(createdSocket)
      // failConnection ignores stale tokens, so an attempt aborted by disconnectSession reports
      // nothing.
      failConnection(token, callback, id, address, "缺少蓝牙权限")
    } catch (error: Exception) {
      clearPendingSocket(createdSocket)
      closeQuietly(createdSocket)
      failConnection(token, callback, id, address, "connect:${errorMessage(error)}")
    }
  }

  private fun readLoop(currentSocket: BluetoothSocket, token: Long, id: Int, callback: (String) -> Unit) {
    try {
      val input = currentSocket.inputStream
      val buffer = ByteArray(1024)
      // The loop leaves as soon as the token changes, another socket is installed, or reading is
      // cleared.
      while (isCurrentSession(token, currentSocket) && reading) {
        val length = input.read(buffer)
        // End of stream is turned into an exception so it shares the disconnect path in the catch.
        if (length < 0) throw IOException("连接已关闭")
        if (length == 0) continue
        val value = JSONArray()
        var index = 0
        // Each byte is sent as a signed value from -128 to 127, so a received 0xFF appears as -1.
        while (index < length) {
          val byteValue = buffer[index].toInt()
          value.put(byteValue)
          index += 1
        }
        dispatchSession(token, callback, jsonOf(
          "code" to CODE_OK,
          "id" to id,
          "value" to value,
          "btAddress" to btAddress,
          "deviceId" to btAddress,
          "busy" to false
        ))
      }
    } catch (_: Exception) {
      // Failures caused by a deliberate disconnect or a newer session are ignored; only a failure
      // of the still-current session is reported.
      if (isCurrentSession(token, currentSocket)) {
        finishDisconnected(token, currentSocket, callback, id)
      }
    }
  }

  private fun failConnection(token: Long, callback: (String) -> Unit, id: Int, address: String, message: String) {
    synchronized(stateLock) {
      // A stale attempt must not clear flags that belong to a newer session.
      if (generation.get() != token) return
      socket = null
      connecting = false
      reading = false
    }
    dispatchSession(token, callback, connectionJson(CODE_ERROR, message, false, false, id, address))
  }

  private fun finishDisconnected(token: Long, currentSocket: BluetoothSocket, callback: (String) -> Unit, id: Int) {
    synchronized(stateLock) {
      // Requiring the same socket instance means only the session that still owns the field clears
      // it and reports the loss.
      if (generation.get() != token || socket !== currentSocket) return
      socket = null
      connecting = false
      reading = false
    }
    closeSocketAsync(currentSocket)
    // Reported with CODE_DISCONNECTED so callers can tell a dropped session from a failed connect.
    dispatchSession(token, callback, connectionJson(CODE_DISCONNECTED, "与设备连接断开", false, false, id, btAddress))
  }

  private fun writeBytes(currentSocket: BluetoothSocket, bytes: ByteArray, token: Long, callback: (String) -> Unit, successMessage: String) {
    try {
      synchronized(outputLock) {
        // Checked under the lock so a write never starts on a socket that was replaced while
        // waiting for another writer.
        if (!isCurrentSession(token, currentSocket)) throw IOException("连接已断开")
        currentSocket.outputStream.write(bytes)
        currentSocket.outputStream.flush()
      }
      dispatch(callback, jsonOf("code" to CODE_OK, "msg" to successMessage))
    } catch (error: Exception) {
      handleWriteFailure(token, currentSocket, callback, error)
    }
  }

  private fun handleWriteFailure(token: Long, currentSocket: BluetoothSocket, callback: (String) -> Unit, error: Exception) {
    // Closing the socket makes the blocked read in readLoop fail, which then reports the
    // disconnect through finishDisconnected; a stale socket is left alone.
    if (isCurrentSession(token, currentSocket)) {
      closeSocketAsync(currentSocket)
    }
    dispatchError(callback, errorMessage(error))
  }

  private fun disconnectSession() {
    // The token is bumped before sockets are closed, so every worker and queued callback already
    // sees the session as stale when the close errors surface.
    generation.incrementAndGet()
    val currentSocket: BluetoothSocket?
    val currentPending: BluetoothSocket?
    synchronized(stateLock) {
      reading = false
      connecting = false
      currentSocket = socket
      currentPending = pendingSocket
      socket = null
      pendingSocket = null
    }
    closeSocketAsync(currentSocket)
    // Avoids scheduling a second close when both fields hold the same socket.
    if (currentPending !== currentSocket) {
      closeSocketAsync(currentPending)
    }
  }

  /**
   * Detaches whatever socket is stored, connected or not, so only the caller closes it.
   */
  private fun takeSocket(): BluetoothSocket? = synchronized(stateLock) {
    val current = socket
    socket = null
    current
  }

  /**
   * Treats an unconnected or failing socket the same as no socket.
   */
  private fun connectedSocket(): BluetoothSocket? {
    val current = socket ?: return null
    return try {
      if (current.isConnected) current else null
    } catch (_: Exception) {
      null
    }
  }

  private fun isCurrentSession(token: Long, expectedSocket: BluetoothSocket?): Boolean {
    // A session is current only if both the token and the exact socket instance still match.
    return generation.get() == token && socket === expectedSocket
  }

  private fun isConnectionBusy(address: String, callback: (String) -> Unit, message: String): Boolean {
    // Busy means a live connected socket or an attempt in progress.
    if (connectedSocket() == null && !connecting) return false
    dispatch(callback, connectionJson(CODE_ERROR, message, false, true, activeConnectionId, address))
    return true
  }

  /**
   * Replies with an error and returns null for a blank or unknown address, so callers just return
   * on null.
   */
  private fun validateAddress(address: String, callback: (String) -> Unit): BluetoothDevice? {
    if (address.isBlank()) {
      dispatchError(callback, "蓝牙地址不能为空")
      return null
    }
    val device = remoteDevice(address)
    if (device == null) {
      dispatchError(callback, "未查到给定MAC的蓝牙设备")
    }
    return device
  }

  /**
   * getRemoteDevice throws IllegalArgumentException for a malformed address, which becomes null
   * here, as do permission errors and a missing adapter.
   */
  private fun remoteDevice(address: String): BluetoothDevice? {
    return try {
      adapter()?.getRemoteDevice(address)
    } catch (_: IllegalArgumentException) {
      null
    } catch (_: SecurityException) {
      null
    }
  }

  private fun registerReceiverInternal(context: Context): Boolean = synchronized(stateLock) {
    // Only the first call registers; later calls reuse the stored receiver until release clears
    // it.
    if (receiver != null) return true
    // The application context keeps the receiver independent of any Activity passed in.
    val appContext = context.applicationContext
    val newReceiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent) {
        handleBroadcast(intent)
      }
    }
    val filter = IntentFilter().apply {
      addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
      addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothDevice.ACTION_NAME_CHANGED)
      addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
      addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
      addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
    }
    return try {
      // API 33 and later take an explicit export flag; older releases use the plain overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        appContext.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        appContext.registerReceiver(newReceiver, filter)
      }
      receiver = newReceiver
      receiverContext = appContext
      true
    } catch (_: Exception) {
      false
    }
  }

  private fun handleBroadcast(intent: Intent) {
    val action = intent.action ?: return
    @Suppress("DEPRECATION")
    val device = try {
      intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
    } catch (_: Exception) {
      null
    }
    when (action) {
      // Search payload codes: 0 when started with an empty list, 2 when a device is found with the
      // list so far, and 1 when finished with the full list.
      BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
        synchronized(stateLock) { discoveredDevices.clear() }
        dispatchSearch(jsonOf("code" to 0, "msg" to "开始搜索", "list" to "[]"))
      }
      BluetoothDevice.ACTION_FOUND -> {
        if (device == null) return
        val address = safeAddress(device)
        // Devices without a readable address are skipped, since the address is the map key.
        if (address.isEmpty()) return
        synchronized(stateLock) { discoveredDevices[address] = deviceJson(device) }
        dispatchSearch(jsonOf("code" to 2, "msg" to "搜索中...", "list" to discoveredListString()))
      }
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
        dispatchSearch(jsonOf("code" to 1, "msg" to "搜索完成", "list" to discoveredListString()))
      }
      BluetoothAdapter.ACTION_STATE_CHANGED -> {
        // Only STATE_ON reports status true; every other state, including turning on, reports
        // false.
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        dispatchEvent(jsonOf(
          "code" to CODE_OK,
          "status" to (state == BluetoothAdapter.STATE_ON),
          "msg" to if (state == BluetoothAdapter.STATE_ON) "蓝牙已开启" else "蓝牙状态已变化"
        ))
      }
      BluetoothDevice.ACTION_BOND_STATE_CHANGED -> handleBondState(device)
      BluetoothDevice.ACTION_ACL_CONNECTED -> handleAclConnected(device)
      BluetoothDevice.ACTION_ACL_DISCONNECTED -> handleAclDisconnected(device)
    }
  }

  private fun handleBondState(device: BluetoothDevice?) {
    // Broadcasts for other devices are ignored while a target address is set.
    if (device == null || !matchesTarget(device)) return
    val state = try {
      device.bondState
    } catch (_: SecurityException) {
      return
    }
    // Other bond states are dropped; BOND_BONDING is not terminal, so the bond callback stays for
    // the final result. BOND_NONE ends a pairing as a failure and a removeBond call as a success.
    val payload = when (state) {
      BluetoothDevice.BOND_BONDED -> jsonOf("code" to CODE_OK, "msg" to "配对成功")
      BluetoothDevice.BOND_BONDING -> jsonOf("code" to 2, "msg" to "配对中...")
      BluetoothDevice.BOND_NONE -> if (bondCallback != null && bondCallback === unbondCallback) jsonOf("code" to CODE_OK, "msg" to NOT_BONDED)
        else jsonOf("code" to CODE_ERROR, "msg" to "配对未完成")
      else -> return
    }
    dispatchBond(payload, state != BluetoothDevice.BOND_BONDING)
    // The same payload goes to both the bond callback and the event callback.
    dispatchEvent(payload)
  }

  private fun handleAclConnected(device: BluetoothDevice?) {
    if (device == null || !matchesTarget(device)) return
    val address = safeAddress(device)
    // ACL events only report link changes for the target; they never change socket state, which
    // only the session code manages.
    dispatchEvent(connectionJson(CODE_OK, "与设备已连接", true, false, activeConnectionId, address))
  }

  private fun handleAclDisconnected(device: BluetoothDevice?) {
    if (device == null || !matchesTarget(device)) return
    val address = safeAddress(device)
    dispatchEvent(connectionJson(CODE_DISCONNECTED, "与设备连接断开", false, false, activeConnectionId, address))
  }

  private fun matchesTarget(device: BluetoothDevice): Boolean {
    val target = btAddress
    // An empty target matches every device; otherwise upper and lower case addresses compare
    // equal.
    return target.isEmpty() || target.equals(safeAddress(device), true)
  }

  private fun discoveredListString(): String {
    val result = JSONArray()
    // Copies under the lock so a concurrent ACTION_FOUND cannot change the map while it is read.
    synchronized(stateLock) {
      for (device in discoveredDevices.values) {
        result.put(device)
      }
    }
    return result.toString()
  }

  private fun deviceJson(device: BluetoothDevice): JSONObject {
    // Each field that throws SecurityException falls back to a default instead of failing:
    // unpaired label, type 0, alias null.
    var bond = NOT_BONDED
    try {
      if (device.bondState == BluetoothDevice.BOND_BONDED) {
        bond = BONDED
      }
    } catch (_: SecurityException) {
    }
    var type = 0
    try {
      type = device.type
    } catch (_: SecurityException) {
    }
    // 低版本或无权限时 alias 返回 null。
    var alias: String? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        alias = device.alias
      } catch (_: SecurityException) {
      }
    }
    return jsonOf(
      "address" to safeAddress(device),
      "name" to safeName(device),
      "alias" to alias,
      "status" to bond,
      "type" to type
    )
  }

  /**
   * Same keys as deviceJson so error replies keep the device shape callers expect.
   */
  private fun emptyDeviceJson(): JSONObject = jsonOf(
    "address" to "",
    "name" to null,
    "alias" to null,
    "status" to NOT_BONDED,
    "type" to 0
  )

  private fun safeAddress(device: BluetoothDevice): String = try {
    device.address ?: ""
  } catch (_: SecurityException) {
    ""
  }

  private fun safeName(device: BluetoothDevice): String? = try {
    device.name
  } catch (_: SecurityException) {
    null
  }

  private fun ensureConnectPermission(context: Context, callback: (String) -> Unit): Boolean {
    // Below API 31 there is no runtime connect permission, so the check always passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) return true
    dispatchPermissionError(callback)
    return false
  }

  private fun ensureScanPermission(context: Context, callback: (String) -> Unit): Boolean {
    // Scanning checks every required permission, both scan and connect on API 31 and later, and
    // lists the missing ones in the reply.
    val missing = getMissingPermissions(context)
    if (missing.isEmpty()) return true
    dispatchPermissionError(callback, "list" to JSONArray(missing).toString())
    return false
  }

  private fun cancelDiscoverySafely() {
    // Does nothing without an adapter or permission; callers use it as a best-effort step and
    // ignore the outcome.
    val adapter = adapter() ?: return
    try {
      if (adapter.isDiscovering) adapter.cancelDiscovery()
    } catch (_: SecurityException) {
    }
  }

  private fun createBleScanSettings(currentAdapter: BluetoothAdapter): ScanSettings {
    val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
      builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
    }
    // reportDelay 0 asks for each result immediately rather than batched, set only where the
    // adapter supports offloaded batching.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentAdapter.isOffloadedScanBatchingSupported) {
      builder.setReportDelay(0L)
    }
    return builder.build()
  }

  private fun createSystemBleFilters(filter: String): List<ScanFilter>? {
    // An empty filter means no system filter, so all advertisers reach the callback, subject to
    // its name and prefix checks.
    if (filter.isEmpty()) return null
    val builder = ScanFilter.Builder()
    if (isMacAddressFilter(filter)) {
      builder.setDeviceAddress(filter)
    } else {
      builder.setDeviceName(filter)
    }
    return listOf(builder.build())
  }

  private fun isMacAddressFilter(filter: String): Boolean {
    // Only length and colon positions are checked, so "AA:BB:CC:DD:EE:FF" is treated as an address
    // and any other text as an exact device name.
    return filter.length == 17 &&
      filter[2] == ':' &&
      filter[5] == ':' &&
      filter[8] == ':' &&
      filter[11] == ':' &&
      filter[14] == ':'
  }

  private fun createBleScanCallback(token: Long, distanceMode: Boolean, callback: (String) -> Unit): ScanCallback {
    return object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Results are dropped once a stop or a new scan has bumped bleGeneration.
        if (bleGeneration.get() != token) return
        try {
          val dev = result.device
          val name = dev.name
          // Advertisers without a name never reach the caller, even with no filters set.
          if (name == null || name.isEmpty()) return
          if (!matchesBlePrefixFilters(dev, name)) return
          val address = dev.address ?: ""
          val rssi = result.rssi
          // Distance mode skips advertisement parsing and reports name, address, RSSI and the
          // distance band for every match.
          if (distanceMode) {
            dispatchBle(token, callback, jsonOf(
              "name" to name,
              "address" to address,
              "rssi" to rssi,
              "dist" to rssiDistance(rssi)
            ))
            return
          }
          val scanRecord = result.scanRecord ?: return
          // Devices with no manufacturer data are skipped; the raw record is then parsed so
          // several 0xFF blocks are joined, each including its leading company identifier bytes.
          if (scanRecord.manufacturerSpecificData.size() == 0) return
          val manufacturerData = findManufacturerData(scanRecord.bytes) ?: return
          val dataArray = JSONArray()
          for (value in manufacturerData) {
            dataArray.put(value.toInt())
          }
          dispatchBle(token, callback, jsonOf(
            "name" to name,
            "address" to address,
            "rssi" to rssi,
            "dist" to rssiDistance(rssi),
            "data" to dataArray
          ))
        } catch (_: SecurityException) {
          // A permission loss ends the scan and notifies once; any other error only drops this
          // single result.
          failActiveBleScan(token, callback, "缺少蓝牙权限")
        } catch (_: Exception) {
        }
      }

      override fun onScanFailed(errorCode: Int) {
        // Scan failure goes through the same once-only path, carrying the platform error code in
        // the message.
        failActiveBleScan(token, callback, "BLE扫描失败:${errorCode}")
      }
    }
  }

  private fun matchesBlePrefixFilters(device: BluetoothDevice, name: String): Boolean {
    var types: Array<String>
    var prefixes: Array<String>
    synchronized(stateLock) {
      types = bleFilterTypes
      prefixes = bleFilterPrefixes
    }
    // With no filters configured every named device matches.
    if (types.isEmpty()) return true
    val address = device.address ?: ""
    for (index in types.indices) {
      val value = prefixes[index]
      // A pair matches when its prefix starts the address, where an empty mac prefix matches all,
      // or starts the name; unknown types never match, and one matching pair is enough.
      when (types[index]) {
        "mac" -> if (value.isEmpty() || address.startsWith(value)) return true
        "name" -> if (name.startsWith(value)) return true
      }
    }
    return false
  }

  private fun findManufacturerData(advertisement: ByteArray): ByteArray? {
    val parts = ArrayList<ByteArray>()
    var totalLength = 0
    var index = 0
    while (index < advertisement.size) {
      // Advertisement data is a run of length-type-data structures whose length byte counts the
      // type byte plus the data; a zero length ends the data.
      val length = advertisement[index].toInt() and 255
      if (length == 0) break
      // Stops at a structure that would run past the array, so truncated data yields only the
      // complete blocks before it.
      if (index + 1 >= advertisement.size || index + length >= advertisement.size) break
      val typeIndex = index + 1
      val type = advertisement[typeIndex].toInt() and 255
      val dataStart = index + 2
      // For example, length 3 at index 0 with type 0xFF gives data at indices 2 and 3, and the
      // next structure starts at index 4.
      val dataEnd = index + length + 1
      if (type == 0xFF && length > 1) {
        // 0xFF 为厂商自定义数据，取长度和类型字节之后的内容。
        val data = advertisement.copyOfRange(dataStart, dataEnd)
        parts.add(data)
        totalLength += data.size
      }
      index = dataEnd
    }
    // Returns null when no manufacturer block exists; otherwise all blocks are joined in their
    // order of appearance.
    if (parts.isEmpty()) return null
    val result = ByteArray(totalLength)
    var offset = 0
    for (part in parts) {
      part.copyInto(result, destinationOffset = offset)
      offset += part.size
    }
    return result
  }

  private fun stopBleScanInternal(): Boolean {
    // The token is bumped first so queued results from the old scan are discarded even if stopScan
    // throws.
    bleGeneration.incrementAndGet()
    val scanner: BluetoothLeScanner?
    val scanCallback: ScanCallback?
    synchronized(stateLock) {
      scanner = bleScanner
      scanCallback = bleScanCallback
      bleScanner = null
      bleScanCallback = null
    }
    // Returns true only when stopScan threw SecurityException; no active scan or any other error
    // returns false.
    if (scanner == null || scanCallback == null) return false
    return try {
      scanner.stopScan(scanCallback)
      false
    } catch (_: SecurityException) {
      true
    } catch (_: Exception) {
      false
    }
  }

  private fun failBleStart(callback: (String) -> Unit, message: String) {
    stopBleScanInternal()
    dispatchError(callback, message, "status" to false)
  }

  private fun failActiveBleScan(token: Long, callback: (String) -> Unit, message: String) {
    val nextToken = token + 1
    // compareAndSet lets only the still-current scan fail, and only once: a second error from the
    // same scan, or one after a stop, finds the token moved and returns.
    if (!bleGeneration.compareAndSet(token, nextToken)) return
    // The fields are cleared without calling stopScan.
    synchronized(stateLock) {
      bleScanner = null
      bleScanCallback = null
    }
    val payload = jsonOf("code" to CODE_ERROR, "msg" to message, "status" to false).toString()
    mainHandler.post {
      // Delivery is skipped if another scan or a stop moved the token after this post was queued.
      if (bleGeneration.get() == nextToken) callback(payload)
    }
  }

  private fun dispatchBle(token: Long, callback: (String) -> Unit, result: JSONObject) {
    val payload = result.toString()
    mainHandler.post {
      // 回调前再次校验 token，扫描已切换时丢弃旧结果。
      if (bleGeneration.get() == token) callback(payload)
    }
  }

  private fun startDiscoveryWithRetry(currentAdapter: BluetoothAdapter, token: Long, callback: (String) -> Unit) {
    try {
      // 先取消残留的搜索，startDiscovery 失败时稍后重试一次。
      if (!currentAdapter.isEnabled) {
        dispatchError(callback, "蓝牙未开启", "list" to "[]")
        return
      }
      // An ongoing discovery is cancelled and given half a second before the new one starts.
      if (currentAdapter.isDiscovering) {
        currentAdapter.cancelDiscovery()
        Thread.sleep(500)
      }
      // Token checks after each sleep let stopSearch or a newer listBT abort this worker before it
      // restarts discovery.
      if (discoveryGeneration.get() != token) return
      synchronized(stateLock) { discoveredDevices.clear() }
      // startDiscovery returns false when it could not start; a second try follows after half a
      // second, and only a second failure is reported. Success gets no reply here, since
      // ACTION_DISCOVERY_STARTED produces the first search message.
      var started = currentAdapter.startDiscovery()
      if (!started) {
        Thread.sleep(500)
        if (discoveryGeneration.get() != token) return
        started = currentAdapter.startDiscovery()
      }
      if (!started) {
        dispatchError(callback, "搜索启动失败", "list" to "[]")
      }
    } catch (_: SecurityException) {
      dispatchPermissionError(callback, "list" to "[]")
    } catch (error: Exception) {
      dispatchError(callback, "搜索启动失败: ${errorMessage(error)}", "list" to "[]")
    }
  }

  /**
   * Null on devices without Bluetooth; every caller treats null as no adapter.
   */
  private fun adapter(): BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

  /**
   * Closing can block, so it runs on its own worker thread.
   */
  private fun closeSocketAsync(currentSocket: BluetoothSocket?) {
    if (currentSocket == null) return
    startWorker("sn-bluetooth-close") {
      closeQuietly(currentSocket)
    }
  }

  private fun closeQuietly(currentSocket: BluetoothSocket?) {
    if (currentSocket == null) return
    try {
      currentSocket.close()
    } catch (_: Exception) {
    }
  }

  private fun clearPendingSocket(expectedSocket: BluetoothSocket?) {
    synchronized(stateLock) {
      // Clears pendingSocket only while it still holds this attempt's socket, leaving a newer
      // attempt's socket untouched.
      if (pendingSocket === expectedSocket) pendingSocket = null
    }
  }

  private fun clearBondCallback(expectedCallback: (String) -> Unit) {
    synchronized(stateLock) {
      // The identity check keeps one pairing call from clearing the callback of a later pairing
      // call.
      if (bondCallback === expectedCallback) bondCallback = null
    }
  }

  private fun setBondCallback(callback: (String) -> Unit) {
    synchronized(stateLock) { bondCallback = callback }
  }

  private fun startWorker(name: String, block: () -> Unit) {
    // 用守护线程承载阻塞 IO。
    Thread({ block() }, name).apply {
      // Each task gets a fresh thread, with no pool and no limit on how many run at once.
      isDaemon = true
      start()
    }
  }

  private fun dispatchSearch(result: JSONObject) {
    // Read once so the identity test at delivery compares against the callback that was current
    // when the event arrived.
    val callback = searchCallback ?: return
    val payload = result.toString()
    mainHandler.post {
      // 回调前再次校验当前 callback，搜索取消后不再投递结果。
      if (searchCallback === callback) callback(payload)
    }
  }

  private fun dispatchEvent(result: JSONObject) {
    val callback = eventCallback ?: return
    val payload = result.toString()
    mainHandler.post {
      // 以当前 eventCallback 身份过滤，回调已替换或清空时不再投递。
      if (eventCallback === callback) callback(payload)
    }
  }

  private fun dispatchBond(result: JSONObject, terminal: Boolean) {
    val callback = bondCallback ?: return
    val payload = result.toString()
    mainHandler.post {
      // 配对中保持回调，完成或失败后清空。
      if (bondCallback === callback) {
        callback(payload)
        // Clearing happens after delivery on the main thread, and clearBondCallback clears only if
        // this same callback is still stored.
        if (terminal) clearBondCallback(callback)
      }
    }
  }

  private fun dispatch(callback: (String) -> Unit, result: JSONObject) {
    // The payload is serialized on the calling thread, so later changes to the JSON object do not
    // affect what is delivered.
    val payload = result.toString()
    // Delivered unconditionally, unlike the session, search, event, bond and BLE dispatchers.
    mainHandler.post { callback(payload) }
  }

  private fun dispatchSession(token: Long, callback: (String) -> Unit, result: JSONObject) {
    val payload = result.toString()
    mainHandler.post {
      // 回调前再次校验 token，会话已切换时丢弃旧的连接、读写结果。
      if (generation.get() == token) callback(payload)
    }
  }

  private fun dispatchError(callback: (String) -> Unit, message: String, vararg extra: Pair<String, Any?>) {
    // Extra pairs are put after code and msg, so a repeated key in extra would replace them.
    dispatch(callback, jsonOf("code" to CODE_ERROR, "msg" to message, *extra))
  }

  private fun dispatchPermissionError(callback: (String) -> Unit, vararg extra: Pair<String, Any?>) {
    dispatchError(callback, "缺少蓝牙权限", *extra)
  }

  /**
   * btAddress and deviceId always carry the same address.
   */
  private fun connectionJson(code: Int, message: String, status: Boolean, busy: Boolean, id: Int, address: String): JSONObject {
    return jsonOf(
      "code" to code,
      "msg" to message,
      "status" to status,
      "busy" to busy,
      "id" to id,
      "btAddress" to address,
      "deviceId" to address
    )
  }

  private fun jsonOf(vararg values: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    // Null values become JSONObject.NULL so the key still appears, as in "alias":null.
    values.forEach { (key, value) -> result.put(key, value ?: JSONObject.NULL) }
    return result
  }

  // 按 RSSI 粗分距离档位：1 近，2 中，3 远。
  private fun rssiDistance(rssi: Int): Int {
    // For example, -50 dBm gives 1, -60 gives 2, and -75 or lower gives 3, since both bounds are
    // exclusive.
    if (rssi > -55) return 1
    if (rssi > -75) return 2
    return 3
  }

  private fun errorMessage(error: Throwable): String {
    // A blank or missing message falls back to the exception's simple class name, such as
    // IOException.
    return error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
  }
}
