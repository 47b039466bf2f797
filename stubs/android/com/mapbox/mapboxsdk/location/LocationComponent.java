// Stand-in for the Mapbox map SDK (not served): the user's location on the map, taken from the
// device's last known location (Android's LocationManager). In the camera mode that tracks it the
// map's camera moves there.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
    private final MapboxMap map;
    private Location lastLocation;
    private boolean enabled;
    private int renderMode;

    public LocationComponent(MapboxMap map) {
        this.map = map;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        LocationManager manager =
                (LocationManager) options.context.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCameraMode(int cameraMode) {
        if (cameraMode == CameraMode.TRACKING && enabled && lastLocation != null) {
            map.moveCamera(new CameraPosition(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                    map.getCameraPosition().zoom));
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }
}
