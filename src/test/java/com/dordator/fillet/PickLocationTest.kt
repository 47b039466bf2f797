/*
 * Tests PickLocationActivity under Robolectric. The screen centres a map either on the last known
 * GPS fix or on a point passed as GeoJSON under the extra key, and its select button finishes with
 * RESULT_OK and the map's centre as a GeoJSON point under that same key. open and map both idle
 * the main looper, so that posted map work runs and getMapAsync delivers the MapboxMap. drag sends
 * a down, a move and an up touch event, and selectAndCheckCentre compares the answered point with
 * the camera target to within 1e-6 degrees.
 */
package com.dordator.fillet

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PickLocationActivity, which nothing in this version starts: opened by its intent, answering GeoJSON. */
@RunWith(RobolectricTestRunner::class)
class PickLocationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Key for both the point passed in and the point answered back.
     */
    private val extra = "com.dordator.fillet.Location"

    private fun open(intent: Intent): PickLocationActivity {
        val activity = Robolectric.buildActivity(PickLocationActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun map(activity: Activity): MapboxMap {
        var map: MapboxMap? = null
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    // A finger dragged over the map by (dx, dy) pixels.
    private fun drag(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // All three events share one timestamp; the finger starts at (100, 100) and ends at (100 +
        // dx, 100 + dy), so a drag by (20, 10) ends at (120, 110).
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100 + dx * f, 100 + dy * f, 0))
        }
    }

    // Select: the screen finishes and answers with the picked point, checked against the map's centre.
    private fun selectAndCheckCentre(activity: Activity, map: MapboxMap): Point {
        // The centre is read before select finishes the screen.
        val centre = map.cameraPosition.target
        activity.findViewById<Button>(R.id.select_location_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val point = Point.fromJson(shadowOf(activity).resultIntent.getStringExtra(extra))
        assertEquals(centre.longitude, point.longitude(), 1e-6)
        assertEquals(centre.latitude, point.latitude(), 1e-6)
        return point
    }

    @Test
    fun opensAtCurrentLocationAndReturnsTheMovedCentre() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5; longitude = -73.6; time = 1 }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The screen is expected to open at this last known GPS fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)

        val activity = open(Intent(app, PickLocationActivity::class.java))
        val map = map(activity)
        assertEquals(45.5, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(-73.6, map.cameraPosition.target.longitude, 1e-9)

        drag(activity.findViewById(R.id.mapView), 20f, 10f)
        val point = selectAndCheckCentre(activity, map)
        // Dragging right and down moves the centre west and north, so the longitude drops below
        // -73.6 and the latitude rises above 45.5.
        assertTrue(point.longitude() < -73.6 && point.latitude() > 45.5)
    }

    @Test
    fun showsThePassedPointAndResetPicksANewOne() {
        val given = Point.fromLngLat(2.35, 48.85)
        val activity = open(Intent(app, PickLocationActivity::class.java).putExtra(extra, given.toJson()))
        val map = map(activity)
        val mapView = activity.findViewById<MapView>(R.id.mapView)
        // The centre marker is taken to be the only ImageView directly under the map view.
        val centreMarker = (0 until mapView.childCount).map { mapView.getChildAt(it) }.filterIsInstance<ImageView>().single()
        val select = activity.findViewById<Button>(R.id.select_location_button)
        val reset = activity.findViewById<Button>(R.id.reset_location_button)
        assertEquals(2.35, map.cameraPosition.target.longitude, 1e-9)
        assertEquals(48.85, map.cameraPosition.target.latitude, 1e-9)
        // With a point passed in, the marker is hidden, select is disabled and reset is enabled.
        assertEquals(View.INVISIBLE, centreMarker.visibility)
        assertFalse(select.isEnabled)
        assertTrue(reset.isEnabled)

        // Reset reverses all three, so a new point can be picked.
        reset.performClick()
        assertEquals(View.VISIBLE, centreMarker.visibility)
        assertTrue(select.isEnabled)
        assertFalse(reset.isEnabled)

        drag(mapView, -30f, 0f)
        val point = selectAndCheckCentre(activity, map)
        // Dragging left by 30 pixels with no vertical movement moves the centre east and keeps the
        // latitude.
        assertTrue(point.longitude() > 2.35)
        assertEquals(48.85, point.latitude(), 1e-6)
    }
}
