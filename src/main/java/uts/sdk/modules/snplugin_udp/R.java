package uts.sdk.modules.snplugin_udp;

final public class R {
	private R() {}
}
