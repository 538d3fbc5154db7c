package uts.sdk.modules.immersiveScreen;

final public class R {
	private R() {}
}
