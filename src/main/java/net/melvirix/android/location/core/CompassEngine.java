package net.melvirix.android.location.core;

import androidx.annotation.NonNull;

/**
 * A source of compass headings; it runs while it has listeners.
 */
public interface CompassEngine {

    void addCompassListener(@NonNull CompassListener compassListener);

    void removeCompassListener(@NonNull CompassListener compassListener);
}
