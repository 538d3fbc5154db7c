package uts.sdk.modules.snplugin_tts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * TTS 插件统一结果对象
 */
open class TTSResult (
  /**
   * 返回状态码
   */
  @JsonNotNull
  var code: Number,
  /**
   * 业务数据
   */
  @JsonNotNull
  var data: String,
  /**
   * 附加消息
   */
  @JsonNotNull
  var msg: String,
  /**
   * 执行状态标识
   */
  @JsonNotNull
  var status: String
) : UTSObject()
