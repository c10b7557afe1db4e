/*
 * Bridges the SuperStreet native module to JS: one function initializes the Maps SDK, and a
 * SuperStreetView component gets its props forwarded to its setters, may emit four declared
 * events, and is destroyed along with the view.
 */
package expo.modules.superstreet

import com.google.android.gms.maps.MapsInitializer
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SuperStreetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SuperStreet")

    // The key argument is not used; this only initializes the Maps SDK.
    Function("setApiKey") { apiKey: String ->
      val ctx = appContext.reactContext ?: return@Function null
      MapsInitializer.initialize(ctx)
    }

    View(SuperStreetView::class) {
      Prop("coordinate") { view: SuperStreetView, coordinate: Map<String, Any> ->
        val lat = (coordinate["latitude"] as? Number)?.toDouble() ?: 0.0
        val lng = (coordinate["longitude"] as? Number)?.toDouble() ?: 0.0
        view.setCoordinate(lat, lng)
      }

      // The map is passed through unparsed, and the view interprets its keys.
      Prop("lookAt") { view: SuperStreetView, lookAt: Map<String, Any> ->
        view.setLookAt(lookAt)
      }

      Prop("motionPovEnabled") { view: SuperStreetView, enabled: Boolean ->
        view.setMotionPovEnabled(enabled)
      }

      Prop("pitch") { view: SuperStreetView, pitch: Double ->
        view.setPitch(pitch)
      }

      Prop("radius") { view: SuperStreetView, radius: Double ->
        view.setRadius(radius)
      }

      Events(
        "onPanoramaChanged",
        "onPanoramaError",
        "onPovChanged",
        "onReady",
      )

      OnViewDestroys { view: SuperStreetView -> view.destroy() }
    }
  }
}
