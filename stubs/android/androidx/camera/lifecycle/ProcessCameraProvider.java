// Stand-in for CameraX (a camera device, which these machines lack): the one camera provider, ready at
// once. Binding use cases to a lifecycle owner connects them to the stand-in camera (see
// ImageCapture) until they are unbound.
package androidx.camera.lifecycle;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * The owner and selector are ignored here, so no camera is chosen or opened, nothing follows
     * the owner's lifecycle and this never throws; CameraX binds to the camera the selector picks,
     * for the owner's lifecycle, and throws when none matches.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
        for (UseCase useCase : useCases) useCase.bound = true;
        return new Camera() { };
    }

    public void unbindAll() {
        for (UseCase useCase : bound) useCase.bound = false;
        bound.clear();
    }
}
