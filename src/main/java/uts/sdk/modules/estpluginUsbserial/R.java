package uts.sdk.modules.estpluginUsbserial;

final public class R {
	private R() {}
}
