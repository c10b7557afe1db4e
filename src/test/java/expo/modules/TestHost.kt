package expo.modules

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Joins a module to its view as the Expo host does, and records the events that views send. */
class TestHost(module: Module, reactContext: Boolean = true) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val appContext = AppContext(if (reactContext) activity.application else null)
  val definition = module.also { it.appContext = appContext }.definition()
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  init {
    appContext.onViewEvent = { _, name, payload -> events += name to payload }
  }

  fun call(function: String, vararg args: Any?) = definition.functions.getValue(function)(args.toList())

  /** Creates the view, sets the props before it is attached, attaches it with a size and settles. */
  @Suppress("UNCHECKED_CAST")
  fun <T : View> mount(vararg props: Pair<String, Any?>, width: Int = 1080, height: Int = 1920): T {
    val view = definition.view!!.createView(activity, appContext)
    props.forEach { definition.view!!.setProp(view, it.first, it.second) }
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(width, height))
    settle()
    return view as T
  }

  /** Sets props in one frame, then settles. */
  fun set(view: View, vararg props: Pair<String, Any?>) {
    props.forEach { definition.view!!.setProp(view, it.first, it.second) }
    settle()
  }

  /** Detaches the view and attaches it again, as navigating away from its screen and back does. */
  fun reattach(view: View) {
    val parent = view.parent as ViewGroup
    parent.removeView(view)
    parent.addView(view)
    settle()
  }

  /** Unmounts the view as the host does: removes it, then tells the module that it is gone. */
  fun unmount(view: View) {
    (view.parent as ViewGroup).removeView(view)
    definition.view!!.destroyView(view)
    settle()
  }

  fun settle() = shadowOf(Looper.getMainLooper()).idle()

  /** Settles until the condition holds, for work that other threads post back. */
  fun settleUntil(condition: () -> Boolean) {
    repeat(300) {
      settle()
      if (condition()) return
      Thread.sleep(10)
    }
    throw AssertionError("condition not met")
  }

  fun eventNames() = events.map { it.first }
}
