package uts.sdk.modules.snplugin_udp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Model类：两种调用方式通用（UTS 原生会直接使用该类）。
 * JS 端请使用 UdpSendOptionsJSONObject 作为入参类型。
 */
open class UdpSendOptions (

	@JsonNotNull
	open var id: Number,

	open var dataType: Number? = null,

	@JsonNotNull
	open var data: Any,

	open var host: String? = null,

	open var port: Number? = null
) : UTSObject()
