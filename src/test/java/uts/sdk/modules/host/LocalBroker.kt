/*
 * Starts an MQTT broker on a free local port as soon as it is constructed, reports the ids of the
 * clients connected to it, and shuts it down on stop.
 */
package uts.sdk.modules.host

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.ServerSocket
import java.util.Properties

/**
 * An MQTT broker (Moquette) on 127.0.0.1, on a free port, without persistence or telemetry.
 */
class LocalBroker {
    private val server = Server()
    /**
     * Binding port 0 lets the system pick a free port; the socket closes before the broker binds
     * that port itself.
     */
    val port = ServerSocket(0).use { it.localPort }
    val uri = "tcp://127.0.0.1:$port"

    init {
        server.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            setProperty("websocket_port", "disabled")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
        }))
    }

    fun clientIds(): List<String> = server.listConnectedClients().map { it.clientID }

    fun stop() {
        server.stopServer()
    }
}
