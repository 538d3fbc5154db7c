// Stand-in for the uni-app runtime's io.dcloud.feature.uniapp.annotation.UniJSMethod, the mark on
// a native component's methods that JS may call.
package io.dcloud.feature.uniapp.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod
