/* Stand-in for the Vuforia engine's hints (see Vuforia.setHint). */
package com.vuforia;

public final class HINT {

    /** The number of image targets tracked at the same time */
    public static final int HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS = 0;

    private HINT() {
    }
}
