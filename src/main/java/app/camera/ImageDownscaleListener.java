/*
 * Decoder header callback that shrinks large images before they are decoded and switches the
 * decoder to a software allocator.
 */
package app.camera;

import android.graphics.ImageDecoder;
import android.util.Size;

import com.mm.camera.FeedbackActivity;

public final class ImageDownscaleListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        int noneCode = FeedbackActivity.NONE_CODE;
        Size size = imageInfo.getSize();
        // Scale down so that the longer side is at most 2560 px
        double min = Math.min(1.0, 2560.0 / Math.max(size.getWidth(), size.getHeight()));
        // The aspect ratio is kept and each side stays at least 1 px. For example, 4000×3000 gives
        // scale 0.64 and 2560×1920, while images already within the limit keep scale 1.
        int max = Math.max(1, (int) (size.getWidth() * min));
        int max2 = Math.max(1, (int) (min * size.getHeight()));
        imageDecoder.setTargetSize(max, max2);
        CompatHelper.useSoftwareAllocator(imageDecoder);
    }
}
