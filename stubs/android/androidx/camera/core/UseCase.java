// Stand-in for CameraX (a camera device, which these machines lack): what can be bound to the camera.
package androidx.camera.core;

public abstract class UseCase {
    /** Set by ProcessCameraProvider while bound to the stand-in camera. */
    public boolean bound;
}
