/*
 * An Expo native view that hosts a Google Street View panorama with touch gestures turned off, so
 * only the view's code moves the camera. The coordinate and radius setters store state, and
 * loadPanorama asks the panorama for the nearest outdoor panorama. The change listener then
 * reports that panorama and, after a programmatic move, turns the camera towards lookAtCoordinate.
 * When motion POV is enabled, each rotation sensor sample is turned into a device heading and
 * pitch. The change since a reference sample is added to a base view, smoothed, and applied
 * through updatePov. Setters called before the async ready callback only store values, because
 * loadPanorama and updatePov return while panorama is null.
 */
package expo.modules.superstreet

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.LinearLayout
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.google.android.gms.maps.model.StreetViewPanoramaLocation
import com.google.android.gms.maps.model.StreetViewSource
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Search radius in meters passed to setPosition when no positive radius has been set.
 */
private const val DEFAULT_SEARCH_RADIUS = 50
/**
 * registerListener reads this int as a sampling period in microseconds, and Android treats it only
 * as a hint.
 */
private const val SENSOR_DELAY_US = 16667  // ~60Hz
/**
 * Limit on the horizontal length of the unit look vector. Below 0.15 the look direction is within
 * about 8.6 degrees of straight up or down, so heading from atan2 would jump around.
 */
private const val NEAR_VERTICAL_THRESHOLD = 0.15
/**
 * Weight of each new sample in exponential smoothing. With a previous value of 10 and a target of
 * 20, the filtered value becomes 12.2.
 */
private const val SMOOTHING_ALPHA = 0.22

class SuperStreetView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext),
    OnStreetViewPanoramaReadyCallback,
    OnStreetViewPanoramaCameraChangeListener,
    SensorEventListener {

  private val onReady by MapEventDispatcher()
  private val onPanoramaChanged by MapEventDispatcher()
  private val onPanoramaError by MapEventDispatcher()
  private val onPovChanged by MapEventDispatcher()

  private val streetView: StreetViewPanoramaView = StreetViewPanoramaView(context)
  private var panorama: StreetViewPanorama? = null
  private var hasEmittedReady = false
  /**
   * Set before each loadPanorama so the next panorama change applies lookAtCoordinate.
   * handlePanoramaChange clears it on both success and error.
   */
  private var isProgrammaticMove = false
  private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

  /**
   * A coordinate of exactly 0,0 counts as unset in onStreetViewPanoramaReady and setRadius.
   */
  private var currentCoordinate: LatLng = LatLng(0.0, 0.0)
  private var lookAtCoordinate: LatLng? = null
  private var currentHeading: Double = 0.0
  private var currentPitch: Double = 0.0
  private var currentZoom: Float = 0f
  private var currentRadius: Int? = null
  /**
   * Last coordinate and radius sent from setCoordinate, kept so an identical request can be
   * skipped.
   */
  private var lastRequestedCoordinate: LatLng? = null
  private var lastRequestedRadius: Int? = null

  private var motionPovEnabled = false
  private var sensorActive = false
  /**
   * Device angles at the first sample after a reset. Later samples are measured as a change from
   * these.
   */
  private var motionRefHeadingDeg: Double? = null
  private var motionRefPitchDeg: Double? = null
  /**
   * Panorama heading and pitch that the device's change in angle is added to.
   */
  private var motionBaseHeading = 0.0
  private var motionBasePitch = 0.0
  /**
   * Smoothed output. Null means the next sample seeds the filter directly.
   */
  private var filteredHeading: Double? = null
  private var filteredPitch: Double? = null
  /**
   * Heading from the last sample that was not near vertical, reused while the device points almost
   * straight up or down.
   */
  private var lastStableDeviceHeadingDeg: Double? = null
  /**
   * True only while onSensorChanged calls updatePov, so that call does not reset the motion
   * baseline.
   */
  private var isMotionApplyingPov = false

  init {
    streetView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    addView(streetView)
    // Lifecycle calls are forwarded to the inner view by hand: onCreate here, onResume and onPause
    // on attach and detach, and onDestroy from destroy().
    streetView.onCreate(Bundle())
    streetView.getStreetViewPanoramaAsync(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    streetView.onResume()
    // The sensor removed at detach is registered again while motion POV is enabled.
    updateMotionState()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The sensor listener is removed at detach, so no samples arrive while the view is detached.
    // The panorama is only paused, as the same view can be attached again.
    stopMotionPov()
    streetView.onPause()
  }

  /** Called by the module when the view is unmounted for good. */
  fun destroy() {
    streetView.onDestroy()
  }

  /**
   * Panning, zoom and navigation gestures are turned off, so the camera changes only through the
   * setters and motion POV.
   */
  override fun onStreetViewPanoramaReady(pano: StreetViewPanorama) {
    panorama = pano
    pano.isPanningGesturesEnabled = false
    pano.isZoomGesturesEnabled = false
    pano.isUserNavigationEnabled = false
    pano.isStreetNamesEnabled = false

    pano.setOnStreetViewPanoramaChangeListener(StreetViewChangeBridge(::handlePanoramaChange))
    pano.setOnStreetViewPanoramaCameraChangeListener(this)

    // Only load if coordinate was already set before panorama was ready
    if (currentCoordinate.latitude != 0.0 || currentCoordinate.longitude != 0.0) {
      isProgrammaticMove = true
      loadPanorama()
    }
  }

  private fun handlePanoramaChange(location: StreetViewPanoramaLocation?) {
    // A null location or an empty panoId means no panorama was found within the search radius.
    if (location == null || location.panoId.isNullOrEmpty()) {
      onPanoramaError(mapOf(
        "error" to "No panorama found near coordinate",
        "latitude" to currentCoordinate.latitude,
        "longitude" to currentCoordinate.longitude
      ))
      isProgrammaticMove = false
      return
    }

    // After a programmatic move, turn the camera towards lookAtCoordinate if it is set.
    if (isProgrammaticMove) {
      val lookAt = lookAtCoordinate
      if (lookAt != null) {
        // Heading uses the position of the panorama actually loaded, which can be up to the search
        // radius away from the requested coordinate.
        currentHeading = computeHeading(location.position, lookAt)
        updatePov()
      }
    }
    isProgrammaticMove = false

    onPanoramaChanged(mapOf(
      "latitude" to location.position.latitude,
      "longitude" to location.position.longitude,
      "panoramaID" to location.panoId
    ))

    // Does nothing while the sensor is already active. Otherwise, if motion is enabled, it
    // registers the sensor with a baseline of the current view.
    updateMotionState()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    val width = right - left
    val height = bottom - top
    streetView.layout(0, 0, width, height)

    // onReady fires once, the first time layout gives the view a nonzero size.
    if (!hasEmittedReady && width > 0 && height > 0) {
      hasEmittedReady = true
      onReady(emptyMap<String, Any>())
    }
  }

  fun setCoordinate(latitude: Double, longitude: Double) {
    currentCoordinate = LatLng(latitude, longitude)

    // Skip if already at this exact location with same radius
    val lastCoord = lastRequestedCoordinate
    if (lastCoord != null) {
      val latDiff = abs(lastCoord.latitude - currentCoordinate.latitude)
      val lngDiff = abs(lastCoord.longitude - currentCoordinate.longitude)
      // A tolerance of 1e-7 degrees is about 1.1 cm of latitude.
      if (latDiff < 0.0000001 && lngDiff < 0.0000001 && currentRadius == lastRequestedRadius) {
        return
      }
    }

    lastRequestedCoordinate = currentCoordinate
    lastRequestedRadius = currentRadius

    isProgrammaticMove = true
    loadPanorama()
  }

  fun setLookAt(dict: Map<String, Any?>) {
    // A missing or non-numeric latitude or longitude ignores the call and keeps the previous
    // lookAt.
    val lat = (dict["latitude"] as? Number)?.toDouble() ?: return
    val lng = (dict["longitude"] as? Number)?.toDouble() ?: return
    val lookAt = LatLng(lat, lng)
    lookAtCoordinate = lookAt

    // Immediately recompute heading if panorama has already loaded
    val panoLocation = panorama?.location
    if (panoLocation != null) {
      currentHeading = computeHeading(panoLocation.position, lookAt)
      updatePov()
    }
  }

  fun setPitch(pitch: Double) {
    // updatePov also rebases motion POV, so the new pitch becomes the motion baseline.
    currentPitch = pitch.coerceIn(-90.0, 90.0)
    updatePov()
  }

  fun setRadius(radius: Double) {
    // Non-positive values fall back to DEFAULT_SEARCH_RADIUS, and fractions are truncated, so 75.9
    // becomes 75.
    val newRadius = if (radius > 0) radius.toInt() else null

    // Skip if radius hasn't changed
    if (newRadius == currentRadius) {
      return
    }

    currentRadius = newRadius

    // Only reload panorama if we have an active coordinate
    // (radius change after position set should trigger reload)
    if (currentCoordinate.latitude != 0.0 || currentCoordinate.longitude != 0.0) {
      // lastRequestedCoordinate is left unchanged here. Only the radius part of the duplicate
      // check is updated.
      lastRequestedRadius = currentRadius
      isProgrammaticMove = true
      loadPanorama()
    }
  }

  fun setMotionPovEnabled(enabled: Boolean) {
    motionPovEnabled = enabled
    updateMotionState()
  }

  private fun loadPanorama() {
    val pano = panorama ?: return
    val searchRadius = currentRadius ?: DEFAULT_SEARCH_RADIUS
    pano.setPosition(
      currentCoordinate,
      searchRadius,
      StreetViewSource.OUTDOOR
    )
  }

  private fun updatePov() {
    val pano = panorama ?: return
    val camera = StreetViewPanoramaCamera.Builder()
      .bearing(currentHeading.toFloat())
      .tilt(currentPitch.toFloat())
      .zoom(currentZoom)
      .build()
    // A duration of 0 moves the camera at once instead of animating.
    pano.animateTo(camera, 0)

    // When user or component changes view manually, align motion baseline.
    if (motionPovEnabled && !isMotionApplyingPov) {
      motionBaseHeading = currentHeading
      motionBasePitch = currentPitch
      motionRefHeadingDeg = null
      motionRefPitchDeg = null
    }
  }

  /**
   * Fires for every camera change, including ones driven by motion, so onPovChanged can be sent at
   * about the sensor rate.
   */
  override fun onStreetViewPanoramaCameraChange(camera: StreetViewPanoramaCamera) {
    onPovChanged(mapOf(
      "heading" to camera.bearing.toDouble(),
      "pitch" to camera.tilt.toDouble(),
      "zoom" to camera.zoom.toDouble()
    ))
  }

  private fun updateMotionState() {
    if (!motionPovEnabled) {
      stopMotionPov()
      return
    }

    // The game rotation vector does not use the magnetometer, so its heading is relative. This is
    // why motion uses changes from a reference sample.
    val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    // Without this sensor, motion POV does nothing.
    if (rotationSensor == null || sensorActive) {
      return
    }

    motionBaseHeading = currentHeading
    motionBasePitch = currentPitch
    motionRefHeadingDeg = null
    motionRefPitchDeg = null
    lastStableDeviceHeadingDeg = null
    filteredHeading = null
    filteredPitch = null

    sensorActive = true
    sensorManager.registerListener(this, rotationSensor, SENSOR_DELAY_US)
  }

  /**
   * The motion base is left as it is, because updateMotionState sets it again before the next
   * registration.
   */
  private fun stopMotionPov() {
    if (sensorActive) {
      sensorManager.unregisterListener(this)
      sensorActive = false
    }
    motionRefHeadingDeg = null
    motionRefPitchDeg = null
    lastStableDeviceHeadingDeg = null
    filteredHeading = null
    filteredPitch = null
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR) return

    // Returns null when the first samples are near vertical and there is no stored heading. Such
    // samples are dropped.
    val (absHeadingDeg, absPitchDeg) = deviceHeadingPitchDegrees(event) ?: return

    if (motionRefHeadingDeg == null) motionRefHeadingDeg = absHeadingDeg
    if (motionRefPitchDeg == null) motionRefPitchDeg = absPitchDeg

    val refHeadingDeg = motionRefHeadingDeg ?: return
    val refPitchDeg = motionRefPitchDeg ?: return

    // With a reference of 350, a sample of 10 and a base of 90, the change is +20 and the target
    // is 110.
    val headingDelta = deltaAngleDeg(absHeadingDeg, refHeadingDeg)
    var targetHeading = normalizeHeading(motionBaseHeading + headingDelta)
    val targetPitch = (motionBasePitch + (absPitchDeg - refPitchDeg)).coerceIn(-90.0, 90.0)

    // Heading is smoothed along the shorter arc. With a previous value of 350 and a target of 10,
    // the difference is 20, so the result is 354.4 rather than a swing through 180.
    filteredHeading = filteredHeading?.let { prev ->
      val diff = deltaAngleDeg(targetHeading, prev)
      normalizeHeading(prev + SMOOTHING_ALPHA * diff)
    } ?: targetHeading

    filteredPitch = filteredPitch?.let { prev ->
      prev + SMOOTHING_ALPHA * (targetPitch - prev)
    } ?: targetPitch

    // Both values were just assigned above, so neither can be null here.
    targetHeading = filteredHeading!!
    val smoothPitch = filteredPitch!!

    // The flag surrounds updatePov so the motion baseline is not reset by motion's own update.
    isMotionApplyingPov = true
    currentHeading = targetHeading
    currentPitch = smoothPitch
    updatePov()

    isMotionApplyingPov = false
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  /**
   * Returns heading and pitch in degrees.
   * Heading: horizontal azimuth of the camera's view direction, in [0, 360).
   * Pitch: 0=looking forward, 90=straight up, -90=straight down.
   * Convention matches StreetViewPanoramaCamera.Builder: tilt 0 = horizontal.
   */
  private fun deviceHeadingPitchDegrees(event: SensorEvent): Pair<Double, Double>? {
    val qx = event.values[0].toDouble()
    val qy = event.values[1].toDouble()
    val qz = event.values[2].toDouble()
    // Values 0 to 2 are the x, y and z parts of a unit quaternion. w is recovered from the unit
    // norm, clamped at 0 so rounding cannot give the square root of a negative number.
    val qw = sqrt(maxOf(0.0, 1.0 - qx * qx - qy * qy - qz * qz))

    // Rotate device -Z axis to world space to get where the camera looks
    val (lookX, lookY, lookZ) = rotateByQuaternion(0.0, 0.0, -1.0, qx, qy, qz, qw)

    val horizontal = sqrt(lookX * lookX + lookY * lookY)

    // Near vertical: panorama heading is unstable - freeze
    val stableHeading: Double
    if (horizontal < NEAR_VERTICAL_THRESHOLD) {
      stableHeading = lastStableDeviceHeadingDeg ?: return null
    } else {
      // atan2(x, y) measures the angle from +Y towards +X. A look vector of (1, 0) gives 90.
      stableHeading = normalizeHeading(Math.toDegrees(atan2(lookX, lookY)))
      lastStableDeviceHeadingDeg = stableHeading
    }

    // Tilt 0 = horizontal, matches Google Maps camera tilt convention
    val pitch = Math.toDegrees(atan2(lookZ, horizontal)).coerceIn(-90.0, 90.0)

    return Pair(stableHeading, pitch)
  }

  /**
   * Computes v' = v + w·t + q×t, with t = 2(q×v), which rotates v by a unit quaternion without
   * building a matrix.
   */
  private fun rotateByQuaternion(
    vx: Double, vy: Double, vz: Double,
    qx: Double, qy: Double, qz: Double, qw: Double
  ): Triple<Double, Double, Double> {
    val tx = 2.0 * (qy * vz - qz * vy)
    val ty = 2.0 * (qz * vx - qx * vz)
    val tz = 2.0 * (qx * vy - qy * vx)
    return Triple(
      vx + qw * tx + (qy * tz - qz * ty),
      vy + qw * ty + (qz * tx - qx * tz),
      vz + qw * tz + (qx * ty - qy * tx)
    )
  }

  /**
   * Result lies in (-180, 180]. For a = 10 and b = 350, -340 % 360 gives -340, which becomes +20.
   */
  private fun deltaAngleDeg(a: Double, b: Double): Double {
    var diff = (a - b) % 360.0
    if (diff <= -180.0) diff += 360.0
    if (diff > 180.0) diff -= 360.0
    return diff
  }

  /**
   * Kotlin's % keeps the sign of the dividend, so -30 needs the +360 step to become 330.
   */
  private fun normalizeHeading(deg: Double): Double {
    val wrapped = deg % 360.0
    return if (wrapped < 0.0) wrapped + 360.0 else wrapped
  }

  companion object {
    /**
     * Initial great-circle bearing from one point to another, clockwise from north, in [0, 360).
     * Going due east along the equator gives 90.
     */
    fun computeHeading(from: LatLng, to: LatLng): Double {
      val lat1 = Math.toRadians(from.latitude)
      val lat2 = Math.toRadians(to.latitude)
      val deltaLon = Math.toRadians(to.longitude - from.longitude)
      val y = sin(deltaLon) * cos(lat2)
      val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLon)
      val bearing = Math.toDegrees(atan2(y, x))
      return (bearing + 360.0) % 360.0
    }
  }
}
