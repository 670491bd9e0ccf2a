/*
 * Stand-in for MapLibre's Expression with the three operators the app uses (get, literal, eq),
 * evaluated against a feature's properties.
 */
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;

import org.maplibre.geojson.Feature;

import java.util.Objects;

public class Expression {
    private final String operator;
    private final Object value;
    private final Expression[] arguments;

    private Expression(String operator, Object value, Expression... arguments) {
        this.operator = operator;
        this.value = value;
        this.arguments = arguments;
    }

    public static Expression get(String property) { return new Expression("get", property); }

    public static Expression literal(Object value) { return new Expression("literal", value); }

    public static Expression eq(Expression left, Expression right) { return new Expression("==", null, left, right); }

    /** The value for a feature: a property as a string or number, a literal, or a comparison. */
    public Object evaluate(Feature feature) {
        if ("get".equals(operator)) {
            JsonElement element = feature.hasProperty((String) value) ? feature.getProperty((String) value) : null;
            if (element == null || !element.isJsonPrimitive()) return null;
            return element.getAsJsonPrimitive().isNumber() ? (Object) element.getAsDouble() : element.getAsString();
        }
        if ("literal".equals(operator)) return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
        return Objects.equals(arguments[0].evaluate(feature), arguments[1].evaluate(feature));
    }
}
