/* Stand-in for MapLibre's GeoJsonSource: keeps the last feature collection it was given. */
package org.maplibre.android.style.sources;

import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private volatile FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.features = features;
    }

    public void setGeoJson(FeatureCollection features) { this.features = features; }

    public FeatureCollection features() { return features; }
}
