/*
 * Holds the same connection settings as a UTSJSONObject built with no arguments. The four lateinit
 * strings must be assigned before they are read, while the four optional settings start as null.
 */
package uts.sdk.modules.estpluginMqtt

import io.dcloud.uts.UTSJSONObject

/**
 * 连接参数
 */
open class MqttConnectOptionsJSONObject (): UTSJSONObject() {
	// 服务的地址和端口
	open lateinit var serverUri:String;
	// 客户端的唯一标识
	open lateinit var clientId:String;
	// 用户名和密码
	open lateinit var userName:String;
	open lateinit var passWord:String;
	open var cleanSession:Boolean? = null;
	// 断开的时候是否需要再次连接
	open var automaticReconnect:Boolean? = null;
	// 连接超时
	open var connectionTimeout:Number? = null;
	// 每隔一段时间发送一个ping来确认这个连接
	open var keepAliveInterval:Number? = null;
}
