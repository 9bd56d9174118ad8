/* Stand-in for the Vuforia engine's state of one camera frame. */
package com.vuforia;

import java.util.List;

public class State {

    private final List<TrackableResult> trackableResults;

    State(List<TrackableResult> trackableResults) {
        this.trackableResults = trackableResults;
    }

    /** The targets tracked in this frame */
    public List<TrackableResult> getTrackableResults() {
        return trackableResults;
    }
}
