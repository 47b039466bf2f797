// Stand-in for CameraX (a camera device, which these machines lack): the preview use case. It keeps
// the surface provider it is given and draws nothing on it.
package androidx.camera.core;

public final class Preview extends UseCase {
    SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
