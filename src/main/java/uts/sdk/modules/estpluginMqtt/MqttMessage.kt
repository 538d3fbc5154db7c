/*
 * Pairs a topic with its received message text as a UTSObject, with both constructor arguments
 * copied into non-null properties by init.
 */
package uts.sdk.modules.estpluginMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MqttMessage (topic:String, receiveMessage:String): UTSObject() {
	@JsonNotNull
	open var topic:String = "";
	// 传入消息 必须uts支持的数据
	@JsonNotNull
	open var receiveMessage:String = "";
	init{
		this.topic = topic;
		this.receiveMessage = receiveMessage;
	}
}
