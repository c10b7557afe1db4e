// Stand-in for the Expo modules core host (expo-modules-core), which needs the React Native
// runtime and a device. It holds the host's context and hands each event a view sends to the host.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import java.util.WeakHashMap

class AppContext(val reactContext: Context?) {
  /** The events each view's definition declares; the host receives only those. */
  val viewEvents = WeakHashMap<View, Set<String>>()

  /** The host's receiver of view events: view, event name, payload. */
  var onViewEvent: ((View, String, Map<String, Any?>) -> Unit)? = null

  fun dispatchEvent(view: View, name: String, payload: Map<String, Any?>) {
    if (name in viewEvents[view].orEmpty()) onViewEvent?.invoke(view, name, payload)
  }
}
