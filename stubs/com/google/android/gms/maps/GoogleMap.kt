// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps). The real client only
// forwards to the map renderer inside the Google Play services app, which no machine here has. This
// map keeps its camera, map type, padding, UI settings, markers and polylines; after each camera
// change it calls the camera move and idle listeners on the main looper, as the real map does, and
// taps (clickMarker, clickMap, clickPoi) stand for the user's finger.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.AdvancedMarkerOptions
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sinh
import kotlin.math.tan

fun interface OnMapReadyCallback {
  fun onMapReady(map: GoogleMap)
}

class GoogleMapOptions {
  var mapIdValue: String? = null
  var cameraValue: CameraPosition? = null

  fun mapId(mapId: String) = apply { mapIdValue = mapId }

  fun camera(camera: CameraPosition) = apply { cameraValue = camera }
}

class MapView(context: Context, val options: GoogleMapOptions) : FrameLayout(context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  lateinit var map: GoogleMap
    private set
  /** Set by onDestroy, which releases the renderer's resources for this view. */
  var isDestroyed = false
    private set

  fun onCreate(savedInstanceState: Bundle?) {
    map = GoogleMap(this, options.cameraValue ?: CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f))
  }

  /** Hands the map over on the main looper; the map then reports its first idle camera. */
  fun getMapAsync(callback: OnMapReadyCallback) {
    mainHandler.post {
      callback.onMapReady(map)
      map.cameraChanged()
    }
  }

  fun onResume() {}

  fun onPause() {}

  fun onDestroy() {
    isDestroyed = true
  }
}

class UiSettings {
  var isIndoorLevelPickerEnabled = true
  var isScrollGesturesEnabled = true
  var isZoomGesturesEnabled = true
  var isRotateGesturesEnabled = true
  var isTiltGesturesEnabled = true

  fun setAllGesturesEnabled(enabled: Boolean) {
    isScrollGesturesEnabled = enabled
    isZoomGesturesEnabled = enabled
    isRotateGesturesEnabled = enabled
    isTiltGesturesEnabled = enabled
  }
}

class CameraUpdate internal constructor(internal val apply: (GoogleMap) -> CameraPosition)

object CameraUpdateFactory {
  fun newCameraPosition(camera: CameraPosition) = CameraUpdate { camera }

  fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { it.fit(bounds, padding) }
}

object MapsInitializer {
  enum class Renderer { LATEST, LEGACY }

  /** The renderer asked for by the last initialize call; null when none was asked for. */
  var renderer: Renderer? = null

  fun initialize(context: Context): Int = initialize(context, null, null)

  fun initialize(context: Context, preferredRenderer: Renderer?, callback: OnMapsSdkInitializedCallback?): Int {
    renderer = preferredRenderer
    callback?.onMapsSdkInitialized(preferredRenderer ?: Renderer.LATEST)
    return 0 // ConnectionResult.SUCCESS
  }
}

fun interface OnMapsSdkInitializedCallback {
  fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer)
}

class GoogleMap internal constructor(private val view: View, camera: CameraPosition) {
  fun interface OnCameraIdleListener { fun onCameraIdle() }
  fun interface OnCameraMoveListener { fun onCameraMove() }
  fun interface OnMapClickListener { fun onMapClick(point: LatLng) }
  fun interface OnPoiClickListener { fun onPoiClick(poi: PointOfInterest) }
  fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
  interface CancelableCallback {
    fun onFinish()
    fun onCancel()
  }

  private val handler = Handler(Looper.getMainLooper())
  private var idleListener: OnCameraIdleListener? = null
  private var moveListener: OnCameraMoveListener? = null
  private var mapClickListener: OnMapClickListener? = null
  private var poiClickListener: OnPoiClickListener? = null
  private var markerClickListener: OnMarkerClickListener? = null

  var cameraPosition = camera
    private set
  /** How the camera last changed: "move", "animate" or "animate N ms". */
  var lastCameraUpdate = ""
    private set
  var mapType = MAP_TYPE_NORMAL
  var isIndoorEnabled = true
  val uiSettings = UiSettings()
  /** Left, top, right, bottom in px. */
  var padding = listOf(0, 0, 0, 0)
    private set
  val markers = mutableListOf<Marker>()
  val polylines = mutableListOf<Polyline>()

  fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    padding = listOf(left, top, right, bottom)
  }

  fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { idleListener = listener }
  fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { moveListener = listener }
  fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
  fun setOnPoiClickListener(listener: OnPoiClickListener?) { poiClickListener = listener }
  fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }

  fun moveCamera(update: CameraUpdate) = changeCamera(update, "move", null)

  fun animateCamera(update: CameraUpdate) = changeCamera(update, "animate", null)

  fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) =
    changeCamera(update, "animate $durationMs ms", callback)

  private fun changeCamera(update: CameraUpdate, how: String, callback: CancelableCallback?) {
    cameraPosition = update.apply(this)
    lastCameraUpdate = how
    cameraChanged(callback)
  }

  /** The camera move and idle listeners run on the main looper after a change, as on the real map. */
  internal fun cameraChanged(callback: CancelableCallback? = null) {
    handler.post {
      moveListener?.onCameraMove()
      idleListener?.onCameraIdle()
      callback?.onFinish()
    }
  }

  fun addMarker(options: AdvancedMarkerOptions): Marker? = Marker(this, options).also { markers += it }

  fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines += it }

  /** A tap on a marker; false lets the map centre on it, as the real map does. */
  fun clickMarker(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

  fun clickMap(point: LatLng) { mapClickListener?.onMapClick(point) }

  fun clickPoi(poi: PointOfInterest) { poiClickListener?.onPoiClick(poi) }

  /** Centres the bounds and takes the largest zoom at which they fit the view inside the padding. */
  internal fun fit(bounds: LatLngBounds, padding: Int): CameraPosition {
    fun mercatorY(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2))
    val south = mercatorY(bounds.southwest.latitude)
    val north = mercatorY(bounds.northeast.latitude)
    val worldDp = 256.0 * view.resources.displayMetrics.density
    val width = max(1, view.width - 2 * padding) / worldDp
    val height = max(1, view.height - 2 * padding) / worldDp
    val lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0
    val latSpan = (north - south) / (2 * PI)
    val zoom = min(log2(width / lngSpan), log2(height / latSpan)).coerceIn(0.0, 21.0)
    val center = LatLng(
      Math.toDegrees(atan(sinh((south + north) / 2))),
      (bounds.southwest.longitude + bounds.northeast.longitude) / 2,
    )
    return CameraPosition(center, zoom.toFloat(), 0f, 0f)
  }

  companion object {
    const val MAP_TYPE_NONE = 0
    const val MAP_TYPE_NORMAL = 1
    const val MAP_TYPE_SATELLITE = 2
    const val MAP_TYPE_TERRAIN = 3
    const val MAP_TYPE_HYBRID = 4
  }
}
