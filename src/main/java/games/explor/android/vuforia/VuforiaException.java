package games.explor.android.vuforia;

/**
 * An AR session that cannot start or stop
 */
public class VuforiaException extends Exception {

    /**
     * Carries only a message; no cause is attached to it.
     */
    public VuforiaException(String message) {
        super(message);
    }
}
