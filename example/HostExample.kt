/*
 * Drives each plugin's JS entry point in turn on a Robolectric device and records every answer
 * under a label. run() first sets up the simulated phone, then calls one plugin at a time and
 * blocks in await until that plugin's labelled answers arrive. Callbacks may run on plugin
 * threads, so they share the arrived map only through its lock. Order matters: the UDP send reads
 * the id from the earlier "udp ready" answer, and each MQTT step waits for the one before it.
 */
package example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.speech.tts.TextToSpeech
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import java.io.File
import java.net.DatagramSocket
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTextToSpeech
import uni.dcloud.io.kj_camera.CameraWXComponent
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeOptionsJSONObject
import uts.sdk.modules.DCloudUniGetNetworkType.getNetworkTypeByJs
import uts.sdk.modules.estpluginMqtt.MqttConnectOptionsJSONObject
import uts.sdk.modules.host.CameraDevice
import uts.sdk.modules.host.LocalBroker
import uts.sdk.modules.host.RecorderDevice
import uts.sdk.modules.host.SerialAdapter
import uts.sdk.modules.host.TestHost
import uts.sdk.modules.snplugin_udp.UdpIdResult
import uts.sdk.modules.snplugin_udp.UdpSendOptionsJSONObject
import uts.sdk.modules.zoomCamera.ZoomCameraComponent
import uts.sdk.modules.estpluginMqtt.connectByJs as mqttConnect
import uts.sdk.modules.estpluginMqtt.disconnectByJs as mqttDisconnect
import uts.sdk.modules.estpluginMqtt.publishByJs as mqttPublish
import uts.sdk.modules.estpluginMqtt.subscribeByJs as mqttSubscribe
import uts.sdk.modules.estpluginUsbserial.hasUsbDeviceByJs as usbHasDevice
import uts.sdk.modules.immersiveScreen.hideSystemNavigationByJs as hideNavigation
import uts.sdk.modules.snBluetooth.isOpenByJs as bluetoothIsOpen
import uts.sdk.modules.snBluetooth.isSupportByJs as bluetoothIsSupport
import uts.sdk.modules.snplugin_tts.initTTSByJs as ttsInit
import uts.sdk.modules.snplugin_tts.speakByJs as ttsSpeak
import uts.sdk.modules.snplugin_udp.openUdpByJs as udpOpen
import uts.sdk.modules.snplugin_udp.releaseByJs as udpRelease
import uts.sdk.modules.snplugin_udp.sendByJs as udpSend

/**
 * Plays the uni-app host for every plugin, as a page would call them, and prints what comes back.
 * Run with `mvn -B test -Pexample`; `-Dmqtt.uri=tcp://host:port` uses that broker instead of the
 * one it starts on 127.0.0.1. Robolectric is the device: its camera, radio, speech engine and USB
 * stand in for the phone's, set up as a phone has them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class, RecorderDevice::class])
class HostExample {
    /**
     * Holds the last value seen for each label. Keys are never removed, so a label used twice
     * would let await return at once on the old value.
     */
    private val arrived = mutableMapOf<String, Any?>()

    /**
     * Prints strings as they are and every other value as JSON. The value is recorded after
     * printing, so await sees it only once it has been shown.
     */
    private fun print(label: String, value: Any?) {
        println("$label: ${if (value is String) value else JSON.stringify(value)}")
        synchronized(arrived) { arrived[label] = value }
    }

    /** A page's JS function, printing what it receives. */
    private fun js(label: String) = UTSCallback { args -> print(label, args.firstOrNull()) }

    /**
     * The callback form that native components take. Both invoke paths record under the same
     * label, so it does not matter whether the component keeps the callback alive.
     */
    private fun component(label: String) = object : UniJSCallback {
        override fun invoke(data: Any?) = print(label, data)
        override fun invokeAndKeepAlive(data: Any?) = print(label, data)
    }

    /**
     * Runs TestHost.idleUntil with a limit of 15000 and a check that every label has arrived.
     * check throws, naming the labels, when the wait ends without them.
     */
    private fun await(vararg labels: String) {
        check(TestHost.idleUntil(15000) { synchronized(arrived) { arrived.keys.containsAll(labels.toList()) } }) { "no answer for ${labels.toList()}" }
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The returned activity is used later to read the window's insets and as the activity of
        // the component page.
        val activity = TestHost.start(
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        // The phone: on Wi-Fi, Bluetooth on, a speech engine for its language, a USB serial
        // adapter plugged in, a back and a front camera.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Makes the active network a connected Wi-Fi network, which is what getNetworkTypeByJs
        // reads below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        SerialAdapter.attach(context.getSystemService(Context.USB_SERVICE) as UsbManager, true)
        CameraDevice.installPhone()

        // Only success is set, so fail and complete stay null.
        getNetworkTypeByJs(GetNetworkTypeOptionsJSONObject().apply { success = js("network type") })
        await("network type")

        mqtt()

        // Binding to port 0 lets the system choose a free port. The socket is closed at once so
        // the UDP plugin can bind that port and receive its own message.
        val port = DatagramSocket(0).use { it.localPort }
        udpOpen(port, js("udp message"), js("udp error"), js("udp ready"))
        await("udp ready")
        udpSend(UdpSendOptionsJSONObject().apply {
            // The id is taken from the ready answer, so "udp ready" has to be awaited before this
            // send.
            id = (arrived["udp ready"] as UdpIdResult).id
            data = "hello over udp"
            host = "127.0.0.1"
            this.port = port
        })
        await("udp message")
        udpRelease()

        ttsInit(js("tts init"))
        // The condition is always false, so the looper simply runs for the whole limit of 100.
        // This gives ttsInit time to create its engine before the last instance is fetched below.
        TestHost.idleUntil(100) { false }
        // The speech engine finishes starting up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        await("tts init")
        ttsSpeak("你好，uni-app", js("tts speak"))
        await("tts speak")

        bluetoothIsSupport(js("bluetooth isSupport"))
        bluetoothIsOpen(js("bluetooth isOpen"))
        usbHasDevice(js("usb hasUsbDevice"))
        // The three checks are started together and awaited together, so the order they answer in
        // does not matter.
        await("bluetooth isSupport", "bluetooth isOpen", "usb hasUsbDevice")

        hideNavigation()
        TestHost.idleUntil(100) { false }
        // The result is recorded as the string "true" or "false", after the looper has run so that
        // the hide can take effect.
        print("navigation bar visible", activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()).toString())

        val pictures = File(context.filesDir, "pictures").absolutePath
        // Page events are recorded under "page event" followed by their type.
        val page = UniSDKInstance(activity) { type, detail -> print("page event $type", detail) }
        val zoom = ZoomCameraComponent(page, AbsVContainer<View>(), AbsComponentData<Any>())
        // The first child of the mounted view is cast to a SurfaceView and brought up before any
        // camera call.
        CameraDevice.surfaceUp(zoom.mount().getChildAt(0) as SurfaceView)
        zoom.android_getCameras { print("zoomCamera cameras", it) }
        // _uO builds the options object from the pairs. The image format here is jpg; the second
        // component below uses png.
        zoom.captureImage(_uO("savePath" to pictures, "format" to "jpg"), { print("zoomCamera picture", it) })
        await("zoomCamera cameras", "zoomCamera picture")
        // The zoom component is unmounted before the second component is created on the same page.
        zoom.unmount()

        val kj = CameraWXComponent(page, AbsVContainer<View>(), AbsComponentData<Any>())
        CameraDevice.surfaceUp(kj.getHostView().getChildAt(0) as SurfaceView)
        kj.android_getCameras(component("kj_camera cameras"))
        // The third callback is null, so no base64 answer is requested.
        kj.captureImage(JSONObject(mapOf("savePath" to pictures, "format" to "png")), component("kj_camera picture"), null)
        await("kj_camera cameras", "kj_camera picture")
    }

    /** Connect, subscribe, publish (the message comes back), disconnect. */
    private fun mqtt() {
        // A local broker starts only when the mqtt.uri property is unset.
        val broker = if (System.getProperty("mqtt.uri") == null) LocalBroker() else null
        // broker is not null whenever the property is unset, so the !! cannot fail here.
        val uri = System.getProperty("mqtt.uri") ?: broker!!.uri
        println("mqtt broker: $uri")
        mqttConnect(MqttConnectOptionsJSONObject().apply {
            serverUri = uri
            clientId = "uni-app-example"
            userName = ""
            passWord = ""
        }, js("mqtt connect"))
        await("mqtt connect")
        // The subscription is awaited before publishing, so the published message is not sent
        // before the topic is subscribed.
        mqttSubscribe("example/greeting", 1, js("mqtt subscribe"), js("mqtt message"))
        await("mqtt subscribe")
        mqttPublish("example/greeting", "hello from the page", 1, js("mqtt publish"))
        // Both the publish acknowledgement and the message coming back through the subscription
        // must arrive.
        await("mqtt publish", "mqtt message")
        mqttDisconnect(js("mqtt disconnect"))
        await("mqtt disconnect")
        // Only a broker started here is stopped.
        broker?.stop()
    }
}
