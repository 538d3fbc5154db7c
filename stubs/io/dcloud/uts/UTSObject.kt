// Stand-in for the uni-app runtime's io.dcloud.uts.UTSObject and JsonNotNull, which no registry
// serves: the base class of the plugins' option and result objects, and the mark on their
// required fields.
package io.dcloud.uts

open class UTSObject

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull
