/*
 * Manages numbered UDP, TCP-server and TCP-client channels for a script layer, each running its
 * socket on a daemon thread. A channel is created from a URL, a type code or a UDP listen port,
 * validated, given a new id, stored in a shared registry and then started. Its worker reports
 * readiness, incoming data and errors through callbacks that are always posted to the main thread.
 * Sends and closes are looked up by id; closing sets the channel's closed flag first, so worker
 * threads unwinding from closed sockets stay silent.
 */
package uts.sdk.modules.snpluginUdp

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/* Android native implementation for UTS Android module APIs. */
object UdpNative {

    private const val TAG = "snplugin_udp"

    /**
     * Connection type codes; createChannel accepts only the range TYPE_UDP..TYPE_TCP_CLIENT, so
     * these three values must stay contiguous.
     */
    private const val TYPE_UDP = 0
    private const val TYPE_TCP_SERVER = 1
    private const val TYPE_TCP_CLIENT = 2

    /**
     * Only 0 means text; any other receive or send data type is treated as a byte array.
     */
    private const val DATA_TYPE_TEXT = 0

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ids start at 1 and only grow, so an id of a closed channel is never handed to a later
     * channel.
     */
    private val nextId = AtomicInteger(1)
    /**
     * Channels take themselves out with remove(id, this), which removes an entry only while it
     * still maps to that same instance.
     */
    private val channels = ConcurrentHashMap<Int, Channel>()

    @Volatile
    private var isDebug = false

    @JvmStatic
    fun initUdp(
        listenPort: Number,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) {
        // For UDP the port is the local bind port and the default host is empty, so each send must
        // name its target host.
        createChannel(TYPE_UDP, "", listenPort.toInt(), messageCallback, errorCallback, readyCallback)
    }

    @JvmStatic
    fun initByUrl(
        url: String,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) {
        // Any parsing failure, including a non-numeric short-form port or malformed URI syntax, is
        // reported through errorCallback instead of thrown.
        try {
            val trimmed = url.trim()
            val schemeIndex = trimmed.indexOf(':')
            require(schemeIndex > 0) { "URL scheme is required" }
            val scheme = trimmed.substring(0, schemeIndex).lowercase(Locale.ROOT)
            val typedScheme = trimmed.startsWith("$scheme://", ignoreCase = true)
            // "udp:PORT", "tcp:PORT" and "tcp-server:PORT" are short forms without a host
            val schemeOnly = !typedScheme && (scheme == "udp" || scheme == "tcp" || scheme == "tcp-server")
            val connectionType: Int
            val host: String
            val port: Int
            if (schemeOnly) {
                connectionType = if (scheme == "udp") TYPE_UDP else TYPE_TCP_SERVER
                host = ""
                port = trimmed.substring(schemeIndex + 1).trim().toInt()
            } else {
                val uri = URI(trimmed)
                connectionType = when (scheme) {
                    "udp" -> TYPE_UDP
                    "tcp-server" -> TYPE_TCP_SERVER
                    "tcp-client", "tcp" -> TYPE_TCP_CLIENT
                    else -> throw IllegalArgumentException("Unsupported URL scheme: $scheme")
                }
                host = uri.host ?: ""
                // A typed URL without a port yields -1 here and is rejected by the range check
                // below.
                port = uri.port
            }
            require(port in 1..65535) { "URL port is invalid" }
            require(connectionType != TYPE_TCP_CLIENT || host.isNotBlank()) { "URL host is required" }
            createChannel(connectionType, host, port, messageCallback, errorCallback, readyCallback)
        } catch (e: Throwable) {
            postError(errorCallback, e.message ?: "Invalid URL")
        }
    }

    @JvmStatic
    fun initByType(
        type: Number,
        host: String,
        port: Number,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) {
        // Takes the type code as given; createChannel rejects codes outside 0..2.
        createChannel(type.toInt(), host, port.toInt(), messageCallback, errorCallback, readyCallback)
    }

    @JvmStatic
    fun send(id: Number, host: String, port: Number, text: String, bytes: Array<Number>, dataType: Number) {
        val channelId = id.toInt()
        val type = dataType.toInt()
        // An unknown or already closed id drops the data, leaving only a debug log line.
        val channel = channels[channelId]
        if (channel == null) {
            log("send ignored, channel $channelId does not exist")
            return
        }

        val payload = if (type == DATA_TYPE_TEXT) {
            text.toByteArray(Charsets.UTF_8)
        } else {
            // Each value is masked to its low 8 bits: 255 becomes byte -1, while -1 and 256 wrap
            // to 255 and 0 instead of failing.
            ByteArray(bytes.size) { index -> (bytes[index].toInt() and 0xFF).toByte() }
        }
        // Runs on the caller's thread, so the socket write and any host name lookup block that
        // thread.
        channel.send(host, port.toInt(), payload)
    }

    @JvmStatic
    fun setRecvDataType(id: Number, dataType: Number) {
        // Applies to messages emitted afterwards; unknown ids are ignored.
        channels[id.toInt()]?.recvDataType = dataType.toInt()
    }

    @JvmStatic
    fun close(id: Number) {
        channels.remove(id.toInt())?.close()
    }

    @JvmStatic
    fun release() {
        // The registry is cleared first, so each channel's own remove(id, this) during close finds
        // nothing to remove.
        val snapshot = channels.values.toList()
        channels.clear()
        for (channel in snapshot) {
            channel.close()
        }
    }

    @JvmStatic
    fun isConnected(id: Number): Boolean {
        return channels[id.toInt()]?.isConnected() ?: false
    }

    @JvmStatic
    fun setIsDebug(debug: Boolean) {
        isDebug = debug
    }

    @JvmStatic
    fun getIPAddress(): String {
        return try {
            // Returns the first non-loopback IPv4 address of the first interface that is up, in
            // enumeration order, or "" if none matches or lookup throws.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (address in Collections.list(networkInterface.inetAddresses)) {
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        return address.hostAddress ?: ""
                    }
                }
            }
            ""
        } catch (e: Throwable) {
            log("getIPAddress failed: ${e.message}")
            ""
        }
    }

    private fun createChannel(
        type: Int,
        host: String,
        port: Int,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) {
        if (type !in TYPE_UDP..TYPE_TCP_CLIENT) {
            postError(errorCallback, "Unsupported connection type: $type")
            return
        }
        if (port !in 1..65535) {
            postError(errorCallback, "Port is invalid: $port")
            return
        }
        if (type == TYPE_TCP_CLIENT && host.isBlank()) {
            postError(errorCallback, "Host is required for TCP client")
            return
        }

        // The id is taken only after validation passes, so a rejected request uses no id.
        val id = nextId.getAndIncrement()
        val channel = when (type) {
            TYPE_TCP_SERVER -> TcpServerChannel(id, port, messageCallback, errorCallback, readyCallback)
            TYPE_TCP_CLIENT -> TcpClientChannel(id, host, port, messageCallback, errorCallback, readyCallback)
            else -> UdpChannel(id, host, port, messageCallback, errorCallback, readyCallback)
        }
        if (type != TYPE_UDP) {
            // TCP channels start in byte mode (1) and UDP channels in text mode; setRecvDataType
            // can change either.
            channel.recvDataType = 1
        }
        // Registered before start so the worker's failStart or close can remove it; a send
        // arriving before the socket exists reports not ready.
        channels[id] = channel
        // Returns at once; readiness or failure arrives later on the main thread.
        channel.start()
    }

    private fun postError(errorCallback: (String) -> Unit, message: String) {
        // Always posted, so errorCallback runs on the main thread even when the error comes from a
        // worker thread or from the caller's thread.
        mainHandler.post {
            errorCallback(message)
        }
    }

    private fun log(message: String) {
        if (isDebug) {
            Log.d(TAG, message)
        }
    }

    /**
     * Shared callback delivery for the three channel kinds; subclasses own their sockets and
     * threads and must set closed in close().
     */
    private abstract class Channel(
        val id: Int,
        private val messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        protected val errorCallback: (String) -> Unit,
        private val readyCallback: (Number) -> Unit
    ) {
        @Volatile
        var recvDataType: Int = DATA_TYPE_TEXT

        @Volatile
        protected var closed = false

        abstract fun start()

        abstract fun send(host: String, port: Int, payload: ByteArray)

        abstract fun isConnected(): Boolean

        abstract fun close()

        /**
         * The closed flag is checked when the posted task runs, so a channel closed in between
         * never reports ready.
         */
        protected fun emitReady() {
            mainHandler.post {
                if (!closed) {
                    readyCallback(id)
                }
            }
        }

        protected fun emitMessage(host: String, port: Int, payload: ByteArray) {
            // Read once so the text, the bytes and the reported type agree: in byte mode payload
            // [0x41, 0xFF] gives text "" and bytes [65, 255].
            val type = recvDataType
            val text = if (type == DATA_TYPE_TEXT) payload.toString(Charsets.UTF_8) else ""
            val bytes = if (type == DATA_TYPE_TEXT) {
                emptyArray<Number>()
            } else {
                Array<Number>(payload.size) { index -> payload[index].toInt() and 0xFF }
            }
            mainHandler.post {
                if (!closed) {
                    messageCallback(id, host, port, text, bytes, type)
                }
            }
        }

        /**
         * Unlike ready and message delivery, closed is checked here at post time, not when the
         * callback runs.
         */
        protected fun emitError(message: String) {
            if (!closed) {
                postError(errorCallback, message)
            }
        }

        /**
         * Reached when setup or the receive loop fails while the channel is still open; the error
         * is posted without a closed check, then the channel is closed.
         */
        protected fun failStart(error: Throwable) {
            channels.remove(id, this)
            postError(errorCallback, error.message ?: "Connection failed")
            close()
        }
    }

    private class UdpChannel(
        id: Int,
        private val defaultHost: String,
        private val defaultPort: Int,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) : Channel(id, messageCallback, errorCallback, readyCallback) {
        @Volatile
        private var socket: DatagramSocket? = null
        private var worker: Thread? = null

        override fun start() {
            worker = Thread({
                try {
                    // defaultPort is both the local bind port and the fallback destination port
                    // for sends.
                    val localSocket = DatagramSocket(defaultPort)
                    // Allows sending to broadcast addresses.
                    localSocket.broadcast = true
                    socket = localSocket
                    emitReady()

                    // 65507 is the largest UDP payload over IPv4 (65535 minus the 8-byte UDP
                    // header and 20-byte IP header); the one buffer is reused for every packet.
                    val buffer = ByteArray(65507)
                    while (!closed) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        localSocket.receive(packet)
                        val address = packet.address.hostAddress ?: ""
                        // The copy is needed because the next receive overwrites the buffer before
                        // the main thread runs the callback.
                        emitMessage(address, packet.port, packet.data.copyOfRange(0, packet.length))
                    }
                } catch (e: Throwable) {
                    // close() makes receive throw by closing the socket; closed is already true
                    // then, so no error is reported.
                    if (!closed) {
                        failStart(e)
                    }
                }
            }, "snplugin-udp-$id")
            worker?.isDaemon = true
            worker?.start()
        }

        override fun send(host: String, port: Int, payload: ByteArray) {
            val targetHost = if (host.isBlank()) defaultHost else host
            val targetPort = if (port in 1..65535) port else defaultPort
            val localSocket = socket
            if (localSocket == null || localSocket.isClosed || targetHost.isBlank()) {
                emitError("UDP channel is not ready or target host is empty")
                return
            }

            try {
                localSocket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(targetHost), targetPort))
            } catch (e: Throwable) {
                emitError(e.message ?: "UDP send failed")
            }
        }

        override fun isConnected(): Boolean {
            val localSocket = socket
            return localSocket != null && !localSocket.isClosed && !closed
        }

        override fun close() {
            if (closed) return
            closed = true
            channels.remove(id, this)
            // Closing the socket unblocks the worker's pending receive.
            socket?.close()
            worker?.interrupt()
            socket = null
            worker = null
        }
    }

    private class TcpServerChannel(
        id: Int,
        private val listenPort: Int,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) : Channel(id, messageCallback, errorCallback, readyCallback) {
        @Volatile
        private var serverSocket: ServerSocket? = null
        private var acceptThread: Thread? = null
        /**
         * Connected peers keyed by "host:port"; a reconnect from the same address and port
         * replaces the older entry.
         */
        private val clients = ConcurrentHashMap<String, Socket>()
        private val clientThreads = CopyOnWriteArrayList<Thread>()

        override fun start() {
            acceptThread = Thread({
                try {
                    val localServerSocket = ServerSocket(listenPort)
                    serverSocket = localServerSocket
                    emitReady()

                    while (!closed) {
                        // Blocks until a peer connects; closing the server socket makes it throw
                        // and ends the loop.
                        val clientSocket = localServerSocket.accept()
                        val host = clientSocket.inetAddress.hostAddress ?: ""
                        val key = clientKey(host, clientSocket.port)
                        clients[key] = clientSocket
                        startClientReader(key, clientSocket)
                    }
                } catch (e: Throwable) {
                    if (!closed) {
                        failStart(e)
                    }
                }
            }, "snplugin-tcp-server-$id")
            acceptThread?.isDaemon = true
            acceptThread?.start()
        }

        private fun startClientReader(key: String, clientSocket: Socket) {
            val thread = Thread({
                try {
                    val input = BufferedInputStream(clientSocket.getInputStream())
                    val buffer = ByteArray(8192)
                    while (!closed && !clientSocket.isClosed) {
                        val length = input.read(buffer)
                        if (length < 0) {
                            // A peer hanging up is reported as an error, but only that peer is
                            // dropped; the server keeps accepting.
                            emitError("Socket closed")
                            break
                        }
                        if (length <= 0) continue
                        val peerHost = clientSocket.inetAddress.hostAddress ?: ""
                        emitMessage(peerHost, clientSocket.port, buffer.copyOf(length))
                    }
                } catch (e: Throwable) {
                    if (!closed && !clientSocket.isClosed) {
                        emitError(e.message ?: "TCP receive failed")
                    }
                } finally {
                    // Removes the entry only while it still maps to this socket, so a newer peer
                    // stored under the same key stays registered.
                    clients.remove(key, clientSocket)
                    try {
                        clientSocket.close()
                    } catch (_: Throwable) {
                    }
                    clientThreads.remove(Thread.currentThread())
                }
            }, "snplugin-tcp-peer-$id-$key")
            thread.isDaemon = true
            thread.start()
            clientThreads.add(thread)
        }

        override fun send(host: String, port: Int, payload: ByteArray) {
            val target = if (host.isBlank() || port !in 1..65535) {
                // With no usable target, the first peer in the map's iteration order gets the
                // data, which need not be the earliest connection.
                clients.values.firstOrNull()
            } else {
                clients[clientKey(host, port)]
            }
            if (target == null || target.isClosed) {
                emitError("TCP server client was not found")
                return
            }

            try {
                // Locking on the socket keeps concurrent sends to the same peer from interleaving
                // their bytes.
                synchronized(target) {
                    val outputStream = target.getOutputStream()
                    outputStream.write(payload)
                    outputStream.flush()
                }
            } catch (e: Throwable) {
                emitError(e.message ?: "TCP server send failed")
            }
        }

        override fun isConnected(): Boolean {
            val localServerSocket = serverSocket
            return localServerSocket != null && !localServerSocket.isClosed && !closed
        }

        override fun close() {
            if (closed) return
            // Set before the sockets close, so the accept and reader threads that fail as a result
            // emit nothing.
            closed = true
            channels.remove(id, this)
            try {
                serverSocket?.close()
            } catch (_: Throwable) {
            }
            for (clientSocket in clients.values) {
                try {
                    clientSocket.close()
                } catch (_: Throwable) {
                }
            }
            clients.clear()
            acceptThread?.interrupt()
            for (thread in clientThreads) {
                thread.interrupt()
            }
            clientThreads.clear()
            serverSocket = null
            acceptThread = null
        }

        private fun clientKey(host: String, port: Int) = "$host:$port"
    }

    private class TcpClientChannel(
        id: Int,
        private val remoteHost: String,
        private val remotePort: Int,
        messageCallback: (Number, String, Number, String, Array<Number>, Number) -> Unit,
        errorCallback: (String) -> Unit,
        readyCallback: (Number) -> Unit
    ) : Channel(id, messageCallback, errorCallback, readyCallback) {
        @Volatile
        private var socket: Socket? = null
        @Volatile
        private var output: BufferedOutputStream? = null
        private var worker: Thread? = null

        override fun start() {
            worker = Thread({
                try {
                    // Connects in the worker thread because the constructor blocks until connected
                    // or failed.
                    val localSocket = Socket(remoteHost, remotePort)
                    socket = localSocket
                    // The output stream is set before emitReady, so a send from the ready callback
                    // can write.
                    output = BufferedOutputStream(localSocket.getOutputStream())
                    emitReady()

                    val input = BufferedInputStream(localSocket.getInputStream())
                    val buffer = ByteArray(8192)
                    while (!closed) {
                        val length = input.read(buffer)
                        if (length < 0) {
                            emitError("Socket closed")
                            break
                        }
                        if (length <= 0) continue
                        val peerHost = localSocket.inetAddress.hostAddress ?: remoteHost
                        emitMessage(peerHost, localSocket.port, buffer.copyOf(length))
                    }
                } catch (e: Throwable) {
                    if (!closed) {
                        // Covers both connection failures and read errors after connecting;
                        // failStart also closes the channel.
                        failStart(e)
                    }
                } finally {
                    // After the loop breaks on end of stream the channel is still open, so it is
                    // closed here; after failStart it already is.
                    if (!closed) {
                        close()
                    }
                }
            }, "snplugin-tcp-client-$id")
            worker?.isDaemon = true
            worker?.start()
        }

        /**
         * The host and port arguments are ignored; data always goes to the connected peer.
         */
        override fun send(host: String, port: Int, payload: ByteArray) {
            val localOutput = output
            if (localOutput == null || !isConnected()) {
                emitError("TCP client is not connected")
                return
            }

            try {
                // Locking on the stream serializes concurrent senders, and the flush pushes the
                // buffered bytes out at once.
                synchronized(localOutput) {
                    localOutput.write(payload)
                    localOutput.flush()
                }
            } catch (e: Throwable) {
                emitError(e.message ?: "TCP send failed")
            }
        }

        override fun isConnected(): Boolean {
            val localSocket = socket
            // Requires a socket that connected, is not closed and a channel not closed; before the
            // worker connects this is false.
            return localSocket != null && localSocket.isConnected && !localSocket.isClosed && !closed
        }

        override fun close() {
            if (closed) return
            closed = true
            channels.remove(id, this)
            try {
                output?.close()
            } catch (_: Throwable) {
            }
            try {
                socket?.close()
            } catch (_: Throwable) {
            }
            worker?.interrupt()
            output = null
            socket = null
            worker = null
        }
    }
}
