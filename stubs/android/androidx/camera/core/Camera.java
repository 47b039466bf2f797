// Stand-in for CameraX (a camera device, which these machines lack): the camera that
// ProcessCameraProvider.bindToLifecycle answers with.
package androidx.camera.core;

public interface Camera {
}
