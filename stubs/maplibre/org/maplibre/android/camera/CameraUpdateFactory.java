/* Stand-in for MapLibre's CameraUpdateFactory (the real SDK is a native renderer that cannot run here). */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom));
    }
}
