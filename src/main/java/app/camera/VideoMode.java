/*
 * Value pairing a video capture size with a frame rate, checking the size and keeping its width
 * and height.
 */
package app.camera;

import android.util.Range;
import android.util.Size;

/** Immutable description of a video capture mode: frame size and frame rate. */
    public final class VideoMode {
        public final int version;
        public final Size size;
        public final int width;
        public final int height;
        public final int fps;
        public final Range fpsRange;

        /**
         * Only the size is checked; fps and fpsRange are stored as given, and a null size throws
         * from getWidth.
         */
        public VideoMode(Size size, int fps, Range fpsRange) {
            int geometryWidth = size.getWidth();
            int geometryHeight = size.getHeight();
            if (geometryWidth <= 0 || geometryHeight <= 0) {
                throw new IllegalArgumentException("Video mode geometry and path are required");
            }
            // version is 1 for every instance.
            this.version = 1;
            this.size = size;
            this.width = geometryWidth;
            this.height = geometryHeight;
            this.fps = fps;
            this.fpsRange = fpsRange;
        }

        @Override
        public final String toString() {
            String label = width + "x" + height;
            return label + "  " + fps + " FPS";
        }

    }
