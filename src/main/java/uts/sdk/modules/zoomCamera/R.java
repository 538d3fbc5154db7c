package uts.sdk.modules.zoomCamera;

final public class R {
	private R() {}
}
