// Stand-in for the uni-app runtime's io.dcloud.uts.UTSCallback: a JS function handed to a plugin.
// It wraps the host's function; fnJS is where a plugin caches its typed wrapper of it.
package io.dcloud.uts

open class UTSCallback(private val function: (args: Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    open operator fun invoke(vararg args: Any?) {
        function(args)
    }
}
