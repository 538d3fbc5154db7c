// Stand-in for the uni-app runtime's io.dcloud.uts.component.UTSComponent: a UTS page component.
// The host mounts it (NVLoad makes $el, then NVLoaded), unmounts it (NVBeforeUnload, NVUnloaded,
// unmounted) and receives its $emit events through the page, the UniSDKInstance.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) {
    val `$androidContext`: Context?
        get() = instance.context

    var `$el`: T? = null

    abstract fun NVLoad(): T

    open fun NVLoaded() {}

    open fun NVBeforeUnload() {}

    open fun NVUnloaded() {}

    open fun unmounted() {}

    fun mount(): T {
        val el = NVLoad()
        `$el` = el
        NVLoaded()
        return el
    }

    fun unmount() {
        NVBeforeUnload()
        NVUnloaded()
        unmounted()
        `$el` = null
    }

    fun `$emit`(event: String, detail: Any?) {
        instance.fireEvent(event, detail)
    }

    /**
     * Runs the component's watchers of a prop; a component without a watch block has none.
     */
    open fun `$componentWatchDispatch`(name: String, value: Any?) {}
}
