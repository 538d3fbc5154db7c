// Stand-in for the uni-app runtime's io.dcloud.feature.uniapp.UniSDKInstance: the page that hosts
// components, with its Android context; the events its components emit go to onEvent.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context, private val onEvent: (type: String, detail: Any?) -> Unit) {
    fun fireEvent(type: String, detail: Any?) {
        onEvent(type, detail)
    }
}
