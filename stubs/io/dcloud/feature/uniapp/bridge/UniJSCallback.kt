// Stand-in for the uni-app runtime's io.dcloud.feature.uniapp.bridge.UniJSCallback: a JS function
// handed to a native component, which the host implements. invoke calls it once; after
// invokeAndKeepAlive it may be called again.
package io.dcloud.feature.uniapp.bridge

interface UniJSCallback {
    fun invoke(data: Any?)

    fun invokeAndKeepAlive(data: Any?)
}
