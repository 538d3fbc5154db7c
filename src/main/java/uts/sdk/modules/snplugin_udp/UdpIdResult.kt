/*
 * Wraps the socket id that emitReady passes to ready callbacks.
 */
package uts.sdk.modules.snplugin_udp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UdpIdResult (

	@JsonNotNull
	open var id: Number

) : UTSObject()
