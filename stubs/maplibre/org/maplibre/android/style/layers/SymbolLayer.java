/* Stand-in for MapLibre's SymbolLayer: the source it draws from, its filter and minimum zoom. */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class SymbolLayer extends Layer {
    private final String sourceId;
    private Expression filter;
    private float minZoom;

    public SymbolLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() { return sourceId; }

    public void setFilter(Expression filter) { this.filter = filter; }

    public Expression getFilter() { return filter; }

    public void setMinZoom(float minZoom) { this.minZoom = minZoom; }

    public float getMinZoom() { return minZoom; }
}
