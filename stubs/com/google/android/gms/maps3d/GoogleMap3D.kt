// Stand-in for the Maps 3D SDK for Android (com.google.android.gms.maps3d), which no registry serves
// and whose renderer needs Google Play services and a GPU. The map keeps its camera and the last
// camera flight; the view counts the touches that reach it.
package com.google.android.gms.maps3d

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import com.google.android.gms.maps3d.model.Camera
import com.google.android.gms.maps3d.model.FlyAroundOptions
import com.google.android.gms.maps3d.model.FlyToOptions
import com.google.android.gms.maps3d.model.LatLngAltitude
import com.google.android.gms.maps3d.model.Polyline

fun interface OnMap3DViewReadyCallback {
  fun onMap3DViewReady(googleMap3D: GoogleMap3D)
}

fun interface OnPolylineClickListener {
  fun onPolylineClick(polyline: Polyline)
}

class Map3DView(context: Context) : FrameLayout(context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  lateinit var map: GoogleMap3D
    private set

  /** Touches (finger downs) that reached the map. */
  var touchCount = 0
    private set

  /** Set by onDestroy, which releases the renderer's resources for this view. */
  var isDestroyed = false
    private set

  fun onCreate(savedInstanceState: Bundle?) {
    map = GoogleMap3D()
  }

  fun getMap3DViewAsync(callback: OnMap3DViewReadyCallback) {
    mainHandler.post { callback.onMap3DViewReady(map) }
  }

  fun onResume() {}

  fun onPause() {}

  fun onDestroy() {
    isDestroyed = true
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) touchCount++
    return true
  }
}

class GoogleMap3D internal constructor() {
  var camera = Camera(LatLngAltitude(0.0, 0.0, 0.0), heading = 0.0, tilt = 0.0, roll = 0.0, range = 20_000_000.0)
  /** The last flyCameraTo or flyCameraAround options. */
  var lastFlight: Any? = null
    private set

  /** A flight ends on its end camera. */
  fun flyCameraTo(options: FlyToOptions) {
    lastFlight = options
    camera = options.endCamera
  }

  /** Circling whole rounds around the centre ends where it began, looking at the centre. */
  fun flyCameraAround(options: FlyAroundOptions) {
    lastFlight = options
    camera = options.center
  }
}
