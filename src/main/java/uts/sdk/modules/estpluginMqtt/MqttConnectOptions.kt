/*
 * Carries MQTT connection settings as a UTSObject. The constructor requires the four string
 * settings and makes the four optional ones default to null, and the init block copies every
 * argument into an open property. The empty-string initial values are always replaced during
 * construction.
 */
package uts.sdk.modules.estpluginMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 连接参数
open class MqttConnectOptions (serverUri:String, clientId:String, userName:String, passWord:String, cleanSession:Boolean? = null, automaticReconnect:Boolean? = null, connectionTimeout:Number? = null, keepAliveInterval:Number? = null): UTSObject() {
	@JsonNotNull
	open var serverUri:String = "";
	@JsonNotNull
	open var clientId:String = "";
	@JsonNotNull
	open var userName:String = "";
	@JsonNotNull
	open var passWord:String = "";
	open var cleanSession:Boolean? = null;
	open var automaticReconnect:Boolean? = null;
	open var connectionTimeout:Number? = null;
	open var keepAliveInterval:Number? = null;
	/**
	 * The constructor parameters share the property names, so each assignment needs this. to reach
	 * the property rather than the parameter.
	 */
	init{
		this.serverUri = serverUri;
		this.clientId = clientId;
		this.userName = userName;
		this.passWord = passWord;
		this.cleanSession = cleanSession;
		this.automaticReconnect = automaticReconnect;
		this.connectionTimeout = connectionTimeout;
		this.keepAliveInterval = keepAliveInterval;
	}
}
