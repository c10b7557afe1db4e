/*
 * Tests SuperMapsView through TestHost, which builds the view from SuperMapsModule, applies props
 * before attaching and settles the main looper. The helpers build stop and label dicts, find
 * markers by the "id" in their map tags, and classify each stop marker as hidden, small, named or
 * full from its visibility and icon height. Each test sets props, often the camera zoom, and reads
 * the MapView's map back. The tests cover camera merging and events, map type, padding, taps,
 * routes, marker and label visibility by zoom, and that markers keep their identity across list
 * updates.
 */
package expo.modules.supermaps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PointOfInterest
import expo.modules.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperMapsViewTest {
  private val host = TestHost(SuperMapsModule())
  private lateinit var view: SuperMapsView
  /**
   * The MapView is the first child of the mounted view.
   */
  private val map get() = (view.getChildAt(0) as MapView).map

  private fun mount(vararg props: Pair<String, Any?>) {
    view = host.mount(*props)
  }

  private fun set(vararg props: Pair<String, Any?>) = host.set(view, *props)

  private fun zoom(zoom: Double) = set("camera" to mapOf("zoom" to zoom))

  private fun point(latitude: Double, longitude: Double) = mapOf("latitude" to latitude, "longitude" to longitude)

  /**
   * Defaults to a lesson pin at fixed coordinates. Any field passed in replaces a default, because
   * map + map keeps the right-hand value.
   */
  private fun stop(id: String, vararg fields: Pair<String, Any?>) =
    mapOf("id" to id, "latitude" to 48.85, "longitude" to 2.35, "pinType" to "lesson") + fields

  /**
   * A label's name defaults to its id, so the pill width depends on the id unless a name is given.
   */
  private fun label(id: String, vararg fields: Pair<String, Any?>) =
    mapOf("id" to id, "latitude" to 48.0, "longitude" to 2.0, "name" to id) + fields

  /**
   * Markers without a map tag, or without an "id" in it, never match.
   */
  private fun markers(id: String) = map.markers.filter { (it.tag as? Map<*, *>)?.get("id") == id }

  private fun marker(id: String) = markers(id).single()

  private fun icon(id: String) = marker(id).descriptor!!.bitmap

  /** hidden, small (0.65 of 300×400), named (taller than the pin) or full. */
  private fun state(id: String) = when {
    !marker(id).isVisible -> "hidden"
    icon(id).height == 260 -> "small"
    icon(id).height > 400 -> "named"
    else -> "full"
  }

  private fun states(vararg ids: String) = ids.joinToString(" ") { state(it) }

  @Test
  fun everyDrawableOfRIsFoundByNameUnderItsId() {
    mount()
    val resources = view.context.resources
    // Every static drawable in R must resolve by name to the same id and decode to a bitmap.
    for (field in R.drawable::class.java.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }) {
      assertEquals(field.name, field.getInt(null), resources.getIdentifier(field.name, "drawable", view.context.packageName))
      assertNotNull(field.name, BitmapFactory.decodeResource(resources, field.getInt(null)))
    }
  }

  @Test
  fun theMapViewOutlivesADetachAndIsDestroyedWhenUnmounted() {
    mount()
    host.reattach(view)
    assertFalse((view.getChildAt(0) as MapView).isDestroyed)
    host.unmount(view)
    assertTrue((view.getChildAt(0) as MapView).isDestroyed)
  }

  @Test
  fun setApiKeyInitializesTheLatestRendererOnlyWithAReactContext() {
    // MapsInitializer.renderer is static and shared across tests, so it is cleared first.
    MapsInitializer.renderer = null
    // Without a react context, setApiKey returns null and leaves the renderer unset. With one, it
    // returns 0 and selects LATEST.
    assertNull(TestHost(SuperMapsModule(), reactContext = false).call("setApiKey", "key"))
    assertNull(MapsInitializer.renderer)
    assertEquals(0, host.call("setApiKey", "key"))
    assertEquals(MapsInitializer.Renderer.LATEST, MapsInitializer.renderer)
  }

  @Test
  fun simpleCameraPropsMoveTheCameraAtOnce() {
    mount()
    set("latitude" to 10.0, "longitude" to 20.0, "zoom" to 5.0, "bearing" to 30.0, "tilt" to 40.0)
    // CameraPosition takes target, zoom, tilt and bearing, so 40 is the tilt and 30 the bearing.
    assertEquals(CameraPosition(LatLng(10.0, 20.0), 5f, 40f, 30f), map.cameraPosition)
    assertEquals("move", map.lastCameraUpdate)
  }

  @Test
  fun theCameraDictKeepsMissingFieldsOutranksItsFrameAndAnimates() {
    mount("latitude" to 10.0, "longitude" to 20.0, "zoom" to 5.0)
    host.events.clear()
    set("camera" to mapOf("zoom" to 8.0, "tilt" to 15.0), "zoom" to 3.0, "latitude" to 0.0)
    // The missing target and bearing in the dict keep 10, 20 and 0 from the current camera.
    assertEquals(CameraPosition(LatLng(10.0, 20.0), 8f, 15f, 0f), map.cameraPosition)
    val idle = mapOf("bearing" to 0.0, "latitude" to 10.0, "longitude" to 20.0, "tilt" to 15.0, "zoom" to 8.0)
    // Exactly one onCameraIdle event follows, carrying the final position as Doubles.
    assertEquals(listOf("onCameraIdle" to idle), host.events)
    set("camera" to mapOf("latitude" to 1.0, "animate" to true, "durationMs" to 800.0))
    assertEquals("animate 800 ms", map.lastCameraUpdate)
    set("camera" to mapOf("zoom" to 9.0, "animate" to true))
    // animate without durationMs uses 500 ms.
    assertEquals("animate 500 ms", map.lastCameraUpdate)
    set("zoom" to 4.0)
    // A flat camera prop set on its own still moves the camera.
    assertEquals(4f, map.cameraPosition.zoom)
  }

  @Test
  fun boundsFitTwoOrMoreCoordinatesWithPaddingInPixels() {
    mount("camera" to mapOf("zoom" to 5.0))
    val before = map.cameraPosition
    set("camera" to mapOf("bounds" to mapOf("coordinates" to listOf(point(48.0, 2.0)))))
    // A single coordinate does not fit bounds, so the camera stays put.
    assertEquals(before, map.cameraPosition)
    val bounds = LatLngBounds(LatLng(48.0, 2.0), LatLng(49.0, 3.0))
    // Padding 30 becomes 90 px, three per unit. With no padding, 150 px is used.
    for ((padding, px) in listOf(30.0 to 90, null to 150)) {
      val coordinates = listOf(point(48.0, 2.0), point(49.0, 3.0), point(48.5, 2.5))
      set("camera" to mapOf("bounds" to mapOf("coordinates" to coordinates, "padding" to padding)))
      val fitted = map.cameraPosition
      // The expected camera is found by fitting the coordinates' bounding box, (48, 2) to (49, 3),
      // with that pixel padding.
      map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, px))
      assertEquals(map.cameraPosition, fitted)
    }
  }

  @Test
  fun valuesSetBeforeTheMapIsReadyApplyWhenItIs() {
    mount(
      "camera" to mapOf("latitude" to 1.0, "longitude" to 2.0, "zoom" to 6.0),
      "mapType" to "satellite",
      "padding" to mapOf("top" to 20.0, "left" to 10.0, "bottom" to 40.0),
      "gesturesEnabled" to false,
    )
    assertEquals(LatLng(1.0, 2.0), map.cameraPosition.target)
    assertEquals(6f, map.cameraPosition.zoom, 0.01f)
    assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
    // The list is left, top, right, bottom, each given value times three: 10, 20, 0 (missing) and
    // 40.
    assertEquals(listOf(30, 60, 0, 120), map.padding)
    assertFalse(map.uiSettings.isScrollGesturesEnabled)
  }

  @Test
  fun mapTypeNamesSelectTheirTypeAndAnythingElseIsNormal() {
    mount()
    for ((name, type) in listOf(
      "satellite" to GoogleMap.MAP_TYPE_SATELLITE, "hybrid" to GoogleMap.MAP_TYPE_HYBRID,
      "terrain" to GoogleMap.MAP_TYPE_TERRAIN, "none" to GoogleMap.MAP_TYPE_NONE,
      "roadmap" to GoogleMap.MAP_TYPE_NORMAL, null to GoogleMap.MAP_TYPE_NORMAL,
    )) {
      set("mapType" to name)
      assertEquals(type, map.mapType)
    }
  }

  @Test
  fun tapsRaiseTheirEventsUnlessGesturesAreOff() {
    mount(
      "camera" to mapOf("zoom" to 13.0), "stopMarkers" to listOf(stop("s")), "routeLabels" to listOf(label("r")),
      "cityLabels" to listOf(label("c")), "countryLabels" to listOf(label("k")), "introCityDots" to listOf(label("dot")),
    )
    // The intro dot is found by its isIntroCityDot tag rather than by id.
    val dot = map.markers.single { (it.tag as? Map<*, *>)?.get("isIntroCityDot") == true }
    fun tapAll() {
      // Every marker tap, the intro dot's included, must report the tap as consumed.
      for (marker in listOf("s", "r", "c", "k").map(::marker) + dot) assertTrue(map.clickMarker(marker))
      map.clickMap(LatLng(1.0, 2.0))
      map.clickPoi(PointOfInterest(LatLng(3.0, 4.0), "place-1", "Cafe"))
    }
    host.events.clear()
    tapAll()
    // The intro dot's tap adds no event, so six events come from the four tagged markers, the map
    // tap and the POI.
    assertEquals(
      listOf(
        "onMarkerPress" to mapOf("id" to "s"), "onRouteLabelPress" to mapOf("id" to "r"),
        "onCityLabelPress" to mapOf("id" to "c"), "onCountryLabelPress" to mapOf("id" to "k"), "onMapTap" to mapOf(),
        "onPoiClick" to mapOf("latitude" to 3.0, "longitude" to 4.0, "name" to "Cafe", "placeID" to "place-1"),
      ),
      host.events,
    )
    host.events.clear()
    set("gesturesEnabled" to false)
    tapAll()
    // With gestures off, taps still happen but raise no events.
    assertEquals(listOf<Any>(), host.events)
    assertFalse(map.uiSettings.isScrollGesturesEnabled)
  }

  @Test
  fun routesAreOnePolylineEachWithParsedColourWidthAndPattern() {
    fun route(color: String?, vararg fields: Pair<String, Any?>) =
      mapOf("points" to listOf(point(1.0, 2.0), point(3.0, 4.0)), "color" to color) + fields
    mount(
      "routes" to listOf(
        route("#80FF0000", "width" to 4.0), route("#00ff00", "style" to "dotted"), route("#FFF"), route(null),
        mapOf("points" to listOf<Any>()),
      )
    )
    val lines = map.polylines.map { it.options }
    // "#80FF0000" keeps its alpha and "#00ff00" gains full alpha. "#FFF" and a missing colour both
    // give white.
    assertEquals(listOf(0x80FF0000.toInt(), 0xFF00FF00.toInt(), Color.WHITE, Color.WHITE), lines.map { it.colorValue })
    // A width of 4 gives 12 px. Routes without a width get 18 px.
    assertEquals(listOf(12f, 18f, 18f, 18f), lines.map { it.widthValue })
    // Only the dotted route has a pattern, a 9 px dash and a 9 px gap.
    assertEquals(
      listOf(null, listOf("Dash 9.0", "Gap 9.0"), null, null),
      lines.map { line -> line.patternValue?.map { "${it.javaClass.simpleName} ${it.length}" } },
    )
    // The route with no points adds no polyline, so four lines come from five routes.
    assertEquals(listOf(LatLng(1.0, 2.0), LatLng(3.0, 4.0)), lines[0].points)
    set("routes" to listOf(route("#123456")))
    // Setting a new list replaces the old lines, leaving one.
    assertEquals(listOf(0xFF123456.toInt()), map.polylines.map { it.options.colorValue })
  }

  @Test
  fun stopMarkersShowShrinkAndNameByZoomAsTheCameraCrossesBrackets() {
    mount(
      "camera" to mapOf("zoom" to 12.4),
      "stopMarkers" to listOf(
        stop("plain", "name" to "Plain"), stop("current", "name" to "Current", "isCurrentRoute" to true),
        stop("next", "name" to "Next", "isNextStop" to true),
      ),
    )
    // Zoom rises through 12.4, 13.0, 14.5, 17.1 and 17.3, then drops to 16.0. The next stop shows
    // first, then the current-route stop, then the plain stop, each going small before named;
    // dropping back to 16.0 restores the 14.5 states.
    for ((zoom, expected) in listOf(
      12.4 to "hidden hidden hidden", 13.0 to "hidden hidden small", 14.5 to "hidden small named",
      17.1 to "hidden named named", 17.3 to "named named named", 16.0 to "hidden small named",
    )) {
      zoom(zoom)
      assertEquals("zoom $zoom", expected, states("plain", "current", "next"))
    }
  }

  @Test
  fun forceExploreAndNameFlagsChangeTheMarkerRules() {
    mount(
      "camera" to mapOf("zoom" to 10.0),
      "stopMarkers" to listOf(
        stop("plain", "name" to "Plain"), stop("selected", "name" to "Selected", "isSelected" to true),
        stop("landmark", "name" to "Landmark", "pinType" to "landmark"),
      ),
    )
    val ids = arrayOf("plain", "selected", "landmark")
    assertEquals("hidden hidden hidden", states(*ids))
    set("forceShowMarkers" to true)
    // At zoom 10 all three stops are hidden until forceShowMarkers shows each one small.
    assertEquals("small small small", states(*ids))
    set("forceShowMarkers" to false, "forceFullSizeMarkers" to true)
    assertEquals("named named named", states(*ids))
    set("hideMarkerNames" to true, "keepLandmarkSmall" to true)
    // Names hidden leaves full pins, but keepLandmarkSmall keeps the landmark small.
    assertEquals("full full small", states(*ids))
    set("forceFullSizeMarkers" to false, "hideMarkerNames" to false, "exploreMode" to true)
    // Explore mode with no forcing hides all three stops again at zoom 10.
    assertEquals("hidden hidden hidden", states(*ids))
    zoom(12.1)
    // At 12.1 in explore mode, the selected stop is already named while the others are small.
    assertEquals("small named small", states(*ids))
    zoom(15.1)
    // At 15.1 the plain stop and the landmark are full and the selected stop stays named.
    assertEquals("full named full", states(*ids))
  }

  @Test
  fun colourStopsAreTinyPinsAndZIndexFollowsState() {
    mount(
      "camera" to mapOf("zoom" to 17.5),
      "stopMarkers" to listOf(
        stop("colour", "colorIndex" to 0.0), stop("selected", "isSelected" to true),
        stop("done", "pinType" to "completed", "isCompleted" to true), stop("landmark", "pinType" to "landmark"), stop("plain"),
      ),
    )
    // A stop with a colorIndex gets a 120 by 160 icon instead of the 300 by 400 pin.
    assertEquals(120 to 160, icon("colour").let { it.width to it.height })
    // z-index by state: selected 10, completed 4, landmark 3, others 2, colour stops included.
    assertEquals(
      listOf(2f, 10f, 4f, 3f, 2f),
      listOf("colour", "selected", "done", "landmark", "plain").map { marker(it).options.zIndexValue },
    )
  }

  @Test
  fun aLandmarkBadgeIsLoadedFromItsUrlAndDrawnIntoTheIcon() {
    // The badge is a 10 by 10 yellow PNG in a temporary file, passed as a file URI.
    val badge = File.createTempFile("badge", ".png").apply { deleteOnExit() }
    badge.outputStream().use {
      Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    mount(
      "camera" to mapOf("zoom" to 17.5),
      "stopMarkers" to listOf(stop("lm", "pinType" to "landmark", "landmarkBadgeUrl" to badge.toURI().toString())),
    )
    // The test waits until the badge pixels appear in the icon, since loading happens off the main
    // thread.
    host.settleUntil { icon("lm").getPixel(180, 192) == Color.YELLOW }
  }

  @Test
  fun eachStopKeepsExactlyOneMarkerThroughChangesOfTheList() {
    mount(
      "camera" to mapOf("zoom" to 17.5),
      "stopMarkers" to listOf(stop("a"), stop("b", "colorIndex" to 0.0), mapOf("latitude" to 1.0, "longitude" to 1.0, "pinType" to "chat")),
    )
    // The stop with no id and pinType chat gets no marker, so only a and b have one.
    assertEquals(2, map.markers.size)
    for (list in listOf(
      listOf(stop("a", "colorIndex" to 2.0), stop("b", "colorIndex" to 1.0)),
      listOf(stop("a"), stop("b", "colorIndex" to 1.0)),
    )) {
      set("stopMarkers" to list)
      // Whatever colour index each stop changes to or loses, each id keeps exactly one marker.
      assertEquals(listOf(1, 1), listOf("a", "b").map { markers(it).size })
    }
    // Stop a has no colorIndex in the last list, so it is back to the 300 px pin.
    assertEquals(300, icon("a").width)
    val colourMarker = marker("b")
    set("stopMarkers" to listOf(stop("b", "colorIndex" to 1.0)))
    // A stop still in the list keeps its Marker object, while a stop dropped from the list loses
    // its marker.
    assertSame(colourMarker, marker("b"))
    assertEquals(listOf(0, 1), listOf("a", "b").map { markers(it).size })
  }

  @Test
  fun labelPillsShowByZoomAndGrowWithTheirName() {
    val cities = listOf(label("city"), label("home", "isActiveCountry" to true))
    mount(
      "camera" to mapOf("zoom" to 2.0),
      "routeLabels" to listOf(
        label("route"), label("current", "isCurrent" to true, "name" to "A much longer route name"),
        label("done", "isCompleted" to true),
      ),
      "cityLabels" to cities,
      "countryLabels" to listOf(label("country"), label("active", "isActive" to true)),
      "introCityDots" to listOf(label("dot")),
      "introCountryLabel" to label("intro"),
    )
    // The longer name makes its pill wider than the one named "route".
    assertTrue(icon("current").width > icon("route").width)
    val ids = listOf("route", "current", "done", "city", "home", "country", "active")
    fun shown() = ids.joinToString(" ") { if (marker(it).isVisible) it else "-" }
    // Country labels show at low zoom (the active one first), city labels from 6, and route labels
    // from 12.6. The active-country city hides at 12.6, and the current route label hides at 14.
    for ((zoom, expected) in listOf(
      2.0 to "- - - - - - active", 4.0 to "- - - - - country active", 6.0 to "- - - city home - -",
      12.2 to "- - - city home - -", 12.6 to "route current done city - - -", 14.0 to "route - done city - - -",
    )) {
      zoom(zoom)
      assertEquals("zoom $zoom", expected, shown())
    }
    set("forceShowRouteLabels" to true)
    zoom(2.0)
    // forceShowRouteLabels shows all three route labels even at zoom 2.
    assertEquals("route current done - - - active", shown())
    zoom(12.2)
    set("exploreMode" to true, "cityLabels" to cities)
    // In explore mode at 12.2 the route labels and the plain city show, while the active-country
    // city and all country labels stay hidden.
    assertEquals("route current done city - - -", shown())
    // The intro country label is taken as the marker with no map tag, and it is checked together
    // with the intro city dot.
    val intro = map.markers.filter { it.tag == null || (it.tag as Map<*, *>)["isIntroCityDot"] == true }
    assertEquals(listOf(true, true), intro.map { it.isVisible })
  }
}
