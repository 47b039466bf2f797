/*
 * Tests the photo list, camera and single-photo screens for one ingredient under Robolectric with
 * native graphics, so bitmaps are really encoded and decoded. Photos are seeded through upload,
 * which sends a solid-colour JPEG using PhotoUploadRequest on a new Volley queue. The random
 * parentID of each test instance keeps its photos apart from others. listScreen opens
 * PhotoListActivity through its intent and waits for the expected number of rows, with the loading
 * indicator hidden.
 */
package com.dordator.fillet

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.volley.Response
import com.android.volley.toolbox.NetworkImageView
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.Authenticator
import java.sql.Timestamp
import java.time.Duration
import java.util.UUID

/**
 * The photos of one record (an ingredient), against the stand-in server: PhotoListActivity is started
 * by its intent, as nothing in this version starts it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new random id for each test instance, so each test starts with an ingredient that has no
     * photos.
     */
    private val parentID = UUID.randomUUID().toString()

    @Before
    fun signIn() {
        app.saveCredentials("ann@kitchen.example", "annpass1")
        Authenticator.setDefault(getAuthenticator("ann@kitchen.example", "annpass1"))
    }


    /** Posts a photo of one colour to the server as PhotoActivity does; gives the server's answer. */
    private fun upload(color: Int): JSONObject {
        // A 40×30 frame filled with one colour and compressed to JPEG at quality 90.
        val frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        var answer: String? = null
        // A failed upload is rethrown from the error listener.
        Volley.newRequestQueue(app).add(PhotoUploadRequest("$REMOTE_URL/ingredients/$parentID/photos", jpeg, null,
                Response.Listener { answer = it }, Response.ErrorListener { throw it }))
        waitFor { answer != null }
        return JSONObject(answer)
    }

    private fun listScreen(rows: Int): PhotoListActivity {
        val intent = Intent(app, PhotoListActivity::class.java).putExtra("PARENT_ID", parentID)
                .putExtra("PARENT_NAME", "Tomatoes").putExtra("PARENT_TYPE", "Ingredient")
        val activity = Robolectric.buildActivity(PhotoListActivity::class.java, intent).setup().get()
        // Waits for the list to show exactly rows children, so 0 means the load ended with no
        // photos.
        waitFor { activity.recyclerView.childCount == rows }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ctrlActivityIndicator).visibility)
        return activity
    }

    /**
     * Text of the view with the given id inside the list's i-th child.
     */
    private fun PhotoListActivity.row(i: Int, id: Int) = recyclerView.getChildAt(i).findViewById<TextView>(id).text.toString()

    @Test
    fun listsPhotosOldestFirstWithTimesAndNumbers() {
        val first = upload(Color.RED)
        // Slightly over a second apart, so the two creation times still differ once shown as
        // human-readable strings, as the last assertion checks.
        Thread.sleep(1100)
        val second = upload(Color.BLUE)

        val list = listScreen(2)
        for ((i, photo) in listOf(first, second).withIndex()) {
            // Rows are numbered from 1, oldest first, and each one shows its photo's server
            // creation time.
            assertEquals("${i + 1}", list.row(i, R.id.index))
            assertEquals(Timestamp.valueOf(photo.getString("created")).toHumanReadableString(), list.row(i, R.id.date))
        }
        assertTrue(list.row(0, R.id.date) != list.row(1, R.id.date))
    }

    @Test
    fun takesPhotoAndUploadsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val list = listScreen(0)
        list.findViewById<Button>(R.id.photoButton).performClick()
        // The list started PhotoActivity for a result, and that intent is used to build the camera
        // screen.
        val started = shadowOf(list).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(PhotoActivity::class.java, started.intent).setup().get()

        camera.findViewById<Button>(R.id.takePhotoButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.photo_upload_success_toast) }
        camera.finish()
        // Even a cancelled result is expected to make the list reload and show the new photo.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        waitFor { list.recyclerView.childCount == 1 }
        assertEquals("1", list.row(0, R.id.index))
    }

    @Test
    fun opensOnePhotoFromTheServer() {
        upload(Color.RED)
        val list = listScreen(1)
        list.recyclerView.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(PhotoDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()

        val image = detail.findViewById<NetworkImageView>(R.id.networkImageView)
        // A width of 40 shows the uploaded frame has loaded; its centre pixel must then be mostly
        // red, allowing for JPEG loss.
        waitFor { (image.drawable as? BitmapDrawable)?.bitmap?.width == 40 }
        val pixel = (image.drawable as BitmapDrawable).bitmap.getPixel(20, 15)
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60)
    }
}
