/*
 * Tests Super3DView through TestHost, which builds the view from Super3DModule's definition, sets
 * props before attaching it and settles the main looper. Each test mounts a fresh view and reads
 * the Map3DView that is its first child, along with that view's map. The tests check that a detach
 * only pauses the map view, how camera3d, flyTo and flyAround merge with the current camera and
 * their defaults, and that touchEnabled false keeps touches from the map.
 */
package expo.modules.super3d

import android.view.MotionEvent
import com.google.android.gms.maps3d.Map3DView
import com.google.android.gms.maps3d.model.Camera
import com.google.android.gms.maps3d.model.FlyAroundOptions
import com.google.android.gms.maps3d.model.FlyToOptions
import com.google.android.gms.maps3d.model.LatLngAltitude
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Super3DViewTest {
  private val host = TestHost(Super3DModule())
  private lateinit var view: Super3DView
  private val mapView get() = view.getChildAt(0) as Map3DView
  private val map get() = mapView.map

  private fun mount(vararg props: Pair<String, Any?>) {
    view = host.mount(*props)
  }

  private fun set(vararg props: Pair<String, Any?>) = host.set(view, *props)

  @Test
  fun setApiKeyAcceptsAKey() {
    // With a react context, setApiKey on this module returns null.
    assertNull(host.call("setApiKey", "key"))
  }

  @Test
  fun theMapViewOutlivesADetachAndIsDestroyedWhenUnmounted() {
    mount()
    // Reattaching only pauses and resumes the map view, so it must not be destroyed until the
    // unmount.
    host.reattach(view)
    assertFalse(mapView.isDestroyed)
    host.unmount(view)
    assertTrue(mapView.isDestroyed)
  }

  @Test
  fun camera3dSetBeforeTheMapIsReadyLandsWhenItIsAndMissingKeysKeepTheCamera() {
    // The prop arrives before the view is attached, and the test expects it applied once the map
    // reports ready.
    mount("camera3d" to mapOf("latitude" to 48.0, "longitude" to 2.0, "altitude" to 300.0, "tilt" to 60.0, "range" to 1500.0))
    // Camera takes center, heading, tilt, roll and range. Heading and roll stay 0 because the dict
    // leaves them to the current camera.
    assertEquals(Camera(LatLngAltitude(48.0, 2.0, 300.0), 0.0, 60.0, 0.0, 1500.0), map.camera)
    // The ready event fires exactly once.
    assertEquals(listOf("onMapReady"), host.eventNames())
    set("camera3d" to mapOf("heading" to 90.0))
    set("camera3d" to null)
    // The heading-only dict changes heading to 90 and keeps the rest. Setting camera3d to null
    // applies nothing, so the camera stays put.
    assertEquals(Camera(LatLngAltitude(48.0, 2.0, 300.0), 90.0, 60.0, 0.0, 1500.0), map.camera)
  }

  @Test
  fun flyToFliesToTheCameraItDescribes() {
    mount()
    set("flyTo" to mapOf("latitude" to 41.9, "longitude" to 12.5, "range" to 800.0))
    val target = Camera(LatLngAltitude(41.9, 12.5, 0.0), 0.0, 0.0, 0.0, 800.0)
    // With no durationMs given, the flight uses the 500 ms default.
    assertEquals(FlyToOptions(target, 500), map.lastFlight)
    set("flyTo" to mapOf("tilt" to 45.0, "durationMs" to 3000.0))
    // Tilt is merged into the camera the first flight left behind. The 3000.0 duration becomes
    // 3000 ms through toLong.
    assertEquals(FlyToOptions(target.copy(tilt = 45.0), 3000), map.lastFlight)
    assertEquals(target.copy(tilt = 45.0), map.camera)
  }

  @Test
  fun flyAroundCirclesTheCentreItDescribesForItsRounds() {
    // Rounds of 2.0 and a duration of 9000.0 override the defaults of 1 round and 500 ms.
    mount("flyAround" to mapOf("latitude" to 1.0, "rounds" to 2.0, "durationMs" to 9000.0))
    val centre = map.camera
    // Only latitude was given, so longitude and altitude keep the starting camera's 0.
    assertEquals(LatLngAltitude(1.0, 0.0, 0.0), centre.center)
    assertEquals(FlyAroundOptions(centre, 9000, 2.0), map.lastFlight)
    set("flyAround" to mapOf("heading" to 10.0))
    set("flyAround" to null)
    // The heading-only dict falls back to 500 ms and 1 round. The null that follows starts no
    // flight, so lastFlight still holds the heading-10 flight.
    assertEquals(FlyAroundOptions(centre.copy(heading = 10.0), 500, 1.0), map.lastFlight)
  }

  @Test
  fun touchEnabledFalseKeepsTouchesFromTheMap() {
    mount()
    fun touch() {
      for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
      }
    }
    touch()
    set("touchEnabled" to false)
    touch()
    // While touchEnabled is false, the second tap is intercepted by the view, so the count stays
    // at 1.
    assertEquals(1, mapView.touchCount)
    set("touchEnabled" to true)
    touch()
    // Re-enabling touches lets the third tap through to the map.
    assertEquals(2, mapView.touchCount)
  }
}
