// Stand-in for the uni-app runtime's io.dcloud.feature.uniapp.ui.action.AbsComponentData, the
// description a component is created from; the plugins only pass it on.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
