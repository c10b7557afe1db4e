// Stand-in for expo-modules-core's Module and its ModuleDefinition DSL. It keeps what a definition
// declares, so that a host can call a function by name, create the view class from
// (Context, AppContext), set a prop by name and tell the module when a view is destroyed.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val view: ViewDefinitionBuilder<*>?,
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions, it.view) }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    // A function that returns nothing gives JavaScript null.
    functions[name] = { args -> body(args[0] as P0).takeUnless { it == Unit } }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = mutableMapOf<String, Pair<KType, (T, Any?) -> Unit>>()
  val events = mutableListOf<String>()
  var onViewDestroys: ((T) -> Unit)? = null

  inline fun <reified P> Prop(name: String, noinline body: (view: T, value: P) -> Unit) {
    props[name] = typeOf<P>() to body as (T, Any?) -> Unit
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnViewDestroys(body: (view: T) -> Unit) {
    onViewDestroys = body
  }

  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)
      .also { appContext.viewEvents[it] = events.toSet() }

  /** Called by the host once the view is unmounted for good. */
  fun destroyView(view: View) {
    onViewDestroys?.invoke(view as T)
  }

  /** Sets a prop as the host does: a number becomes the Float, Double or Int that the prop declares. */
  fun setProp(view: View, name: String, value: Any?) {
    val (type, setter) = props[name] ?: throw IllegalArgumentException("no prop '$name'")
    require(value != null || type.isMarkedNullable) { "prop '$name' cannot be null" }
    val converted = when (type.classifier) {
      Float::class -> (value as Number).toFloat()
      Double::class -> (value as Number).toDouble()
      Int::class -> (value as Number).toInt()
      else -> value
    }
    setter(view as T, converted)
  }
}
