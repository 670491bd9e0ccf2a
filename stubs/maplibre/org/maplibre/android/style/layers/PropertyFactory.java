/*
 * Stand-in for MapLibre's PropertyFactory: each call names the style property it sets, with the
 * value unchanged. Only the properties the app sets are here.
 */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}

    /**
     * Every factory here returns a plain PropertyValue, whereas MapLibre's PropertyFactory returns
     * a LayoutPropertyValue for layout properties such as visibility, text-field and icon-image,
     * and a PaintPropertyValue for paint properties such as text-color and text-halo-width.
     */
    public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }
    public static PropertyValue<Expression> textField(Expression value) { return new PropertyValue<>("text-field", value); }
    public static PropertyValue<Expression> iconImage(Expression value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }
    public static PropertyValue<String[]> textFont(String[] value) { return new PropertyValue<>("text-font", value); }
    public static PropertyValue<Float> textSize(Float value) { return new PropertyValue<>("text-size", value); }
    public static PropertyValue<String> textColor(String value) { return new PropertyValue<>("text-color", value); }
    public static PropertyValue<String> textHaloColor(String value) { return new PropertyValue<>("text-halo-color", value); }
    public static PropertyValue<Float> textHaloWidth(Float value) { return new PropertyValue<>("text-halo-width", value); }
    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) { return new PropertyValue<>("text-allow-overlap", value); }
    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) { return new PropertyValue<>("text-ignore-placement", value); }
    public static PropertyValue<String> textAnchor(String value) { return new PropertyValue<>("text-anchor", value); }
}
