/*
 * Wraps a ZoomCameraNativeView as a UTS component, forwarding JS method calls, props and lifecycle
 * hooks to that view. NVLoad builds the view from the Android context, NVLoaded initializes the
 * camera, and three teardown hooks each release it, so releaseCamera may run more than once per
 * teardown. Each forwarding call goes through the nullable `$el`, so before the view exists, or
 * after it is gone, a call does nothing and most callbacks are never invoked. Prop setters fill
 * the record* fields, which startVideoCaptureByProps later packs into one options object.
 * Recording results reach JS either through a caller's callback or as a "videoresult" event.
 */
package uts.sdk.modules.zoomCamera

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent

open class ZoomCameraComponent : UTSComponent<ZoomCameraNativeView> {

  constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(
    instance,
    parent,
    componentData
  ) {}

  override fun NVLoad(): ZoomCameraNativeView {
    // Throws a NullPointerException if no Android context is attached when the view is created.
    return ZoomCameraNativeView(this.`$androidContext`!!)
  }

  override fun NVLoaded() {
    // Runs only once the native view exists, so the camera opens automatically on load without a
    // JS call.
    this.`$el`?.initCamera()
  }

  /**
   * The same release is also issued from NVUnloaded and unmounted, so whichever hook fires first
   * frees the camera.
   */
  override fun NVBeforeUnload() {
    this.`$el`?.releaseCamera()
  }

  override fun NVUnloaded() {
    this.`$el`?.releaseCamera()
  }

  override fun unmounted() {
    this.`$el`?.releaseCamera()
  }

  // 视频处理结果回调事件
  fun emitVideoResult(res: UTSJSONObject) {
    // Every result from stopVideoCapture, and from any startVideoCapture call made without a
    // callback, reaches JS under this event name.
    this.`$emit`("videoresult", res)
  }

  // 初始化相机
  @JSMethod(uiThread = false)
  fun initCamera() {
    this.`$el`?.initCamera()
  }

  // 关闭相机
  @JSMethod(uiThread = false)
  fun releaseCamera() {
    this.`$el`?.releaseCamera()
  }

  // 设置屏幕方向
  @JSMethod(uiThread = false)
  fun setRotation(rotation: String?) {
    this.`$el`?.setRotation(rotation)
  }

  // 读取图片方向
  @JSMethod(uiThread = false)
  fun readPictureDegree(options: UTSJSONObject, callback: ((Number) -> Unit)? = null) {
    // Without a view the result falls back to 0, which the caller cannot tell apart from a real
    // 0-degree reading.
    val result: Number = this.`$el`?.readPictureDegree(options) ?: 0
    if (callback != null) {
      callback(result)
    }
  }

  // 拍照
  @JSMethod(uiThread = false)
  fun captureImage(options: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)? = null, base64Callback: ((UTSJSONObject) -> Unit)? = null) {
    this.`$el`?.captureImage(options, callback, base64Callback)
  }

  // 视频相关
  @JSMethod(uiThread = false)
  fun startVideoCapture(options: UTSJSONObject? = null, callback: ((UTSJSONObject) -> Unit)? = null) {
    // A null options object becomes an empty one, so the view always receives a non-null object.
    val option = options ?: _uO()
    // A given callback takes the result and the event is not emitted; with no callback, the result
    // is emitted as "videoresult" instead.
    this.`$el`?.startVideoCapture(option, { value ->
      if (callback != null) {
        callback(value)
      } else {
        this.emitVideoResult(value)
      }
    })
  }

  // 根据组件当前『数据』录制视频
  @JSMethod(uiThread = false)
  fun startVideoCaptureByProps() {
    // Passes a null callback, so the result always arrives as a "videoresult" event. Props never
    // set still send their field defaults, for example an empty savePath and 0 for the frame rate.
    this.startVideoCapture(_uO("savePath" to this.recordSavePath, "fileName" to this.recordFileName, "isAddAudio" to this.recordAddAudio, "videoEncoder" to this.recordVideoEncoder, "audioEncoder" to this.recordAudioEncoder, "videoQuality" to this.recordVideoQuality, "videoSizeWidth" to this.recordVideoWidth, "videoSizeHeight" to this.recordVideoHeight, "videoEncodingBitRate" to this.recordVideoBitRate, "videoFrameRate" to this.recordVideoFrameRate, "timeInterval" to this.recordTimeInterval), null)
  }

  // 根据传入的参数录制视频
  @JSMethod(uiThread = false)
  fun startVideoCaptureByConfig(savePath: String, fileName: String, isAddAudio: Boolean, videoEncoder: Number, audioEncoder: Number, videoQuality: String, videoSizeWidth: Number, videoSizeHeight: Number, videoEncodingBitRate: Number, videoFrameRate: Number, timeInterval: Number, callback: ((UTSJSONObject) -> Unit)? = null) {
    // Uses the same keys as startVideoCaptureByProps but takes values from the arguments. The
    // caller's callback decides between callback and event delivery.
    this.startVideoCapture(_uO("savePath" to savePath, "fileName" to fileName, "isAddAudio" to isAddAudio, "videoEncoder" to videoEncoder, "audioEncoder" to audioEncoder, "videoQuality" to videoQuality, "videoSizeWidth" to videoSizeWidth, "videoSizeHeight" to videoSizeHeight, "videoEncodingBitRate" to videoEncodingBitRate, "videoFrameRate" to videoFrameRate, "timeInterval" to timeInterval), callback)
  }

  // 停止录制视频，结果通过 videoresult 事件返回
  @JSMethod(uiThread = false)
  fun stopVideoCapture() {
    // Stopping has no callback parameter, so its result is always delivered through the event.
    this.`$el`?.stopVideoCapture({ value ->
      this.emitVideoResult(value)
    })
  }

  // 获取支持的相机
  @JSMethod(uiThread = false)
  fun android_getCameras(callback: ((UTSJSONObject) -> Unit)? = null) {
    // When no view is loaded, the lambda is never passed on and the caller's callback is not
    // called.
    this.`$el`?.androidGetCameras({ value ->
      callback?.invoke(value)
    })
  }

  // 切换相机
  @JSMethod(uiThread = false)
  fun switchCamera(options: UTSJSONObject? = null) {
    this.`$el`?.switchCamera(options)
  }

  // 设置闪光灯模式
  @JSMethod(uiThread = false)
  fun setFlash(mode: String) {
    this.`$el`?.setFlash(mode)
  }

  // 设置手电筒模式
  @JSMethod(uiThread = false)
  fun setTorch(mode: String) {
    this.`$el`?.setTorch(mode)
  }

  // 获取最大变焦因子
  @JSMethod(uiThread = false)
  fun getMaxZoomFactor(callback: ((UTSJSONObject) -> Unit)? = null) {
    this.`$el`?.getMaxZoomFactor({ value ->
      callback?.invoke(value)
    })
  }

  // 获取最小变焦因子
  @JSMethod(uiThread = false)
  fun getMinZoomFactor(callback: ((UTSJSONObject) -> Unit)? = null) {
    this.`$el`?.getMinZoomFactor({ value ->
      callback?.invoke(value)
    })
  }

  // 获取当前变焦因子
  @JSMethod(uiThread = false)
  fun getZoomFactor(callback: ((UTSJSONObject) -> Unit)? = null) {
    this.`$el`?.getZoomFactor({ value ->
      callback?.invoke(value)
    })
  }

  // 设置变焦因子
  @JSMethod(uiThread = false)
  fun setZoomFactor(value: Number) {
    // The JS Number is narrowed to Float before it reaches the view.
    this.`$el`?.setZoomFactor(value.toFloat())
  }

  // 获取拍照尺寸列表（Android）
  @JSMethod(uiThread = false)
  fun android_getSupportedPictureSizes(callback: ((UTSArray<UTSJSONObject>) -> Unit)? = null) {
    try {
      // A missing view produces an empty array instead of skipping the callback. A non-null
      // callback therefore receives a list whether or not a view exists.
      val sizes = this.`$el`?.getSupportedPictureSizes() ?: UTSArray<UTSJSONObject>()
      callback?.invoke(sizes)
    } catch (e: Throwable) {
      // Any failure while reading the sizes is reported as an empty list instead of propagating to
      // JS.
      callback?.invoke(UTSArray<UTSJSONObject>())
    }
  }

  // 获取录像尺寸列表（Android）
  @JSMethod(uiThread = false)
  fun android_getSupportedVideoSizes(callback: ((UTSArray<UTSJSONObject>) -> Unit)? = null) {
    try {
      // Same fallback as the picture sizes: a missing view or an error yields an empty array.
      val sizes = this.`$el`?.getSupportedVideoSizes() ?: UTSArray<UTSJSONObject>()
      callback?.invoke(sizes)
    } catch (e: Throwable) {
      callback?.invoke(UTSArray<UTSJSONObject>())
    }
  }

  // 获取预览尺寸列表（Android）
  @JSMethod(uiThread = false)
  fun android_getSupportedPreviewSizes(callback: ((UTSArray<UTSJSONObject>) -> Unit)? = null) {
    try {
      // Same fallback as the other size queries, so JS sees an empty list when sizes are
      // unavailable.
      val sizes = this.`$el`?.getSupportedPreviewSizes() ?: UTSArray<UTSJSONObject>()
      callback?.invoke(sizes)
    } catch (e: Throwable) {
      callback?.invoke(UTSArray<UTSJSONObject>())
    }
  }

  // 设置相机参数（Android）
  @JSMethod(uiThread = false)
  fun android_setCameraParams(params: UTSJSONObject) {
    // Any keys in params are handed to the view unchanged; this method performs no validation.
    this.`$el`?.setCameraParams(params)
  }

  // 设置视频质量
  @JSMethod(uiThread = false)
  fun setVideoQuality(quality: String) {
    // Reuses the generic parameter path with a single-key object, for example {"videoQuality":
    // "high"}.
    val params = _uO("videoQuality" to quality)
    this.`$el`?.setCameraParams(params)
  }

  // properties
  @WXComponentProp(name = "recordSavePath")
  fun componentSetRecordSavePath(value: String) {
    // Each prop setter stores the value before dispatching the watch notification, so a watcher
    // that reads the field sees the new value.
    this.recordSavePath = value
    this.`$componentWatchDispatch`("recordSavePath", value)
  }

  @WXComponentProp(name = "recordFileName")
  fun componentSetRecordFileName(value: String) {
    this.recordFileName = value
    this.`$componentWatchDispatch`("recordFileName", value)
  }

  @WXComponentProp(name = "recordAddAudio")
  fun componentSetRecordAddAudio(value: Boolean) {
    this.recordAddAudio = value
    this.`$componentWatchDispatch`("recordAddAudio", value)
  }

  @WXComponentProp(name = "recordVideoEncoder")
  fun componentSetRecordVideoEncoder(value: Number) {
    this.recordVideoEncoder = value
    this.`$componentWatchDispatch`("recordVideoEncoder", value)
  }

  @WXComponentProp(name = "recordAudioEncoder")
  fun componentSetRecordAudioEncoder(value: Number) {
    this.recordAudioEncoder = value
    this.`$componentWatchDispatch`("recordAudioEncoder", value)
  }

  @WXComponentProp(name = "recordVideoQuality")
  fun componentSetRecordVideoQuality(value: String) {
    this.recordVideoQuality = value
    this.`$componentWatchDispatch`("recordVideoQuality", value)
  }

  @WXComponentProp(name = "recordVideoWidth")
  fun componentSetRecordVideoWidth(value: Number) {
    this.recordVideoWidth = value
    this.`$componentWatchDispatch`("recordVideoWidth", value)
  }

  @WXComponentProp(name = "recordVideoHeight")
  fun componentSetRecordVideoHeight(value: Number) {
    this.recordVideoHeight = value
    this.`$componentWatchDispatch`("recordVideoHeight", value)
  }

  @WXComponentProp(name = "recordVideoBitRate")
  fun componentSetRecordVideoBitRate(value: Number) {
    this.recordVideoBitRate = value
    this.`$componentWatchDispatch`("recordVideoBitRate", value)
  }

  @WXComponentProp(name = "recordVideoFrameRate")
  fun componentSetRecordVideoFrameRate(value: Number) {
    this.recordVideoFrameRate = value
    this.`$componentWatchDispatch`("recordVideoFrameRate", value)
  }

  @WXComponentProp(name = "recordTimeInterval")
  fun componentSetRecordTimeInterval(value: Number) {
    this.recordTimeInterval = value
    this.`$componentWatchDispatch`("recordTimeInterval", value)
  }

  // data
  var recordSavePath: String = ""
  var recordFileName: String = ""
  /**
   * Defaults to true, so props-based recording includes audio unless the recordAddAudio prop is
   * set to false.
   */
  var recordAddAudio: Boolean = true
  /**
   * The numeric fields default to 0 and are forwarded as 0 when their props are never set; the
   * view decides how it treats those values.
   */
  var recordVideoEncoder: Number = 0
  var recordAudioEncoder: Number = 0
  /**
   * An unset quality is sent as an empty string, like the path and file name fields.
   */
  var recordVideoQuality: String = ""
  var recordVideoWidth: Number = 0
  var recordVideoHeight: Number = 0
  var recordVideoBitRate: Number = 0
  var recordVideoFrameRate: Number = 0
  var recordTimeInterval: Number = 0
}
