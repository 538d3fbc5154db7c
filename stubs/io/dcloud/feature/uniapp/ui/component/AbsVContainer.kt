// Stand-in for the uni-app runtime's io.dcloud.feature.uniapp.ui.component.AbsVContainer, the
// parent container a component is created in; the plugins only pass it on.
package io.dcloud.feature.uniapp.ui.component

import android.view.View

open class AbsVContainer<T : View>
