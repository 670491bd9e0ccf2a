/*
 * Stand-in for MapLibre's MapLibreMap, whose real renderer is native code that cannot run here.
 * It keeps the camera and the style in memory, tells its listeners when the camera rests and when
 * the map is tapped, answers a tap with the point features of visible symbol layers near it, and
 * draws those symbols' icons and texts over a plain background instead of map tiles.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapLibreMap {
    private final MapView view;
    private Style style;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 1);
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();

    MapLibreMap(MapView view) { this.view = view; }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public Style getStyle() { return style; }

    /** Replaces the style; like the real map, the callback comes later, once it has "loaded". */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style loading = new Style(builder.uri);
        style = null;
        view.post(() -> {
            style = loading;
            if (callback != null) callback.onStyleLoaded(loading);
            view.invalidate();
        });
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        camera = update.getCameraPosition();
        view.invalidate();
        view.post(() -> { for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle(); });
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    public Projection getProjection() { return new Projection(view, camera); }

    void click(PointF point) {
        LatLng target = getProjection().fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) if (listener.onMapClick(target)) return;
    }

    /** Point features of the named visible symbol layers within 24 dp of the screen point. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        // A fixed 24 dp circle around each point feature; the real MapLibre query tests the
        // rendered geometry at the point and also returns features of non-symbol layers, which
        // this stub never does.
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        for (SymbolLayer layer : shownLayers()) {
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
            for (Feature feature : features(layer)) {
                PointF at = screen(feature);
                if (Math.hypot(at.x - point.x, at.y - point.y) <= reach) found.add(feature);
            }
        }
        return found;
    }

    void draw(Canvas canvas) {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(13 * view.getResources().getDisplayMetrics().density);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.rgb(32, 37, 42));
        for (SymbolLayer layer : shownLayers()) {
            Expression icon = (Expression) layer.property("icon-image");
            Expression label = (Expression) layer.property("text-field");
            for (Feature feature : features(layer)) {
                PointF at = screen(feature);
                Object name = icon == null ? null : icon.evaluate(feature);
                Bitmap bitmap = name == null ? null : style.getImage(name.toString());
                if (bitmap != null) canvas.drawBitmap(bitmap, at.x - bitmap.getWidth() / 2f, at.y - bitmap.getHeight() / 2f, null);
                Object words = label == null ? null : label.evaluate(feature);
                if (words != null && !words.toString().isEmpty()) canvas.drawText(words.toString(), at.x, at.y, text);
            }
        }
    }

    private List<SymbolLayer> shownLayers() {
        List<SymbolLayer> shown = new ArrayList<>();
        if (style == null) return shown;
        for (Layer layer : style.getLayers()) {
            // Only visibility and the minimum zoom hide a layer here, whereas the real renderer
            // also hides layers at or above their maximum zoom.
            if (layer instanceof SymbolLayer && !"none".equals(layer.property("visibility"))
                    && camera.zoom >= ((SymbolLayer) layer).getMinZoom()) shown.add((SymbolLayer) layer);
        }
        return shown;
    }

    private List<Feature> features(SymbolLayer layer) {
        List<Feature> out = new ArrayList<>();
        GeoJsonSource source = style.getSourceAs(layer.getSourceId());
        FeatureCollection collection = source == null ? null : source.features();
        if (collection == null || collection.features() == null) return out;
        for (Feature feature : collection.features()) {
            if (!(feature.geometry() instanceof Point)) continue;
            if (layer.getFilter() != null && !Boolean.TRUE.equals(layer.getFilter().evaluate(feature))) continue;
            out.add(feature);
        }
        return out;
    }

    private PointF screen(Feature feature) {
        Point point = (Point) feature.geometry();
        return getProjection().toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }
}
