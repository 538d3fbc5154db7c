/*
 * Tests ZoomCameraComponent against the CameraDevice and RecorderDevice shadows. Each test starts
 * the host with camera and audio permissions, installs a phone whose back-camera Parameters stay
 * in back, and builds the component. The component's SDK instance records every emitted event into
 * events. The preview surface is then brought up, so the camera is already previewing when a test
 * begins. Asynchronous calls go through result, which idles the host until one value arrives and
 * returns it.
 */
package uts.sdk.modules.zoomCamera

import android.Manifest
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import uts.sdk.modules.host.CameraDevice
import uts.sdk.modules.host.RecorderDevice
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class, RecorderDevice::class])
class ZoomCameraTest {
    /**
     * All saved pictures and recordings go under the media folder in the app's files directory.
     */
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "media").absolutePath
    /**
     * Each (type, detail) pair the component emits through its SDK instance, in emission order.
     */
    private val events = mutableListOf<Pair<String, Any?>>()
    /**
     * The back camera's Parameters; setter tests read flash, zoom, sizes and rotation back from
     * them.
     */
    private lateinit var back: Camera.Parameters
    private lateinit var component: ZoomCameraComponent

    @Before
    fun mount() {
        val activity = TestHost.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        back = CameraDevice.installPhone()
        component = ZoomCameraComponent(UniSDKInstance(activity) { type, detail -> events.add(type to detail) }, AbsVContainer<View>(), AbsComponentData<Any>())
        // The mounted view's first child is the preview SurfaceView; bringing its surface up lets
        // the preview start, which CameraDevice.previewing then shows.
        CameraDevice.surfaceUp(component.mount().getChildAt(0) as SurfaceView)
    }

    /**
     * single() also fails the test if the call delivered more than one value by the time idling
     * stopped.
     */
    private fun <T> result(call: ((T) -> Unit) -> Unit): T {
        val results = mutableListOf<T>()
        call { results.add(it) }
        assertTrue(TestHost.idleUntil { results.isNotEmpty() })
        return results.single()
    }

    @Test
    fun mountShowsThePreviewAndUnmountReleasesIt() {
        val camera = CameraDevice.previewing!!
        assertTrue(shadowOf(camera).isPreviewing)
        component.unmount()
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun captureImageSavesThePictureAndGivesBase64() {
        val base64 = mutableListOf<UTSJSONObject>()
        // Passes a success callback and a second one that receives the base64 result.
        val saved = result<UTSJSONObject> { component.captureImage(_uO("savePath" to dir, "format" to "jpg", "quality" to 80), it) { b -> base64.add(b) } }
        val path = saved.getString("filePath")!!
        assertTrue(path.startsWith(dir) && path.endsWith(".jpg"))
        assertTrue(File(path).length() > 0)
        assertTrue(base64.single().getString("base64")!!.isNotEmpty())

        // Without a savePath, the capture fails with this error text instead of a file path.
        val unsaved = result<UTSJSONObject> { component.captureImage(_uO(), it) }
        assertEquals("保存图片错误", unsaved.getString("error"))
    }

    @Test
    fun recordingStartsOnTheCallbackAndEndsAsAVideoresultEvent() {
        // The file name gets ".mp4" appended inside savePath, and the start is reported to the
        // callback.
        val start = result<UTSJSONObject> { component.startVideoCapture(_uO("savePath" to dir, "fileName" to "clip", "isAddAudio" to false), it) }
        assertEquals("start", start.getString("status"))
        assertEquals(File(dir, "clip.mp4").absolutePath, RecorderDevice.recording!!.outputPath)

        // Stopping gives no callback here, only a single "videoresult" event carrying the end
        // status and the path.
        component.stopVideoCapture()
        val (type, end) = events.single()
        assertEquals("videoresult", type)
        assertEquals("end", (end as UTSJSONObject).getString("status"))
        assertEquals(File(dir, "clip.mp4").absolutePath, end.getString("path"))
    }

    @Test
    fun recordingByPropsAndByConfigUseTheirValues() {
        component.componentSetRecordSavePath(dir)
        component.componentSetRecordFileName("props")
        component.componentSetRecordAddAudio(false)
        component.componentSetRecordVideoWidth(1280)
        component.componentSetRecordVideoHeight(720)
        component.componentSetRecordVideoBitRate(2_000_000)
        // Starting by props reports its start as an event, not through a callback.
        component.startVideoCaptureByProps()
        assertEquals("start", (events.single().second as UTSJSONObject).getString("status"))
        val recorder = RecorderDevice.recording!!
        assertEquals(File(dir, "props.mp4").absolutePath, recorder.outputPath)
        assertEquals(1280, recorder.videoWidth)
        assertEquals(2_000_000, recorder.videoEncodingBitRate)
        component.stopVideoCapture()

        // With "low" quality and the other numbers 0, the recorder gets a width of 640 and
        // 1,200,000 bit/s, while the 24 reaches the frame rate.
        val start = result<UTSJSONObject> { component.startVideoCaptureByConfig(dir, "config", true, 0, 0, "low", 0, 0, 0, 24, 0, it) }
        assertEquals("start", start.getString("status"))
        assertEquals(File(dir, "config.mp4").absolutePath, RecorderDevice.recording!!.outputPath)
        assertEquals(640, RecorderDevice.recording!!.videoWidth)
        assertEquals(1_200_000, RecorderDevice.recording!!.videoEncodingBitRate)
        assertEquals(24, RecorderDevice.recording!!.videoFrameRate)
    }

    @Test
    fun recordingWithAudioNeedsTheAudioPermission() {
        // With no isAddAudio option, the capture records audio, so denying that permission refuses
        // the start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val refused = result<UTSJSONObject> { component.startVideoCapture(_uO("savePath" to dir), it) }
        assertEquals("没有 Manifest.permission.RECORD_AUDIO 权限", refused.getString("error"))
    }

    @Test
    fun camerasAreListedAndSwitched() {
        val cameras = result<UTSJSONObject> { component.android_getCameras(it) }["cameras"] as UTSArray<*>
        // The cameras are listed back first, then front, and the front camera reports an
        // orientation of 270.
        assertEquals(listOf("back", "front"), cameras.map { (it as UTSJSONObject).getString("facing") })
        assertEquals(270, (cameras[1] as UTSJSONObject).getNumber("orientation"))

        // An explicit id opens that camera; a null switch goes to the other camera, here from 1
        // back to 0 and later from 0 to 1.
        component.switchCamera(_uO("cameraId" to 1))
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        component.switchCamera(null)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        // A switch during a recording ends it first, with its file.
        val video = mutableListOf<UTSJSONObject>()
        component.startVideoCapture(_uO("savePath" to dir, "fileName" to "switched", "isAddAudio" to false)) { video.add(it) }
        component.switchCamera(null)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // Both the recording's start and its end reach the startVideoCapture callback, so two
        // results are awaited.
        assertTrue(TestHost.idleUntil { video.size == 2 })
        assertEquals(listOf("start", "end"), video.map { it.getString("status") })
        assertEquals(File(dir, "switched.mp4").absolutePath, video[1].getString("path"))
    }

    @Test
    fun flashTorchAndZoomSetTheCameraParameters() {
        component.setFlash("auto")
        assertEquals("auto", back.flashMode)
        // Torch on sets the flash mode to "torch", and the later setFlash("strobe") leaves it at
        // torch.
        component.setTorch("on")
        assertEquals("torch", back.flashMode)
        component.setFlash("strobe")
        assertEquals("torch", back.flashMode)

        // The zoom range is 0 to 30: 12.7 is cut to 12, and 99 is held at 30.
        assertEquals(30, result<UTSJSONObject> { component.getMaxZoomFactor(it) }.getNumber("value"))
        assertEquals(0, result<UTSJSONObject> { component.getMinZoomFactor(it) }.getNumber("value"))
        component.setZoomFactor(12.7)
        assertEquals(12, result<UTSJSONObject> { component.getZoomFactor(it) }.getNumber("value"))
        component.setZoomFactor(99)
        assertEquals(30, back.zoom)
    }

    @Test
    fun sizeListsParametersAndRotation() {
        // Turns each size result into "WxH" text so that whole lists compare in one assertion.
        fun sizes(call: (((UTSArray<UTSJSONObject>) -> Unit)) -> Unit) = result(call).map { "${it.getNumber("width")}x${it.getNumber("height")}" }
        assertEquals(listOf("640x480", "800x600", "1600x1200"), sizes { component.android_getSupportedPictureSizes(it) })
        assertEquals(listOf("640x480", "1280x720", "1920x1080"), sizes { component.android_getSupportedVideoSizes(it) })
        assertEquals(listOf("320x240", "640x480"), sizes { component.android_getSupportedPreviewSizes(it) })

        component.android_setCameraParams(_uO("picSizeWidth" to 800, "picSizeHeight" to 600, "preSizeWidth" to 320, "preSizeHeight" to 240))
        assertEquals(800, back.pictureSize.width)
        assertEquals(240, back.previewSize.height)
        // Quality "max" makes the next recording use the widest listed video size, 1920.
        component.setVideoQuality("max")
        component.startVideoCapture(_uO("savePath" to dir, "isAddAudio" to false))
        assertEquals(1920, RecorderDevice.recording!!.videoWidth)

        // The rotation string "180" ends up as the integer rotation parameter.
        component.setRotation("180")
        assertEquals(180, back.getInt("rotation"))
    }

    @Test
    fun readPictureDegreeFollowsTheExifOrientation() {
        // The picture's EXIF orientation gives 90 degrees, while a missing file gives 0; both are
        // delivered as Float.
        val turned = CameraDevice.turnedPicture(File(RuntimeEnvironment.getApplication().filesDir, "turned.jpg"))
        assertEquals(90f, result<Number> { component.readPictureDegree(_uO("path" to turned), it) })
        assertEquals(0f, result<Number> { component.readPictureDegree(_uO("path" to File(dir, "missing.jpg").absolutePath), it) })
    }
}
