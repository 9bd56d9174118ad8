/* Stand-in for the Mapbox Maps SDK's PropertyFactory: named layer properties; colours are kept as rgba strings. */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.utils.ColorUtils;

/**
 * Unlike the SDK's PropertyFactory, every property here is a plain PropertyValue with no layout or
 * paint kind. Only the overloads shown exist; the SDK also has, for instance, iconImage(String)
 * and lineWidth(Float).
 */
public class PropertyFactory {

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<Boolean> iconOptional(Boolean value) {
        return new PropertyValue<>("icon-optional", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Expression> iconImage(Expression expression) {
        return new PropertyValue<>("icon-image", expression);
    }

    public static PropertyValue<Expression> iconOffset(Expression expression) {
        return new PropertyValue<>("icon-offset", expression);
    }

    public static PropertyValue<Expression> iconSize(Expression expression) {
        return new PropertyValue<>("icon-size", expression);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new PropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new PropertyValue<>("text-ignore-placement", value);
    }

    public static PropertyValue<Boolean> textOptional(Boolean value) {
        return new PropertyValue<>("text-optional", value);
    }

    /**
     * The SDK also takes a String or a Formatted value here; this stub takes only an Expression.
     */
    public static PropertyValue<Expression> textField(Expression expression) {
        return new PropertyValue<>("text-field", expression);
    }

    public static PropertyValue<Expression> textOffset(Expression expression) {
        return new PropertyValue<>("text-offset", expression);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<String> textColor(int value) {
        return new PropertyValue<>("text-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Expression> lineColor(Expression expression) {
        return new PropertyValue<>("line-color", expression);
    }

    public static PropertyValue<Expression> lineWidth(Expression expression) {
        return new PropertyValue<>("line-width", expression);
    }

    public static PropertyValue<String> circleColor(int value) {
        return new PropertyValue<>("circle-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<Expression> circleColor(Expression expression) {
        return new PropertyValue<>("circle-color", expression);
    }

    public static PropertyValue<Expression> circleOpacity(Expression expression) {
        return new PropertyValue<>("circle-opacity", expression);
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<Expression> circleRadius(Expression expression) {
        return new PropertyValue<>("circle-radius", expression);
    }
}
