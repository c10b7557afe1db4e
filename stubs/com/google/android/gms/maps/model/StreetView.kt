// Stand-in for the Google Maps SDK's Street View values (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model

data class StreetViewPanoramaLocation(val position: LatLng, val panoId: String)

/**
 * Bearing stays as given here; the SDK wraps it into 0–360.
 */
data class StreetViewPanoramaCamera(val zoom: Float, val tilt: Float, val bearing: Float) {
  class Builder {
    private var zoom = 0f
    private var tilt = 0f
    private var bearing = 0f

    fun zoom(zoom: Float) = apply { this.zoom = zoom }
    fun tilt(tilt: Float) = apply { this.tilt = tilt }
    fun bearing(bearing: Float) = apply { this.bearing = bearing }
    fun build() = StreetViewPanoramaCamera(zoom, tilt, bearing)
  }
}

enum class StreetViewSource { DEFAULT, OUTDOOR }
