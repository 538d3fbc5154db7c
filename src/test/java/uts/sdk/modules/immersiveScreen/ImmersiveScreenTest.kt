/*
 * Checks that hideSystemNavigationByJs takes effect only after the main looper runs: right after
 * the call the navigation bar is still visible, and idling the looper hides it.
 */
package uts.sdk.modules.immersiveScreen

import android.os.Looper
import android.view.WindowInsets
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
class ImmersiveScreenTest {
    @Test
    fun hideSystemNavigationHidesTheBarOnceTheMainLooperRuns() {
        val activity = TestHost.start()
        val navigationBars = WindowInsets.Type.navigationBars()
        // Reads the decor view's current insets on every call, so each check sees the latest
        // state.
        val visible = { activity.window.decorView.rootWindowInsets.isVisible(navigationBars) }
        assertTrue(visible())

        hideSystemNavigationByJs()
        assertTrue(visible())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(visible())
    }
}
