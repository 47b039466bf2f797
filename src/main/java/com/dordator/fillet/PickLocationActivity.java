/*
 * Lets the user pick a map location and returns it as a GeoJSON point string under the
 * "com.dordator.fillet.Location" extra. A point passed in under that same extra is drawn as a
 * dropped marker in a symbol layer, and the camera moves to it. Otherwise a pin image fixed at the
 * map centre marks the spot, and the select button returns the camera target. Reset hides the
 * dropped marker and brings back the centre pin. Each lifecycle call is forwarded to the MapView,
 * and Back is held while a sync is running.
 */
package com.dordator.fillet;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import common.UiMessages;

public final class PickLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * The point passed in by the caller; it is read only once, when the style loads, and the
     * user's selection never updates it.
     */
    @Nullable
    private Point location;

    @Nullable
    private MapView mapView;

    @Nullable
    private MapboxMap mapboxMap;

    @Nullable
    private Button selectButton;

    @Nullable
    private Button resetButton;

    /**
     * The pin fixed at the map centre; whether it is visible decides what the select button does.
     */
    @Nullable
    private ImageView markerImage;

    /**
     * Looked up again from the style each time it is used, so this field only holds the latest
     * lookup.
     */
    @Nullable
    private Layer droppedMarkerLayer;

    /**
     * When neither fine nor coarse location is granted it asks for both and returns; otherwise it
     * shows the user's position and has the camera follow it.
     */
    private void enableLocationComponent(Style style) {
        // Check if permissions are enabled and if not request
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // A grant activates the component in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 0
            );
            return;
        }

        // Get an instance of the component
        LocationComponent locationComponent = null;

        // There is no component to activate until onMapReady has stored the map.
        if (mapboxMap != null) {
            locationComponent = mapboxMap.getLocationComponent();
        }

        if (locationComponent == null) {
            return;
        }

        // Activate with options
        locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, style).build());

        // Enable to make component visible
        locationComponent.setLocationComponentEnabled(true);

        // Set the component's camera mode
        locationComponent.setCameraMode(CameraMode.TRACKING);

        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.NORMAL);
    }

    @Override
    public void onBackPressed() {
        // While a sync runs, Back only shows a message and the screen stays open.
        if (SyncIntentService.Companion.getRunningFlag()) {
            String text = getString(R.string.wait_for_sync_finish_snackbar);
            UiMessages.showMessage(this, text);
        } else {
            // When the screen was opened with the SYNC action, Back reports RESULT_OK with no
            // location extra.
            if ("com.dordator.fillet.action.SYNC".equals(getIntent().getAction())) {
                setResult(RESULT_OK);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {

        this.mapboxMap = mapboxMap;

        // The style loads asynchronously, so markers, buttons and listeners are all set up in this
        // callback, which needs the loaded style.
        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", style -> {

            enableLocationComponent(style);

            markerImage = new ImageView(this);

            markerImage.setImageResource(R.drawable.mapbox_marker_icon_default);

            // Centre gravity puts the pin over the camera target, and that target is the point
            // select returns.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            );

            markerImage.setLayoutParams(params);

            if (mapView != null) {
                mapView.addView(markerImage);
            }

            // Must run before showDroppedMarker, which only updates the marker when its layer
            // already exists.
            addDroppedMarkerLayer(style);

            selectButton = findViewById(R.id.select_location_button);
            resetButton = findViewById(R.id.reset_location_button);

            boolean hasLocation = false;

            if (location != null) {
                showDroppedMarker(style, location.longitude(), location.latitude());
                // LatLng takes latitude first, while Point stores longitude first; a point at lng
                // 13.4, lat 52.5 becomes LatLng(52.5, 13.4) at zoom 15.
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.latitude(), location.longitude()), 15.0
                ));
                if (selectButton != null) {
                    selectButton.setEnabled(false);
                }
                if (resetButton != null) {
                    resetButton.setEnabled(true);
                }
                hasLocation = true;
            }

            // With no starting point, select starts enabled and reset starts disabled.
            if (!hasLocation && selectButton != null) {
                selectButton.setEnabled(true);
            }

            if (!hasLocation && resetButton != null) {
                resetButton.setEnabled(false);
            }

            if (resetButton != null) {
                // Reset hides the dropped marker and shows the centre pin, so the next select
                // returns the camera centre.
                resetButton.setOnClickListener(v -> {
                    if (markerImage != null) {
                        markerImage.setVisibility(View.VISIBLE);
                    }
                    droppedMarkerLayer = style.getLayer("DROPPED_MARKER_LAYER_ID");
                    if (droppedMarkerLayer != null) {
                        droppedMarkerLayer.setProperties(visibility("none"));
                    }

                    resetButton.setEnabled(false);

                    if (selectButton != null) {
                        selectButton.setEnabled(true);
                    }
                });
            }

            if (selectButton != null) {
                selectButton.setOnClickListener(v -> {
                    // If the centre pin is showing, its position is the camera target, which is
                    // returned; otherwise this press only switches from the dropped marker to the
                    // pin.
                    if (markerImage != null && markerImage.getVisibility() == View.VISIBLE) {
                        LatLng center = mapboxMap.getCameraPosition().target;
                        returnLocation(center.getLongitude(), center.getLatitude());
                    } else {
                        if (markerImage != null) {
                            markerImage.setVisibility(View.VISIBLE);
                        }
                        droppedMarkerLayer = style.getLayer("DROPPED_MARKER_LAYER_ID");
                        if (droppedMarkerLayer != null) {
                            droppedMarkerLayer.setProperties(visibility("none"));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same extra key is used to receive the starting point and to return the result.
        String point = getIntent().getStringExtra("com.dordator.fillet.Location");

        if (point != null) {
            location = Point.fromJson(point);
        } else {
            location = null;
        }

        // Mapbox is set up with the access token before the layout holding the MapView is
        // inflated, which the Mapbox SDK requires.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        setContentView(R.layout.activity_pick_location);

        mapView = findViewById(R.id.mapView);
        if (mapView != null) {
            // The saved state is passed on so the MapView can restore itself after the activity is
            // recreated.
            mapView.onCreate(savedInstanceState);
        }

        if (mapView != null) {
            // onMapReady runs once the map is ready.
            mapView.getMapAsync(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissionsToExplain,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissionsToExplain, grantResults);
        for (int result : grantResults) {
            // Ignores the request code and activates the component on the first granted
            // permission, but only once the map and its style are loaded.
            if (result == PackageManager.PERMISSION_GRANTED && mapboxMap != null && mapboxMap.getStyle() != null) {
                enableLocationComponent(mapboxMap.getStyle());
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Hides the centre pin, moves the source to the given longitude and latitude, and makes the
     * dropped marker layer visible.
     */
    private void showDroppedMarker(Style style, double longitude, double latitude) {

        if (markerImage != null) {
            markerImage.setVisibility(View.INVISIBLE);
        }

        // Does nothing until addDroppedMarkerLayer has added the layer.
        if (style.getLayer("DROPPED_MARKER_LAYER_ID") != null) {

            GeoJsonSource source = (GeoJsonSource) style.getSource("dropped-marker-source-id");
            if (source != null) {
                source.setGeoJson(Point.fromLngLat(longitude, latitude));
            }

            droppedMarkerLayer = style.getLayer("DROPPED_MARKER_LAYER_ID");
            if (droppedMarkerLayer != null) {
                droppedMarkerLayer.setProperties(visibility("visible"));
            }
        }
    }

    private void addDroppedMarkerLayer(Style style) {

        style.addImage(
                "dropped-icon-image",
                BitmapFactory.decodeResource(getResources(), R.drawable.mapbox_marker_icon_default)
        );

        style.addSource(new GeoJsonSource("dropped-marker-source-id"));

        // The layer starts hidden, and allowing overlap and ignoring placement keep the marker
        // drawn even when it collides with other map symbols.
        style.addLayer(new SymbolLayer("DROPPED_MARKER_LAYER_ID", "dropped-marker-source-id")
                .withProperties(
                        iconImage("dropped-icon-image"),
                        visibility("none"),
                        iconAllowOverlap(true),
                        iconIgnorePlacement(true)
                )
        );
    }

    private void returnLocation(double longitude, double latitude) {

        // Point.fromLngLat takes longitude first, and toJson produces the same GeoJSON form that
        // onCreate parses with Point.fromJson.
        Point point = Point.fromLngLat(longitude, latitude);
        String json = point.toJson();

        Intent result = new Intent();
        result.putExtra("com.dordator.fillet.Location", json);
        setResult(RESULT_OK, result);
        finish();
    }
}
