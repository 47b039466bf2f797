// Stand-in for CameraX (a camera device, which these machines lack): a captured frame.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    @Override
    void close();
}
