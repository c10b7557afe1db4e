/*
 * Registers an Expo native module named SuperMaps. It exposes one function that starts the Google
 * Maps SDK, and the SuperMapsView component. Each JS prop goes straight to a matching setter on
 * the view instance. The view declares seven events, and its destroy method runs when the view is
 * torn down.
 */
package expo.modules.supermaps

import com.google.android.gms.maps.MapsInitializer
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class SuperMapsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SuperMaps")

    // The key argument is not used here; this only initializes the Maps SDK with the latest renderer.
    Function("setApiKey") { _: String ->
      appContext.reactContext?.let {
        // This only runs when a React context exists. If reactContext is null, the call quietly
        // does nothing. The null third argument means no callback reports which renderer was
        // chosen.
        MapsInitializer.initialize(it, MapsInitializer.Renderer.LATEST, null)
      }
    }

    View(SuperMapsView::class) {
      UseCSSProps()

      Prop("latitude") { view: SuperMapsView, value: Double -> view.setLatitude(value) }
      Prop("longitude") { view: SuperMapsView, value: Double -> view.setLongitude(value) }
      Prop("zoom") { view: SuperMapsView, value: Float -> view.setZoom(value) }
      Prop("bearing") { view: SuperMapsView, value: Float -> view.setBearing(value) }
      Prop("tilt") { view: SuperMapsView, value: Float -> view.setTilt(value) }
      // A null camera is dropped here, so clearing the prop keeps the last camera. List props such
      // as routes do pass null through to their setters.
      Prop("camera") { view: SuperMapsView, value: Map<String, Any?>? -> value?.let { view.setCamera(it) } }
      Prop("mapType") { view: SuperMapsView, value: String? -> view.setMapType(value) }
      Prop("routes") { view: SuperMapsView, value: List<Any?>? -> view.setRoutes(value) }
      Prop("stopMarkers") { view: SuperMapsView, value: List<Any?>? -> view.setStopMarkers(value) }
      Prop("routeLabels") { view: SuperMapsView, value: List<Any?>? -> view.setRouteLabels(value) }
      Prop("forceShowRouteLabels") { view: SuperMapsView, value: Boolean -> view.setForceShowRouteLabels(value) }
      Prop("forceFullSizeMarkers") { view: SuperMapsView, value: Boolean -> view.setForceFullSizeMarkers(value) }
      Prop("forceShowMarkers") { view: SuperMapsView, value: Boolean -> view.setForceShowMarkers(value) }
      Prop("exploreMode") { view: SuperMapsView, value: Boolean -> view.setExploreMode(value) }
      Prop("gesturesEnabled") { view: SuperMapsView, value: Boolean -> view.setGesturesEnabled(value) }
      Prop("hideMarkerNames") { view: SuperMapsView, value: Boolean -> view.setHideMarkerNames(value) }
      Prop("keepLandmarkSmall") { view: SuperMapsView, value: Boolean -> view.setKeepLandmarkSmall(value) }
      Prop("cityLabels") { view: SuperMapsView, value: List<Any?>? -> view.setCityLabels(value) }
      Prop("countryLabels") { view: SuperMapsView, value: List<Any?>? -> view.setCountryLabels(value) }
      Prop("introCityDots") { view: SuperMapsView, value: List<Any?>? -> view.setIntroCityDots(value) }
      Prop("introCountryLabel") { view: SuperMapsView, value: Map<String, Any?>? -> view.setIntroCountryLabel(value) }
      // Like camera, a null padding never reaches the view, so the padding that was applied before
      // stays in place.
      Prop("padding") { view: SuperMapsView, value: Map<String, Any?>? -> value?.let { view.setPadding(it) } }

      // JS can only subscribe to the events listed here, so the view must dispatch under these
      // exact names.
      Events(
        "onCameraIdle",
        "onCityLabelPress",
        "onCountryLabelPress",
        "onMapTap",
        "onMarkerPress",
        "onPoiClick",
        "onRouteLabelPress"
      )

      // The view's destroy runs on teardown.
      OnViewDestroys { view: SuperMapsView -> view.destroy() }
    }
  }
}
