// Stand-in for the Maps 3D SDK's polyline delegate (the renderer's side of a polyline, reached over
// Binder, so each call may throw RemoteException), and a plain delegate that holds one polyline's
// values as the 3D renderer would.
package com.google.android.gms.maps3d.model.internal

import android.os.RemoteException
import com.google.android.gms.maps3d.model.LatLngAltitude
import com.google.android.gms.maps3d.model.zzv

/**
 * Declares the polyline delegate's calls, each of which may throw RemoteException, and a plain
 * implementation that keeps every value in its own field. In that implementation, each setter
 * stores its argument as given and the matching getter returns it. zzd only sets removed, and
 * click invokes the stored listener if one is set.
 */
interface IPolylineDelegate {
  @Throws(RemoteException::class) fun zzd()
  @Throws(RemoteException::class) fun zze(): String
  @Throws(RemoteException::class) fun zzf(): List<LatLngAltitude>
  @Throws(RemoteException::class) fun zzg(coordinates: List<LatLngAltitude>)
  @Throws(RemoteException::class) fun zzh(): Int
  @Throws(RemoteException::class) fun zzi(altitudeMode: Int)
  @Throws(RemoteException::class) fun zzj(): Int
  @Throws(RemoteException::class) fun zzk(color: Int)
  @Throws(RemoteException::class) fun zzl(): Double
  @Throws(RemoteException::class) fun zzm(width: Double)
  @Throws(RemoteException::class) fun zzn(): Int
  @Throws(RemoteException::class) fun zzo(color: Int)
  @Throws(RemoteException::class) fun zzp(): Double
  @Throws(RemoteException::class) fun zzq(width: Double)
  @Throws(RemoteException::class) fun zzr(): Boolean
  @Throws(RemoteException::class) fun zzs(geodesic: Boolean)
  @Throws(RemoteException::class) fun zzt(): Boolean
  @Throws(RemoteException::class) fun zzu(drawsOccluded: Boolean)
  @Throws(RemoteException::class) fun zzv(): Int
  @Throws(RemoteException::class) fun zzw(zIndex: Int)
  @Throws(RemoteException::class) fun zzx(listener: zzv?)
  @Throws(RemoteException::class) fun zzy(): List<LatLngAltitude>
  @Throws(RemoteException::class) fun zzz(path: List<LatLngAltitude>)
}

open class PlainPolylineDelegate(private val id: String) : IPolylineDelegate {
  private var coordinates = listOf<LatLngAltitude>()
  private var path = listOf<LatLngAltitude>()
  private var altitudeMode = 0
  private var strokeColor = 0
  private var strokeWidth = 0.0
  private var outerColor = 0
  private var outerWidth = 0.0
  private var geodesic = false
  private var drawsOccluded = false
  private var zIndex = 0
  private var clickListener: zzv? = null
  var removed = false
    private set

  /** A tap on the polyline in the 3D map. */
  fun click() {
    clickListener?.zza()
  }

  override fun zzd() { removed = true }
  override fun zze() = id
  override fun zzf() = coordinates
  override fun zzg(coordinates: List<LatLngAltitude>) { this.coordinates = coordinates }
  override fun zzh() = altitudeMode
  override fun zzi(altitudeMode: Int) { this.altitudeMode = altitudeMode }
  override fun zzj() = strokeColor
  override fun zzk(color: Int) { strokeColor = color }
  override fun zzl() = strokeWidth
  override fun zzm(width: Double) { strokeWidth = width }
  override fun zzn() = outerColor
  override fun zzo(color: Int) { outerColor = color }
  override fun zzp() = outerWidth
  override fun zzq(width: Double) { outerWidth = width }
  override fun zzr() = geodesic
  override fun zzs(geodesic: Boolean) { this.geodesic = geodesic }
  override fun zzt() = drawsOccluded
  override fun zzu(drawsOccluded: Boolean) { this.drawsOccluded = drawsOccluded }
  override fun zzv() = zIndex
  override fun zzw(zIndex: Int) { this.zIndex = zIndex }
  override fun zzx(listener: zzv?) { clickListener = listener }
  override fun zzy() = path
  override fun zzz(path: List<LatLngAltitude>) { this.path = path }
}
