/*
 * Carries an operation's required result message and an optional detail text.
 */
package uts.sdk.modules.estpluginMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MqttResult(
    @JsonNotNull
    open var resultMsg: String,
    open var detail: String? = null
) : UTSObject()
