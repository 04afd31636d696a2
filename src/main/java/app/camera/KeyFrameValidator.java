/*
 * Checks a sequence of frames, one validateFrame call per frame in stream order, against a maximum
 * key-frame spacing, throwing IOException when the sequence breaks it. frameIndex advances only
 * when a frame passes, so a rejected frame is not counted.
 */
package app.camera;

import java.io.IOException;

public final class KeyFrameValidator {
    public final int maxKeyFrameInterval;
    public long frameIndex;
    public long lastKeyFrameIndex = -1L;

    public KeyFrameValidator(int maxKeyFrameInterval) {
        if (maxKeyFrameInterval < 1) {
            throw new IllegalArgumentException("Maximum key-frame interval must be positive");
        }
        this.maxKeyFrameInterval = maxKeyFrameInterval;
    }

    public void validateFrame(boolean keyFrame) throws IOException {
        // The very first frame must be a key frame.
        if (frameIndex == 0L && !keyFrame) {
            throw new IOException("H.264 sequence does not begin with a key frame");
        }
        if (keyFrame) {
            // With maxKeyFrameInterval 30 and a key frame at 0, a key frame at 30 passes (gap 30)
            // but one at 31 fails; a non-key frame at 30 also fails, because the gap has already
            // reached the limit without a new key frame.
            if (lastKeyFrameIndex >= 0L && frameIndex - lastKeyFrameIndex > maxKeyFrameInterval) {
                throw new IOException("H.264 key-frame interval exceeds the frozen request");
            }
            lastKeyFrameIndex = frameIndex;
        } else if (lastKeyFrameIndex < 0L || frameIndex - lastKeyFrameIndex >= maxKeyFrameInterval) {
            throw new IOException("H.264 key-frame interval exceeds the frozen request");
        }
        frameIndex++;
    }
}
