package net.melvirix.android.jade;

/**
 * The build constants that Gradle generates for an Android app, written by hand for this Maven build.
 */
public final class BuildConfig {
    /** The manifest package. */
    public static final String APPLICATION_ID = "net.melvirix.android.jade";
}
