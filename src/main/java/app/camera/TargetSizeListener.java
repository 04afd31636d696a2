/*
 * Once the image header is read, calls CompatHelper.useSoftwareAllocator on the decoder and sets
 * the fixed target size. The source's own dimensions in imageInfo are ignored, so the aspect ratio
 * is kept only if the given size matches it.
 */
package app.camera;

import android.graphics.ImageDecoder;

public final class TargetSizeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int width;
    public final int height;

    public TargetSizeListener(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        int i = this.width;
        int i2 = this.height;
        CompatHelper.useSoftwareAllocator(imageDecoder);
        imageDecoder.setTargetSize(i, i2);
    }
}
