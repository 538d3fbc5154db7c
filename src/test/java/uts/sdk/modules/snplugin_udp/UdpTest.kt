/*
 * Tests the UDP/TCP channel plugin through its JS-facing calls, over real loopback sockets. A
 * Channel gathers the three callbacks that every open call takes: messages, errors and ready. Its
 * id comes from the ready result, so opened waits for ready before a channel is used. Free ports
 * come from briefly binding port 0, and releaseByJs after each test closes every channel that is
 * still open.
 */
package uts.sdk.modules.snplugin_udp

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import uts.sdk.modules.host.JsCallback
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
class UdpTest {
    private val local = "127.0.0.1"

    /** One opened channel: what its three JS callbacks received. */
    private class Channel {
        val messages = JsCallback()
        val errors = JsCallback()
        val ready = JsCallback()
        /**
         * Reads the latest ready result, so it is valid only after ready has fired, which opened
         * ensures.
         */
        val id: Number get() = (ready.last() as UdpIdResult).id
        fun message(): UdpMessage = messages.last() as UdpMessage
    }

    @Before
    fun start() {
        TestHost.start()
    }

    @After
    fun releaseAll() {
        releaseByJs()
    }

    /**
     * Binding port 0 lets the system choose a free port; use closes the socket again so the plugin
     * can bind that port.
     */
    private fun udpPort(): Int = DatagramSocket(0).use { it.localPort }

    private fun tcpPort(): Int = ServerSocket(0).use { it.localPort }

    private fun opened(open: (Channel) -> Unit): Channel {
        val channel = Channel()
        open(channel)
        assertTrue(channel.ready.await())
        return channel
    }

    private fun byUrl(url: String) = opened { initByUrlByJs(url, it.messages.callback, it.errors.callback, it.ready.callback) }

    /**
     * Builds the send options from the channel's id; the TCP tests pass port 0 when sending from a
     * client.
     */
    private fun send(from: Channel, data: Any, port: Number, host: String = local) {
        sendByJs(UdpSendOptionsJSONObject().apply {
            id = from.id
            this.data = data
            this.host = host
            this.port = port
        })
    }

    @Test
    fun openUdpReceivesWhatIsSentToItsPort() {
        val port = udpPort()
        val receiver = opened { openUdpByJs(port, it.messages.callback, it.errors.callback, it.ready.callback) }
        val sender = opened { openUdpByJs(udpPort(), it.messages.callback, it.errors.callback, it.ready.callback) }
        assertTrue(isConnectedByJs(receiver.id))

        // Mixed accented and CJK text checks that characters outside ASCII survive the round trip.
        send(sender, "héllo 你好", port)
        assertTrue(receiver.messages.await())
        assertEquals("héllo 你好", receiver.message().data)
        assertEquals(local, receiver.message().host)
        assertEquals(receiver.id, receiver.message().id)
    }

    @Test
    fun bytesTravelAsTheirLowEightBitsAndArriveUnsignedOnceTheReceiveTypeIsBytes() {
        val port = udpPort()
        val receiver = byUrl("udp:$port")
        val sender = byUrl("udp://$local:${udpPort()}")
        // Receive type 1 switches this channel to byte arrays.
        setRecvDataTypeByJs(receiver.id, 1)

        // Each number is sent as its low eight bits and received unsigned: -1 becomes 255, -128
        // becomes 128, 256 becomes 0, and 128 stays 128.
        send(sender, _uA<Number>(0, 127, 128, 255, -1, -128, 256), port)
        assertTrue(receiver.messages.await())
        assertEquals(UTSArray.fromNative(arrayOf<Number>(0, 127, 128, 255, 255, 128, 0)), receiver.message().data)
    }

    @Test
    fun tcpServerAndClientExchangeTextAndBytes() {
        val port = tcpPort()
        val server = byUrl("tcp-server://$local:$port")
        val client = byUrl("tcp://$local:$port")

        send(client, "ping", 0)
        // A TCP server is only reached after it accepts the client, so awaiting the message also
        // waits for that connection.
        assertTrue(server.messages.await())
        // A TCP channel hands bytes over until it is switched to text.
        assertEquals(UTSArray.fromNative(arrayOf<Number>(112, 105, 110, 103)), server.message().data)

        // Receive type 0 switches the client to text, so the reply arrives as a String.
        setRecvDataTypeByJs(client.id, 0)
        // The server replies to the host and port its message came from, which belong to the
        // client.
        send(server, "pong", server.message().port, server.message().host)
        assertTrue(client.messages.await())
        assertEquals("pong", client.message().data)
    }

    @Test
    fun shortFormsAndTypesOpenTheirKindOfChannel() {
        val serverPort = tcpPort()
        val server = byUrl("tcp:$serverPort")
        // Type 2 with a host and port opens a TCP client to the server, and type 0 with an empty
        // host opens UDP.
        val client = opened { initByTypeByJs(2, local, serverPort, it.messages.callback, it.errors.callback, it.ready.callback) }
        val udp = opened { initByTypeByJs(0, "", udpPort(), it.messages.callback, it.errors.callback, it.ready.callback) }
        val tcpServer = byUrl("tcp-server:${tcpPort()}")
        for (channel in listOf(server, client, udp, tcpServer)) {
            assertTrue(isConnectedByJs(channel.id))
        }
        send(client, "via type", 0)
        assertTrue(server.messages.await())
    }

    @Test
    fun badUrlsReachTheErrorCallback() {
        // In order: the URLs have no port, an unknown scheme, a port above 65535, an empty host,
        // and no scheme.
        for (url in listOf("udp://$local", "ftp://$local:21", "udp:70000", "tcp://:5000", "5000")) {
            val channel = Channel()
            initByUrlByJs(url, channel.messages.callback, channel.errors.callback, channel.ready.callback)
            assertTrue(url, channel.errors.await())
            // A failed open never fires ready, so no id is handed out.
            assertEquals(0, channel.ready.calls.size)
        }
    }

    @Test
    fun afterCloseNothingMoreArrivesAndReleaseClosesEveryChannel() {
        val port = udpPort()
        val receiver = byUrl("udp:$port")
        val barrierPort = udpPort()
        val barrier = byUrl("udp:$barrierPort")
        val sender = byUrl("udp:${udpPort()}")
        val server = byUrl("tcp-server:${tcpPort()}")
        closeByJs(receiver.id)
        assertFalse(isConnectedByJs(receiver.id))

        send(sender, "late", port)
        // Sent after the late datagram by the same sender, this one marks a point by which the
        // late one would already have been delivered if the closed channel still listened.
        send(sender, "barrier", barrierPort)
        assertTrue(barrier.messages.await())
        assertEquals(0, receiver.messages.calls.size)

        // Closes everything still open, including the TCP server, so that none of them reports
        // connected afterwards.
        releaseByJs()
        for (channel in listOf(barrier, sender, server)) {
            assertFalse(isConnectedByJs(channel.id))
        }
    }

    @Test
    fun debugSwitchLogsAndIpAddressIsThisMachines() {
        // Id 999 names no opened channel, so the send cannot succeed and only its debug logging is
        // observed.
        val toNowhere = UdpSendOptionsJSONObject().apply {
            id = 999
            data = "x"
            host = local
            port = 1
        }
        setIsDebugByJs(false)
        sendByJs(toNowhere)
        assertTrue(ShadowLog.getLogsForTag("snplugin_udp").isEmpty())
        setIsDebugByJs(true)
        sendByJs(toNowhere)
        setIsDebugByJs(false)
        // Debug is switched off again before the check, and exactly one entry under the tag,
        // mentioning the id, must exist.
        assertTrue(ShadowLog.getLogsForTag("snplugin_udp").single().msg.contains("999"))

        val address = getIPAddressByJs()
        // An empty address is accepted; otherwise it must be an IPv4 address that is not loopback.
        if (address.isNotEmpty()) {
            val parsed = InetAddress.getByName(address)
            assertTrue(parsed is Inet4Address && !parsed.isLoopbackAddress)
        }
    }
}
