// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): plain values,
// and markers and polylines that keep what they were given on the stand-in map.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * Keeps latitude and longitude as given, while the SDK's LatLng clamps latitude to -90..90 and
 * wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
  class Builder {
    private val points = mutableListOf<LatLng>()

    fun include(point: LatLng) = apply { points += point }

    /**
     * Takes plain minimum and maximum longitudes, unlike the SDK builder, which can choose bounds
     * across the 180th meridian when that span is smaller.
     */
    fun build(): LatLngBounds {
      check(points.isNotEmpty()) { "no included points" }
      return LatLngBounds(
        LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
        LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
      )
    }
  }
}

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
  class Builder {
    private var target = LatLng(0.0, 0.0)
    private var zoom = 0f
    private var tilt = 0f
    private var bearing = 0f

    fun target(target: LatLng) = apply { this.target = target }
    fun zoom(zoom: Float) = apply { this.zoom = zoom }
    fun tilt(tilt: Float) = apply { this.tilt = tilt }
    fun bearing(bearing: Float) = apply { this.bearing = bearing }
    fun build() = CameraPosition(target, zoom, tilt, bearing)
  }
}

data class PointOfInterest(val latLng: LatLng, val placeId: String, val name: String)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
  fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class AdvancedMarkerOptions {
  var positionValue = LatLng(0.0, 0.0)
  var iconValue: BitmapDescriptor? = null
  var anchorU = 0.5f
  var anchorV = 1f
  var zIndexValue = 0f
  var collisionBehaviorValue = CollisionBehavior.REQUIRED

  fun position(position: LatLng) = apply { positionValue = position }
  fun icon(icon: BitmapDescriptor) = apply { iconValue = icon }
  fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
  fun zIndex(zIndex: Float) = apply { zIndexValue = zIndex }
  fun collisionBehavior(behavior: Int) = apply { collisionBehaviorValue = behavior }

  object CollisionBehavior {
    const val REQUIRED = 0
    const val REQUIRED_AND_HIDES_OPTIONAL = 1
    const val OPTIONAL_AND_HIDES_LOWER_PRIORITY = 2
  }
}

class Marker internal constructor(private val map: GoogleMap, val options: AdvancedMarkerOptions) {
  var descriptor = options.iconValue
    private set
  var isVisible = true
  var tag: Any? = null

  fun setIcon(icon: BitmapDescriptor?) {
    descriptor = icon
  }

  fun remove() {
    map.markers.remove(this)
  }
}

open class PatternItem(val length: Float?)

class Dash(length: Float) : PatternItem(length)

class Gap(length: Float) : PatternItem(length)

class PolylineOptions {
  val points = mutableListOf<LatLng>()
  var colorValue = 0xff000000.toInt()
  var widthValue = 10f
  var patternValue: List<PatternItem>? = null

  fun add(point: LatLng) = apply { points += point }
  fun color(color: Int) = apply { colorValue = color }
  fun width(width: Float) = apply { widthValue = width }
  fun pattern(pattern: List<PatternItem>?) = apply { patternValue = pattern }
}

class Polyline internal constructor(private val map: GoogleMap, val options: PolylineOptions) {
  fun remove() {
    map.polylines.remove(this)
  }
}
