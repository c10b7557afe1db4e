// Stand-in for expo-modules-core's UseCSSProps: the CSS props (borders, shadows) are drawn by the
// host's renderer, which no machine here has, so the stand-in adds none.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {}
