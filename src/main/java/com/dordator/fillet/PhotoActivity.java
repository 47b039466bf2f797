/*
 * Captures a photo with the back camera through CameraX and uploads it under the parent named by
 * the PARENT_ID, PARENT_NAME and PARENT_TYPE extras. onCreate reads the three extras, asks for
 * camera permission if needed, and starts the camera either directly or from
 * onRequestPermissionsResult. startCamera waits for the camera provider and then binds a preview
 * and an image capture use case on the main thread. A button tap takes a picture, re-encodes it as
 * JPEG at quality 50 and posts it with the organization ID, and the button stays disabled until
 * the request succeeds or fails.
 */
package com.dordator.fillet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.ParentTypePaths;

public final class PhotoActivity extends AppCompatActivity {
    /**
     * The only permission that is checked and requested; hasCameraPermission requires every entry
     * to be granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA
    };

    private Preview preview;
    private ImageCapture imageCapture;
    private Camera camera;
    private ExecutorService cameraExecutor;

    public String parentID;
    public String parentName;
    public String parentType;

    /**
     * Returns false at the first permission that is not granted, and true when every one is
     * granted.
     */
    private boolean hasCameraPermission() {
        for (final String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private final void onTakePhotoClicked(View view) {
        takePhoto();
    }

    private void showTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(getString(R.string.title_activity_photo));
        actionBar.setSubtitle(title);
    }

    /**
     * The listener is posted through a Handler on the main looper, so binding, which touches views
     * and the activity lifecycle, runs on the main thread once the provider future completes.
     */
    private final void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> bindCameraUseCases(cameraProviderFuture, this),
                new Handler(getMainLooper())::post);
    }

    /**
     * Static, so it takes the activity as self and writes self's preview, imageCapture and camera.
     * A failure to obtain the provider propagates, but a failure while binding is only logged and
     * leaves camera unset.
     */
    private static final void bindCameraUseCases(
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture,
            PhotoActivity self) {
        final ProcessCameraProvider cameraProvider;
        try {
            cameraProvider = cameraProviderFuture.get();
        } catch (Throwable thrown) {
            // rethrow never returns normally; writing throw lets cameraProvider count as
            // definitely assigned after the try block.
            throw rethrow(thrown);
        }
        self.preview = new Preview.Builder().build();
        self.imageCapture = new ImageCapture.Builder().build();
        final CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        try {
            // Clearing earlier bindings first means a repeated call replaces the use cases instead
            // of adding to them.
            cameraProvider.unbindAll();
            // Binding to the activity ties the camera's start and stop to the activity's
            // lifecycle.
            self.camera = cameraProvider.bindToLifecycle(
                    self,
                    cameraSelector,
                    self.preview,
                    self.imageCapture);
            final PreviewView viewFinder = self.findViewById(R.id.viewFinder);
            if (self.preview != null) {
                self.preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
            }
        } catch (final Exception exc) {
            Log.e("CameraXBasic", "Use case binding failed", exc);
        }
    }

    private void takePhoto() {
        // A tap before the camera is bound does nothing, because imageCapture is set only in
        // bindCameraUseCases.
        if (imageCapture == null) {
            return;
        }
        // The callbacks run on the main thread through a main-looper Handler, so uploadPhoto can
        // touch views directly.
        imageCapture.takePicture(
                new Handler(getMainLooper())::post,
                new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    @SuppressLint("UnsafeExperimentalUsageError")
                    public void onCaptureSuccess(ImageProxy image) {
                        // The first plane's bytes are later decoded by BitmapFactory, so they must
                        // be an encoded image such as JPEG, not raw pixels.
                        final Image mediaImage = image.getImage();
                        ByteBuffer buffer = null;
                        if (mediaImage != null) {
                            final Image.Plane[] planes = mediaImage.getPlanes();
                            if (planes != null && planes[0] != null) {
                                buffer = planes[0].getBuffer();
                            }
                        }
                        // With no image or no first plane, the capture is dropped without a
                        // message, and the proxy is still closed to release it.
                        if (buffer == null) {
                            image.close();
                            return;
                        }

                        // The bytes are copied out before close, because the buffer belongs to the
                        // image, and the image is released on close.
                        final byte[] photoBytes = new byte[buffer.remaining()];
                        buffer.get(photoBytes);
                        image.close();

                        final Bitmap bitmap = BitmapFactory.decodeByteArray(
                                photoBytes, 0, photoBytes.length);
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 50 on the 0 to 100 scale gives a smaller upload in exchange for
                        // less image detail.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        uploadPhoto(stream.toByteArray());
                    }

                    @Override
                    public void onError(ImageCaptureException exc) {
                        Log.e("CameraXBasic", "Photo capture failed: " + exc.getMessage(), exc);
                    }
                });
    }

    /**
     * Disables the shutter button for the whole request, so the user cannot start a second upload
     * until one of the listeners re-enables it.
     */
    private void uploadPhoto(byte[] photoBytes) {
        Toast.makeText(
                this,
                getString(R.string.photo_upload_in_progress_toast),
                Toast.LENGTH_LONG)
                .show();

        findViewById(R.id.takePhotoButton).setEnabled(false);
        final RequestQueue requestQueue = FilletAppKt.requestQueue(this);
        // For a parent type that ParentTypePaths maps to p and a parent ID of 42, the URL is
        // REMOTE_URL/p/42/photos.
        final String url = AccountActivityKt.REMOTE_URL + "/" +
                ParentTypePaths.toPath(getParentType()) + "/" +
                getParentID() + "/photos";
        final Response.Listener<String> onResponse =
                (String response) -> {
                    Log.i("Fillet", "Uploaded photo.");
                    Toast.makeText(
                            this,
                            getString(R.string.photo_upload_success_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                    findViewById(R.id.takePhotoButton).setEnabled(true);
                };

        // The organization is read from the settings at upload time. The error listener logs, shows a
        // toast and re-enables the button, just as success does.
        final PhotoUploadRequest request = new PhotoUploadRequest(
                url,
                photoBytes,
                AccountActivityKt.getFilletOrganizationID(this),
                onResponse,
                (VolleyError error) -> {
                    Log.e("Fillet", error.toString());
                    Toast.makeText(
                            this,
                            getString(R.string.photo_upload_error_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                    findViewById(R.id.takePhotoButton).setEnabled(true);
                });

        requestQueue.add(request);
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
        setContentView(R.layout.activity_photo);

        // All three extras are required. A missing one ends onCreate before the camera and button
        // are set up, which leaves a screen that does nothing.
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

        if (hasCameraPermission()) {
            startCamera();
        } else {
            // Request code 10 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PhotoActivity.REQUIRED_PERMISSIONS, 10);
        }

        findViewById(R.id.takePhotoButton)
                .setOnClickListener((View view) -> onTakePhotoClicked(view));

        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission is checked again instead of reading grantResults. If it was refused, a toast
        // is shown and the activity closes.
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                startCamera();
            } else {
                Toast.makeText(
                        this,
                        "Permissions not granted by the user.",
                        Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because the cast to T is unchecked and erased, the original throwable propagates
        // unchanged. The RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
