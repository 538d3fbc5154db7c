/*
 * Holds send options from JS, which sendByJs copies into UdpSendOptions; the lateinit id and data
 * must be set first.
 */
package uts.sdk.modules.snplugin_udp

import io.dcloud.uts.UTSJSONObject

/**
 * JSONObject类：仅在 JS 端调用时传入（保持与 JS 形态兼容）。
 */
open class UdpSendOptionsJSONObject : UTSJSONObject() {
    open lateinit var id: Number
    open var dataType: Number? = null
    open lateinit var data: Any
    open var host: String? = null
    open var port: Number? = null
}
