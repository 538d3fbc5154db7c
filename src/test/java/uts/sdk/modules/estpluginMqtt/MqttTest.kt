/*
 * Runs the MQTT plugin functions against a real Moquette broker that @Before starts on a free
 * local port for each test. Results and incoming messages arrive asynchronously on JsCallback, so
 * the helpers poll with TestHost.idleUntil, which also runs the main looper. They compare texts: a
 * result's resultMsg, or a message rendered as topic=payload. @After disconnects any client first
 * and then stops the broker.
 */
package uts.sdk.modules.estpluginMqtt

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.host.JsCallback
import uts.sdk.modules.host.LocalBroker
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
class MqttTest {
    private lateinit var broker: LocalBroker

    @Before
    fun startBroker() {
        broker = LocalBroker()
        TestHost.start()
    }

    @After
    fun stopBroker() {
        // The disconnect result goes to a throwaway callback and is not checked.
        disconnectByJs(JsCallback().callback)
        broker.stop()
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed again, so nothing listens
     * there, which the unreachable-server case relies on.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun options(serverUri: String) = MqttConnectOptionsJSONObject().apply {
        this.serverUri = serverUri
        clientId = "plugin-test"
        userName = ""
        // Empty credentials work because LocalBroker allows anonymous clients.
        passWord = ""
    }

    /** Results as their resultMsg, messages as "topic=payload". */
    private fun JsCallback.texts(): List<String> = synchronized(calls) {
        // Anything that is not an MqttMessage is cast to MqttResult, so another type fails with
        // ClassCastException.
        calls.map { if (it is MqttMessage) "${it.topic}=${it.receiveMessage}" else (it as MqttResult).resultMsg }
    }

    /**
     * Returns false if no recorded text matches within idleUntil's default 5 seconds.
     */
    private fun JsCallback.awaitText(text: String): Boolean = TestHost.idleUntil { texts().contains(text) }

    private fun connect(): JsCallback {
        val events = JsCallback()
        connectByJs(options(broker.uri), events.callback)
        assertTrue(events.awaitText("connect success"))
        return events
    }

    private fun subscribe(topic: String, qos: Number, messages: JsCallback): String {
        val result = JsCallback()
        subscribeByJs(topic, qos, result.callback, messages.callback)
        assertTrue(result.await())
        // single() requires that exactly one result reached this callback.
        return result.texts().single()
    }

    private fun publish(topic: String, payload: String): String {
        val result = JsCallback()
        // Publishes at QoS 1.
        publishByJs(topic, payload, 1, result.callback)
        assertTrue(result.await())
        return result.texts().single()
    }

    @Test
    fun connectReportsSuccessThenTheSessionEvents() {
        val events = connect()
        // The events callback of connectByJs keeps receiving session events after connect success:
        // connectComplete, then connectionLost once the broker stops.
        assertTrue(events.awaitText("connectComplete"))
        broker.stop()
        assertTrue(events.awaitText("connectionLost"))
    }

    @Test
    fun blankOrUnreachableServerGivesConnectFail() {
        // Both an empty URI and a port that nothing listens on end in connect fail.
        for (serverUri in listOf("", "tcp://127.0.0.1:${freePort()}")) {
            val events = JsCallback()
            connectByJs(options(serverUri), events.callback)
            assertTrue(events.awaitText("connect fail"))
        }
    }

    @Test
    fun publishedMessagesReachTheSubscriberUnchangedWithTheirTopic() {
        connect()
        val messages = JsCallback()
        assertEquals("subscribe topic success.", subscribe("plugin/room", 1, messages))
        assertEquals("publish finished", publish("plugin/room", "温度 23.5℃ ✓"))
        // The non-ASCII payload must arrive unchanged, together with its topic.
        assertTrue(messages.awaitText("plugin/room=温度 23.5℃ ✓"))
    }

    @Test
    fun subscribeWithBadQosOrWithoutConnectionFails() {
        // Before any connect, subscribe reports failure and publish reports not connected.
        assertEquals("subscribe topic failed.", subscribe("plugin/room", 1, JsCallback()))
        assertEquals("not connected", publish("plugin/room", "x"))
        connect()
        // QoS 3 is outside MQTT's range of 0 to 2, so subscribe fails even while connected.
        assertEquals("subscribe topic failed.", subscribe("plugin/room", 3, JsCallback()))
    }

    @Test
    fun afterUnsubscribeNoMoreMessagesArrive() {
        connect()
        val messages = JsCallback()
        subscribe("plugin/a", 1, messages)
        val result = JsCallback()
        unsubscribeByJs("plugin/a", result.callback)
        assertTrue(result.awaitText("unsubscribe topic success."))

        publish("plugin/a", "dropped")
        // Messages of one publisher arrive in order, so once b is in, a would have been too.
        subscribe("plugin/b", 1, messages)
        publish("plugin/b", "kept")
        assertTrue(messages.awaitText("plugin/b=kept"))
        // The list holds only the b message, so the a message published after unsubscribing never
        // arrived.
        assertEquals(listOf("plugin/b=kept"), messages.texts())
    }

    @Test
    fun disconnectReportsSuccessAndLaterPublishesAreNotConnected() {
        connect()
        val result = JsCallback()
        disconnectByJs(result.callback)
        assertTrue(result.awaitText("disconnect success"))
        assertEquals("not connected", publish("plugin/room", "late"))

        // Also while the connect is still in progress: the broker sees that client go.
        connectByJs(options(broker.uri), JsCallback().callback)
        val early = JsCallback()
        disconnectByJs(early.callback)
        assertTrue(early.awaitText("disconnect success"))
        // The condition is always false, so this idles the full second before the broker's client
        // list is checked.
        TestHost.idleUntil(1000) { false }
        assertTrue(TestHost.idleUntil { broker.clientIds().isEmpty() })
    }
}
