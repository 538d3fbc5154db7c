/*
 * Hides the system navigation bar by posting the native call onto the main dispatcher with the
 * current activity.
 */
package uts.sdk.modules.immersiveScreen

import io.dcloud.uts.UTSAndroid

/**
 * Hide Android system navigation bar
 */
val hideSystemNavigation: () -> Unit = {
	UTSAndroid.getDispatcher("main").async({ _ ->
		ImmersiveScreenNative.hideSystemNavigation(UTSAndroid.getUniActivity())
	})
}


fun hideSystemNavigationByJs() {
	return hideSystemNavigation()
}
