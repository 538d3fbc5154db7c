package uts.sdk.modules.immersiveScreen

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

object ImmersiveScreenNative {
	/**
	 * Hides the navigation bar of the activity's window; a swipe from the edge shows it for a
	 * moment, after which it hides again. Without an activity nothing happens.
	 */
	@JvmStatic
	fun hideSystemNavigation(activity: Activity?) {
		val window = activity?.window ?: return
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			val controller = window.insetsController ?: return
			controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			controller.hide(WindowInsets.Type.navigationBars())
		} else {
			@Suppress("DEPRECATION")
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		}
	}
}
