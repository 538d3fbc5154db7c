// Stand-in for weex's com.taobao.weex.ui.component.WXComponentProp, which the uni-app runtime
// reads: the mark on the setter the host calls when a page sets the named prop.
package com.taobao.weex.ui.component

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WXComponentProp(val name: String)
