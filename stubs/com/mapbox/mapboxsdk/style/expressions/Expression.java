/*
 * Stand-in for the Mapbox Maps SDK's Expression: an operator and its arguments, kept as data and shown as the
 * style specification's JSON array (["get", "icon"]). The renderer that evaluates them is not rebuilt.
 */
package com.mapbox.mapboxsdk.style.expressions;

import androidx.annotation.NonNull;

/**
 * Unlike the SDK's Expression, this stub has no toArray and no equals override, so two equal
 * expressions compare unequal. Stop outputs are kept as given, without being wrapped in literals.
 */
public class Expression {

    private final String operator;
    private final Object[] arguments;

    public Expression(@NonNull String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(@NonNull Object value) {
        return new Expression("literal", value);
    }

    public static Expression get(@NonNull String key) {
        return new Expression("get", key);
    }

    public static Expression has(@NonNull String key) {
        return new Expression("has", key);
    }

    public static Expression eq(@NonNull Expression compareOne, @NonNull Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression all(@NonNull Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression match(@NonNull Expression... input) {
        return new Expression("match", (Object[]) input);
    }

    public static Expression product(@NonNull Expression... numbers) {
        return new Expression("*", (Object[]) numbers);
    }

    public static Expression toNumber(@NonNull Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(@NonNull Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression rgb(@NonNull Number red, @NonNull Number green, @NonNull Number blue) {
        return new Expression("rgb", red, green, blue);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Stop stop(@NonNull Object input, @NonNull Object output) {
        return new Stop(input, output);
    }

    public static Interpolator exponential(@NonNull Number base) {
        return new Interpolator("exponential", base);
    }

    public static Expression interpolate(@NonNull Interpolator interpolation, @NonNull Expression number, Stop... stops) {
        return new Expression("interpolate", concat(new Object[]{interpolation, number}, stops));
    }

    public static Expression step(@NonNull Expression input, @NonNull Expression defaultOutput, Stop... stops) {
        return new Expression("step", concat(new Object[]{input, defaultOutput}, stops));
    }

    private static Object[] concat(Object[] head, Stop[] stops) {
        Object[] all = new Object[head.length + 2 * stops.length];
        System.arraycopy(head, 0, all, 0, head.length);
        for (int i = 0; i < stops.length; i++) {
            all[head.length + 2 * i] = stops[i].input;
            all[head.length + 2 * i + 1] = stops[i].output;
        }
        return all;
    }

    @Override
    public String toString() {
        if (operator.equals("literal")) {
            return format(arguments[0]);
        }
        StringBuilder builder = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) {
            builder.append(", ").append(format(argument));
        }
        return builder.append(']').toString();
    }

    private static String format(Object value) {
        // Array values fall to String.valueOf, which gives a Java array's identity string and not
        // the JSON list the SDK prints. For instance, literal(new Float[]{0f, -1f}) prints that
        // way.
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    public static class Stop {

        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }

    public static class Interpolator extends Expression {

        Interpolator(String operator, Object... arguments) {
            super(operator, arguments);
        }
    }
}
