/*
 * Loads one photo from the server by ID and shows it in a NetworkImageView. onCreate needs four
 * extras (PHOTO_ID, PARENT_ID, PARENT_NAME and PARENT_TYPE) and stops early if any is missing. It
 * builds an ImageLoader over the app's request queue and a ten-entry bitmap cache, with the
 * loader's request factory overridden. It then gives the view the photo URL and that loader, and
 * the loader fetches the image.
 */
package com.dordator.fillet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.AuthImageRequest;
import common.ParentTypePaths;

/**
 * Shows one photo of a parent, fetched through Volley's ImageLoader with the organization attached.
 */
public final class PhotoDetailActivity extends AppCompatActivity {

    /**
     * Set only from the PHOTO_ID extra, and used only as the last path segment of the photo URL.
     */
    private String photoId;

    public ImageLoader imageLoader;
    public RequestQueue requestQueue;
    public String parentID;
    public String parentName;
    public String parentType;

    private void showTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(getString(R.string.title_activity_photo_detail));
        actionBar.setSubtitle(title);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public String getParentID() {
        return parentID;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentType() {
        return parentType;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        // The extras are checked in order, and a missing one returns before the title, loader and
        // image view are set up.
        final String photoIdExtra = getIntent().getStringExtra("PHOTO_ID");
        if (photoIdExtra == null) {
            return;
        } else {
            photoId = photoIdExtra;
        }

        final String parentIdExtra = getIntent().getStringExtra("PARENT_ID");
        if (parentIdExtra == null) {
            return;
        } else {
            setParentID(parentIdExtra);
        }

        final String parentNameExtra = getIntent().getStringExtra("PARENT_NAME");
        if (parentNameExtra == null) {
            return;
        } else {
            setParentName(parentNameExtra);
        }

        final String parentTypeExtra = getIntent().getStringExtra("PARENT_TYPE");
        if (parentTypeExtra == null) {
            return;
        } else {
            setParentType(parentTypeExtra);
        }

        showTitle(getParentName());

        /*
         * Use Volley to load images.
         */

        setRequestQueue(FilletAppKt.requestQueue(this));

        // The subclass replaces each image request with an AuthImageRequest carrying the organization.
        // Results still go through the loader's success and error paths, so caching and view
        // updates keep working.
        setImageLoader(new ImageLoader(
                getRequestQueue(),
                new BitmapLruCache()) {
            // ImageLoader calls this when the cache has no bitmap for cacheKey; the key links the
            // response back to the cache entry and the waiting views.
            @Override
            protected Request<Bitmap> makeImageRequest(
                    final String requestUrl,
                    final int maxWidth,
                    final int maxHeight,
                    final ImageView.ScaleType scaleType,
                    final String cacheKey) {
                // Bitmaps are decoded as RGB_565, which uses two bytes per pixel and has no alpha,
                // half the memory of ARGB_8888. The organization ID is read from settings each
                // time a request is made.
                return new AuthImageRequest(
                        requestUrl,
                        AccountActivityKt.getFilletOrganizationID(PhotoDetailActivity.this),
                        (Bitmap response) -> onBitmapLoaded(cacheKey, response),
                        maxWidth,
                        maxHeight,
                        scaleType,
                        Bitmap.Config.RGB_565,
                        (final VolleyError error) -> onBitmapError(cacheKey, error));
            }

            private void onBitmapLoaded(
                    String cacheKey,
                    Bitmap response) {
                // onGetImageSuccess stores the bitmap in the cache under cacheKey and delivers it
                // to the views waiting on that key.
                onGetImageSuccess(cacheKey, response);
            }

            private void onBitmapError(
                    final String cacheKey,
                    final VolleyError error) {
                // onGetImageError passes the error to the views waiting on cacheKey, and
                // NetworkImageView then shows its error drawable.
                onGetImageError(cacheKey, error);
            }
        });

        final NetworkImageView networkImageView = findViewById(R.id.networkImageView);
        // For a parent type that ParentTypePaths maps to p, parent ID 42 and photo ID 7, the URL
        // is REMOTE_URL/p/42/photos/7: the upload path with the photo ID appended.
        final String photoUrl = AccountActivityKt.REMOTE_URL + "/" +
                ParentTypePaths.toPath(getParentType()) +
                "/" +
                getParentID() +
                "/photos/" +
                this.photoId;
        // The default drawable shows while the photo loads, and the error drawable replaces it if
        // the request fails.
        networkImageView.setDefaultImageResId(R.drawable.ic_baseline_photo_24);
        networkImageView.setErrorImageResId(R.drawable.ic_baseline_error_outline_24);
        // The view hands loading to the loader. A bitmap already cached under the same key is
        // shown without a new request.
        networkImageView.setImageUrl(photoUrl, getImageLoader());
    }
}
