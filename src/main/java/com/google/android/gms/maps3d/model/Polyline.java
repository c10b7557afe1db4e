/*
 * Presents one 3D-map polyline to callers by forwarding every getter, setter and remove call to an
 * IPolylineDelegate supplied at construction. Polyline keeps no state of its own, so each read
 * goes back to the delegate rather than to a cached value. Each method follows the same pattern: a
 * single delegate call inside a try block, with any RemoteException rethrown as an unchecked
 * IllegalStateException. Click handling is the only place where the call is adapted: the caller's
 * listener is wrapped before being handed to the delegate.
 */
package com.google.android.gms.maps3d.model;

import android.os.RemoteException;

import com.google.android.gms.maps3d.OnPolylineClickListener;
import com.google.android.gms.maps3d.model.internal.IPolylineDelegate;

import java.util.List;

public class Polyline {
    /**
     * Every call in this class goes through this field. The constructor stores it without a null
     * check, so a null delegate shows up only as a NullPointerException at the first call.
     */
    protected final IPolylineDelegate delegate;

    public int getAltitudeMode() {
        try {
            return this.delegate.zzh();
        } catch (RemoteException e) {
            // RemoteException is checked. Wrapping it in IllegalStateException keeps it as the
            // cause and spares callers a try/catch; every method below repeats this conversion.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads through zzf, while getPath reads through zzy. This class does not tie the two lists
     * together, so don't assume they always match.
     */
    @Deprecated
    public List<LatLngAltitude> getCoordinates() {
        try {
            return this.delegate.zzf();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getDrawsOccludedSegments() {
        try {
            return this.delegate.zzt();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getGeodesic() {
        try {
            return this.delegate.zzr();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        try {
            return this.delegate.zze();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getOuterColor() {
        try {
            return this.delegate.zzn();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public double getOuterWidth() {
        try {
            return this.delegate.zzp();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<LatLngAltitude> getPath() {
        try {
            return this.delegate.zzy();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getStrokeColor() {
        try {
            return this.delegate.zzj();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public double getStrokeWidth() {
        try {
            return this.delegate.zzl();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getZIndex() {
        try {
            return this.delegate.zzv();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No local flag records removal, so calls made on this object afterwards still reach the
     * delegate.
     */
    public void remove() {
        try {
            this.delegate.zzd();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The int is passed on unchecked; any range rules are enforced by the delegate, not here.
     */
    public void setAltitudeMode(int altitudeMode) {
        try {
            this.delegate.zzi(altitudeMode);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null listener is forwarded as null instead of being wrapped. Any other listener is wrapped
     * together with this Polyline in a new zzv on each call, so registering the same listener
     * twice produces two distinct wrapper objects.
     */
    public void setClickListener(OnPolylineClickListener onPolylineClickListener) {
        try {
            if (onPolylineClickListener == null) {
                this.delegate.zzx(null);
            } else {
                this.delegate.zzx(new zzv(this, onPolylineClickListener));
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Deprecated
    public void setCoordinates(List<LatLngAltitude> coordinates) {
        try {
            this.delegate.zzg(coordinates);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setDrawsOccludedSegments(boolean drawsOccludedSegments) {
        try {
            this.delegate.zzu(drawsOccludedSegments);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setGeodesic(boolean geodesic) {
        try {
            this.delegate.zzs(geodesic);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Colors and widths are forwarded as given, with no validation or unit conversion in this
     * class.
     */
    public void setOuterColor(int outerColor) {
        try {
            this.delegate.zzo(outerColor);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setOuterWidth(double outerWidth) {
        try {
            this.delegate.zzq(outerWidth);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The caller's list reference is handed straight to the delegate; no copy is made here.
     */
    public void setPath(List<LatLngAltitude> path) {
        try {
            this.delegate.zzz(path);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStrokeColor(int strokeColor) {
        try {
            this.delegate.zzk(strokeColor);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStrokeWidth(double strokeWidth) {
        try {
            this.delegate.zzm(strokeWidth);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setZIndex(int zIndex) {
        try {
            this.delegate.zzw(zIndex);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Exposed as a public constructor, so any code holding a delegate can build a wrapper around
     * it.
     */
    public Polyline(IPolylineDelegate delegate) {
        this.delegate = delegate;
    }
}
