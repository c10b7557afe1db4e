// The start: does the Expo host's part for the modules that expo-module.config.json registers, under
// Robolectric, and follows a JSON file of steps as the app's JavaScript and its user would.
// Run: mvn -q test -Dtest=ExampleHost -Dexample=example/session.json (README: "Steps files").
import android.app.Activity
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.maps3d.Map3DView
import com.google.android.gms.maps3d.model.LatLngAltitude
import com.google.android.gms.maps3d.model.Polyline
import com.google.android.gms.maps3d.model.internal.PlainPolylineDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Robolectric runs the Android framework classes on the JVM. The xxhdpi qualifier gives a display
 * density of 3, so each dp is three pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class ExampleHost {
  /**
   * setup() takes the activity through create, start and resume, so views added under root get
   * attached to a window.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val root = FrameLayout(activity).also { activity.setContentView(it) }
  /**
   * The registered modules share this one context. A call step with reactContext false builds a
   * separate module on AppContext(null) instead.
   */
  private val appContext = AppContext(RuntimeEnvironment.getApplication())
  /**
   * The rotation steps register a sensor and deliver events through this manager's Robolectric
   * shadow.
   */
  private val sensorManager = activity.getSystemService(SensorManager::class.java)!!
  /**
   * Keyed by the name the module's definition reports. Steps refer to it as "module" and as the
   * part before the dot in "function".
   */
  private val modules = mutableMapOf<String, Pair<Module, ModuleDefinitionData>>()
  /**
   * Keyed by the name the mount step gives. The definition beside each view is the one that
   * created it, so props and destroyView go back to the same module.
   */
  private val views = mutableMapOf<String, Pair<View, ModuleDefinitionData>>()

  @Test
  fun run() {
    // The steps file comes from the "example" system property, falling back to
    // example/session.json.
    val file = File(System.getProperty("example") ?: "example/session.json")
    println("== ${file.path}")
    // Finds the sending view's step name by identity among the mounted views, then prints the
    // event name and payload.
    appContext.onViewEvent = { view, name, payload ->
      println("  event ${views.entries.first { it.value.first == view }.key} $name ${JSONObject(payload)}")
    }
    // Read relative to the working directory. Only the class names under android.modules are used.
    val config = JSONObject(File("expo-module.config.json").readText())
    val classes = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      // Each listed class is built through its no-argument constructor. This loop is outside the
      // try in the steps loop, so a failure here ends the run.
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      // The context is set before definition() is called, the same order TestHost uses.
      module.appContext = appContext
      val definition = module.definition()
      // A second module reporting the same name replaces the first.
      modules[definition.name] = module to definition
    }
    val steps = JSONArray(file.readText())
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      // Prints the one-based step number, the action and the view name. With no view it prints the
      // function name, and with neither it prints an empty string.
      println("${i + 1}. ${step.getString("do")} ${step.optString("view", step.optString("function"))}")
      // A failing step prints its exception and the run goes on to the next step.
      try {
        perform(step)
      } catch (e: Exception) {
        println("  error: $e")
      }
      // Settling runs after every step, failed ones included, so work a step posts finishes before
      // the next step starts.
      settle()
    }
    println("== state")
    // Unmounting never removes an entry from views, so unmounted views are shown here too, with
    // their destroyed state.
    views.keys.forEach(::show)
  }

  private fun perform(step: JSONObject) {
    // Null when the step names no view or an unknown one. Steps that need a view then throw on !!,
    // and run() catches it.
    val view = views[step.optString("view")]?.first
    when (step.getString("do")) {
      "call" -> {
        // "function" is split as Module.function. A name without a dot throws, and anything after
        // a second dot is ignored.
        val (moduleName, function) = step.getString("function").split(".")
        var module = modules.getValue(moduleName).first
        // With reactContext false, a fresh instance of the same class runs the call on
        // AppContext(null). The registered instance and its context are left untouched.
        if (!step.optBoolean("reactContext", true)) {
          module = module.javaClass.getDeclaredConstructor().newInstance().also { it.appContext = AppContext(null) }
        }
        // Arguments pass through plain(), so JSON numbers reach the function as Double.
        val args = plain(step.optJSONArray("args") ?: JSONArray()) as List<*>
        // The renderer is cleared first so that a non-null value afterwards shows this call
        // initialized the Maps SDK.
        MapsInitializer.renderer = null
        // The function is looked up by name in a new definition() of the module. getValue throws
        // if no function has that name.
        println("  returned ${module.definition().functions.getValue(function)(args)}")
        MapsInitializer.renderer?.let { println("  Maps SDK initialized with the $it renderer") }
      }
      "mount" -> {
        val definition = modules.getValue(step.getString("module")).second
        // view!! throws for a module whose definition has no view.
        val created = definition.view!!.createView(activity, appContext)
        views[step.getString("view")] = created to definition
        // Props given with the mount are set before the view is attached, as the host does.
        step.optJSONObject("props")?.let { setProps(created, definition, it) }
        // Width and height are in pixels and default to 1080 by 1920.
        root.addView(created, FrameLayout.LayoutParams(step.optInt("width", 1080), step.optInt("height", 1920)))
      }
      // Unmounting removes the view and then tells the module that the view is gone for good.
      "unmount" -> views.getValue(step.getString("view")).let { (gone, definition) ->
        root.removeView(gone)
        // destroyView comes after removal, so the view is first detached (its map paused) and then
        // destroyed.
        definition.view!!.destroyView(gone)
      }
      // Navigating away from a screen and back detaches its views and attaches the same views again.
      "detach" -> root.removeView(view)
      "attach" -> root.addView(view)
      "props" -> setProps(view!!, views.getValue(step.getString("view")).second, step.getJSONObject("props"))
      "tapMarker" -> {
        val map = googleMapOf(view!!)
        // Picks the marker by list index, or by the "id" in its map tag. first throws if no marker
        // has that id.
        val marker = if (step.has("index")) map.markers[step.getInt("index")]
          else map.markers.first { (it.tag as? Map<*, *>)?.get("id") == step.getString("id") }
        // Prints the Boolean that the marker click returns.
        println("  consumed ${map.clickMarker(marker)}")
      }
      "tapMap" -> googleMapOf(view!!).clickMap(LatLng(step.getDouble("latitude"), step.getDouble("longitude")))
      "tapPoi" -> googleMapOf(view!!).clickPoi(
        PointOfInterest(
          LatLng(step.getDouble("latitude"), step.getDouble("longitude")), step.getString("placeId"), step.getString("name")
        )
      )
      "touch" -> {
        // Both the down and the up event use the same time, so the pair reads as an instant tap.
        val time = SystemClock.uptimeMillis()
        // Coordinates are in view pixels and default to 10, 10.
        val x = step.optDouble("x", 10.0).toFloat()
        val y = step.optDouble("y", 10.0).toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
          // MotionEvent.obtain takes down time, event time, action, x, y and meta state.
          view!!.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
      }
      "addRotationSensor" -> shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
      "rotation" -> {
        val values = step.getJSONArray("values")
        // Without an earlier addRotationSensor step there is no default game rotation sensor, so
        // the step prints a note and returns.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) ?: return println("  no rotation sensor")
        val event = SensorEventBuilder.newBuilder().setSensor(sensor)
          .setValues(FloatArray(values.length()) { values.getDouble(it).toFloat() })
          .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        // Delivers the event to every listener registered on the manager for this sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(event)
      }
      "polyline" -> polyline(step)
      "show" -> show(step.getString("view"))
      else -> println("  unknown step")
    }
  }

  private fun setProps(view: View, definition: ModuleDefinitionData, props: JSONObject) {
    // Each key is set as its own prop, in the JSONObject's key order, with values converted by
    // plain().
    for (name in props.keys()) definition.view!!.setProp(view, name, plain(props.get(name)))
  }

  /** Runs the main looper until nothing is left, waiting a little for work from other threads. */
  private fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    // Counts consecutive checks that found the looper idle.
    var quiet = 0
    while (quiet < 10) {
      looper.idle()
      Thread.sleep(10)
      // Any check that finds work resets the count, so settling ends only after ten idle checks in
      // a row, at least 100 ms of sleeping.
      if (looper.isIdle) quiet++ else quiet = 0
    }
  }

  /** JSON as the host hands it to Kotlin: numbers as Double, objects as maps, arrays as lists. */
  private fun plain(value: Any?): Any? = when (value) {
    // Both JSON null and a missing value become Kotlin null.
    JSONObject.NULL, null -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }

  /**
   * Expects a ViewGroup whose first child is a MapView; any other layout throws
   * ClassCastException.
   */
  private fun googleMapOf(view: View) = ((view as ViewGroup).getChildAt(0) as MapView).map

  /**
   * Exercises a Polyline on a PlainPolylineDelegate directly, without any view or map.
   */
  private fun polyline(step: JSONObject) {
    val delegate = PlainPolylineDelegate(step.getString("id"))
    val polyline = Polyline(delegate)
    // Every point needs numeric latitude, longitude and altitude. plain() makes them Double, and a
    // missing key makes the cast throw.
    fun path(key: String) = (plain(step.getJSONArray(key)) as List<*>).map {
      val point = it as Map<*, *>
      LatLngAltitude(point["latitude"] as Double, point["longitude"] as Double, point["altitude"] as Double)
    }
    polyline.setPath(path("path"))
    // Coordinates are optional; path is required.
    if (step.has("coordinates")) polyline.setCoordinates(path("coordinates"))
    // parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException for anything else.
    polyline.setStrokeColor(Color.parseColor(step.getString("strokeColor")))
    polyline.setStrokeWidth(step.getDouble("strokeWidth"))
    polyline.setOuterColor(Color.parseColor(step.getString("outerColor")))
    polyline.setOuterWidth(step.getDouble("outerWidth"))
    polyline.setZIndex(step.getInt("zIndex"))
    polyline.setAltitudeMode(step.getInt("altitudeMode"))
    polyline.setGeodesic(step.getBoolean("geodesic"))
    polyline.setDrawsOccludedSegments(step.getBoolean("drawsOccludedSegments"))
    println("  id=${polyline.id} path=${polyline.path} coordinates=${polyline.coordinates}")
    println(
      "  strokeColor=${hex(polyline.strokeColor)} strokeWidth=${polyline.strokeWidth}" +
        " outerColor=${hex(polyline.outerColor)} outerWidth=${polyline.outerWidth} zIndex=${polyline.zIndex}" +
        " altitudeMode=${polyline.altitudeMode} geodesic=${polyline.geodesic}" +
        " drawsOccludedSegments=${polyline.drawsOccludedSegments}"
    )
    // The listener prints whether it received the same Polyline object. Clearing it before the
    // second click means only the first click prints.
    polyline.setClickListener { println("  clicked: polyline ${it.id}, same object ${it === polyline}") }
    delegate.click()
    polyline.setClickListener(null)
    delegate.click()
    println("  after setClickListener(null) the click reaches no listener")
    polyline.remove()
    println("  removed=${delegate.removed}")
  }

  /**
   * Formats the colour as eight upper-case hex digits. Negative Ints print as unsigned, so
   * Color.WHITE (-1) gives #FFFFFFFF.
   */
  private fun hex(color: Int) = "#%08X".format(color)

  private fun show(name: String) {
    val view = views.getValue(name).first
    // Like googleMapOf, expects the map view as the first child of the mounted view.
    val child = (view as ViewGroup).getChildAt(0)
    // Width and height are laid-out pixels. A detached view reports attached false.
    println("$name (${view.javaClass.simpleName}, ${view.width}x${view.height} px, attached ${view.isAttachedToWindow})")
    // Children of other types print only the header line.
    when (child) {
      is MapView -> {
        val map = child.map
        // A destroyed map view is reported, and its map's state is still read and printed below.
        if (child.isDestroyed) println("  map view destroyed")
        val cam = map.cameraPosition
        println(
          "  camera ${cam.target.latitude},${cam.target.longitude} zoom ${cam.zoom} bearing ${cam.bearing}" +
            " tilt ${cam.tilt} (last: ${map.lastCameraUpdate})"
        )
        // The gestures flag reflects only the scroll gesture setting.
        println("  mapType ${map.mapType} padding ${map.padding} gestures ${if (map.uiSettings.isScrollGesturesEnabled) "on" else "off"}")
        map.markers.forEachIndexed { i, marker -> println("  marker $i ${describe(marker)}") }
        map.polylines.forEach {
          val o = it.options
          // Each pattern item prints as its class name and length. The whole pattern prints as
          // null when the line has none.
          val pattern = o.patternValue?.joinToString { item -> "${item.javaClass.simpleName} ${item.length}" }
          println("  polyline ${o.points.map { p -> "${p.latitude},${p.longitude}" }} ${hex(o.colorValue)} width ${o.widthValue} pattern $pattern")
        }
      }
      is StreetViewPanoramaView -> {
        val location = child.panorama.location
        val cam = child.panorama.panoramaCamera
        if (child.panorama.isDestroyed) println("  panorama destroyed")
        // A panorama without a location prints null for both id and position.
        println("  panorama ${location?.panoId} at ${location?.position?.let { "${it.latitude},${it.longitude}" }}")
        println("  camera bearing ${cam.bearing} tilt ${cam.tilt} zoom ${cam.zoom}")
        // Checks whether the mounted view itself is registered as a sensor listener, which fails
        // with ClassCastException if the view is not one.
        println("  motion sensor listening ${shadowOf(sensorManager).hasListener(view as android.hardware.SensorEventListener)}")
      }
      is Map3DView -> {
        if (child.isDestroyed) println("  map view destroyed")
        println("  camera ${child.map.camera}")
        println("  last flight ${child.map.lastFlight}")
        println("  touches that reached the map ${child.touchCount}")
      }
    }
  }

  private fun describe(marker: Marker): String {
    val tag = marker.tag as? Map<*, *>
    // The kind is the first tag key shaped like is…Marker, is…Label or is…Dot, so a tag with
    // "isIntroCityDot" reports that key.
    val kind = tag?.keys?.firstOrNull { it.toString().matches(Regex("is\\w+(Marker|Label|Dot)")) }
    // Icon size in pixels, or null when the marker has no bitmap descriptor.
    val icon = marker.descriptor?.bitmap?.let { "${it.width}x${it.height}" }
    val o = marker.options
    return "${tag?.get("id") ?: "-"} ${kind ?: "untagged"} at ${o.positionValue.latitude},${o.positionValue.longitude}" +
      " visible ${marker.isVisible} z ${o.zIndexValue} icon $icon"
  }
}
