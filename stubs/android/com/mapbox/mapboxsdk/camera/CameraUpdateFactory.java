// Stand-in for the Mapbox map SDK (not served): a camera move is the position it moves to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraPosition newLatLngZoom(LatLng latLng, double zoom) {
        return new CameraPosition(latLng, zoom);
    }
}
