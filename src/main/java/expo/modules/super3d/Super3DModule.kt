/*
 * Registers an Expo native module called Super3D that exposes a setApiKey function and a native
 * view, copying JavaScript props onto the view's fields and calling the view's destroy when the
 * view is torn down.
 */
package expo.modules.super3d

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class Super3DModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("Super3D")

    // Accepts an API key; the key is currently not used
    Function("setApiKey") { apiKey: String ->
    }

    // View definition
    View(Super3DView::class) {
      // Use CSS prop support
      UseCSSProps()

      // Define properties
      Prop("touchEnabled") { view: Super3DView, touchEnabled: Boolean ->
        view.touchEnabled = touchEnabled
      }

      // A null map is skipped, so clearing this prop from JavaScript leaves the view's earlier
      // camera value in place.
      Prop("camera3d") { view: Super3DView, camera3d: Map<String, Any>? ->
        camera3d?.let {
          view.camera3D = it
        }
      }

      // Null handling matches camera3d: the last flyAround map stays set.
      Prop("flyAround") { view: Super3DView, flyAround: Map<String, Any>? ->
        flyAround?.let {
          view.flyAround = it
        }
      }

      Prop("flyTo") { view: Super3DView, flyTo: Map<String, Any>? ->
        flyTo?.let {
          view.flyTo = it
        }
      }

      // Define events
      Events("onMapReady")

      OnViewDestroys { view: Super3DView -> view.destroy() }
    }
  }
}
