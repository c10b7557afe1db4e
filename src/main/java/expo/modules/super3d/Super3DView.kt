package expo.modules.super3d

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import com.google.android.gms.maps3d.GoogleMap3D
import com.google.android.gms.maps3d.Map3DView
import com.google.android.gms.maps3d.OnMap3DViewReadyCallback
import com.google.android.gms.maps3d.model.Camera
import com.google.android.gms.maps3d.model.FlyAroundOptions
import com.google.android.gms.maps3d.model.FlyToOptions
import com.google.android.gms.maps3d.model.LatLngAltitude
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class Super3DView(context: Context, appContext: AppContext) : ExpoView(context, appContext), OnMap3DViewReadyCallback {
  private val onMapReady by MapEventDispatcher()

  private val map3DView = Map3DView(context)
  private var googleMap3D: GoogleMap3D? = null

  /** When false, touches are kept from the map. */
  var touchEnabled = true

  /*
  The camera dicts (latitude, longitude, altitude, heading, tilt, range; a missing key keeps the
  current camera's value) are kept, so a value set before the map is ready is applied in
  onMap3DViewReady().
  */
  var camera3D: Map<String, Any>? = null
    set(value) {
      field = value
      googleMap3D?.let { applyCamera3D(it) }
    }

  /** Also takes durationMs (500 by default). */
  var flyTo: Map<String, Any>? = null
    set(value) {
      field = value
      googleMap3D?.let { applyFlyTo(it) }
    }

  /** Also takes durationMs (500 by default) and rounds (1 by default). */
  var flyAround: Map<String, Any>? = null
    set(value) {
      field = value
      googleMap3D?.let { applyFlyAround(it) }
    }

  init {
    map3DView.layoutParams =
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    addView(map3DView)
    // onCreate must run before the map is requested.
    map3DView.onCreate(Bundle())
    map3DView.getMap3DViewAsync(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    map3DView.onResume()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Only paused, as the same view can be attached again.
    map3DView.onPause()
  }

  /** Called by the module when the view is unmounted for good. */
  fun destroy() {
    map3DView.onDestroy()
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !touchEnabled

  override fun onMap3DViewReady(googleMap3D: GoogleMap3D) {
    this.googleMap3D = googleMap3D
    applyCamera3D(googleMap3D)
    applyFlyTo(googleMap3D)
    applyFlyAround(googleMap3D)
    onMapReady(mapOf())
  }

  private fun applyCamera3D(map: GoogleMap3D) {
    val dict = camera3D ?: return
    map.camera = cameraFrom(dict, map.camera)
  }

  private fun applyFlyTo(map: GoogleMap3D) {
    val dict = flyTo ?: return
    map.flyCameraTo(FlyToOptions(cameraFrom(dict, map.camera), durationMs(dict)))
  }

  private fun applyFlyAround(map: GoogleMap3D) {
    val dict = flyAround ?: return
    val rounds = (dict["rounds"] as? Number)?.toDouble() ?: 1.0
    map.flyCameraAround(FlyAroundOptions(cameraFrom(dict, map.camera), durationMs(dict), rounds))
  }

  private fun durationMs(dict: Map<String, Any>): Long = (dict["durationMs"] as? Number)?.toLong() ?: 500L

  private fun cameraFrom(dict: Map<String, Any>, current: Camera): Camera {
    fun number(key: String) = (dict[key] as? Number)?.toDouble()
    val center = current.center
    return Camera(
      center = LatLngAltitude(
        number("latitude") ?: center.latitude,
        number("longitude") ?: center.longitude,
        number("altitude") ?: center.altitude,
      ),
      heading = number("heading") ?: current.heading,
      tilt = number("tilt") ?: current.tilt,
      roll = current.roll,
      range = number("range") ?: current.range,
    )
  }
}
