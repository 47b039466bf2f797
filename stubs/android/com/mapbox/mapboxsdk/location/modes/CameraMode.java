// Stand-in for the Mapbox map SDK (not served): the location component's camera modes.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    // The camera follows the user's location.
    public static final int TRACKING = 24;

    private CameraMode() {
    }
}
