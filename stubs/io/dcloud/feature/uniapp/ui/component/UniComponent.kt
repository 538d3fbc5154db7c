// Stand-in for the uni-app runtime's io.dcloud.feature.uniapp.ui.component.UniComponent: a native
// component that the host creates on a page, whose view the host makes through
// initComponentHostView, and to which the host routes the page's permission results.
package io.dcloud.feature.uniapp.ui.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData

abstract class UniComponent<T : View>(
    val instance: UniSDKInstance,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>?
) {
    private var hostView: T? = null

    constructor(instance: UniSDKInstance, parent: AbsVContainer<*>?, type: Int, componentData: AbsComponentData<*>?) :
        this(instance, parent, componentData)

    protected abstract fun initComponentHostView(context: Context): T

    fun getHostView(): T = hostView ?: initComponentHostView(instance.context).also { hostView = it }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
