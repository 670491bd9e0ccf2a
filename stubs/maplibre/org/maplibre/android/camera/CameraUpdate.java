/* Stand-in for MapLibre's CameraUpdate: here it only carries the position to move to. */
package org.maplibre.android.camera;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }

    public CameraPosition getCameraPosition() { return position; }
}
