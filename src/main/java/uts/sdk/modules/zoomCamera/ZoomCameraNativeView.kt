/*
 * Hosts a full-size SurfaceView and drives the legacy android.hardware.Camera API for live
 * preview, still capture and MP4 recording through MediaRecorder. Surface callbacks and the public
 * setters all lead into initCameraInternal. It releases any open camera, reopens the one at
 * openCameraId, applies the stored size, flash, focus and rotation settings, and restarts preview
 * on the current surfaceHolder. For recording, the camera is reopened unlocked and handed to a
 * MediaRecorder; stopRecorder locks it again, restarts preview and reports through the single
 * stored videoCallback. Results reach callers as UTSJSONObject values delivered on the main
 * thread.
 */
package uts.sdk.modules.zoomCamera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.hardware.Camera.Parameters
import android.hardware.Camera.Size
import android.media.ExifInterface
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ZoomCameraNativeView : FrameLayout, SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
	/**
	 * True only between initCameraInternal(true) unlocking the camera for the recorder and
	 * stopRecorder or releaseCameraOnly locking it again; while it is set, focus() does nothing
	 * and release locks the camera first.
	 */
	private var cameraUnlocked: Boolean = false
	/**
	 * Index passed to Camera.open; switchCamera toggles it between 0 and 1 unless a valid cameraId
	 * is supplied.
	 */
	private var openCameraId: Int = 0
	private var camera: Camera? = null
	private var mediaRecorder: MediaRecorder? = null
	private var surfaceHolder: SurfaceHolder? = null
	private var isRecording: Boolean = false
	/**
	 * One listener per recording: it gets the "start" result and then the final "end" or error
	 * result, after which emitVideoResult clears it together with videoFilePath.
	 */
	private var videoCallback: ((UTSJSONObject) -> Unit)? = null
	private var videoFilePath: String? = null
	/**
	 * When this parses as an integer it replaces the computed value in getCaptureRotation; any
	 * other string, or null, leaves the computed rotation in use.
	 */
	private var initRotation: String? = null
	/**
	 * Values stored by setCameraParams; 0 means unset, and each consumer uses a width/height pair
	 * only when both are positive.
	 */
	private var pictureWidth: Int = 0
	private var pictureHeight: Int = 0
	private var previewWidth: Int = 0
	private var previewHeight: Int = 0
	private var videoWidth: Int = 0
	private var videoHeight: Int = 0
	private var videoBitRate: Int = 0
	private var videoFrameRate: Int = 0
	private var videoQuality: String = ""
	private var flashMode: String = "off"
	private var jpegQuality: Int = 100
	/**
	 * Rebuilt on every camera open, from video sizes or from preview sizes when the camera lists
	 * none; resolveVideoSize reads this list, so it reflects the most recently opened camera.
	 */
	private var cachedSupportedVideoSizes: List<VideoSizeOption> = emptyList()
	/**
	 * Lets callbackOnMain hand results from the capture worker thread and recorder callbacks to
	 * the main thread.
	 */
	private val mainHandler: Handler = Handler(Looper.getMainLooper())

	/**
	 * The camera is not opened here; surfaceCreated opens it once a surface exists. Tapping the
	 * surface triggers focus(). If permission is still missing later, initCameraInternal asks
	 * again and returns.
	 */
	constructor(context: Context) : super(context) {
		setBackgroundColor(Color.BLACK)
		val surface = SurfaceView(context)
		surface.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		surface.getHolder().addCallback(this)
		surface.getHolder().setKeepScreenOn(true)
		surface.setOnClickListener({
			this.focus()
		})
		addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		if (!hasPermission(Manifest.permission.CAMERA)) {
			requestPermissions(arrayOf(Manifest.permission.CAMERA))
		}
	}

	fun initCamera() {
		this.initCameraInternal(false)
	}

	fun releaseCamera() {
		// Stops any recording without emitting an end result, so a registered videoCallback is
		// neither called nor cleared.
		this.stopRecorder(false, "")
		this.releaseCameraOnly(false)
	}

	fun setRotation(rotation: String?) {
		this.initRotation = rotation
		// Reopening is what applies the new value, because rotation is written into camera
		// parameters and recorder hints only at setup.
		this.initCameraInternal(false)
	}

	/**
	 * Reads the EXIF orientation of the file at options.path. A missing path, an unreadable file
	 * and every orientation other than the three plain rotations (mirrored values included) all
	 * give 0.
	 */
	fun readPictureDegree(options: UTSJSONObject?): Float {
		val path = this.getString(options, "path", "")
		if (path.length == 0) {
			return 0f
		}
		return try {
			when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				ExifInterface.ORIENTATION_ROTATE_90 -> 90f
				ExifInterface.ORIENTATION_ROTATE_180 -> 180f
				ExifInterface.ORIENTATION_ROTATE_270 -> 270f
				else -> 0f
			}
		} catch (e: Exception) {
			0f
		}
	}

	fun captureImage(options: UTSJSONObject?, callback: ((UTSJSONObject) -> Unit)?, base64Callback: ((UTSJSONObject) -> Unit)?) {
		if (!hasPermission(Manifest.permission.CAMERA)) {
			this.callbackOnMain(callback, this.captureResult("", "没有 Manifest.permission.CAMERA 权限"))
			requestPermissions(arrayOf(Manifest.permission.CAMERA))
			return
		}
		// When no camera is open, one synchronous open is attempted; if it fails, camera stays
		// null and the not-initialized error is reported.
		var currentCamera = this.camera
		if (currentCamera == null) {
			this.initCameraInternal(false)
			currentCamera = this.camera
		}
		if (currentCamera == null) {
			this.callbackOnMain(callback, this.captureResult("", "相机未初始化"))
			return
		}
		// An empty savePath makes saveBitmap return false, so callback gets the save error while
		// base64Callback still receives its data.
		val savePath = this.normalizePath(this.getString(options, "savePath", ""))
		// saveBitmap writes PNG only for "png"; any other string selects JPEG data, and the file
		// extension is taken from this string as given.
		var format = this.getString(options, "format", "png").lowercase(Locale.ROOT)
		if (format.length == 0) {
			format = "png"
		}
		// Clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
		val quality = this.getInt(options, "quality", 100).coerceIn(1, 100)
		try {
			// The JPEG bytes are handed to a new thread, so decoding, rotation, encoding and file
			// writing run off the camera callback; every result goes back through callbackOnMain.
			currentCamera.takePicture(null, null, { data, pictureCamera ->
				Thread({
					var bitmap: Bitmap? = null
					try {
						// If decoding returns null, the !! throws and the catch reports to
						// callback only; base64Callback receives nothing in that case.
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)!!
						bitmap = this.rotateBitmap(bitmap)

						// Base64 is produced first, from the same rotated bitmap, and is always
						// JPEG at quality 100 whatever format and quality were requested.
						if (base64Callback != null) {
							val base64 = this.bitmapToBase64(bitmap)
							if (base64.length == 0) {
								this.callbackOnMain(base64Callback, this.jsonOf(
									"base64" to "",
									"error" to "获取base64错误"
								))
							} else {
								this.callbackOnMain(base64Callback, this.jsonOf(
									"base64" to base64,
									"error" to ""
								))
							}
						}
						if (callback != null) {
							val fileName = this.getFileName() + "." + format
							val stored = this.saveBitmap(bitmap, savePath, fileName, format, quality)
							val filePath = if (stored) File(savePath, fileName).absolutePath else ""
							val error = if (stored) "" else "保存图片错误"
							this.callbackOnMain(callback, this.captureResult(filePath, error))
						}
					} catch (e: Exception) {
						this.callbackOnMain(callback, this.captureResult("", e.message ?: "保存图片错误"))
					} finally {
						// Preview is stopped after takePicture on this API, so it is restarted
						// here whether or not saving succeeded; restart errors are ignored.
						bitmap?.recycle()
						try {
							pictureCamera.stopPreview()
							pictureCamera.startPreview()
						} catch (_: Exception) {
						}
					}
				}).start()
			})
		} catch (e: Exception) {
			// takePicture itself can throw before any data arrives, for example while preview is
			// not running.
			this.callbackOnMain(callback, this.captureResult("", e.message ?: "拍照失败"))
		}
	}

	fun startVideoCapture(options: UTSJSONObject?, callback: ((UTSJSONObject) -> Unit)?) {
		// Ends any earlier recorder silently. The callback is stored before the permission checks
		// so that those errors reach it, and they are emitted without clearing it.
		this.stopRecorder(false, "")
		this.videoCallback = callback
		if (!hasPermission(Manifest.permission.CAMERA)) {
			this.emitVideoResult(this.videoResult("", "", "没有 Manifest.permission.CAMERA 权限"), false)
			requestPermissions(arrayOf(Manifest.permission.CAMERA))
			return
		}
		val isAddAudio = this.getBoolean(options, "isAddAudio", true)
		if (isAddAudio && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
			this.emitVideoResult(this.videoResult("", "", "没有 Manifest.permission.RECORD_AUDIO 权限"), false)
			requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))
			return
		}
		// Directory lookup order is savePath, then path, then getDefaultVideoSavePath.
		var savePath = this.normalizePath(this.getString(options, "savePath", ""))
		if (savePath.length == 0) {
			savePath = this.normalizePath(this.getString(options, "path", ""))
		}
		if (savePath.length == 0) {
			savePath = this.getDefaultVideoSavePath()
		}
		// Falls back to the "name" key; normalizeVideoFileName turns an empty result into a
		// timestamp name.
		val fileName = this.getString(options, "fileName", this.getString(options, "name", ""))
		console.log("[zoom-camera] startVideoCapture savePath=" + savePath + " fileName=" + fileName)
		try {
			val saveDir = File(savePath)
			if (!saveDir.exists() && !saveDir.mkdirs()) {
				throw IllegalStateException("无法创建录像保存目录: " + savePath)
			}
			val outputFile = File(saveDir, this.normalizeVideoFileName(fileName))
			this.videoFilePath = outputFile.absolutePath
			// Reopens the camera and unlocks it so MediaRecorder can take it over. A silent
			// failure there leaves camera null, which the next line turns into an exception.
			this.initCameraInternal(true)
			val currentCamera = this.camera
				?: throw IllegalStateException("相机未初始化")
			val holder = this.surfaceHolder
				?: throw IllegalStateException("预览 Surface 未初始化")

			// The calls below follow the order MediaRecorder requires: sources, output format,
			// encoders, size, rate and output settings, then prepare and start. Moving one out of
			// that order makes the recorder throw IllegalStateException.
			val recorder = MediaRecorder()
			this.mediaRecorder = recorder
			recorder.reset()
			recorder.setCamera(currentCamera)
			recorder.setPreviewDisplay(holder.getSurface())
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)
			if (isAddAudio) {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
			}
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
			recorder.setVideoEncoder(this.resolveVideoEncoder(options))
			if (isAddAudio) {
				recorder.setAudioEncoder(this.resolveAudioEncoder(options))
			}
			// Null only when no size was requested and no camera sizes are cached; the recorder
			// default size then applies.
			val videoSize = this.resolveVideoSize(options)
			if (videoSize != null) {
				recorder.setVideoSize(videoSize.width, videoSize.height)
			}
			// A result of 0 leaves the bit rate at the recorder default.
			val videoBitRate = this.resolveVideoBitRate(options, videoSize)
			if (videoBitRate > 0) {
				recorder.setVideoEncodingBitRate(videoBitRate)
			}
			val videoFrameRate = this.getInt(options, "videoFrameRate", this.videoFrameRate)
			if (videoFrameRate > 0) {
				recorder.setVideoFrameRate(videoFrameRate)
			}
			// Uses the same rotation as still pictures; it only sets orientation metadata in the
			// MP4.
			recorder.setOrientationHint(this.getCaptureRotation())
			recorder.setOutputFile(this.videoFilePath)
			recorder.setOnInfoListener(this)
			recorder.setOnErrorListener(this)
			recorder.prepare()
			recorder.start()
			// Set only once start succeeds; stopRecorder calls stop() only when this flag is true.
			this.isRecording = true
			this.emitVideoResult(this.videoResult("start", "", ""), false)
		} catch (e: Exception) {
			// Cleans up, then emits the error with clearCallback true, which drops both the
			// callback and the output path.
			this.stopRecorder(false, "")
			this.emitVideoResult(this.videoResult("", "", e.message ?: "启动录像失败"), true)
		}
	}

	/**
	 * Always emits an "end" result. With nothing recorded, videoFilePath is null, so filePath is
	 * "" and success comes out false.
	 */
	fun stopVideoCapture(callback: ((UTSJSONObject) -> Unit)? = null) {
		if (callback != null) {
			this.videoCallback = callback
		}
		this.stopRecorder(true, "")
	}

	/**
	 * A single CameraInfo is reused across iterations. The index i reported here is the value
	 * switchCamera accepts as cameraId.
	 */
	fun androidGetCameras(callback: ((UTSJSONObject) -> Unit)?) {
		val cameras = UTSArray<UTSJSONObject>()
		val cameraInfo = CameraInfo()
		val count = Camera.getNumberOfCameras()
		for (i in 0..count-1) {
			Camera.getCameraInfo(i, cameraInfo)
			val facing = if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) "front" else "back"
			cameras.add(this.jsonOf(
				"cameraId" to i,
				"facing" to facing,
				"orientation" to cameraInfo.orientation
			))
		}
		this.callbackOnMain(callback, this.jsonOf(
			"cameras" to cameras
		))
	}

	/**
	 * With three cameras and no cameraId, id 2 moves to 0 and id 0 moves to 1, so id 2 is reached
	 * only by passing it explicitly.
	 */
	fun switchCamera(options: UTSJSONObject?) {
		val count = Camera.getNumberOfCameras()
		if (count <= 1) {
			return
		}
		val requestedCameraId = this.getInt(options, "cameraId", -1)
		val nextCameraId = if (requestedCameraId >= 0 && requestedCameraId < count) {
			requestedCameraId
		} else if (this.openCameraId == 0) {
			1
		} else {
			0
		}
		this.openCameraId = nextCameraId
		// If a recording is running, initCameraInternal ends it and reports its file first.
		this.initCameraInternal(false)
	}

	/**
	 * The mode is stored even with no camera open or no support for it; applyFlashMode applies it
	 * on the next open where the camera lists it. setFlash and setTorch differ only in how "on" is
	 * mapped.
	 */
	fun setFlash(mode: String?) {
		val normalized = this.normalizeFlash(mode, false)
		if (normalized.length == 0) {
			return
		}
		this.flashMode = normalized
		this.applyFlashModeToCamera()
	}

	fun setTorch(mode: String?) {
		val normalized = this.normalizeFlash(mode, true)
		if (normalized.length == 0) {
			return
		}
		this.flashMode = normalized
		this.applyFlashModeToCamera()
	}

	/**
	 * Reports the largest zoom index rather than a magnification ratio; 1 when no camera is open
	 * or reading parameters fails.
	 */
	fun getMaxZoomFactor(callback: ((UTSJSONObject) -> Unit)?) {
		var value = 1
		try {
			value = this.camera?.parameters?.maxZoom ?: 1
		} catch (e: Exception) {
			value = 1
		}
		this.callbackOnMain(callback, this.jsonOf(
			"value" to value
		))
	}

	fun getMinZoomFactor(callback: ((UTSJSONObject) -> Unit)?) {
		// Zoom indices start at 0, the unzoomed level.
		this.callbackOnMain(callback, this.jsonOf(
			"value" to 0
		))
	}

	fun getZoomFactor(callback: ((UTSJSONObject) -> Unit)?) {
		var value = 0
		try {
			value = this.camera?.parameters?.zoom ?: 0
		} catch (e: Exception) {
			value = 0
		}
		this.callbackOnMain(callback, this.jsonOf(
			"value" to value
		))
	}

	/**
	 * The value is truncated to an index and clamped to 0..maxZoom: 3.7 with maxZoom 2 gives 3 and
	 * then 2. No camera, no zoom support and any error all leave zoom unchanged.
	 */
	fun setZoomFactor(value: Float) {
		val currentCamera = this.camera ?: return
		try {
			val parameters = currentCamera.parameters
			if (!parameters.isZoomSupported()) {
				return
			}
			parameters.setZoom(value.toInt().coerceIn(0, parameters.maxZoom))
			currentCamera.setParameters(parameters)
		} catch (e: Exception) {
		}
	}

	/**
	 * These getters query the open camera; with none open they return an empty array.
	 */
	fun getSupportedPictureSizes(): UTSArray<UTSJSONObject> {
		return this.sizesToArray(this.camera?.parameters?.supportedPictureSizes)
	}

	fun getSupportedVideoSizes(): UTSArray<UTSJSONObject> {
		val parameters = this.camera?.parameters
		// The camera returns null video sizes when it has no separate list, so preview sizes stand
		// in, as in initCameraInternal.
		val sizes = parameters?.supportedVideoSizes ?: parameters?.supportedPreviewSizes
		return this.sizesToArray(sizes)
	}

	fun getSupportedPreviewSizes(): UTSArray<UTSJSONObject> {
		return this.sizesToArray(this.camera?.parameters?.supportedPreviewSizes)
	}

	/**
	 * Absent keys keep their earlier values. Reopening applies the picture size, preview size and
	 * JPEG quality now; the video values are read only at the next startVideoCapture.
	 */
	fun setCameraParams(params: UTSJSONObject?) {
		this.pictureWidth = this.getInt(params, "picSizeWidth", this.pictureWidth)
		this.pictureHeight = this.getInt(params, "picSizeHeight", this.pictureHeight)
		this.previewWidth = this.getInt(params, "preSizeWidth", this.previewWidth)
		this.previewHeight = this.getInt(params, "preSizeHeight", this.previewHeight)
		this.videoWidth = this.getInt(params, "videoSizeWidth", this.videoWidth)
		this.videoHeight = this.getInt(params, "videoSizeHeight", this.videoHeight)
		this.videoBitRate = this.getInt(params, "videoEncodingBitRate", this.videoBitRate)
		this.videoFrameRate = this.getInt(params, "videoFrameRate", this.videoFrameRate)
		this.videoQuality = this.getString(params, "videoQuality", this.videoQuality)
		this.jpegQuality = this.getInt(params, "jpegQuality", this.jpegQuality).coerceIn(1, 100)
		this.initCameraInternal(false)
	}

	override fun surfaceCreated(holder: SurfaceHolder) {
		this.surfaceHolder = holder
		this.initCameraInternal(false)
	}

	/**
	 * The camera is not reopened while recording, because reopening would end the recording.
	 */
	override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
		this.surfaceHolder = holder
		if (!this.isRecording) {
			this.initCameraInternal(false)
		}
	}

	/**
	 * The holder is cleared before release so that no later reopen binds preview to the destroyed
	 * surface; the recording stops without an end result.
	 */
	override fun surfaceDestroyed(holder: SurfaceHolder) {
		this.surfaceHolder = null
		this.releaseCamera()
	}

	/**
	 * Every info event, whatever its code, ends the recording and reports the file.
	 */
	override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
		this.stopRecorder(true, "")
	}

	override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
		this.stopRecorder(true, "录像错误")
	}

	/**
	 * Steps: check permission, end any recording, release the old camera, open the new one,
	 * configure parameters, then bind preview and optionally unlock. Any exception leaves the
	 * camera released and null.
	 */
	private fun initCameraInternal(unlockForRecorder: Boolean) {
		if (!hasPermission(Manifest.permission.CAMERA)) {
			requestPermissions(arrayOf(Manifest.permission.CAMERA))
			return
		}
		if (this.isRecording) {
			// Reopening takes the camera from the recorder, so a running recording ends first and
			// reports its file.
			this.stopRecorder(true, "")
		}
		try {
			// The previous instance must be released first, because opening a camera already held
			// by another instance fails.
			releaseCameraOnly(false)
			val currentCamera = Camera.open(this.openCameraId)
			this.camera = currentCamera
			if (currentCamera == null) {
				return
			}
			val parameters = currentCamera.parameters
			this.cachedSupportedVideoSizes = this.toVideoSizeOptions(
				parameters.supportedVideoSizes ?: parameters.supportedPreviewSizes
			)
			parameters.setPictureFormat(ImageFormat.JPEG)
			parameters.setJpegQuality(this.jpegQuality)
			this.applyFlashMode(parameters)
			// Sets the rotation the camera records for JPEG output, using getCaptureRotation.
			parameters.setRotation(this.getCaptureRotation())
			this.configureSizes(parameters)
			this.configureFocus(parameters)
			// All parameter changes are committed in one call; if the camera rejects any value
			// this throws, and the catch releases the camera.
			currentCamera.parameters = parameters
			currentCamera.setDisplayOrientation(this.getCameraDisplayOrientation())
			val holder = this.surfaceHolder
			// With no surface yet, the camera stays open without preview until surfaceCreated
			// reopens it.
			if (holder != null) {
				currentCamera.setPreviewDisplay(holder)
				currentCamera.startPreview()
			}
			// An unlocked camera is reserved for MediaRecorder, so focusing is skipped and the
			// method returns early.
			if (unlockForRecorder) {
				currentCamera.unlock()
				this.cameraUnlocked = true
				return
			}
			this.cameraUnlocked = false
			this.focus()
		} catch (e: Exception) {
			this.releaseCameraOnly(false)
		}
	}

	/**
	 * Each step has its own try so a failure in one still lets the later ones run and release the
	 * camera; the fields are reset at the end regardless.
	 */
	private fun releaseCameraOnly(lockBeforeRelease: Boolean) {
		val currentCamera = this.camera ?: return
		try {
			currentCamera.setPreviewCallback(null)
		} catch (e: Exception) {
		}
		try {
			currentCamera.stopPreview()
		} catch (e: Exception) {
		}
		try {
			if (this.cameraUnlocked || lockBeforeRelease) {
				currentCamera.lock()
			}
		} catch (e: Exception) {
		}
		try {
			currentCamera.release()
		} catch (e: Exception) {
		}
		this.camera = null
		this.cameraUnlocked = false
	}

	/**
	 * Order: stop the recorder, reset and release it, lock the camera again, restart preview, then
	 * report. An error passed in is kept; otherwise a stop() failure supplies the message and
	 * triggers deleteBrokenVideo.
	 */
	private fun stopRecorder(emitEnd: Boolean, error: String) {
		val recorder = this.mediaRecorder
		var stoppedError = error
		if (recorder != null) {
			try {
				if (this.isRecording) {
					recorder.stop()
				}
			} catch (e: Exception) {
				if (stoppedError.length <= 0) {
					stoppedError = e.message ?: "停止录像失败"
				}
				this.deleteBrokenVideo()
			}
			try {
				recorder.reset()
				recorder.release()
			} catch (e: Exception) {
			}
		}
		// Cleared even when no recorder existed, so a repeated call finds nothing to stop.
		this.mediaRecorder = null
		this.isRecording = false
		try {
			if (this.cameraUnlocked) {
				this.camera?.lock()
				this.cameraUnlocked = false
			}
			// Preview is restarted even when no recording was running; failures are ignored.
			this.camera?.startPreview()
		} catch (e: Exception) {
		}
		if (emitEnd) {
			// A failed recording reports no file path
			val filePath = if (stoppedError.length == 0) this.videoFilePath ?: "" else ""
			this.emitVideoResult(this.videoResult("end", filePath, stoppedError), true)
		}
	}

	private fun emitVideoResult(result: UTSJSONObject, clearCallback: Boolean) {
		// The callback is read before clearing, so it still receives the final result.
		val callback = this.videoCallback
		this.callbackOnMain(callback, result)
		if (clearCallback) {
			this.videoCallback = null
			this.videoFilePath = null
		}
	}

	private fun focus() {
		val currentCamera = this.camera
		// Parameters cannot be changed by this process while the recorder holds the camera, so
		// focusing is skipped while recording or unlocked.
		if (currentCamera == null || this.isRecording || this.cameraUnlocked) {
			return
		}
		try {
			currentCamera.cancelAutoFocus()
			val parameters = currentCamera.parameters
			this.configureFocus(parameters)
			currentCamera.parameters = parameters
			// Runs a single autofocus pass without a result callback, after reselecting the focus
			// mode.
			currentCamera.autoFocus(null)
		} catch (e: Exception) {
		}
	}

	private fun configureSizes(parameters: Parameters) {
		val metrics = context.resources.displayMetrics
		// Short side over long side of the screen, for example 1080×1920 gives 0.5625; 0.75 is
		// used when metrics are unavailable.
		val targetRatio = if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
			min(metrics.widthPixels, metrics.heightPixels).toFloat() / max(metrics.widthPixels, metrics.heightPixels).toFloat()
		} else {
			0.75f
		}
		// A requested size is used only if the camera lists that exact width and height. Otherwise
		// the largest size within 0.04 of the screen ratio wins: at 0.5625, 1920×1080 beats
		// 4000×3000 (ratio 0.75) despite having fewer pixels.
		val pictureSize = if (this.pictureWidth > 0
			&& this.pictureHeight > 0
			&& this.isSupportedSize(parameters.supportedPictureSizes, this.pictureWidth, this.pictureHeight)
		) {
			this.findSize(parameters.supportedPictureSizes, this.pictureWidth, this.pictureHeight)
		} else {
			this.pickBestSize(parameters.supportedPictureSizes, targetRatio)
		}
		if (pictureSize != null) {
			parameters.setPictureSize(pictureSize.width, pictureSize.height)
		}
		val previewSize = if (this.previewWidth > 0
			&& this.previewHeight > 0
			&& this.isSupportedSize(parameters.supportedPreviewSizes, this.previewWidth, this.previewHeight)
		) {
			this.findSize(parameters.supportedPreviewSizes, this.previewWidth, this.previewHeight)
		} else {
			this.pickBestSize(parameters.supportedPreviewSizes, targetRatio)
		}
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height)
		}
	}

	/**
	 * Preference order is continuous picture, continuous video, then auto; the current mode is
	 * kept when none is listed, and nothing changes when the list is null.
	 */
	private fun configureFocus(parameters: Parameters) {
		val modes = parameters.supportedFocusModes ?: return
		val next = if (modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
		} else if (modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
		} else if (modes.contains(Parameters.FOCUS_MODE_AUTO)) {
			Parameters.FOCUS_MODE_AUTO
		} else {
			parameters.focusMode
		}
		parameters.focusMode = next
	}

	private fun applyFlashModeToCamera() {
		val currentCamera = this.camera ?: return
		try {
			val parameters = currentCamera.parameters
			this.applyFlashMode(parameters)
			currentCamera.parameters = parameters
		} catch (e: Exception) {
		}
	}

	/**
	 * An unsupported stored mode is skipped, leaving the camera's current flash mode in place.
	 */
	private fun applyFlashMode(parameters: Parameters) {
		val modes = parameters.supportedFlashModes
		if (modes != null && modes.contains(this.flashMode)) {
			parameters.flashMode = this.flashMode
		}
	}

	/**
	 * Priority: option size (exact match, else closest by pixel count, or used as-is when no sizes
	 * are cached), option quality, stored size, stored quality, then the largest size near 9:16.
	 * Requesting 1000×1000 against 1280×720 and 1920×1080 picks 1280×720, because 78,400 is the
	 * smaller pixel difference.
	 */
	private fun resolveVideoSize(options: UTSJSONObject?): VideoSizeOption? {
		val requestedWidth = this.getInt(options, "videoSizeWidth", 0)
		val requestedHeight = this.getInt(options, "videoSizeHeight", 0)
		val sizes = this.cachedSupportedVideoSizes
		if (requestedWidth > 0 && requestedHeight > 0) {
			if (sizes.isEmpty()) {
				return VideoSizeOption(requestedWidth, requestedHeight)
			}
			return this.findVideoSizeOption(sizes, requestedWidth, requestedHeight)
				?: this.pickClosestVideoSizeOption(sizes, requestedWidth, requestedHeight)
		}
		if (sizes.isEmpty()) {
			return null
		}
		val qualityOption = this.getString(options, "videoQuality", "")
		if (qualityOption.length > 0) {
			return this.pickVideoSizeByQuality(sizes, qualityOption)
		}
		if (this.videoWidth > 0 && this.videoHeight > 0) {
			return this.findVideoSizeOption(sizes, this.videoWidth, this.videoHeight)
				?: this.pickClosestVideoSizeOption(sizes, this.videoWidth, this.videoHeight)
		}
		if (this.videoQuality.length > 0) {
			return this.pickVideoSizeByQuality(sizes, this.videoQuality)
		}
		// Ratios are short over long, so 9:16 also matches landscape sizes such as 1920×1080.
		return this.pickBestVideoSizeOption(sizes, 9f / 16f) ?: sizes.maxByOrNull { it.width * it.height }
	}

	/**
	 * Checks the option bit rate, option quality, stored bit rate, then stored quality. The last
	 * fallback is 5 bits per pixel, so 1280×720 gives 4,608,000; 0 means no size was known and the
	 * recorder default applies.
	 */
	private fun resolveVideoBitRate(options: UTSJSONObject?, size: VideoSizeOption?): Int {
		val requestedBitRate = this.getInt(options, "videoEncodingBitRate", 0)
		if (requestedBitRate > 0) {
			return requestedBitRate
		}
		val qualityOption = this.getString(options, "videoQuality", "")
		if (qualityOption.length > 0) {
			return this.bitRateByQuality(qualityOption, size)
		}
		if (this.videoBitRate > 0) {
			return this.videoBitRate
		}
		if (this.videoQuality.length > 0) {
			return this.bitRateByQuality(this.videoQuality, size)
		}
		val pixels = (size?.width ?: 0) * (size?.height ?: 0)
		return if (pixels > 0) {
			pixels * 5
		} else {
			0
		}
	}

	/**
	 * A positive value is passed straight to the recorder as an encoder constant; otherwise H264
	 * is used, and AAC for audio below.
	 */
	private fun resolveVideoEncoder(options: UTSJSONObject?): Int {
		val videoEncoder = this.getInt(options, "videoEncoder", 0)
		if (videoEncoder > 0) {
			return videoEncoder
		}
		return MediaRecorder.VideoEncoder.H264
	}

	private fun resolveAudioEncoder(options: UTSJSONObject?): Int {
		val audioEncoder = this.getInt(options, "audioEncoder", 0)
		if (audioEncoder > 0) {
			return audioEncoder
		}
		return MediaRecorder.AudioEncoder.AAC
	}

	private fun toVideoSizeOptions(sizes: List<Size>?): List<VideoSizeOption> {
		if (sizes == null || sizes.isEmpty()) {
			return emptyList()
		}
		return sizes.map({ size ->
			VideoSizeOption(size.width, size.height)
		})
	}

	/**
	 * Returns the largest size whose pixel count does not exceed the target, else the smallest
	 * size. For "medium" (518,400), 640×480 and 1280×720 give 640×480, while 1280×720 and
	 * 1920×1080 give 1280×720. Unknown names count as "high".
	 */
	private fun pickVideoSizeByQuality(sizes: List<VideoSizeOption>, quality: String): VideoSizeOption? {
		val targetPixels = when (quality.lowercase(Locale.ROOT)) {
			"low" -> 640 * 480
			"medium" -> 960 * 540
			"high" -> 1280 * 720
			"uhd" -> 3840 * 2160
			"fhd", "fullhd" -> 1920 * 1080
			"max", "source" -> Int.MAX_VALUE
			else -> 1280 * 720
		}
		val sortedSizes = sizes.sortedBy { it.width * it.height }
		return sortedSizes.lastOrNull { it.width * it.height <= targetPixels } ?: sortedSizes.firstOrNull()
	}

	/**
	 * Sizes within 0.04 of the target ratio are preferred and the largest by pixel count is
	 * chosen; if none match, the largest overall wins. Returns null only for an empty list.
	 */
	private fun pickBestVideoSizeOption(sizes: List<VideoSizeOption>, targetRatio: Float): VideoSizeOption? {
		val matched = sizes.filter { it.width > 0 && it.height > 0 && abs(this.videoSizeRatio(it) - targetRatio) < 0.04f }
		val candidates = if (matched.isNotEmpty()) {
			matched
		} else {
			sizes
		}
		return candidates.maxByOrNull { it.width * it.height }
	}

	/**
	 * Compares pixel counts only, so shape is ignored: 1000×1000 is matched to a 16:9 size of
	 * similar area.
	 */
	private fun pickClosestVideoSizeOption(sizes: List<VideoSizeOption>, width: Int, height: Int): VideoSizeOption? {
		val target = width * height
		return sizes.minByOrNull { kotlin.math.abs(it.width * it.height - target) }
	}

	private fun findVideoSizeOption(sizes: List<VideoSizeOption>, width: Int, height: Int): VideoSizeOption? {
		return sizes.firstOrNull { it.width == width && it.height == height }
	}

	/**
	 * Always at most 1 and independent of orientation; 0 for a size with no positive side.
	 */
	private fun videoSizeRatio(size: VideoSizeOption): Float {
		val small = min(size.width, size.height).toFloat()
		val large = max(size.width, size.height).toFloat()
		if (large <= 0f) {
			return 0f
		}
		return small / large
	}

	private fun pickSizeByQuality(sizes: List<Size>, quality: String): Size? {
		val targetPixels = when (quality.lowercase(Locale.ROOT)) {
			"low" -> 640 * 480
			"medium" -> 960 * 540
			"high" -> 1280 * 720
			"uhd" -> 3840 * 2160
			"fhd", "fullhd" -> 1920 * 1080
			"max", "source" -> Int.MAX_VALUE
			else -> 1280 * 720
		}
		val sortedSizes = sizes.sortedBy { it.width * it.height }
		return sortedSizes.lastOrNull { it.width * it.height <= targetPixels } ?: sortedSizes.firstOrNull()
	}

	/**
	 * Named qualities give fixed rates, and unknown names get the "high" rate. "max" and "source"
	 * fall through to 5 bits per pixel, for example 3840×2160 gives 41,472,000, or 0 without a
	 * size.
	 */
	private fun bitRateByQuality(quality: String, size: VideoSizeOption?): Int {
		val bitRate = when (quality.lowercase(Locale.ROOT)) {
			"low" -> 1_200_000
			"medium" -> 3_500_000
			"high" -> 6_000_000
			"uhd" -> 16_000_000
			"fhd", "fullhd" -> 12_000_000
			"max", "source" -> 0
			else -> 6_000_000
		}
		if (bitRate > 0) {
			return bitRate
		}
		val pixels = (size?.width ?: 0) * (size?.height ?: 0)
		return if (pixels > 0) {
			pixels * 5
		} else {
			0
		}
	}

	/**
	 * Same rule as pickBestVideoSizeOption for camera Size lists; a null list gives null.
	 */
	private fun pickBestSize(sizes: List<Size>?, targetRatio: Float): Size? {
		val sizeList = sizes ?: return null
		val matched = sizeList.filter { it.width > 0 && it.height > 0 && abs(this.sizeRatio(it) - targetRatio) < 0.04f }
		val candidates = if (matched.isNotEmpty()) {
			matched
		} else {
			sizeList
		}
		return candidates.maxByOrNull { it.width * it.height }
	}

	private fun pickClosestSize(sizes: List<Size>?, width: Int, height: Int): Size? {
		val sizeList = sizes ?: return null
		val target = width * height
		return sizeList.minByOrNull { kotlin.math.abs(it.width * it.height - target) }
	}

	/**
	 * The match is exact and orientation-sensitive: 1080×1920 does not match a listed 1920×1080.
	 */
	private fun findSize(sizes: List<Size>?, width: Int, height: Int): Size? {
		return sizes?.firstOrNull { it.width == width && it.height == height }
	}

	private fun isSupportedSize(sizes: List<Size>?, width: Int, height: Int): Boolean {
		return this.findSize(sizes, width, height) != null
	}

	private fun sizeRatio(size: Size): Float {
		val small = min(size.width, size.height).toFloat()
		val large = max(size.width, size.height).toFloat()
		if (large <= 0f) {
			return 0f
		}
		return small / large
	}

	/**
	 * A parsable initRotation wins, so "90" gives 90. Otherwise the back camera uses (sensor
	 * orientation − display rotation + 360) % 360, so sensor 90 at display 90 gives 0; the front
	 * camera uses a fixed table by display rotation, and 0 gives 270. Any failure gives 0.
	 */
	private fun getCaptureRotation(): Int {
		val rotationValue = this.initRotation?.toIntOrNull()
		if (rotationValue != null) {
			return rotationValue
		}
		return try {
			val cameraInfo = CameraInfo()
			Camera.getCameraInfo(this.openCameraId, cameraInfo)
			val displayRotation = this.getDisplayRotation()
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				when (displayRotation) {
					0 -> 270
					90 -> 0
					180, 270 -> 180
					else -> 0
				}
			} else {
				(cameraInfo.orientation - displayRotation + 360) % 360
			}
		} catch (e: Exception) {
			0
		}
	}

	/**
	 * Not affected by initRotation. The front camera compensates for mirroring: sensor 270 at
	 * display 0 gives (360 − 270) % 360 = 90. The back camera with sensor 90 at display 0 gives
	 * 90.
	 */
	private fun getCameraDisplayOrientation(): Int {
		return try {
			val cameraInfo = CameraInfo()
			Camera.getCameraInfo(this.openCameraId, cameraInfo)
			val displayRotation = this.getDisplayRotation()
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				(360 - ((cameraInfo.orientation + displayRotation) % 360)) % 360
			} else {
				(cameraInfo.orientation - displayRotation + 360) % 360
			}
		} catch (e: Exception) {
			0
		}
	}

	/**
	 * Gives 0 when no Activity is reachable from the context.
	 */
	private fun getDisplayRotation(): Int {
		val activity = this.findActivity(context)
		return when (activity?.windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0) {
			Surface.ROTATION_90 -> 90
			Surface.ROTATION_180 -> 180
			Surface.ROTATION_270 -> 270
			else -> 0
		}
	}

	/**
	 * Rotates only when the bitmap's shape disagrees with the display: landscape data at display
	 * 0, or portrait data at any other rotation. A 4000×3000 back-camera frame at display 0 turns
	 * 90° into 3000×4000; the front camera at display 0 turns 270°. Any failure returns the input.
	 */
	private fun rotateBitmap(bitmap: Bitmap): Bitmap {
		try {
			val rotation = this.getDisplayRotation()
			val portrait = rotation == 0 && bitmap.width > bitmap.height
			val landscape = rotation != 0 && bitmap.width < bitmap.height
			if (!portrait && !landscape) {
				return bitmap
			}
			val cameraInfo = CameraInfo()
			Camera.getCameraInfo(this.openCameraId, cameraInfo)
			val degrees = if (rotation == 0 && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) 270f else 90f
			val matrix = Matrix()
			matrix.postRotate(degrees)
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
		} catch (e: Exception) {
			return bitmap
		}
	}

	/**
	 * If the directory cannot be created, opening the stream throws and the method returns false.
	 * The result is compress's own success flag, and use closes the stream on that return.
	 */
	private fun saveBitmap(bitmap: Bitmap?, savePath: String, fileName: String, format: String, quality: Int): Boolean {
		val currentBitmap = bitmap ?: return false
		if (savePath.length == 0) {
			return false
		}
		try {
			val dir = File(savePath)
			if (!dir.exists()) {
				dir.mkdirs()
			}
			BufferedOutputStream(FileOutputStream(File(dir, fileName))).use({ stream ->
				val compressFormat = if (format.lowercase(Locale.ROOT) == "png") {
					Bitmap.CompressFormat.PNG
				} else {
					Bitmap.CompressFormat.JPEG
				}
				return currentBitmap.compress(compressFormat, quality, stream)
			})
		} catch (e: Exception) {
			return false
		}
	}

	/**
	 * Always JPEG at quality 100, encoded with NO_WRAP so the string has no line breaks; any
	 * failure gives "".
	 */
	private fun bitmapToBase64(bitmap: Bitmap?): String {
		if (bitmap == null) {
			return ""
		}
		return try {
			val outputStream = ByteArrayOutputStream()
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
			Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
		} catch (e: Exception) {
			""
		}
	}

	private fun sizesToArray(sizes: List<Size>?): UTSArray<UTSJSONObject> {
		val list = UTSArray<UTSJSONObject>()
		if (sizes == null) {
			return list
		}
		for (size in sizes) {
			list.add(this.jsonOf(
				"width" to size.width,
				"height" to size.height
			))
		}
		return list
	}

	/**
	 * An empty result marks an unrecognised mode, and both setters ignore it; "torch" selects
	 * torch mode from either setter.
	 */
	private fun normalizeFlash(mode: String?, torch: Boolean): String {
		return when (mode) {
			"off" -> "off"
			"on" -> if (torch) Parameters.FLASH_MODE_TORCH else Parameters.FLASH_MODE_ON
			"auto" -> Parameters.FLASH_MODE_AUTO
			"torch" -> Parameters.FLASH_MODE_TORCH
			else -> ""
		}
	}

	/**
	 * Trims, then appends ".mp4" unless the name already ends with it in any case: "clip" becomes
	 * "clip.mp4", "A.MP4" is kept, and "a.mov" becomes "a.mov.mp4".
	 */
	private fun normalizeVideoFileName(fileName: String): String {
		val name = fileName.trim()
		if (name.length == 0) {
			return this.getFileName() + ".mp4"
		}
		if (name.lowercase(Locale.ROOT).endsWith(".mp4")) {
			return name
		}
		return name + ".mp4"
	}

	private fun normalizePath(path: String): String {
		if (path.length == 0) {
			return ""
		}
		if (path.startsWith("file://")) {
			return path.substring(7)
		}
		if (path.startsWith("_")) {
			return UTSAndroid.convert2AbsFullPath(path)
		}
		return path
	}

	/**
	 * Uses a subfolder of the app's external files directory, or of internal filesDir when
	 * external storage is unavailable and getExternalFilesDir returns null.
	 */
	private fun getDefaultVideoSavePath(): String {
		val rootDir = this.context.getExternalFilesDir(null)
		if (rootDir != null) {
			return File(rootDir, "Zoom-Camera").absolutePath
		}
		return File(this.context.filesDir, "Zoom-Camera").absolutePath
	}

	/**
	 * Deletes the output only when it is empty, so a file with partial data is kept.
	 */
	private fun deleteBrokenVideo() {
		try {
			val filePath = this.videoFilePath
			if (filePath != null) {
				val file = File(filePath)
				if (file.exists() && file.length() <= 0) {
					file.delete()
				}
			}
		} catch (e: Exception) {
		}
	}

	private fun captureResult(filePath: String, error: String): UTSJSONObject {
		return this.jsonOf(
			"filePath" to filePath,
			"error" to error
		)
	}

	/**
	 * The path is repeated under three keys and the error under two. success is false on any error
	 * and also for "end" without a path, so a clean "start" is true even with an empty path. size
	 * is read from disk at call time and is 0 for a missing file.
	 */
	private fun videoResult(status: String, filePath: String, error: String): UTSJSONObject {
		val file = if (filePath.length > 0) File(filePath) else null
		return this.jsonOf(
			"filePath" to filePath,
			"path" to filePath,
			"videoFilePath" to filePath,
			"error" to error,
			"status" to status,
			"success" to (error.length == 0 && (status != "end" || filePath.length > 0)),
			"message" to error,
			"fileName" to (file?.name ?: ""),
			"name" to (file?.name ?: ""),
			"size" to (file?.length() ?: 0L),
			"type" to "video/mp4"
		)
	}

	/**
	 * Built with mapOf, so a repeated key keeps its last value.
	 */
	private fun jsonOf(vararg pairs: Pair<String, Any?>): UTSJSONObject {
		return UTSJSONObject(mapOf(*pairs))
	}

	/**
	 * Runs the callback immediately on the main thread, otherwise posts it there; a null callback
	 * is dropped.
	 */
	private fun callbackOnMain(callback: ((UTSJSONObject) -> Unit)?, result: UTSJSONObject) {
		if (callback == null) {
			return
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback(result)
		} else {
			this.mainHandler.post({
				callback(result)
			})
		}
	}

	private fun hasPermission(permission: String): Boolean {
		return this.context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
	}

	/**
	 * Nothing in this class handles the result of request code 100; each later call checks the
	 * permission again. Without an Activity no request is made.
	 */
	private fun requestPermissions(permissions: Array<String>) {
		this.findActivity(this.context)?.requestPermissions(permissions, 100)
	}

	/**
	 * Walks down the ContextWrapper chain until it finds an Activity or runs out of wrappers.
	 */
	private fun findActivity(context: Context): Activity? {
		var current = context
		while (current is ContextWrapper) {
			if (current is Activity) {
				return current
			}
			current = current.getBaseContext()
		}
		if (current is Activity) {
			return current
		}
		return null
	}

	/**
	 * A 17-digit timestamp to the millisecond, used as the default base name for pictures and
	 * videos.
	 */
	private fun getFileName(): String {
		return SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(Date())
	}

	/**
	 * Any non-null value is turned into a string, so a number 5 becomes "5"; only when the value
	 * is absent is UTSJSONObject.getString tried.
	 */
	private fun getString(options: UTSJSONObject?, key: String, defaultValue: String): String {
		val value = this.getOptionValue(options, key)
		if (value != null) {
			return value.toString()
		}
		if (options != null) {
			try {
				return options.getString(key, defaultValue) ?: defaultValue
			} catch (e: Exception) {
			}
		}
		return defaultValue
	}

	/**
	 * Numbers are truncated (2.9 becomes 2), numeric strings are parsed, and text such as "12px"
	 * gives the default.
	 */
	private fun getInt(options: UTSJSONObject?, key: String, defaultValue: Int): Int {
		val value = this.getOptionValue(options, key)
		if (value is Number) {
			return value.toInt()
		}
		if (value is String) {
			return value.toIntOrNull() ?: defaultValue
		}
		if (options != null) {
			try {
				return options.getNumber(key)?.toInt() ?: defaultValue
			} catch (e: Exception) {
			}
		}
		return defaultValue
	}

	/**
	 * Among strings only the exact "true" counts as true; "TRUE" and any other string give false
	 * rather than the default.
	 */
	private fun getBoolean(options: UTSJSONObject?, key: String, defaultValue: Boolean): Boolean {
		val value = this.getOptionValue(options, key)
		if (value is Boolean) {
			return value
		}
		if (value is String) {
			return value == "true"
		}
		if (options != null) {
			try {
				return options.getBoolean(key) ?: defaultValue
			} catch (e: Exception) {
			}
		}
		return defaultValue
	}

	/**
	 * Tries a direct get, then a lookup in toMap(); exceptions from either are swallowed, and null
	 * means the key is absent.
	 */
	private fun getOptionValue(options: UTSJSONObject?, key: String): Any? {
		if (options == null) {
			return null
		}
		try {
			val value = options.get(key)
			if (value != null) {
				return value
			}
		} catch (e: Exception) {
		}
		try {
			val value = options.toMap().get(key)
			if (value != null) {
				return value
			}
		} catch (e: Exception) {
		}
		return null
	}

	/**
	 * Plain width and height copied out of camera Size objects, so the cached list stays usable
	 * after the camera is released.
	 */
	private data class VideoSizeOption(
		val width: Int,
		val height: Int
	)
}
