// Stand-in for CameraX (a camera device, which these machines lack): the capture use case. Once bound
// to the stand-in camera, each capture is a plain frame, a solid grey JPEG of FRAME_WIDTH x
// FRAME_HEIGHT, handed over as a JPEG Image whose one plane holds the encoded bytes.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int FRAME_WIDTH = 64;
    public static final int FRAME_HEIGHT = 48;
    public static final int FRAME_COLOR = 0xFF808080;

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        if (!bound) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a camera")));
            return;
        }
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Image image = new JpegImage(ByteBuffer.wrap(jpeg.toByteArray()), System.nanoTime());
        executor.execute(() -> callback.onCaptureSuccess(new ImageProxy() {
            @Override
            public Image getImage() {
                return image;
            }

            @Override
            public void close() {
                image.close();
            }
        }));
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    /** A JPEG frame: one plane holding the encoded bytes. */
    private static final class JpegImage extends Image {
        private final long timestamp;
        private Plane[] planes;

        JpegImage(ByteBuffer bytes, long timestamp) {
            this.timestamp = timestamp;
            this.planes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return bytes;
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return FRAME_WIDTH;
        }

        @Override
        public int getHeight() {
            return FRAME_HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            // Closing here only drops the plane array, so getPlanes afterwards gives null and the
            // other getters keep answering. On Android's Image, any call after close throws
            // IllegalStateException.
            planes = null;
        }
    }
}
