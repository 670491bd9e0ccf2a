/*
 * Stand-in for MapLibre's Projection: Web Mercator with 512 dp tiles, centred on the camera
 * target in the middle of the map view.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Projection {
    private final MapView view;
    /**
     * Fixed when the projection is made, unlike MapLibre, whose projection reads the map's current
     * camera on each call.
     */
    private final CameraPosition camera;

    Projection(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    private double world() {
        return 512.0 * view.getResources().getDisplayMetrics().density * Math.pow(2.0, camera.zoom);
    }

    private static double x(double lon) { return (lon + 180.0) / 360.0; }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /**
     * Bearing and tilt are ignored here, unlike MapLibre, which applies both.
     */
    public PointF toScreenLocation(LatLng point) {
        double w = world();
        return new PointF((float) ((x(point.getLongitude()) - x(camera.target.getLongitude())) * w + view.getWidth() / 2.0),
                (float) ((y(point.getLatitude()) - y(camera.target.getLatitude())) * w + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        double w = world();
        double mx = x(camera.target.getLongitude()) + (point.x - view.getWidth() / 2.0) / w;
        double my = y(camera.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / w;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360.0 - 180.0);
    }
}
