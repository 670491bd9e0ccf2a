/* Stand-in for MapLibre's Layer: an id and its properties kept in memory. */
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final Map<String, Object> properties = new HashMap<>();

    protected Layer(String id) { this.id = id; }

    public String getId() { return id; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value.value);
    }

    /** The stored value of a property, or null when it was never set. */
    public Object property(String name) { return properties.get(name); }
}
