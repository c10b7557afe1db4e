// Stand-in for expo-modules-core's view event callback: a delegated property whose name is the
// event's name; invoking it sends the payload to the host through the view's AppContext.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { payload -> view.appContext.dispatchEvent(view, property.name, payload) }
}
