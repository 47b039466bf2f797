// Stand-in for the Mapbox map SDK (not served): the map's camera, style and location component.
// Loading a style fetches nothing; it is ready on the next turn of the main looper.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

public final class MapboxMap {
    // Web Mercator: at zoom z the whole world is 512 * 2^z density-independent pixels wide.
    private static final double TILE_SIZE = 512;

    private final LocationComponent locationComponent = new LocationComponent(this);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;

    MapboxMap() {
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = new Style(uri);
        final Style loaded = style;
        new Handler(Looper.getMainLooper()).post(() -> callback.onStyleLoaded(loaded));
    }

    public Style getStyle() {
        return style;
    }

    public void moveCamera(CameraPosition position) {
        cameraPosition = position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the map with a drag of dx, dy density-independent pixels: the camera goes the other way. */
    void scrollBy(double dx, double dy) {
        double size = TILE_SIZE * Math.pow(2, cameraPosition.zoom);
        LatLng target = cameraPosition.target;
        double x = (target.getLongitude() + 180) / 360 * size - dx;
        double sinLat = Math.sin(Math.toRadians(target.getLatitude()));
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size - dy;
        y = Math.max(0, Math.min(size, y));
        double longitude = ((x / size * 360) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        cameraPosition = new CameraPosition(new LatLng(latitude, longitude), cameraPosition.zoom);
    }
}
