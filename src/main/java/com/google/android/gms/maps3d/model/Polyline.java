package com.google.android.gms.maps3d.model;

import android.os.RemoteException;

import com.google.android.gms.maps3d.OnPolylineClickListener;
import com.google.android.gms.maps3d.model.internal.IPolylineDelegate;

import java.util.List;

/**
 * Thin wrapper that keeps no state of its own: every getter and setter forwards to the delegate,
 * so reads always reflect the delegate, not values cached here.
 */
public class Polyline {
    /**
     * Set once in the constructor and never replaced; subclasses may call it directly.
     */
    protected final IPolylineDelegate delegate;

    public int getAltitudeMode() {
        try {
            return this.delegate.zzh();
        } catch (RemoteException e) {
            // A RemoteException is rethrown unchecked with the original as its cause; every method
            // here follows this pattern, so callers see IllegalStateException rather than a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads through its own delegate call, separate from getPath.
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

    public void remove() {
        try {
            this.delegate.zzd();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setAltitudeMode(int i) {
        try {
            this.delegate.zzi(i);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setClickListener(OnPolylineClickListener onPolylineClickListener) {
        try {
            // A null listener is handed to the delegate as null rather than wrapped; any other
            // listener is wrapped together with this polyline.
            if (onPolylineClickListener == null) {
                this.delegate.zzx(null);
            } else {
                this.delegate.zzx(new zzv(this, onPolylineClickListener));
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes through its own delegate call, separate from setPath.
     */
    @Deprecated
    public void setCoordinates(List<LatLngAltitude> list) {
        try {
            this.delegate.zzg(list);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setDrawsOccludedSegments(boolean z) {
        try {
            this.delegate.zzu(z);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setGeodesic(boolean z) {
        try {
            this.delegate.zzs(z);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setOuterColor(int i) {
        try {
            this.delegate.zzo(i);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setOuterWidth(double d) {
        try {
            this.delegate.zzq(d);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPath(List<LatLngAltitude> list) {
        try {
            this.delegate.zzz(list);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStrokeColor(int i) {
        try {
            this.delegate.zzk(i);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStrokeWidth(double d) {
        try {
            this.delegate.zzm(d);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setZIndex(int i) {
        try {
            this.delegate.zzw(i);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No null check here, so a null delegate only shows up as a NullPointerException on the first
     * method call.
     */
    public Polyline(IPolylineDelegate iPolylineDelegate) {
        this.delegate = iPolylineDelegate;
    }
}
