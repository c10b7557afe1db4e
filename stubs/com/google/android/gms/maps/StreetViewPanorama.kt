// Stand-in for the Google Maps SDK's Street View (com.google.android.gms.maps). The real panorama
// imagery comes from Google's servers through Google Play services; this one knows a few panoramas
// (id and coordinate, below), picks the nearest within the asked radius and calls the listeners on
// the main looper, as the real panorama does.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.google.android.gms.maps.model.StreetViewPanoramaLocation
import com.google.android.gms.maps.model.StreetViewSource
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The panoramas the stand-in knows. */
val KNOWN_PANORAMAS = listOf(
  StreetViewPanoramaLocation(LatLng(48.858370, 2.294481), "pano-eiffel-tower"),
  StreetViewPanoramaLocation(LatLng(41.890210, 12.492231), "pano-colosseum"),
  StreetViewPanoramaLocation(LatLng(35.659482, 139.700559), "pano-shibuya-crossing"),
  StreetViewPanoramaLocation(LatLng(-33.856784, 151.215297), "pano-sydney-opera-house"),
)

fun interface OnStreetViewPanoramaReadyCallback {
  fun onStreetViewPanoramaReady(panorama: StreetViewPanorama)
}

class StreetViewPanoramaView(context: Context) : FrameLayout(context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  lateinit var panorama: StreetViewPanorama
    private set

  fun onCreate(savedInstanceState: Bundle?) {
    panorama = StreetViewPanorama()
  }

  fun getStreetViewPanoramaAsync(callback: OnStreetViewPanoramaReadyCallback) {
    mainHandler.post { callback.onStreetViewPanoramaReady(panorama) }
  }

  fun onResume() {}

  fun onPause() {}

  /** Releases the panorama: it loads and turns no more, and the view shows nothing. */
  fun onDestroy() {
    panorama.isDestroyed = true
  }
}

class StreetViewPanorama internal constructor() {
  fun interface OnStreetViewPanoramaChangeListener {
    fun onStreetViewPanoramaChange(location: StreetViewPanoramaLocation?)
  }

  fun interface OnStreetViewPanoramaCameraChangeListener {
    fun onStreetViewPanoramaCameraChange(camera: StreetViewPanoramaCamera)
  }

  private val handler = Handler(Looper.getMainLooper())
  private var changeListener: OnStreetViewPanoramaChangeListener? = null
  private var cameraChangeListener: OnStreetViewPanoramaCameraChangeListener? = null

  var isPanningGesturesEnabled = true
  var isZoomGesturesEnabled = true
  var isUserNavigationEnabled = true
  var isStreetNamesEnabled = true
  var location: StreetViewPanoramaLocation? = null
    private set
  var panoramaCamera = StreetViewPanoramaCamera(0f, 0f, 0f)
    private set
  var isDestroyed = false
    internal set

  fun setOnStreetViewPanoramaChangeListener(listener: OnStreetViewPanoramaChangeListener?) {
    changeListener = listener
  }

  fun setOnStreetViewPanoramaCameraChangeListener(listener: OnStreetViewPanoramaCameraChangeListener?) {
    cameraChangeListener = listener
  }

  /** Moves to the nearest known panorama within radius metres; the listener gets null when none is. */
  fun setPosition(position: LatLng, radius: Int, source: StreetViewSource) {
    if (isDestroyed) return
    location = KNOWN_PANORAMAS
      .map { it to distanceMeters(position, it.position) }
      .filter { it.second <= radius }
      .minByOrNull { it.second }
      ?.first
    val found = location
    handler.post { changeListener?.onStreetViewPanoramaChange(found) }
  }

  fun animateTo(camera: StreetViewPanoramaCamera, duration: Long) {
    if (isDestroyed) return
    panoramaCamera = camera
    handler.post { cameraChangeListener?.onStreetViewPanoramaCameraChange(camera) }
  }

  private fun distanceMeters(a: LatLng, b: LatLng): Double {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val h = sin((lat2 - lat1) / 2).pow(2) +
      cos(lat1) * cos(lat2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
    return 2 * 6_371_008.8 * asin(sqrt(h))
  }
}
