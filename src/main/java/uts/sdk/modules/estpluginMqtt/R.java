package uts.sdk.modules.estpluginMqtt;

final public class R {
	private R() {}
}
