package uts.sdk.modules.host

import android.hardware.Camera
import android.media.ExifInterface
import android.media.MediaRecorder
import android.view.SurfaceView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's camera: Robolectric's camera that takes a real JPEG picture (40x30), tells which
 * camera is showing its preview, and fails to open while another app holds the cameras.
 */
@Implements(Camera::class)
class CameraDevice : ShadowCamera() {
    @RealObject
    lateinit var device: Camera

    @Implementation
    override fun startPreview() {
        super.startPreview()
        previewing = device
    }

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val picture = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        jpeg?.onPictureTaken(picture.toByteArray(), device)
    }

    companion object {
        var previewing: Camera? = null

        /**
         * While set, another app holds the cameras, so opening one fails as it does on a device.
         */
        var heldByAnotherApp = false

        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        @Implementation
        fun open(cameraId: Int): Camera {
            if (heldByAnotherApp) throw RuntimeException("Fail to connect to camera service")
            return ReflectionHelpers.callStaticMethod(ShadowCamera::class.java, "open", ClassParameter.from(Int::class.javaPrimitiveType, cameraId))
        }

        /**
         * A picture as a camera held a quarter turn clockwise saves it: EXIF orientation 90.
         */
        fun turnedPicture(file: File): String {
            ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file)
            ExifInterface(file.absolutePath).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
                saveAttributes()
            }
            return file.absolutePath
        }

        /**
         * A phone's two cameras: back (id 0, sensor at 90 degrees) and front (id 1, at 270). Gives
         * the back camera's parameters.
         */
        fun installPhone(): Camera.Parameters {
            previewing = null
            heldByAnotherApp = false
            RecorderDevice.recording = null
            RecorderDevice.recordsNothing = false
            install(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270)
            return install(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90)
        }

        /**
         * The view's surface comes up, as the window gives it.
         */
        fun surfaceUp(view: SurfaceView) {
            val holder = shadowOf(view).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            holder.emitSurfaceChanged(0, 1080, 1920)
        }

        /**
         * Adds camera id with its facing and orientation, and the parameters it reports.
         */
        private fun install(id: Int, facing: Int, orientation: Int): Camera.Parameters {
            addCameraInfo(id, Camera.CameraInfo().also {
                it.facing = facing
                it.orientation = orientation
            })
            val camera = Camera.open(id)
            val parameters = camera.parameters
            parameters.set("picture-size-values", "640x480,800x600,1600x1200")
            parameters.set("preview-size-values", "320x240,640x480")
            parameters.set("video-size-values", "640x480,1280x720,1920x1080")
            parameters.set("focus-mode-values", "auto,continuous-picture")
            parameters.set("focus-mode", "auto")
            parameters.set("flash-mode-values", "off,on,auto,torch")
            parameters.set("flash-mode", "off")
            parameters.set("zoom-supported", "true")
            parameters.set("max-zoom", "30")
            parameters.set("zoom", "0")
            camera.release()
            return parameters
        }
    }
}

/**
 * The host's recorder: Robolectric's, telling which one was prepared and which one is recording.
 * As a device's, it opens its output file in prepare and fails to stop when nothing was recorded.
 */
@Implements(MediaRecorder::class)
class RecorderDevice : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        prepared = this
        RandomAccessFile(outputPath, "rw").close()
        super.prepare()
    }

    @Implementation
    override fun start() {
        super.start()
        recording = this
    }

    @Implementation
    override fun stop() {
        if (recordsNothing) throw RuntimeException("stop failed.")
        super.stop()
    }

    companion object {
        var prepared: RecorderDevice? = null
        var recording: RecorderDevice? = null

        /**
         * While set, the camera hands the recorder no frames.
         */
        var recordsNothing = false
    }
}
