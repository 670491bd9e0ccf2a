/*
 * Stand-in for MapLibre's Style: the style's address, sources, layers and images kept in memory.
 * Nothing is downloaded and no tiles are drawn.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final String uri;
    private final Map<String, Source> sources = new HashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(String uri) { this.uri = uri; }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }

    public String getUri() { return uri; }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source exists: " + source.getId());
        sources.put(source.getId(), source);
    }

    public void addLayer(Layer layer) { layers.add(layer); }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) {
        for (Layer layer : layers) if (layer.getId().equals(id)) return (T) layer;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    /** Keeps a copy, as the real map copies the pixels: the caller may recycle its bitmap. */
    public void addImage(String name, Bitmap bitmap) { images.put(name, bitmap.copy(Bitmap.Config.ARGB_8888, false)); }

    public Bitmap getImage(String name) { return images.get(name); }
}
