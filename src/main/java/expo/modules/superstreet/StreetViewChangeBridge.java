/*
 * Adapts a Kotlin function to the Street View panorama change listener interface, so Kotlin code
 * can register a lambda that receives each new panorama location.
 */
package expo.modules.superstreet;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class StreetViewChangeBridge implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {
    private final Function1<StreetViewPanoramaLocation, Unit> handler;

    public StreetViewChangeBridge(Function1<StreetViewPanoramaLocation, Unit> handler) {
        this.handler = handler;
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        // The location is passed through unchanged, including null, and the Unit result is
        // discarded.
        this.handler.invoke(streetViewPanoramaLocation);
    }
}
