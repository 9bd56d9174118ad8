package net.melvirix.android.jade.ui.easing;

/**
 * An easing function in Penner's form.
 */
public interface Easing {

    /**
     * @param t time elapsed
     * @param b value at the start
     * @param c change of the value over the whole duration
     * @param d duration
     * @return the value at time t
     */
    double easeIn(double t, double b, double c, double d);
}
