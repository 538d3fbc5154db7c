/*
 * Tests CameraWXComponent under Robolectric, with CameraDevice and RecorderDevice as the camera
 * and recorder shadows. Before each test, the host starts with camera and audio permissions, the
 * phone's cameras are installed, and the component is created on a page with its surface brought
 * up. JsFunction records every callback payload; its await idles until the n-th payload arrives
 * and returns it. The tests cover reopening, picture capture, recording, listing and switching
 * cameras, flash, torch and zoom, size lists and rotation, and reading the EXIF degree.
 */
package uni.dcloud.io.kj_camera

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import uts.sdk.modules.host.CameraDevice
import uts.sdk.modules.host.RecorderDevice
import uts.sdk.modules.host.TestHost

/**
 * A JS function as the host hands it to a native component.
 */
class JsFunction : UniJSCallback {
    /**
     * Every payload, in arrival order. The list is guarded by itself because callbacks may come
     * from other threads.
     */
    val calls = mutableListOf<Any?>()

    override fun invoke(data: Any?) {
        synchronized(calls) { calls.add(data) }
    }

    /**
     * Recorded the same way as invoke, so repeated answers such as start and end both count.
     */
    override fun invokeAndKeepAlive(data: Any?) {
        synchronized(calls) { calls.add(data) }
    }

    /**
     * Waits until at least count payloads have arrived and returns the count-th one, counting from
     * 1. For example, await(2) returns the second payload.
     */
    fun await(count: Int = 1): Any? {
        assertTrue(TestHost.idleUntil { synchronized(calls) { calls.size >= count } })
        return calls[count - 1]
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class, RecorderDevice::class])
class KjCameraTest {
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "kj").absolutePath
    /**
     * The back camera's parameters from installPhone. The flash, zoom and size tests check this
     * object directly.
     */
    private lateinit var back: Camera.Parameters
    private lateinit var component: CameraWXComponent

    @Before
    fun createOnPage() {
        val activity = TestHost.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        back = CameraDevice.installPhone()
        // The page ignores its events.
        component = CameraWXComponent(UniSDKInstance(activity) { _, _ -> }, AbsVContainer<SurfaceView>(), AbsComponentData<Any>())
        CameraDevice.surfaceUp(component.getHostView().getChildAt(0) as SurfaceView)
    }

    /**
     * Builds a fastjson JSONObject from the pairs, so expected answers can be compared whole with
     * assertEquals.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject(mapOf(*pairs))

    @Test
    fun theSurfaceOpensTheCameraAndAGrantedPermissionReopensIt() {
        val first = CameraDevice.previewing!!
        assertTrue(shadowOf(first).isPreviewing)
        // A granted camera result with request code 100 releases the previewing camera and starts
        // a new one.
        component.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotSame(first, CameraDevice.previewing)
        assertTrue(shadowOf(first).isReleased)
        assertTrue(shadowOf(CameraDevice.previewing!!).isPreviewing)

        // While another app holds the camera, a reopen fails quietly and a tap on the preview does
        // nothing.
        CameraDevice.heldByAnotherApp = true
        // There is no assertion: the test passes as long as the reopen and the tap throw nothing.
        component.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        (component.getHostView().getChildAt(0) as SurfaceView).performClick()
    }

    @Test
    fun captureImageSavesUnderSavePathAndGivesBase64() {
        val saved = JsFunction()
        val base64 = JsFunction()
        // The first callback gets the saved path and the second gets the base64 image.
        component.captureImage(json("savePath" to dir, "format" to "png"), saved, base64)
        val path = (saved.await() as JSONObject).getString("filePath")
        // The file goes under savePath and takes the format as its extension.
        assertTrue(path.startsWith(dir) && path.endsWith(".png"))
        assertTrue(File(path).length() > 0)
        assertTrue((base64.await() as JSONObject).getString("base64").isNotEmpty())
        // A folder that can't be made, under a regular file: an error and no path.
        val failed = JsFunction()
        // The saved picture is a regular file, so a folder under it cannot be created.
        component.captureImage(json("savePath" to "$path/sub", "format" to "png"), failed, null)
        // Whole-object equality also proves that no other keys are sent.
        assertEquals(json("filePath" to "", "error" to "保存图片错误"), failed.await())

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = JsFunction()
        // With the camera permission denied, even empty options give the permission error.
        component.captureImage(json(), refused, null)
        assertEquals("没有 Manifest.permission.CAMERA 权限", (refused.await() as JSONObject).getString("error"))
    }

    @Test
    fun recordingReportsStartThenEndWithThePath() {
        val video = JsFunction()
        // isAddAudio false keeps audio out of this recording.
        component.startVideoCapture(hashMapOf<String, Any>("savePath" to dir, "isAddAudio" to false), video)
        assertEquals("start", (video.await() as JSONObject).getString("status"))
        val path = RecorderDevice.recording!!.outputPath
        assertTrue(path.startsWith(dir))
        component.stopVideoCapture()
        // The second payload on the same callback is the end report.
        val end = video.await(2) as JSONObject
        assertEquals("end", end.getString("status"))
        assertEquals(path, end.getString("filePath"))

        // Stopped before anything was recorded: an error and no path, and the recorder is freed.
        RecorderDevice.recordsNothing = true
        val empty = JsFunction()
        component.startVideoCapture(hashMapOf<String, Any>("savePath" to dir, "isAddAudio" to false), empty)
        component.stopVideoCapture()
        assertEquals(json("filePath" to "", "error" to "录像错误", "status" to "end"), empty.await(2))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, RecorderDevice.recording!!.state)
        RecorderDevice.recordsNothing = false

        // A recorder that can't open its file: an error, the recorder freed, the camera locked again
        // for the preview, and a later stop reports nothing.
        val failed = JsFunction()
        component.startVideoCapture(hashMapOf<String, Any>("savePath" to "$path/sub", "isAddAudio" to false), failed)
        // A failed start reports an empty status.
        assertEquals("", (failed.await() as JSONObject).getString("status"))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, RecorderDevice.prepared!!.state)
        assertTrue(shadowOf(CameraDevice.previewing!!).isLocked)
        component.stopVideoCapture()
        // Still one payload: a stop after a failed start sends nothing more.
        assertEquals(1, failed.calls.size)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val refused = JsFunction()
        // No isAddAudio here, and the answer is the audio permission error.
        component.startVideoCapture(hashMapOf<String, Any>("savePath" to dir), refused)
        assertEquals("没有 Manifest.permission.RECORD_AUDIO 权限", (refused.await() as JSONObject).getString("error"))
    }

    @Test
    fun camerasAreListedAndSwitched() {
        val list = JsFunction()
        component.android_getCameras(list)
        val cameras = (list.await() as JSONObject)["cameras"] as JSONArray
        // The cameras are listed back first, then front. The back camera reports orientation 90.
        assertEquals(listOf("back", "front"), cameras.map { (it as JSONObject).getString("facing") })
        assertEquals(90, cameras.getJSONObject(0).getIntValue("orientation"))

        // cameraId picks the camera that is opened.
        component.switchCamera(json("cameraId" to 1))
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // Without cameraId, after camera 1, camera 0 is the one opened.
        component.switchCamera(json())
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        // A switch during a recording ends it first, with its file.
        val video = JsFunction()
        component.startVideoCapture(hashMapOf<String, Any>("savePath" to dir, "isAddAudio" to false), video)
        component.switchCamera(json())
        val end = video.await(2) as JSONObject
        assertEquals("end", end.getString("status"))
        assertEquals(RecorderDevice.recording!!.outputPath, end.getString("filePath"))
    }

    @Test
    fun flashTorchAndZoomSetTheCameraParameters() {
        component.setFlash("auto")
        assertEquals("auto", back.flashMode)
        component.setTorch("on")
        // Torch on replaces the flash mode set just before with "torch".
        assertEquals("torch", back.flashMode)

        val max = JsFunction()
        component.getMaxZoomFactor(max)
        assertEquals(30, (max.await() as JSONObject).getIntValue("value"))
        val min = JsFunction()
        component.getMinZoomFactor(min)
        assertEquals(0, (min.await() as JSONObject).getIntValue("value"))
        component.setZoomFactor(7.9f)
        val zoom = JsFunction()
        component.getZoomFactor(zoom)
        // A zoom factor of 7.9 is read back as 7, so the fraction is dropped.
        assertEquals(7, (zoom.await() as JSONObject).getIntValue("value"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun sizeListsParametersAndRotation() {
        fun sizes(call: (UniJSCallback) -> Unit): List<String> {
            val callback = JsFunction()
            call(callback)
            // Each size callback answers with a list of Camera.Size, turned into "WxH" strings for
            // comparison.
            return (callback.await() as List<*>).map { (it as Camera.Size).let { size -> "${size.width}x${size.height}" } }
        }
        assertEquals(listOf("640x480", "800x600", "1600x1200"), sizes { component.android_getSupportedPictureSizes(it) })
        assertEquals(listOf("640x480", "1280x720", "1920x1080"), sizes { component.android_getSupportedVideoSizes(it) })
        assertEquals(listOf("320x240", "640x480"), sizes { component.android_getSupportedPreviewSizes(it) })

        component.android_setCameraParams(hashMapOf<String, Any>("picSizeWidth" to 800, "picSizeHeight" to 600))
        assertEquals(800, back.pictureSize.width)
        component.setRotation("270")
        // The rotation string becomes the integer camera parameter.
        assertEquals(270, back.getInt("rotation"))

        // On this 16:9 screen the preview takes the camera's 16:9 size; a fixed-focus camera keeps
        // its mode.
        back.set("preview-size-values", "640x480,1280x720")
        back.set("focus-mode-values", "fixed")
        back.set("focus-mode", "fixed")
        component.setRotation("90")
        assertEquals(1280, back.previewSize.width)
        assertEquals("fixed", back.focusMode)
    }

    @Test
    fun readPictureDegreeFollowsTheExifOrientation() {
        val turned = CameraDevice.turnedPicture(File(RuntimeEnvironment.getApplication().filesDir, "turned.jpg"))
        // The angle comes back as a float.
        assertEquals(90f, component.readPictureDegree(json("path" to turned)))
    }
}
