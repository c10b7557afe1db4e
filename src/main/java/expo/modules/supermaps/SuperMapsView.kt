/*
 * Hosts a Google Maps `MapView` inside an Expo native view and turns JS props into camera moves,
 * route polylines, stop markers and label pills, sending taps and camera changes back to JS as
 * events. Props can arrive before the map exists, so setters store their data in fields and only
 * touch the map once `onMapReady` has stored `googleMap`. Markers, labels and routes are first
 * built after the first camera idle sets `cameraReady`. From then on, each move re-evaluates zoom
 * brackets to toggle visibility and swap icons without rebuilding. Icons are drawn with `Canvas`
 * from drawable assets and downloaded badges, and cached in an LRU keyed by render inputs.
 */
package expo.modules.supermaps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.LruCache
import android.widget.LinearLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.AdvancedMarkerOptions
import com.google.android.gms.maps.model.AdvancedMarkerOptions.CollisionBehavior
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.net.URL
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// 프로젝트 맵 스타일 ID.
private const val CLOUD_MAP_ID = "YOUR_CLOUD_MAP_ID"

// Small marker scale
// 작은 마커 배율
private const val SMALL_MARKER_SCALE = 0.65f

/**
 * The host must attach the view before the map is created and call `destroy()` when unmounting for
 * good, because the `MapView` lifecycle is driven only from `onAttachedToWindow`,
 * `onDetachedFromWindow` and `destroy`.
 */
class SuperMapsView(context: Context, appContext: AppContext) : ExpoView(context, appContext), OnMapReadyCallback {
  // Props 
  private var latitude = 0.0
  private var longitude = 0.0
  private var bearing = 0f
  private var tilt = 0f

  // Events 
  private val onMapTap by MapEventDispatcher()
  /**
   * Every tap event carries only the `id` read from the tapped marker's tag;
   * `onMarkerClickInternal` picks which dispatcher fires from the tag's flags.
   */
  private val onMarkerPress by MapEventDispatcher()
  private val onPoiClick by MapEventDispatcher()
  private val onCameraIdle by MapEventDispatcher()
  private val onCityLabelPress by MapEventDispatcher()
  private val onCountryLabelPress by MapEventDispatcher()
  private val onRouteLabelPress by MapEventDispatcher()

  // Internal 
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Assigned once in `init`, so it is set before any lifecycle callback or prop setter can use it.
   */
  private lateinit var mapView: MapView
  /**
   * Null until `getMapAsync` delivers the map; every method that draws or moves the camera returns
   * early while it is null, which is why the setters keep pending copies of their values.
   */
  private var googleMap: GoogleMap? = null

  /** When false, map gestures are disabled and taps on the map, POIs and markers are ignored. */
  private var gesturesEnabled = true

  /** Map type, stored until the map is ready and applied in `onMapReady()`. */
  private var pendingMapType: Int = GoogleMap.MAP_TYPE_NORMAL

  /** Set after the first camera idle; markers, labels and routes are only built after that. */
  private var cameraReady = false

  /**
   * Camera props can be set before the GMS map is available. The latest camera dict is
   * cached and applied when `onMapReady()` runs.
   */
  private var pendingCamera: Map<String, Any?>? = null

  // Props

  /** Optional "force" overrides. */
  private var forceFullSizeMarkers = false
  /**
   * Unlike `forceFullSizeMarkers`, this flag only affects visibility in `shouldShowStopMarker`;
   * size and name rules still follow zoom.
   */
  private var forceShowMarkers = false
  /** Explorer Mode: name label only on the selected marker. */
  private var exploreMode = false
  /*
  Set while a camera dict is applied, so the simple camera props written in the same frame
  don't move the camera again. Cleared on the next frame.
  */
  private var ignoreSimplePropsOnce = false
  // suppress names
  private var hideMarkerNames = false
  // Keep landmark markers small
  private var keepLandmarkSmall = false

  // Route state
  /** Raw route data from JS (points, color, width, style). */
  private var currentRouteRawData: List<Map<String, Any?>> = listOf()
  /** Built polylines currently on map. */
  private val currentPolylines = mutableListOf<Polyline>()

  // Stop markers
  private var stopMarkerEntries = listOf<StopMarkerEntry>()

  /**
   * Colours for one label pill: fill, stroke and text as packed ARGB ints, consumed by
   * `renderLabelPill`.
   */
  data class PillStyle(val bgColor: Int, val borderColor: Int, val textColor: Int)

  // Map reference settings
  private var mapCreated = false
  /**
   * True while a coalesced stop-marker rebuild is posted but hasn't run yet;
   * `setNeedsStopMarkerRebuild` reads it to post at most one rebuild per frame.
   */
  private var needsStopMarkerRebuild = false

  /** Pending padding (px ints L, T, R, B) — applied right after the map is ready. */
  private val pendingPadding = mutableListOf<Int>()

  // Init
  private val density: Float = context.resources.displayMetrics.density
  /**
   * Rounds to the nearest pixel, e.g. 17 dp at density 2.625 is 44.625, which becomes 45 px.
   */
  private fun dpToPx(dp: Float): Int = (dp * density).roundToInt()

  /**
   * Creates the `MapView` with the cloud map id and a starting camera at zoom 4, but doesn't start
   * its lifecycle; `onCreate` waits until the view is attached.
   */
  init {
    // Initial camera used when the map is created
    val cameraPosition = CameraPosition.Builder()
      .target(LatLng(48.0, 10.0))
      .zoom(4f)
      .build()

    val options = GoogleMapOptions()
      .mapId(CLOUD_MAP_ID)
      .camera(cameraPosition)

    // The map id and initial camera can only be passed through `GoogleMapOptions` at construction,
    // so this view cannot be built before these options exist.
    mapView = MapView(context, options)
    mapView.layoutParams =
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

    addView(mapView)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // `onCreate` and `getMapAsync` must run exactly once per view, so `mapCreated` guards them
    // across repeated attach/detach cycles, while `onResume` runs on every attach to pair with the
    // `onPause` on detach.
    if (!mapCreated) {
      mapCreated = true
      mapView.onCreate(Bundle())
      mapView.getMapAsync(this)
    }
    mapView.onResume()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Pauses rendering while off-window; the map and its markers stay alive and resume on the next
    // attach.
    mapView.onPause()
  }

  /** Called by the module when the view is unmounted for good. */
  fun destroy() {
    // Ends the map lifecycle; after this the `MapView` should not be resumed again.
    mapView.onDestroy()
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    val w = r - l
    val h = b - t
    // Sizes the single child `MapView` to exactly this view's width and height at origin (0, 0),
    // so the map always fills whatever bounds the parent gave this view.
    mapView.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
    )
    mapView.layout(0, 0, w, h)
  }

  // Camera callbacks

  override fun onMapReady(map: GoogleMap) {
    // Runs once per map; from here on `googleMap` is non-null and all map-dependent setters act
    // immediately instead of only storing values.
    googleMap = map

    map.isIndoorEnabled = false
    map.uiSettings.isIndoorLevelPickerEnabled = false
    // Applies gesture, map-type and padding values that setters stored while the map was null;
    // later changes reach the map directly through the same setters.
    map.uiSettings.setAllGesturesEnabled(gesturesEnabled)
    map.mapType = pendingMapType

    // Apply any padding the JS side set before onMapReady fired.
    if (pendingPadding.isNotEmpty()) {
      // `pendingPadding` holds left, top, right, bottom in that order, matching `setPadding`'s
      // parameter order, and is either empty or exactly four values.
      map.setPadding(pendingPadding[0], pendingPadding[1], pendingPadding[2], pendingPadding[3])
    }

    // Listeners
    map.setOnCameraIdleListener { onCameraIdleInternal() }
    map.setOnCameraMoveListener { onCameraMoveInternal() }
    // Taps are dropped, not queued, while gestures are disabled; the map tap event carries an
    // empty map.
    map.setOnMapClickListener { if (gesturesEnabled) onMapTap.invoke(mapOf()) }
    map.setOnPoiClickListener { poi -> if (gesturesEnabled) onPoiClickInternal(poi) }
    // Returning true consumes the click so the map skips its default marker behaviour; this
    // happens both when gestures are off and for every handled marker.
    map.setOnMarkerClickListener { marker ->
      if (!gesturesEnabled) true
      else onMarkerClickInternal(marker)
    }

    // Apply pending prop updates that arrived before onMapReady.
    val cam = pendingCamera
    // A cached camera dict wins over the simple latitude/longitude/zoom props; only when none was
    // set does the camera come from the individual prop fields.
    if (cam != null) {
      setCamera(cam)
      return
    }
    updateCamera()
  }

  /**
   * Fires on every idle; on the first one it also triggers the deferred build of all routes,
   * markers and labels.
   */
  private fun onCameraIdleInternal() {
    val map = googleMap ?: return
    val cam = map.cameraPosition

    // `cameraReady` flips only once, so the full deferred build below runs a single time per view;
    // later data changes go through each setter's own rebuild path.
    if (!cameraReady) {
      cameraReady = true
      // Rebuild all markers/labels on the next frame after initial camera idle.
      handler.post {
        if (currentRouteRawData.isNotEmpty()) drawRoutes()
        if (currentStopMarkerData.isNotEmpty()) rebuildStopMarkers()
        if (currentRouteLabelData.isNotEmpty()) rebuildRouteLabels()
        if (currentCityLabelData.isNotEmpty()) rebuildCityLabels()
        if (currentCountryLabelData.isNotEmpty()) rebuildCountryLabels()
        if (currentIntroCityDotData.isNotEmpty()) rebuildIntroCityDots()
        if (currentIntroCountryLabelData != null) rebuildIntroCountryLabel()
        // Tiny camera nudge after the first build.
        val wiggle = CameraPosition.Builder()
          .bearing(cam.bearing)
          .target(cam.target)
          .tilt(cam.tilt)
          .zoom(cam.zoom + 0.001f)
          .build()
        // Animating the zoom by 0.001 produces camera move callbacks, so `onCameraMoveInternal`
        // runs its bracket check against the markers just built.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(wiggle))
      }
    }

    // Floats from `CameraPosition` are widened to doubles so all five fields reach JS as the same
    // numeric type.
    onCameraIdle.invoke(
      mapOf(
        "bearing" to cam.bearing.toDouble(),
        "latitude" to cam.target.latitude,
        "longitude" to cam.target.longitude,
        "tilt" to cam.tilt.toDouble(),
        "zoom" to cam.zoom.toDouble(),
      )
    )
  }

  /**
   * Only forwards the POI; the gesture check is done by the listener in `onMapReady`.
   */
  private fun onPoiClickInternal(poi: PointOfInterest) {
    onPoiClick.invoke(
      mapOf(
        "latitude" to poi.latLng.latitude,
        "longitude" to poi.latLng.longitude,
        "name" to poi.name,
        "placeID" to poi.placeId,
      )
    )
  }

  private fun onMarkerClickInternal(marker: Marker): Boolean {
    // Markers without a map tag, such as the intro country label, are consumed silently; intro
    // city dots carry a tag but no `id`, so they end the same way.
    val data = marker.tag as? Map<String, Any?> ?: return true

    // Flags are checked in order route, city, country; stop markers have none of them and fall
    // through to `onMarkerPress`.
    if (data["isRouteLabel"] == true) {
      val id = data["id"] as? String ?: return true
      onRouteLabelPress.invoke(mapOf("id" to id))
    } else if (data["isCityLabel"] == true) {
      val id = data["id"] as? String ?: return true
      onCityLabelPress.invoke(mapOf("id" to id))
    } else if (data["isCountryLabel"] == true) {
      val id = data["id"] as? String ?: return true
      onCountryLabelPress.invoke(mapOf("id" to id))
    } else {
      val id = data["id"] as? String ?: return true
      onMarkerPress.invoke(mapOf("id" to id))
    }
    // Every path returns true, so no tap on a marker ever gets the map's default handling.
    return true
  }

  // Props
  fun setLatitude(value: Double) {
    // Stores the value even while a camera dict is being applied, so the field stays in sync with
    // JS; only the camera move is skipped.
    latitude = value
    if (ignoreSimplePropsOnce) return
    updateCamera()
  }

  fun setLongitude(value: Double) {
    longitude = value
    if (ignoreSimplePropsOnce) return
    updateCamera()
  }

  /**
   * `currentZoom` is shared: this prop writes it, `setCamera` writes it, and
   * `onCameraMoveInternal` overwrites it with the live camera zoom, so a later single-prop update
   * reuses whatever zoom the user last reached.
   */
  fun setZoom(value: Float) {
    currentZoom = value
    if (ignoreSimplePropsOnce) return
    updateCamera()
  }

  fun setBearing(value: Float) {
    bearing = value
    if (ignoreSimplePropsOnce) return
    updateCamera()
  }

  fun setTilt(value: Float) {
    tilt = value
    if (ignoreSimplePropsOnce) return
    updateCamera()
  }

  /**
   * Map type prop (`"satellite" | "hybrid" | "terrain" | "none"`, anything else is normal).
   * Stored in `pendingMapType` until the map is ready and applied directly afterwards.
   */
  fun setMapType(value: String?) {
    // Unknown strings and null both select the normal map type, e.g. `"roadmap"` gives
    // `MAP_TYPE_NORMAL`.
    val mapType = when (value) {
      "satellite"  -> GoogleMap.MAP_TYPE_SATELLITE
      "hybrid"     -> GoogleMap.MAP_TYPE_HYBRID
      "terrain"    -> GoogleMap.MAP_TYPE_TERRAIN
      "none"       -> GoogleMap.MAP_TYPE_NONE
      else         -> GoogleMap.MAP_TYPE_NORMAL
    }
    pendingMapType = mapType
    // The type is stored regardless so `onMapReady` applies it if the map doesn't exist yet.
    googleMap?.mapType = mapType
  }

  /**
   * Sides arrive in dp and missing or non-numeric sides become 0; e.g. top 16 at density 2.75
   * becomes 44 px.
   */
  fun setPadding(padding: Map<String, Any?>) {
    val top = dpToPx((padding["top"] as? Number)?.toFloat() ?: 0f)
    val left = dpToPx((padding["left"] as? Number)?.toFloat() ?: 0f)
    val bottom = dpToPx((padding["bottom"] as? Number)?.toFloat() ?: 0f)
    val right = dpToPx((padding["right"] as? Number)?.toFloat() ?: 0f)
    // Keep the latest value so it can be applied once onMapReady fires.
    pendingPadding.clear()
    // The list is replaced, not appended, so it always holds only the latest four values.
    pendingPadding.addAll(listOf(left, top, right, bottom))
    googleMap?.setPadding(left, top, right, bottom)
  }

  /**
   * Builds the camera from the five simple prop fields and jumps without animation; does nothing
   * before the map is ready.
   */
  private fun updateCamera() {
    val map = googleMap ?: return
    val cameraPosition = CameraPosition.Builder()
      .bearing(bearing)
      .target(LatLng(latitude, longitude))
      .tilt(tilt)
      .zoom(currentZoom)
      .build()

    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
  }

  fun setCamera(cameraDict: Map<String, Any?>) {
    // Cached before the null check so `onMapReady` can replay the latest dict; it is never cleared
    // here, so each replay applies the latest dict seen.
    pendingCamera = cameraDict
    val map = googleMap ?: return

    // Missing or non-numeric `durationMs` animates over 500 ms, and it only applies when `animate`
    // is true.
    val animated = cameraDict["animate"] as? Boolean ?: false
    // Duration used when animating
    val durationMs = (cameraDict["durationMs"] as? Number)?.toInt() ?: 500

    val boundsDict = cameraDict["bounds"] as? Map<String, Any?>
    // Without a `bounds` entry the dict is treated as a single camera position; with one, only the
    // bounds path runs.
    if (boundsDict == null) {
      // Single point camera position

      // Read current camera position so any fields that are not provided fall back to the current values.
      val currentCam = map.cameraPosition
      // Each field falls back to the live camera, so a dict with only `zoom: 10` keeps the current
      // target, bearing and tilt and changes zoom alone.
      val lat = (cameraDict["latitude"] as? Number)?.toDouble() ?: currentCam.target.latitude
      val lng = (cameraDict["longitude"] as? Number)?.toDouble() ?: currentCam.target.longitude
      val zoom = (cameraDict["zoom"] as? Number)?.toFloat() ?: currentCam.zoom
      val bearing = (cameraDict["bearing"] as? Number)?.toFloat() ?: currentCam.bearing
      val tilt = (cameraDict["tilt"] as? Number)?.toFloat() ?: currentCam.tilt

      // Writing the resolved values into the simple-prop fields keeps `updateCamera` consistent
      // with this move when a single prop changes later.
      this.latitude = lat
      this.longitude = lng
      this.currentZoom = zoom
      this.bearing = bearing
      this.tilt = tilt

      val target = LatLng(lat, lng)
      val cameraPosition = CameraPosition.Builder()
        .bearing(bearing)
        .target(target)
        .tilt(tilt)
        .zoom(zoom)
        .build()

      // Set before moving so simple props arriving in this same frame, as JS props usually do
      // together, don't trigger a second `updateCamera` that would override this move.
      ignoreSimplePropsOnce = true

      if (animated) {
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), durationMs, null)
      } else {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
      }

      // Cleared on the next main-loop turn, after the props delivered alongside the dict have been
      // processed.
      handler.post { ignoreSimplePropsOnce = false }
      return
    }

    // Bounds camera
    val coordinates = boundsDict["coordinates"] as? List<Map<String, Any?>>
    // At least two entries are needed; with fewer the dict stays cached but the camera is left as
    // is.
    if (coordinates == null || coordinates.size < 2) return

    val builder = LatLngBounds.Builder()
    for (coord in coordinates) {
      // Entries whose latitude or longitude is missing are skipped, while the other coordinates
      // still shape the bounds.
      val lat = coord["latitude"] as Double? ?: continue
      val lng = coord["longitude"] as Double? ?: continue
      builder.include(LatLng(lat, lng))
    }

    // Padding is in dp and defaults to 50 dp, converted to pixels for `newLatLngBounds`.
    val paddingDp = (boundsDict["padding"] as? Number)?.toFloat() ?: 50f
    val paddingPx = dpToPx(paddingDp)

    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), paddingPx)

    ignoreSimplePropsOnce = true
    if (animated) {
      map.animateCamera(cameraUpdate, durationMs, null)
    } else {
      map.moveCamera(cameraUpdate)
    }

    handler.post { ignoreSimplePropsOnce = false }
  }

  /**
   * Route polylines. Drawn once the camera is ready.
   */
  fun setRoutes(routes: List<Any?>?) {
    // Non-map elements are dropped; the data is kept even before the camera is ready so the first
    // idle can draw it.
    currentRouteRawData = routes.orEmpty().filterIsInstance<Map<String, Any?>>()
    if (!cameraReady) return
    drawRoutes()
  }

  private fun drawRoutes() {
    val map = googleMap ?: return
    // Rebuild all polylines from the raw data.
    for (poly in currentPolylines) poly.remove()
    currentPolylines.clear()

    for (routeDict in currentRouteRawData) {
      val points = routeDict["points"] as? List<Map<String, Any?>> ?: continue
      // A route with an empty point list adds no polyline; points with missing coordinates are
      // skipped one by one below.
      if (points.isEmpty()) continue

      val polyOpts = PolylineOptions()
      for (pt in points) {
        val lat = (pt["latitude"] as? Number)?.toDouble() ?: continue
        val lng = (pt["longitude"] as? Number)?.toDouble() ?: continue
        polyOpts.add(LatLng(lat, lng))
      }
      // Missing colour means white; `colorFromString` also maps malformed lengths to white.
      val colorHex = routeDict["color"] as? String ?: "#FFFFFF"
      polyOpts.color(colorFromString(colorHex))
      val widthDp = (routeDict["width"] as? Number)?.toFloat() ?: 6f
      // Width is given in dp, e.g. the default 6 dp at density 3 becomes 18 px.
      polyOpts.width(dpToPx(widthDp).toFloat())

      // Create dotted line pattern

      val style = routeDict["style"] as? String
      // Any style other than `"dotted"` draws a solid line; dotted uses equal 3 dp dashes and
      // gaps.
      if (style == "dotted") {
        val dashLen = dpToPx(3f).toFloat()
        val gapLen = dpToPx(3f).toFloat()
        polyOpts.pattern(listOf(Dash(dashLen), Gap(gapLen)))
      }


      val polyline = map.addPolyline(polyOpts)
      currentPolylines.add(polyline)
    }
  }

  // stop markers

  private data class StopMarkerEntry(
    val cacheKeyNoName: String,
    val cacheKeySmall: String,
    val colorIndex: Int?,
    val id: String,
    val isCompleted: Boolean,
    val isCurrentRoute: Boolean,
    val isNextStop: Boolean,
    val isSelected: Boolean,
    val marker: Marker,
    val name: String?,
    val pinType: String,
    val placeTypeIcon: String?,
    val routeId: String?,
  )
  /**
   * Raw stop data from JS, kept so rebuilds can run later, such as after the first camera idle or
   * a flag change.
   */
  private var currentStopMarkerData = listOf<Map<String, Any?>>()

  /**
   * Downloaded landmark badge bitmaps, keyed by stop id.
   */
  private val badgeImageCache = mutableMapOf<String, Bitmap>()

  /**
   * Landmark badge downloads currently in flight, keyed by stop id.
   */
  private val badgeDownloadsInFlight = mutableSetOf<String>()

  /**
   * Stop marker data; markers are rebuilt on the next frame once the camera is ready.
   */
  fun setStopMarkers(markers: List<Any?>?) {
    /**
     * Unlike the label setters, this goes through the coalesced rebuild, so several stop-related
     * props set in one frame cause one rebuild.
     */
    currentStopMarkerData = markers.orEmpty().filterIsInstance<Map<String, Any?>>()
    if (!cameraReady) return
    setNeedsStopMarkerRebuild()
  }

  /**
   * Composed marker bitmaps, keyed by their render inputs.
   */
  private val markerImageCache = LruCache<String, Bitmap>(500)
  // Scale for the small colour-index markers.
  private val TINY_COLOR_MARKER_SCALE = 0.4f

  /**
   * This flag, like the other stop-marker flags below, changes visibility, size and names, so it
   * needs a full rebuild, not just a visibility pass.
   */
  fun setForceFullSizeMarkers(force: Boolean) {
    forceFullSizeMarkers = force
    if (cameraReady) setNeedsStopMarkerRebuild()
  }

  fun setForceShowMarkers(force: Boolean) {
    forceShowMarkers = force
    if (cameraReady) setNeedsStopMarkerRebuild()
  }

  fun setExploreMode(enabled: Boolean) {
    exploreMode = enabled
    if (cameraReady) setNeedsStopMarkerRebuild()
  }

  fun setGesturesEnabled(enabled: Boolean) {
    gesturesEnabled = enabled
    googleMap?.uiSettings?.setAllGesturesEnabled(enabled)
  }

  /** Suppress stop-marker names entirely. */
  fun setHideMarkerNames(hide: Boolean) {
    hideMarkerNames = hide
    if (cameraReady) setNeedsStopMarkerRebuild()
  }

  /** Keep landmark markers small even when `forceFullSizeMarkers` would make them full size. */
  fun setKeepLandmarkSmall(keep: Boolean) {
    keepLandmarkSmall = keep
    if (cameraReady) setNeedsStopMarkerRebuild()
  }

  /**
   * Traces: zoom 13 on the current route but not next, selected or completed gives false (below
   * 14); zoom 15 on the current route gives true; zoom 15 on another route gives false; zoom 17.5
   * gives true for any stop.
   */
  private fun shouldShowStopMarker(
    isCurrentRoute: Boolean,
    isCompleted: Boolean,
    isNextStop: Boolean,
    isSelected: Boolean,
    zoom: Float
  ): Boolean {
    // Force flags bypass all zoom gating.
    if (forceFullSizeMarkers || forceShowMarkers) return true
    if (exploreMode) return zoom >= 12.0f
    if (zoom < 12.5f) return false
    if (zoom < 14.0f && !isNextStop && !isSelected && !isCompleted) return false
    // From 17.25 show everything; below that only current-route, completed, next or selected stops.
    return zoom >= 17.25f || isCurrentRoute || isCompleted || isNextStop || isSelected
  }

  /** Decide whether to render the tiny zoom version. */
  private fun useSmallForStopMarker(
    isLandmark: Boolean,
    isNextStop: Boolean,
    isSelected: Boolean,
    zoom: Float
  ): Boolean {
    // Decides which cached image variant a stop uses; e.g. a plain stop at zoom 16 is small, at 17
    // full size; a selected stop is full size from 14.
    if (forceFullSizeMarkers) {
      // With forced full size, only landmarks may stay small, and only if enabled.
      if (keepLandmarkSmall && isLandmark) return true
      return false
    }
    if (exploreMode) {
      if (isSelected) return false
      return zoom < 15.0f
    }
    if (isNextStop || isSelected) return zoom < 14.0f
    return zoom < 17.0f
  }

  private fun showNameForStopMarker(
    isNextStop: Boolean,
    isSelected: Boolean,
    zoom: Float
  ): Boolean {
    // Hiding names wins over every other rule; otherwise forced full size always shows names, and
    // explore mode shows only the selected stop's name.
    if (hideMarkerNames) return false
    if (forceFullSizeMarkers) return true
    if (exploreMode) return isSelected
    if (isSelected || isNextStop) return zoom >= 14.0f
    return zoom >= 17.0f
  }

  // Coalesce rebuild requests into one rebuild on the next frame.
  private fun setNeedsStopMarkerRebuild() {
    // A second request before the posted block runs returns here, so many prop changes in one
    // frame collapse into one rebuild.
    if (needsStopMarkerRebuild) return
    needsStopMarkerRebuild = true
    handler.post {
      if (!needsStopMarkerRebuild) return@post
      needsStopMarkerRebuild = false
      rebuildStopMarkers()
    }
  }

  /**
   * Creates a fresh marker for every regular stop on each run; only colour-index markers with an
   * unchanged index are reused, and old markers are removed after the new ones exist.
   */
  private fun rebuildStopMarkers() {
    val map = googleMap ?: return
    val zoom = currentZoom

    // Reconcile into existing entries, keyed by id.
    val existingMap = stopMarkerEntries.associateBy { it.id }
    // Holds only ids whose marker was reused; every old entry not in this set has its marker
    // removed at the end.
    val usedIds = mutableSetOf<String>()
    val newEntries = mutableListOf<StopMarkerEntry>()

    for (markerData in currentStopMarkerData) {
      // Stops missing an id, coordinates or pin type are skipped entirely and get no marker.
      val id = markerData["id"] as? String ?: continue
      val lat = (markerData["latitude"] as? Number)?.toDouble() ?: continue
      val lon = (markerData["longitude"] as? Number)?.toDouble() ?: continue
      val pinType = markerData["pinType"] as? String ?: continue
      val isCompleted = markerData["isCompleted"] as? Boolean ?: false
      val isCurrentRoute = markerData["isCurrentRoute"] as? Boolean ?: false
      val isNextStop = markerData["isNextStop"] as? Boolean ?: false
      val isSelected = markerData["isSelected"] as? Boolean ?: false
      val name = markerData["name"] as? String
      val placeTypeIcon = markerData["placeTypeIcon"] as? String
      val landmarkBadgeUrl = markerData["landmarkBadgeUrl"] as? String
      val routeId = markerData["routeId"] as? String
      // Markers with a colorIndex are drawn as tiny coloured pins and reused while the index is unchanged.
      val colorIndex = (markerData["colorIndex"] as? Number)?.toInt()

      if (colorIndex != null) {
        val colorKey = "ci_${colorIndex}_tiny"
        val cached = existingMap[id]
        // Reuse needs both the same id and the same colour index; a changed index builds a new
        // marker and the old one is removed in the prune loop.
        if (cached != null && cached.colorIndex == colorIndex) {
          usedIds.add(id)
          newEntries.add(cached)
          continue
        }

        // Load from the marker cache or build the tiny coloured pin
        val bitmap = markerImageCache[colorKey] ?: run {
          // Drawable names are 1-based, so `colorIndex` 0 loads `color_1_base`; if the drawable is
          // missing, no bitmap is cached and the marker gets the default icon.
          val base = pinBitmap("color_${colorIndex + 1}_base") ?: return@run null
          scaleBitmap(base, TINY_COLOR_MARKER_SCALE).also { markerImageCache.put(colorKey, it) }
        }

        // create marker on googleMap
        val options = AdvancedMarkerOptions()
          .position(LatLng(lat, lon))
          .zIndex(2f)
          .anchor(0.5f, 1.0f)
          .collisionBehavior(CollisionBehavior.REQUIRED_AND_HIDES_OPTIONAL)
        if (bitmap != null) {
          options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        // A null result from `addMarker` skips this stop without an entry, so its old marker, if
        // any, is removed in the prune loop.
        val marker = map.addMarker(options) ?: continue
        // These markers start visible; later zoom passes judge them with the entry's all-false
        // state flags stored below.
        marker.isVisible = true
        marker.tag = mapOf(
          "id" to id,
          "isStopMarker" to true,
          "routeId" to (routeId ?: "")
        )

        newEntries.add(
          StopMarkerEntry(
            cacheKeyNoName = colorKey,
            cacheKeySmall = colorKey,
            colorIndex = colorIndex,
            id = id,
            isCompleted = false,
            isCurrentRoute = false,
            isNextStop = false,
            isSelected = false,
            marker = marker,
            name = null,
            pinType = pinType,
            placeTypeIcon = null,
            routeId = routeId
          )
        )
        continue
      }

      // Regular pins (badge image + placeType icon + pin).
      //
      // Cache images by the exact render inputs. Landmark keys include the stop id because
      // each landmark carries its own badge. Names are composited above the pin when shown.
      val cacheKeyNoName: String
      val cacheKeySmall: String
      // Landmark keys include the stop id, e.g. `lm_s1_true_false`, so each landmark keeps its own
      // badge image; completed and normal pins are shared across stops with the same inputs.
      if (pinType == "landmark") {
        cacheKeyNoName = "lm_${id}_${isSelected}_${isCompleted}"
        cacheKeySmall = "lm_${id}_${isSelected}_${isCompleted}_sm"
      } else if (isCompleted) {
        cacheKeyNoName = "cp_$isSelected"
        cacheKeySmall = "cp_${isSelected}_sm"
      } else {
        val iconKey = placeTypeIcon ?: ""
        cacheKeyNoName = "nm_${pinType}_${isSelected}_$iconKey"
        cacheKeySmall = "nm_${pinType}_${isSelected}_${iconKey}_sm"
      }

      val isLandmark = pinType == "landmark"
      // Size and name choices are fixed at build time; `applyStopMarkerZoom` re-evaluates them
      // when the zoom crosses the relevant bracket.
      val useSmall = useSmallForStopMarker(isLandmark, isNextStop, isSelected, zoom)
      val showName = showNameForStopMarker(isNextStop, isSelected, zoom)
      val landmarkBadge = if (isLandmark) badgeImageCache[id] else null

      // If the badge hasn't been downloaded yet, the landmark image is built without it and cached
      // under its key until the download finishes.
      val noNameBitmap: Bitmap? = cachedOrBuildNoName(
        cacheKeyNoName, cacheKeySmall, pinType, isSelected, isCompleted, placeTypeIcon, landmarkBadge, name
      )

      // Selected stops sit above all other stop markers; completed and landmark pins sit above
      // plain ones.
      val zIndexVal = when {
        isSelected -> 10f
        pinType == "completed" -> 4f
        pinType == "landmark" -> 3f
        else -> 2f
      }

      // Visibility is applied after creation through `isVisible`, so hidden stops still have
      // markers and can be shown on a later zoom change without a rebuild.
      val showMarker = shouldShowStopMarker(isCurrentRoute, isCompleted, isNextStop, isSelected, zoom)

      val options = AdvancedMarkerOptions()
        .position(LatLng(lat, lon))
        .zIndex(zIndexVal)
        .anchor(0.5f, 1.0f)
        .collisionBehavior(CollisionBehavior.REQUIRED_AND_HIDES_OPTIONAL)

      // May return null when the pin drawable is missing, in which case the marker uses the map's
      // default icon.
      val icon = iconForState(noNameBitmap, useSmall, showName, cacheKeySmall, name)
      if (icon != null) {
        options.icon(BitmapDescriptorFactory.fromBitmap(icon))
      }

      val marker = map.addMarker(options) ?: continue
      marker.isVisible = showMarker
      marker.tag = mapOf(
        "id" to id,
        "isStopMarker" to true,
        "routeId" to (routeId ?: "")
      )

      val entry = StopMarkerEntry(
        cacheKeyNoName = cacheKeyNoName,
        cacheKeySmall = cacheKeySmall,
        colorIndex = null,
        id = id,
        isCompleted = isCompleted,
        isCurrentRoute = isCurrentRoute,
        isNextStop = isNextStop,
        isSelected = isSelected,
        marker = marker,
        name = name,
        pinType = pinType,
        placeTypeIcon = placeTypeIcon,
        routeId = routeId
      )
      newEntries.add(entry)

      // Load the landmark badge asynchronously when it isn't cached yet.
      if (isLandmark && landmarkBadge == null && !landmarkBadgeUrl.isNullOrEmpty() && !badgeDownloadsInFlight.contains(id)) {
        // The in-flight set keeps repeated rebuilds from starting a second download for the same
        // landmark while one is running.
        badgeDownloadsInFlight.add(id)
        // The callback runs on the main thread via `handler`, so it can touch the caches and
        // markers directly.
        loadImageAsync(landmarkBadgeUrl) { bitmap ->
          badgeDownloadsInFlight.remove(id)
          if (bitmap == null) return@loadImageAsync
          badgeImageCache[id] = bitmap
          // Both cached variants for this landmark were built without the badge, so they are
          // dropped before rebuilding with it.
          markerImageCache.remove(cacheKeyNoName)
          markerImageCache.remove(cacheKeySmall)
          // If the marker from this build is still current, only its icon is replaced, using the
          // size and name choices captured when it was built; otherwise a newer rebuild exists and
          // is asked to run again so it picks the badge from `badgeImageCache`.
          if (stopMarkerEntries.any { it.marker == marker }) {
            val newIcon = iconForState(
              cachedOrBuildNoName(cacheKeyNoName, cacheKeySmall, "landmark", isSelected, isCompleted, null, bitmap, name),
              useSmall, showName, cacheKeySmall, name
            )
            if (newIcon != null) {
              marker.setIcon(BitmapDescriptorFactory.fromBitmap(newIcon))
            }
          } else {
            // Marker is gone; rebuild so the badge gets used
            setNeedsStopMarkerRebuild()
          }
        }
      }
    }

    // Prune entries no longer present, and the markers replaced by a new one.
    for ((id, entry) in existingMap) {
      // Removes markers for stops that disappeared and for every regular stop that just got a new
      // marker, since only reused colour-index ids are in `usedIds`.
      if (id !in usedIds) entry.marker.remove()
    }

    // Replaced only after pruning, so the badge callbacks and zoom pass always see the set of
    // markers that are on the map.
    stopMarkerEntries = newEntries
  }

  // Image cache helpers

  /**
   * Pull the no-name marker image from the LRU cache, or build it and cache it together
   * with its small version.
   */
  private fun cachedOrBuildNoName(
    cacheKeyNoName: String,
    cacheKeySmall: String,
    pinType: String,
    isSelected: Boolean,
    isCompleted: Boolean,
    placeTypeIcon: String?,
    landmarkBadge: Bitmap?,
    name: String?,
  ): Bitmap? {
    // A cache hit returns without touching the small variant, which `iconForState` rebuilds by
    // scaling if it was evicted.
    markerImageCache[cacheKeyNoName]?.let { return it }
    val built = buildMarkerIcon(pinType, isSelected, isCompleted, placeTypeIcon, landmarkBadge) ?: return null
    markerImageCache.put(cacheKeyNoName, built)
    // The small variant is stored at the same time so later zoom changes can switch to it without
    // scaling again.
    markerImageCache.put(cacheKeySmall, scaleBitmap(built, SMALL_MARKER_SCALE))
    return built
  }

  /**
   * Pick the small, named or plain icon for a marker's current state.
   */
  private fun iconForState(
    noName: Bitmap?,
    useSmall: Boolean,
    showName: Boolean,
    cacheKeySmall: String,
    name: String?,
  ): Bitmap? {
    // A null full-size image means the pin drawable is missing, so every variant is null.
    if (noName == null) return null
    return when {
      // Small wins over names, so a small marker never shows its name; e.g. a selected stop at
      // zoom 13 is small and unnamed.
      useSmall -> markerImageCache[cacheKeySmall] ?: scaleBitmap(noName, SMALL_MARKER_SCALE)
      showName && !name.isNullOrEmpty() -> compositeNameAbovePin(noName, name)
      else -> noName
    }
  }

  // Bracket transition snaps

  private fun applyStopMarkerZoom(oldBracket: Int, newBracket: Int) {
    // Each bracket flag is true when the move crosses the threshold between old and new bracket;
    // on the first move `oldBracket` is -1, so moving to bracket 9 sets crossed7 and crossed8 but
    // not crossed10.
    val crossed7 = (oldBracket < 7) != (newBracket < 7)
    val crossed10 = (oldBracket < 10) != (newBracket < 10)
    val crossed8 = (oldBracket < 8) != (newBracket < 8)
    val zoom = currentZoom

    for (entry in stopMarkerEntries) {
      // Color-index markers: only vis flip; no small/name logic.
      if (entry.colorIndex != null) {
        // Colour-index entries store false for every state flag, so only force flags, explore mode
        // or zoom 17.25 and up make them visible here.
        val show = shouldShowStopMarker(
          entry.isCurrentRoute, entry.isCompleted, entry.isNextStop, entry.isSelected, zoom
        )
        if (entry.marker.isVisible != show) entry.marker.isVisible = show
        continue
      }

      val show = shouldShowStopMarker(
        entry.isCurrentRoute, entry.isCompleted, entry.isNextStop, entry.isSelected, zoom
      )
      val useSmall = useSmallForStopMarker(
        entry.pinType == "landmark", entry.isNextStop, entry.isSelected, zoom
      )
      val showName = showNameForStopMarker(entry.isNextStop, entry.isSelected, zoom)

      // Only redraw the icon when crossing the bracket that changes this marker's size or name.
      val crossedIconBracket = when {
        // These brackets match the size and name thresholds: 15 in explore mode, 14 for selected
        // or next stops, 17 for the rest, so the icon is only redrawn when one of its decisions
        // can change.
        exploreMode -> crossed8
        entry.isSelected || entry.isNextStop -> crossed7
        else -> crossed10
      }

      if (crossedIconBracket) {
        // Landmark images are rebuilt with the badge if one has been downloaded, or without it
        // otherwise.
        val noName: Bitmap? = markerImageCache[entry.cacheKeyNoName] ?: run {
          val landmarkBadge = if (entry.pinType == "landmark") {
            badgeImageCache[entry.id]
          } else {
            null
          }
          buildMarkerIcon(
            pinType = entry.pinType,
            isSelected = entry.isSelected,
            isCompleted = entry.isCompleted,
            placeTypeIcon = entry.placeTypeIcon,
            landmarkBadge = landmarkBadge
          )
        }

        noName?.let {
          // Re-putting also refreshes the entry's position in the LRU order.
          markerImageCache.put(entry.cacheKeyNoName, it)
          val icon = iconForState(it, useSmall, showName, entry.cacheKeySmall, entry.name)
          if (icon != null) {
            entry.marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
          }
        }
      }

      // Sync visibility with the new zoom
      if (entry.marker.isVisible != show) {
        entry.marker.isVisible = show
      }
    }
  }

  // Bitmap composition
  // Markers and labels are drawn into Bitmaps via Canvas and attached as Marker icons.

  private fun pinBitmap(name: String): Bitmap? {
    // Android resource names can't contain hyphens, so `landmark-pin-base` is looked up as
    // `landmark_pin_base`.
    val normalized = name.replace('-', '_')
    // `getIdentifier` returns 0 when no such drawable exists, and this method then returns null.
    val id = context.resources.getIdentifier(normalized, "drawable", context.packageName)
    if (id == 0) return null
    // `inScaled = false` decodes at the asset's own pixel size, so the fixed offsets used in
    // `buildMarkerIcon` stay in that asset's pixel space on every screen density.
    val opts = BitmapFactory.Options().apply { inScaled = false }
    return BitmapFactory.decodeResource(context.resources, id, opts)
  }

  /**
   * Compose the marker bitmap: the pin asset, a placeType icon for non-landmark,
   * non-completed pins, and for landmarks a circular badge plus the completed cover.
   */
  private fun buildMarkerIcon(
    pinType: String,
    isSelected: Boolean,
    isCompleted: Boolean,
    placeTypeIcon: String?,
    landmarkBadge: Bitmap?,
  ): Bitmap? {
    // Pick the pin.
    val pinName = when {
      pinType == "landmark" -> if (isSelected) "landmark-pin-selected" else "landmark-pin-base"
      isCompleted -> if (isSelected) "completed-pin-selected" else "completed-pin-base"
      pinType == "lesson" -> if (isSelected) "lesson-pin-selected" else "lesson-pin-base"
      pinType == "story" -> if (isSelected) "story-pin-selected" else "story-pin-base"
      pinType == "review" -> if (isSelected) "review-pin-selected" else "review-pin-base"
      else -> if (isSelected) "chat-pin-selected" else "chat-pin-base"
    }
    // Landmark is checked before completed, so a completed landmark still uses a landmark pin and
    // gets the completed cover drawn over its badge instead.
    var current = pinBitmap(pinName) ?: return null

    // Place the type icon over the pin (placeTypeIcon != null).
    if (pinType != "landmark" && !isCompleted && placeTypeIcon != null) {
      // Missing type icons are ignored and the bare pin is kept.
      pinBitmap("place-type-$placeTypeIcon")?.let { typeIcon ->
        current = compositeImage(current, typeIcon, x = 75, y = 90, w = 90, h = 90)
      }
    }

    // Draw badge for landmarks, with cover when completed.
    if (pinType == "landmark" && landmarkBadge != null) {
      // The cover is only drawn when a badge exists, so a completed landmark without a downloaded
      // badge shows just the landmark pin.
      current = compositeCircularImage(current, landmarkBadge, x = 63, y = 75, diameter = 234)
      if (isCompleted) {
        pinBitmap("landmark-completed-cover")?.let { cover ->
          current = compositeImage(current, cover, x = 63, y = 75, w = 234, h = 234)
        }
      }
    }

    return current
  }

  /** Draw the overlay scaled to w×h at (x, y) on a copy of the base. */
  private fun compositeImage(base: Bitmap, overlay: Bitmap, x: Int, y: Int, w: Int, h: Int): Bitmap {
    // Works on a mutable copy so the cached base bitmap is never drawn on.
    val out = base.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(out)
    val scaled = Bitmap.createScaledBitmap(overlay, w, h, true)
    canvas.drawBitmap(scaled, x.toFloat(), y.toFloat(), null)
    return out
  }

  /** Draw the overlay cropped to a circle at (x, y) on a copy of the base. */
  private fun compositeCircularImage(base: Bitmap, overlay: Bitmap, x: Int, y: Int, diameter: Int): Bitmap {
    val out = base.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(out)
    val scaled = Bitmap.createScaledBitmap(overlay, diameter, diameter, true)
    // Build a circular-cropped badge.
    val badge = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
    val badgeCanvas = Canvas(badge)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val radius = diameter / 2f
    // The opaque circle acts as the mask: with `SRC_IN`, the scaled badge is kept only where the
    // circle was drawn, leaving the corners transparent.
    badgeCanvas.drawCircle(radius, radius, radius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    badgeCanvas.drawBitmap(scaled, 0f, 0f, paint)
    canvas.drawBitmap(badge, x.toFloat(), y.toFloat(), null)
    return out
  }

  /** Draw the name above the pin. */
  private fun compositeNameAbovePin(base: Bitmap, name: String): Bitmap {
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = 54f
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
      setShadowLayer(12f, 0f, 3f, Color.argb((0.8f * 255).toInt(), 0, 0, 0))
    }
    // The output grows upward by one text line and sideways if the name plus 24 px on each side is
    // wider than the pin, so with the marker anchored at bottom-centre the pin tip stays on the
    // coordinate.
    val textWidth = textPaint.measureText(name)
    val textHeight = textPaint.descent() - textPaint.ascent()
    val hPadding = 24f
    val width = max(base.width.toFloat(), textWidth + hPadding * 2).roundToInt()
    val height = (base.height + textHeight).roundToInt()
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // Center text horizontally at the top.
    canvas.drawText(name, (width - textWidth) / 2f, -textPaint.ascent(), textPaint)
    // Draw pin underneath, centered.
    canvas.drawBitmap(base, (width - base.width) / 2f, textHeight, null)
    return out
  }

  private fun scaleBitmap(src: Bitmap, scale: Float): Bitmap {
    // E.g. a 360×420 pin at scale 0.65 becomes 234×273.
    val w = (src.width * scale).roundToInt()
    val h = (src.height * scale).roundToInt()
    return Bitmap.createScaledBitmap(src, w, h, true)
  }

  /**
   * Route label pills.
   */
  private var currentRouteLabelData: List<Map<String, Any?>> = listOf()
  /**
   * Route, city and country label markers are rebuilt in full whenever their data changes, unlike
   * stop markers which go through a coalesced rebuild.
   */
  private val currentRouteLabelMarkers = mutableListOf<Marker>()
  private var forceShowRouteLabels = false

  fun setRouteLabels(labels: List<Any?>?) {
    currentRouteLabelData = labels.orEmpty().filterIsInstance<Map<String, Any?>>()
    // Label data is applied immediately once the camera is ready; before that it only waits for
    // the first idle.
    if (cameraReady) rebuildRouteLabels()
  }

  /** When true, route labels are shown at every zoom. */
  fun setForceShowRouteLabels(force: Boolean) {
    forceShowRouteLabels = force
    if (cameraReady) applyLabelZoom()
  }

  /**
   * City label pills.
   */
  private var currentCityLabelData: List<Map<String, Any?>> = listOf()
  private val currentCityLabelMarkers = mutableListOf<Marker>()

  fun setCityLabels(labels: List<Any?>?) {
    currentCityLabelData = labels.orEmpty().filterIsInstance<Map<String, Any?>>()
    if (cameraReady) rebuildCityLabels()
  }

  private var currentCountryLabelData: List<Map<String, Any?>> = listOf()
  private val currentCountryLabelMarkers = mutableListOf<Marker>()

  fun setCountryLabels(labels: List<Any?>?) {
    currentCountryLabelData = labels.orEmpty().filterIsInstance<Map<String, Any?>>()
    if (cameraReady) rebuildCountryLabels()
  }

  private var currentIntroCityDotData = listOf<Map<String, Any?>>()
  private val currentIntroCityDotMarkers = mutableListOf<Marker>()
  fun setIntroCityDots(dots: List<Any?>?) {
    currentIntroCityDotData = dots.orEmpty().filterIsInstance<Map<String, Any?>>()
    if (cameraReady) rebuildIntroCityDots()
  }

  private var currentIntroCountryLabelData: Map<String, Any?>? = null
  /**
   * Holds at most one marker, replaced on each rebuild.
   */
  private var currentIntroCountryLabelMarker: Marker? = null

  fun setIntroCountryLabel(label: Map<String, Any?>?) {
    currentIntroCountryLabelData = label
    if (cameraReady) rebuildIntroCountryLabel()
  }

  // Rebuild route labels (route_label_*.png)

  private fun rebuildRouteLabels() {
    // Every rebuild removes all old route label markers first, so duplicates never remain even
    // when the data is unchanged.
    val map = googleMap ?: return
    for (m in currentRouteLabelMarkers) m.remove()
    currentRouteLabelMarkers.clear()

    val zoom = currentZoom
    for (labelData in currentRouteLabelData) {
      // `isCompleted` selects the completed icon and pill, `isCurrent` the current-route pill.
      val id = labelData["id"] as? String ?: continue
      val lat = (labelData["latitude"] as? Number)?.toDouble() ?: continue
      val lon = (labelData["longitude"] as? Number)?.toDouble() ?: continue
      val name = labelData["name"] as? String ?: continue
      val isCompleted = labelData["isCompleted"] as? Boolean ?: false
      val isCurrent = labelData["isCurrent"] as? Boolean ?: false

      val iconName = if (isCompleted) "route-label-completed" else "route-label-icon"
      // A label whose icon drawable is missing is skipped entirely.
      val icon = pinBitmap(iconName) ?: continue

      val style = when {
        isCompleted -> PILL_STYLE_COMPLETED_ROUTE
        isCurrent -> PILL_STYLE_CURRENT_ROUTE
        else -> PILL_STYLE_STANDARD
      }
      // Completed takes priority over current when both flags are set.
      val pill = renderLabelPill(icon, name, style)

      // Current-route labels only show between zoom 12.5 and 14, others from 12.5 up.
      val show = if (forceShowRouteLabels) true
        else if (isCurrent) zoom >= 12.5f && zoom < 14.0f
        else zoom >= 12.5f

      val options = AdvancedMarkerOptions()
        .position(LatLng(lat, lon))
        .icon(BitmapDescriptorFactory.fromBitmap(pill))
        .anchor(0.5f, 0.5f)
        .zIndex(if (isCurrent) 6f else 5f)
        .collisionBehavior(CollisionBehavior.REQUIRED_AND_HIDES_OPTIONAL)
      // Current-route labels get a higher z-index so they draw above other route labels.
      val marker = map.addMarker(options) ?: continue
      marker.isVisible = show
      // `isCurrent` is kept in the tag because `applyLabelZoom` reads it to recompute visibility
      // without the source data.
      marker.tag = mapOf("id" to id, "isCurrent" to isCurrent, "isRouteLabel" to true)
      currentRouteLabelMarkers.add(marker)
    }
  }

  private fun rebuildCityLabels() {
    val map = googleMap ?: return
    for (m in currentCityLabelMarkers) m.remove()
    currentCityLabelMarkers.clear()

    val zoom = currentZoom
    // A missing icon drawable leaves no city labels at all, since the old ones were removed above.
    val icon = pinBitmap("city-label-icon") ?: return

    for (labelData in currentCityLabelData) {
      val id = labelData["id"] as? String ?: continue
      val lat = (labelData["latitude"] as? Number)?.toDouble() ?: continue
      val lon = (labelData["longitude"] as? Number)?.toDouble() ?: continue
      val name = labelData["name"] as? String ?: continue
      val isActiveCountry = labelData["isActiveCountry"] as? Boolean ?: false

      val pill = renderLabelPill(icon, name, PILL_STYLE_STANDARD)

      // Cities of the active country hide again from 12.5 (12 in explore mode), while other cities
      // stay visible from 6 up.
      val show = if (isActiveCountry) zoom >= 6.0f && zoom < (if (exploreMode) 12.0f else 12.5f) else zoom >= 6.0f

      val options = AdvancedMarkerOptions()
        .position(LatLng(lat, lon))
        .icon(BitmapDescriptorFactory.fromBitmap(pill))
        .anchor(0.5f, 0.5f)
        .zIndex(5f)
        .collisionBehavior(CollisionBehavior.REQUIRED_AND_HIDES_OPTIONAL)
      val marker = map.addMarker(options) ?: continue
      marker.isVisible = show
      marker.tag = mapOf("id" to id, "isActiveCountry" to isActiveCountry, "isCityLabel" to true)
      currentCityLabelMarkers.add(marker)
    }
  }

  /**
   * Rebuild the country label pills.
   */
  private fun rebuildCountryLabels() {
    val map = googleMap ?: return
    for (m in currentCountryLabelMarkers) m.remove()
    currentCountryLabelMarkers.clear()

    val zoom = currentZoom
    val icon = pinBitmap("country-label-icon") ?: return

    for (labelData in currentCountryLabelData) {
      val id = labelData["id"] as? String ?: continue
      val lat = (labelData["latitude"] as? Number)?.toDouble() ?: continue
      val lon = (labelData["longitude"] as? Number)?.toDouble() ?: continue
      val name = labelData["name"] as? String ?: continue
      val isActive = labelData["isActive"] as? Boolean ?: false

      val pill = renderLabelPill(icon, name, PILL_STYLE_STANDARD)

      // Active country shows from zoom 1, others from 3; all hide from 6 up.
      val minZoom = if (isActive) 1.0f else 3.0f
      // E.g. at zoom 2 only the active country's label shows; at zoom 4 all do; from zoom 6 none
      // do.
      val show = zoom >= minZoom && zoom < 6.0f

      val options = AdvancedMarkerOptions()
        .position(LatLng(lat, lon))
        .icon(BitmapDescriptorFactory.fromBitmap(pill))
        .anchor(0.5f, 0.5f)
        .zIndex(5f)
        .collisionBehavior(CollisionBehavior.REQUIRED_AND_HIDES_OPTIONAL)
      val marker = map.addMarker(options) ?: continue
      marker.isVisible = show
      marker.tag = mapOf("id" to id, "isActive" to isActive, "isCountryLabel" to true)
      currentCountryLabelMarkers.add(marker)
    }
  }

  /**
   * Intro city dots: a white dot with the city name below it, shown at every zoom.
   */
  private fun rebuildIntroCityDots() {
    val map = googleMap ?: return
    for (m in currentIntroCityDotMarkers) m.remove()
    currentIntroCityDotMarkers.clear()

    // These dots are never gated by zoom and never re-evaluated in `applyLabelZoom`; they are only
    // replaced when their data changes.
    for (dotData in currentIntroCityDotData) {
      val lat = (dotData["latitude"] as? Number)?.toDouble() ?: continue
      val lon = (dotData["longitude"] as? Number)?.toDouble() ?: continue
      val name = dotData["name"] as? String ?: continue
      val bitmap = renderIntroCityDot(name)

      val options = AdvancedMarkerOptions()
        .position(LatLng(lat, lon))
        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        .anchor(0.5f, 0.5f)
        .zIndex(10f)
        .collisionBehavior(CollisionBehavior.OPTIONAL_AND_HIDES_LOWER_PRIORITY)
      val marker = map.addMarker(options) ?: continue
      // The tag has no `id`, so tapping a dot emits no event.
      marker.tag = mapOf("isIntroCityDot" to true)
      currentIntroCityDotMarkers.add(marker)
    }
  }

  /**
   * Rebuild the large intro country name, drawn as plain text with a shadow.
   */
  private fun rebuildIntroCountryLabel() {
    val map = googleMap ?: return
    currentIntroCountryLabelMarker?.remove()
    currentIntroCountryLabelMarker = null

    val labelData = currentIntroCountryLabelData ?: return
    val lat = (labelData["latitude"] as? Number)?.toDouble() ?: return
    val lon = (labelData["longitude"] as? Number)?.toDouble() ?: return
    val name = labelData["name"] as? String ?: return

    // Text grows with density but less than linearly, e.g. density 3 gives scale 3 and 75 px text;
    // density 1 gives scale 2 and 50 px text.
    val scale = (density + 3f) / 2f
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = 25f * scale
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
      setShadowLayer(
        4f * scale, 0f, 2f * scale, Color.argb(102, 0, 0, 0)
      )
    }
    val w = textPaint.measureText(name)
    val h = textPaint.descent() - textPaint.ascent()
    val padding = 2
    // The 2 px border on each side leaves room for antialiasing at the text edges.
    val bitmap = Bitmap.createBitmap(w.roundToInt() + padding * 2, h.roundToInt() + padding * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawText(name, padding.toFloat(), -textPaint.ascent() + padding, textPaint)

    val options = AdvancedMarkerOptions()
      .position(LatLng(lat, lon))
      .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
      .anchor(0.5f, 0.5f)
      .zIndex(20f)
      .collisionBehavior(CollisionBehavior.REQUIRED_AND_HIDES_OPTIONAL)
    // Stays null if `addMarker` fails, so the next rebuild has nothing to remove.
    currentIntroCountryLabelMarker = map.addMarker(options)
  }

  /**
   * Apply zoom-driven visibility to every label marker bucket without recreating the icons.
   */
  private fun applyLabelZoom() {
    // Uses the flags stored in each marker's tag, so these rules must match the ones used at build
    // time in the three rebuild methods.
    val zoom = currentZoom

    for (marker in currentRouteLabelMarkers) {
      val data = marker.tag as? Map<String, Any?> ?: continue
      val isCurrent = data["isCurrent"] as? Boolean ?: false
      val show = if (forceShowRouteLabels) true
        else if (isCurrent) zoom >= 12.5f && zoom < 14.0f
        else zoom >= 12.5f
      if (marker.isVisible != show) marker.isVisible = show
    }

    for (marker in currentCityLabelMarkers) {
      val data = marker.tag as? Map<String, Any?> ?: continue
      val isActive = data["isActiveCountry"] as? Boolean ?: false
      val upper = if (exploreMode) 12.0f else 12.5f
      val show = if (isActive) zoom >= 6.0f && zoom < upper else zoom >= 6.0f
      if (marker.isVisible != show) marker.isVisible = show
    }

    for (marker in currentCountryLabelMarkers) {
      val data = marker.tag as? Map<String, Any?> ?: continue
      val isActive = data["isActive"] as? Boolean ?: false
      val lower = if (isActive) 1.0f else 3.0f
      val show = zoom >= lower && zoom < 6.0f
      if (marker.isVisible != show) marker.isVisible = show
    }
  }

  // Bitmap helpers label pill
  /**
   * Render a label pill: icon followed by text on a rounded background with a border.
   */
  private fun renderLabelPill(
    icon: Bitmap,
    text: String,
    style: PillStyle,
  ): Bitmap {
    // All pill metrics scale with density, e.g. at density 2 the icon is 40 px, side padding 34 px
    // and maximum width 440 px.
    val iconSize = dpToPx(20f)
    val pad = dpToPx(17f)
    val pillPadY = dpToPx(8f)
    val spacing = dpToPx(6f)
    val strokeWidth = dpToPx(2f)
    val maxWidth = dpToPx(220f)

    val fontSize = 13f * density
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = style.textColor
      textSize = fontSize
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    val textWidth = textPaint.measureText(text)
    val textHeight = textPaint.descent() - textPaint.ascent()

    // At density 2 with 100 px of text the width is 34·2 + 40 + 12 + 100 = 220 px; text longer
    // than the maximum width runs past the bitmap edge and is cut off there.
    val pillWidth = min(maxWidth, pad * 2 + iconSize + spacing + textWidth.roundToInt())
    val pillHeight = pillPadY * 2 + max(iconSize, textHeight.roundToInt())

    val out = Bitmap.createBitmap(pillWidth, pillHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.bgColor }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = style.borderColor
      this.style = Paint.Style.STROKE
      this.strokeWidth = strokeWidth.toFloat()
    }
    // Insetting the rectangle by half the stroke width keeps the whole border inside the bitmap,
    // and a radius of half the height gives fully rounded ends.
    val rect = RectF(strokeWidth / 2f, strokeWidth / 2f, pillWidth - strokeWidth / 2f, pillHeight - strokeWidth / 2f)
    val radius = pillHeight / 2f
    canvas.drawRoundRect(rect, radius, radius, fill)
    canvas.drawRoundRect(rect, radius, radius, stroke)

    // Draw icon centered
    val iconY = (pillHeight - iconSize) / 2
    val scaledIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true)
    canvas.drawBitmap(scaledIcon, pad.toFloat(), iconY.toFloat(), null)

    // Draw text centered
    val textLeft = pad + iconSize + spacing
    // Centres the text line vertically: subtracting the negative ascent turns the top offset into
    // a baseline.
    val textY = (pillHeight - textHeight) / 2f - textPaint.ascent()
    canvas.drawText(text, textLeft.toFloat(), textY, textPaint)

    return out
  }

  /** Bitmap for an intro city dot with the name below it. */
  private fun renderIntroCityDot(name: String): Bitmap {
    val dotSize = dpToPx(8f)
    val dotToText = dpToPx(4f)
    val textSize = density * 14f
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      this.textSize = textSize
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setShadowLayer(3f * density, 0f, 1f * density, Color.argb((0.6f * 255).toInt(), 0, 0, 0))
    }
    val textWidth = textPaint.measureText(name)
    val textHeight = textPaint.descent() - textPaint.ascent()
    // The bitmap is as wide as the name, or the dot if the name is narrower, and both are centred
    // on that width.
    val totalWidth = max(dotSize, textWidth.roundToInt())
    val totalHeight = dotToText + dotSize + textHeight.roundToInt()
    val out = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)

    // Draw dot
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      setShadowLayer(2f * density, 0f, 1f * density, Color.argb(77, 0, 0, 0))
    }
    val radius = dotSize / 2f
    // The dot touches the top edge and the text starts `dotToText` below the dot's diameter as
    // measured from the top.
    canvas.drawCircle(totalWidth / 2f, radius, radius, dot)

    // Draw name below the dot, centered
    val textY = dotToText + dotSize - textPaint.ascent()
    canvas.drawText(name, (totalWidth - textWidth) / 2f, textY, textPaint)

    return out
  }

  // Camera move handling

  private var currentZoom: Float = 16f
  /**
   * -1 matches no real bracket, so the first camera move always runs the zoom pass.
   */
  private var lastZoomBracket: Int = -1

  private fun onCameraMoveInternal() {
    val map = googleMap ?: return
    val cam = map.cameraPosition
    // Stored on every move, so `currentZoom` tracks the live camera even while the bracket stays
    // the same.
    currentZoom = cam.zoom

    val bracket = zoomBracketForLevel(cam.zoom)
    // Moves within one bracket return here, so visibility and icons are only recomputed when a
    // zoom threshold is crossed.
    if (bracket == lastZoomBracket) return
    val oldBracket = lastZoomBracket

    lastZoomBracket = bracket


    if (stopMarkerEntries.isNotEmpty()) {
      applyStopMarkerZoom(oldBracket, bracket)
    }

    applyLabelZoom()
  }

  /**
   * Each threshold is one used by a visibility, size or name rule, so two zooms in the same
   * bracket give the same results; e.g. 14.5 gives 7 and 13.9 gives 6.
   */
  private fun zoomBracketForLevel(zoom: Float): Int {
    // Brackets follow the zoom thresholds used by the marker and label rules.
    return when {
      zoom >= 17.25f -> 11
      zoom >= 17.0f  -> 10
      zoom >= 16.0f  -> 9
      zoom >= 15.0f  -> 8
      zoom >= 14.0f  -> 7
      zoom >= 13.0f  -> 6
      zoom >= 12.5f  -> 5
      zoom >= 12.0f  -> 4
      zoom >= 6.0f   -> 3
      zoom >= 3.0f   -> 2
      zoom >= 1.0f   -> 1
      else           -> 0
    }
  }

  // Color parsing

  /** Parse `"#RRGGBB"` or `"#AARRGGBB"`; anything else is white. */
  private fun colorFromString(hex: String): Int {
    // Case and a leading `#` are normalised first, so `ff0000` and `#FF0000` give the same colour.
    var h = hex.trim().uppercase()
    if (h.startsWith("#")) h = h.substring(1)
    return when (h.length) {
      6 -> Color.parseColor("#$h")                   // opaque
      8 -> {                                         // AARRGGBB
        // E.g. `#80FF0000` gives alpha 128 with red 255 and green and blue 0; non-hex characters
        // make `toInt(16)` throw here, and `Color.parseColor` throws for the 6-digit form.
        val a = h.substring(0, 2).toInt(16)
        val r = h.substring(2, 4).toInt(16)
        val g = h.substring(4, 6).toInt(16)
        val b = h.substring(6, 8).toInt(16)
        Color.argb(a, r, g, b)
      }
      else -> Color.WHITE
    }
  }

  // Bitmap helpers

  /** Load a bitmap from a URL on a background thread; the callback runs on the main thread. */
  private fun loadImageAsync(urlStr: String, callback: (Bitmap?) -> Unit) {
    // Starts a new thread for each download; network and decode errors end in a null callback
    // instead of propagating.
    Thread {
      try {
        val url = URL(urlStr)
        val stream = url.openStream()
        val bitmap = BitmapFactory.decodeStream(stream)
        stream.close()
        // `decodeStream` returns null for data it can't decode, which reaches the callback the
        // same way as a failed download.
        handler.post { callback(bitmap) }
      } catch (_: Exception) {
        handler.post { callback(null) }
      }
    }.start()
  }

  /**
   * Shared pill styles for all instances; the route label picks completed, current or standard,
   * while city and country labels always use standard.
   */
  companion object {
    // Label pill colours
    internal val PILL_STYLE_STANDARD = PillStyle(
      bgColor = Color.argb(230, 255, 255, 255),
      borderColor = Color.WHITE,
      textColor = Color.BLACK,
    )
    internal val PILL_STYLE_CURRENT_ROUTE = PillStyle(
      bgColor = Color.argb(255, 182, 245, 255),
      borderColor = Color.argb(255, 126, 226, 241),
      textColor = Color.BLACK,
    )
    internal val PILL_STYLE_COMPLETED_ROUTE = PillStyle(
      bgColor = Color.argb(255, 195, 255, 217),
      borderColor = Color.WHITE,
      textColor = Color.BLACK,
    )
  }
}
