/*
 * Stand-in for MapLibre's Android SDK entry point. The real SDK is a native map renderer that
 * cannot run here; this keeps only the call the app makes before creating a MapView.
 */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {}

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
