// Stand-in for the Maps 3D SDK's model classes (com.google.android.gms.maps3d.model).
package com.google.android.gms.maps3d.model

import com.google.android.gms.maps3d.OnPolylineClickListener

data class LatLngAltitude(val latitude: Double, val longitude: Double, val altitude: Double)

data class Camera(
  val center: LatLngAltitude,
  val heading: Double? = null,
  val tilt: Double? = null,
  val roll: Double? = null,
  val range: Double? = null,
)

data class FlyToOptions(val endCamera: Camera, val durationInMillis: Long)

data class FlyAroundOptions(val center: Camera, val durationInMillis: Long, val rounds: Double)

/** What Polyline hands its delegate for a click listener: calls the listener with that polyline. */
@Suppress("ClassName")
class zzv(private val polyline: Polyline, private val listener: OnPolylineClickListener) {
  fun zza() = listener.onPolylineClick(polyline)
}
