// Stand-in for the uni-app runtime's io.dcloud.uts.UTSAndroid: the app and page the host hands in,
// the main-thread dispatcher, permissions through the page's Activity, JS typeof and app paths.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.File

object UTSAndroid {
    private const val PERMISSION_REQUEST_CODE = 9001

    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    /**
     * Called by the host when a page starts (and with nulls when it goes).
     */
    @JvmStatic
    fun attach(appContext: Context?, uniActivity: Activity?) {
        this.appContext = appContext
        this.uniActivity = uniActivity
    }

    @JvmStatic
    fun getAppContext(): Context? = appContext

    @JvmStatic
    fun getUniActivity(): Activity? = uniActivity

    @JvmStatic
    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(Looper.getMainLooper())

    @JvmStatic
    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean {
        return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Asks the Activity for the permissions still missing; once the main looper runs again, success
     * gets the granted ones (true when that is all of them) and fail gets the denied ones.
     */
    @JvmStatic
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
    ) {
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            activity.requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
        Handler(Looper.getMainLooper()).post {
            val granted = UTSArray<String>()
            val denied = UTSArray<String>()
            for (permission in permissions) {
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
            }
            if (granted.isNotEmpty()) success(denied.isEmpty(), granted)
            if (denied.isNotEmpty()) fail(false, denied)
        }
    }

    @JvmStatic
    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    /**
     * "_doc/a/b.png" and the other "_name/..." paths lie under the app's own files, in folder "name".
     */
    @JvmStatic
    fun convert2AbsFullPath(path: String): String {
        val context = appContext ?: return path
        return File(context.filesDir, path.removePrefix("_")).absolutePath
    }
}

class UTSTaskDispatcher(looper: Looper) {
    private val handler = Handler(looper)

    fun async(task: (param: Any?) -> Unit) {
        handler.post { task(null) }
    }
}
