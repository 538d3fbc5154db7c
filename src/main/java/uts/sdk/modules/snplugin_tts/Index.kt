/*
 * Exposes the TTS engine to UTS and JS callers: each function forwards to TTSNative and turns its
 * (success, message) pair into a TTSResult. The ByJs variants first adapt a UTSCallback into a
 * Kotlin function and then delegate to the matching plain function.
 */
package uts.sdk.modules.snplugin_tts

import io.dcloud.uts.UTSCallback
import uts.sdk.modules.snpluginTts.TTSNative

/**
 * 统一封装 TTS 调用的回调结果
 */
val invokeResult = fun(callback: (TTSResult) -> Unit, success: Boolean, msg: String) {
  // Success maps to code 200 and status "succ", failure to 500 and "fail"; data is always empty,
  // so a failed stop yields (500, "", "Failed to stop speech", "fail").
  callback(
    TTSResult(
      if (success) 200 else 500,
      "",
      msg,
      if (success) "succ" else "fail"
    )
  );
}

/**
 * 停止当前播放的语音，封装 TTSNative.stop 并统一输出结果
 */
val stop = fun(callback: (TTSResult) -> Unit) {
  TTSNative.stop({ success: Boolean, msg: String ->
    invokeResult(callback, success, msg);
  });
}

/**
 * 释放 TTS 资源，统一包装 TTSNative.shutdown 的返回值
 */
val deInitTextToSpeech = fun(callback: (TTSResult) -> Unit) {
  TTSNative.shutdown({ success: Boolean, msg: String ->
    invokeResult(callback, success, msg);
  });
}

/**
 * 初始化 Android 端 TTS 引擎，并对外返回统一结构
 */
fun initTTS(callback: (TTSResult) -> Unit) {
  // TTSNative posts every callback to the main thread, so the result arrives there after this call
  // returns.
  TTSNative.init({ success: Boolean, msg: String ->
    invokeResult(callback, success, msg);
  });
}

/**
 * 播放语音：仅委托 TTSNative.speak 并由回调输出结果
 */
fun speak(text: String, callback: (TTSResult) -> Unit) {
  TTSNative.speak(text, { success: Boolean, msg: String ->
    invokeResult(callback, success, msg);
  });
}

/**
 * 暴露给 JS 的初始化方法，将调用结果规约为 TTSResult
 */
fun initTTSByJs(callback: UTSCallback) {
  // A forwarding function is stored in fnJS only when none is there yet, so repeated calls with
  // the same UTSCallback reuse it; the cast below expects fnJS to accept a TTSResult.
  if (callback.fnJS == null) {
    callback.fnJS = { result: TTSResult ->
      callback.invoke(result);
    };
  }
  initTTS(callback.fnJS as (res: TTSResult) -> Unit);
}

/**
 * 暴露给 JS 的语音播放方法，通过 UTSCallback 返回状态
 */
fun speakByJs(text: String, callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: TTSResult ->
      callback.invoke(result);
    };
  }
  speak(text, callback.fnJS as (res: TTSResult) -> Unit);
}

/**
 * 暴露给 JS 的停止语音方法，执行后通过回调告知结果
 */
fun stopByJs(callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: TTSResult ->
      callback.invoke(result);
    };
  }
  stop(callback.fnJS as (res: TTSResult) -> Unit);
}

/**
 * 暴露给 JS 的资源释放方法，执行后通过回调输出 TTSResult
 */
fun deInitTextToSpeechByJs(callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: TTSResult ->
      callback.invoke(result);
    };
  }
  deInitTextToSpeech(callback.fnJS as (res: TTSResult) -> Unit);
}
