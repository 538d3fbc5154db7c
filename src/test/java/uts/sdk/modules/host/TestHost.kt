package uts.sdk.modules.host

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the uni-app host in tests: starts a page Activity with the permissions a user granted and
 * hands it to the runtime stand-in; records what JS callbacks receive.
 */
object TestHost {
    fun start(vararg granted: String): Activity {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*granted)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.attach(application, activity)
        return activity
    }

    /**
     * Runs the main looper until the condition holds or the time is up.
     */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }
}

/**
 * A JS function as the host hands it in, keeping the first argument of every call.
 */
class JsCallback {
    val calls = mutableListOf<Any?>()
    val callback = UTSCallback { args -> synchronized(calls) { calls.add(args.firstOrNull()) } }

    fun last(): Any? = synchronized(calls) { calls.lastOrNull() }

    fun await(count: Int = 1): Boolean = TestHost.idleUntil { synchronized(calls) { calls.size >= count } }
}
