// Stand-in for the Mapbox map SDK (not served): the location component's render modes.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    // The user's location drawn as a plain dot, with no bearing.
    public static final int NORMAL = 18;

    private RenderMode() {
    }
}
