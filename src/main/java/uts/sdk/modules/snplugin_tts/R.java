package uts.sdk.modules.snplugin_tts;

final public class R {
	private R() {}
}
