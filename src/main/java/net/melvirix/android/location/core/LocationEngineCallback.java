package net.melvirix.android.location.core;

import androidx.annotation.NonNull;

/**
 * Receives the result of a location request, or why it failed.
 */
public interface LocationEngineCallback<T> {

    void onSuccess(T result);

    void onFailure(@NonNull Exception exception);
}
