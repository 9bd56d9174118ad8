package net.melvirix.android.jade.ui.easing;

/**
 * Linear easing: the value changes at a steady rate.
 */
public class Linear implements Easing {

    @Override
    public double easeIn(double t, double b, double c, double d) {
        return c * t / d + b;
    }
}
