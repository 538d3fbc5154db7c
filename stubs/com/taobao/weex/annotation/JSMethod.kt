// Stand-in for weex's com.taobao.weex.annotation.JSMethod, which the uni-app runtime reads: the
// mark on a UTS component's methods that JS may call.
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
