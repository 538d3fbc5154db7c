/*
 * Holds one received datagram, where data is either a String or a UTSArray chosen by emitMessage.
 */
package uts.sdk.modules.snplugin_udp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UdpMessage (

	@JsonNotNull
	open var id: Number,

	@JsonNotNull
	open var host: String,

	@JsonNotNull
	open var port: Number,

	@JsonNotNull
	open var data: Any

) : UTSObject()
