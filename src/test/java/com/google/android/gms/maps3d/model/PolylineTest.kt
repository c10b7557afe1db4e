/*
 * Checks Polyline on a PlainPolylineDelegate in two ways. First, every value set on it reads back,
 * a click raised by the delegate reaches the listener with that same Polyline, and remove() marks
 * the delegate removed. Second, when the delegate's zzj throws a RemoteException, reading
 * strokeColor is expected to rethrow it as the cause of an IllegalStateException.
 */
package com.google.android.gms.maps3d.model

import android.os.RemoteException
import com.google.android.gms.maps3d.model.internal.PlainPolylineDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@Suppress("DEPRECATION")
class PolylineTest {
  @Test
  fun everyValueSetReadsBackThroughTheDelegateAndAClickReachesTheListenerWithThePolyline() {
    val delegate = PlainPolylineDelegate("trail")
    val polyline = Polyline(delegate)
    val path = listOf(LatLngAltitude(1.0, 2.0, 3.0))
    val coordinates = listOf(LatLngAltitude(4.0, 5.0, 6.0))
    polyline.path = path
    polyline.coordinates = coordinates
    polyline.strokeColor = 1
    polyline.strokeWidth = 2.0
    polyline.outerColor = 3
    polyline.outerWidth = 4.0
    polyline.zIndex = 5
    polyline.altitudeMode = 6
    polyline.geodesic = true
    polyline.drawsOccludedSegments = true
    // The expected list follows the order of the getters in the with block, id first.
    assertEquals(
      listOf("trail", path, coordinates, 1, 2.0, 3, 4.0, 5, 6, true, true),
      with(polyline) {
        listOf(id, path, coordinates, strokeColor, strokeWidth, outerColor, outerWidth, zIndex, altitudeMode, geodesic, drawsOccludedSegments)
      },
    )
    val clicked = mutableListOf<Polyline>()
    polyline.setClickListener { clicked += it }
    // The first click happens while the listener is set, and the second after it is cleared.
    delegate.click()
    polyline.setClickListener(null)
    delegate.click()
    // single() requires exactly one recorded click, so the click after setClickListener(null) must
    // not reach the old listener.
    assertSame(polyline, clicked.single())
    polyline.remove()
    assertTrue(delegate.removed)
  }

  @Test
  fun aRemoteExceptionComesOutAsIllegalStateExceptionWithItAsTheCause() {
    val failure = RemoteException("renderer gone")
    // Only zzj is overridden, so every other delegate call behaves as in the first test.
    val polyline = Polyline(object : PlainPolylineDelegate("p") {
      override fun zzj(): Int = throw failure
    })
    // The cause must be the very RemoteException object thrown, not a copy.
    assertSame(failure, assertThrows(IllegalStateException::class.java) { polyline.strokeColor }.cause)
  }
}
