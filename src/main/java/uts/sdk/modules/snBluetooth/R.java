package uts.sdk.modules.snBluetooth;

final public class R {
	private R() {}
}
