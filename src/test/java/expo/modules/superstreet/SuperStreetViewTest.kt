package expo.modules.superstreet

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.KNOWN_PANORAMAS
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.LatLng
import expo.modules.TestHost
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SuperStreetViewTest {
  private val host = TestHost(SuperStreetModule())
  private lateinit var view: SuperStreetView
  /**
   * A getter, read fresh on each use, because every animateTo replaces the camera value and a
   * stored copy would go stale.
   */
  private val camera get() = (view.getChildAt(0) as StreetViewPanoramaView).panorama.panoramaCamera
  /**
   * shadowOf gives the Robolectric side of the activity's SensorManager, which can add sensors,
   * send events and report listeners.
   */
  private val sensors get() = shadowOf(host.activity.getSystemService(SensorManager::class.java)!!)
  private val eiffel = KNOWN_PANORAMAS[0].position

  private fun mount(vararg props: Pair<String, Any?>) {
    view = host.mount(*props)
  }

  private fun set(vararg props: Pair<String, Any?>) = host.set(view, *props)

  private fun point(latitude: Double, longitude: Double) = mapOf("latitude" to latitude, "longitude" to longitude)

  private fun coordinate(latitude: Double, longitude: Double) = "coordinate" to point(latitude, longitude)

  /** Events other than onReady and onPovChanged. */
  private fun panoramaEvents() = host.events.filter { it.first.startsWith("onPanorama") }

  @Test
  fun setApiKeyReturnsTheStatusCodeOnlyWithAReactContext() {
    assertEquals(0, host.call("setApiKey", "key"))
    assertNull(TestHost(SuperStreetModule(), reactContext = false).call("setApiKey", "key"))
  }

  @Test
  fun aCoordinateLoadsTheNearestPanoramaOnceAndReportsWhenThereIsNone() {
    // 0.0001° of latitude is about 11 m north, inside the 50 m default radius, so the Eiffel
    // panorama is found.
    mount(coordinate(eiffel.latitude + 0.0001, eiffel.longitude))
    val changed = mapOf("latitude" to eiffel.latitude, "longitude" to eiffel.longitude, "panoramaID" to KNOWN_PANORAMAS[0].panoId)
    assertEquals(listOf("onPanoramaChanged" to changed), panoramaEvents())
    set(coordinate(eiffel.latitude + 0.0001, eiffel.longitude))
    // Setting the same coordinate again adds no panorama event.
    assertEquals(1, panoramaEvents().size)
    set(coordinate(10.0, 10.0))
    // 10°, 10° lies thousands of kilometres from every known panorama, so the search finds none.
    val error = mapOf("error" to "No panorama found near coordinate", "latitude" to 10.0, "longitude" to 10.0)
    assertEquals("onPanoramaError" to error, panoramaEvents().last())
  }

  @Test
  fun lookAtTurnsTheHeadingTowardsThePointAfterTheNextLoadOrAtOnce() {
    val louvre = LatLng(48.8606, 2.3376)
    mount("lookAt" to point(louvre.latitude, louvre.longitude), coordinate(eiffel.latitude, eiffel.longitude))
    // lookAt is already set when the coordinate loads, so the heading applied after that load must
    // equal computeHeading from the panorama to the Louvre.
    assertEquals(SuperStreetView.computeHeading(eiffel, louvre), camera.bearing.toDouble(), 1e-3)
    set("lookAt" to point(eiffel.latitude - 0.01, eiffel.longitude))
    // With a panorama already loaded, a point due south (0.01° less latitude, same longitude)
    // turns the heading to 180 at once.
    assertEquals(180.0, host.events.last().second["heading"] as Double, 1e-3)
  }

  @Test
  fun pitchIsClampedAndTheRadiusIsCutToWholeMetresWithFiftyByDefault() {
    // 12.5 m north of the panorama: found within 50 m, not within 12.
    mount(coordinate(eiffel.latitude + 12.5 / 111_195.0, eiffel.longitude))
    set("radius" to 12.9)
    set("radius" to 12.0)
    set("radius" to 0.0)
    // Four loads give three events: 12.9 is cut to 12 and misses the panorama 12.5 m away, 12.0
    // adds no event, and 0 falls back to 50 and finds it again.
    assertEquals(listOf("onPanoramaChanged", "onPanoramaError", "onPanoramaChanged"), panoramaEvents().map { it.first })
    set("pitch" to 120.0)
    // A pitch of 120 is held at 90, and -120 at -90.
    assertEquals(90f, camera.tilt)
    set("pitch" to -120.0)
    assertEquals(-90f, camera.tilt)
  }

  @Test
  fun computeHeadingIsTheInitialBearingFrom0To360() {
    val origin = LatLng(0.0, 0.0)
    val headings = listOf(LatLng(1.0, 0.0), LatLng(0.0, 1.0), LatLng(-1.0, 0.0), LatLng(0.0, -1.0))
      .map { SuperStreetView.computeHeading(origin, it) }
    // Rounding to six decimals removes floating residue so the lists can match exactly; west comes
    // out as 270, not -90.
    assertEquals(listOf(0.0, 90.0, 180.0, 270.0).toString(), headings.map { Math.round(it * 1e6) / 1e6 }.toString())
  }

  @Test
  fun deviceMotionTurnsTheViewSmoothedAcrossNorthAndFrozenNearVertical() {
    // The sensor must exist before mount, or motion stays off, as
    // withoutARotationSensorMotionStaysOff shows.
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
    mount(coordinate(eiffel.latitude, eiffel.longitude), "motionPovEnabled" to true)
    // The view itself is the registered sensor listener.
    assertTrue(sensors.hasListener(view))
    val sensor = host.activity.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)!!
    fun sample(vararg values: Double) {
      val event = SensorEventBuilder.newBuilder().setSensor(sensor)
        .setValues(FloatArray(3) { values[it].toFloat() }).setTimestamp(1L).build()
      sensors.sendSensorEventToListeners(event)
      host.settle()
    }
    // The phone held upright and turned to a heading: a turn about the vertical after one about x.
    fun upright(heading: Double) {
      val half = Math.toRadians(-heading) / 2
      // For heading 0 the sample is (√½, 0, 0), a 90° turn about x that stands the phone upright;
      // any other heading adds the equal sin(half) terms.
      sample(cos(half) * sqrt(0.5), sin(half) * sqrt(0.5), sin(half) * sqrt(0.5))
    }
    upright(0.0)
    assertEquals(0f, camera.bearing)
    upright(-10.0)
    // Each sample moves 22% of the way along the short arc across north: from 0 toward 350 is -10,
    // so 0.22 × -10 = -2.2, which wraps to 357.8.
    assertEquals(357.8, camera.bearing.toDouble(), 1e-3)
    // Flat, looking straight down: the heading keeps the last stable one (350), the pitch follows.
    sample(0.0, 0.0, 0.0)
    // The target heading stays 350, and 357.8 is 7.8 past it, so the step is 1.716. The pitch
    // steps from 0 toward -90 by 0.22 × 90 = 19.8.
    assertEquals(357.8 - 0.22 * 7.8, camera.bearing.toDouble(), 1e-3)
    assertEquals(-0.22 * 90, camera.tilt.toDouble(), 1e-3)
    set("motionPovEnabled" to false)
    assertFalse(sensors.hasListener(view))
    set("motionPovEnabled" to true)
    (view.parent as ViewGroup).removeView(view)
    // Detaching drops the listener even with the prop on, and adding the view back registers it
    // again, so registration follows attachment as well as the prop.
    assertFalse(sensors.hasListener(view))
    host.activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
    assertTrue(sensors.hasListener(view))
  }

  @Test
  fun aReattachedViewStillLoadsAndOnlyUnmountingDestroysThePanorama() {
    mount(coordinate(eiffel.latitude, eiffel.longitude))
    host.reattach(view)
    val colosseum = KNOWN_PANORAMAS[1]
    set(coordinate(colosseum.position.latitude, colosseum.position.longitude))
    // Even after the reattach, the panorama still answers a new coordinate with the Colosseum's
    // id.
    assertEquals(colosseum.panoId, panoramaEvents().last().second["panoramaID"])
    host.unmount(view)
    // Only unmounting sets isDestroyed; after that the stub ignores setPosition and animateTo.
    assertTrue((view.getChildAt(0) as StreetViewPanoramaView).panorama.isDestroyed)
  }

  @Test
  fun withoutARotationSensorMotionStaysOff() {
    mount(coordinate(eiffel.latitude, eiffel.longitude), "motionPovEnabled" to true)
    // No game rotation vector sensor was added here, so no listener is registered even with the
    // prop on.
    assertFalse(sensors.hasListener(view))
  }

  @Test
  fun onReadyComesOnceOnTheFirstLayoutWithASizeAndPovOnEachCameraChange() {
    // Mounted at zero size, so no onReady comes until a layout gives the view a size.
    view = host.mount(width = 0, height = 0)
    assertEquals(listOf<String>(), host.eventNames())
    view.layoutParams = FrameLayout.LayoutParams(100, 100)
    host.settle()
    // A second layout at the same size must not send onReady again.
    view.requestLayout()
    host.settle()
    assertEquals(listOf("onReady"), host.eventNames())
    set("pitch" to 10.0)
    // Heading and zoom stay at the default 0 while a pitch of 10 goes through.
    assertEquals("onPovChanged" to mapOf("heading" to 0.0, "pitch" to 10.0, "zoom" to 0.0), host.events.last())
  }
}
