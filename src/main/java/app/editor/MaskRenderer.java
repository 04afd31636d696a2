/*
 * Masks a bitmap to a person mask and then applies a layer's effects. applyMask asks
 * buildAlphaMask for a per-size alpha array, which is rendered once from maskSource and kept in
 * alphaCache. It multiplies each pixel's alpha by that array and passes the result to
 * DesignRenderer.applyEffects. With reuseBuffers set, each thread writes into its own PixelBuffer
 * in threadBuffers instead of allocating a new bitmap. While maskSource is null, pixels go to the
 * effects step unmasked. release recycles lastBitmap and every thread buffer and empties both
 * maps, so bitmaps handed out from thread buffers must not be used after it.
 */
package app.editor;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class MaskRenderer {
    public final Layer config;
    public final boolean reuseBuffers;
    public final PrivacyScene assets;
    public Bitmap lastBitmap;
    public final ConcurrentHashMap alphaCache;
    public final ConcurrentHashMap threadBuffers;
    public PersonMask maskSource;

    public MaskRenderer(PrivacyScene assets, Layer operationConfig, boolean reuseBuffers) {
        this.assets = assets;
        alphaCache = new ConcurrentHashMap();
        threadBuffers = new ConcurrentHashMap();
        config = operationConfig;
        this.reuseBuffers = reuseBuffers;
    }

    // Renders the subject mask at the given size and returns its alpha channel, cached per "width:height".
    public final byte[] buildAlphaMask(int i, int i2) throws IOException {
        if (maskSource == null) {
            // A null result tells applyMask to skip masking entirely.
            return null;
        }
        String str = i + ":" + i2;
        ConcurrentHashMap concurrentHashMap = alphaCache;
        byte[] barr = (byte[]) concurrentHashMap.get(str);
        if (barr != null) {
            return barr;
        }
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
        // -1 fills the blank source with opaque white before the subject layer is rendered from
        // it.
        bitmapCreateBitmap.eraseColor(-1);
        try {
            Bitmap bitmapRenderSubjectLayer = ImageOps.exportSubjectLayer(bitmapCreateBitmap, this.maskSource, null);
            try {
                int[] iArr = new int[i * i2];
                bitmapRenderSubjectLayer.getPixels(iArr, 0, i, 0, 0, i, i2);
                byte[] bArr = new byte[iArr.length];
                for (int i3 = 0; i3 < iArr.length; i3++) {
                    // An unsigned shift by 24 keeps only the top byte of the ARGB int, the alpha;
                    // for example, 0x80FFFFFF gives 0x80, which is 128.
                    bArr[i3] = (byte) (iArr[i3] >>> 24);
                }
                bitmapRenderSubjectLayer.recycle();
                // The map is concurrent, so two threads asking for the same uncached size may both
                // render, and the later put replaces the earlier array.
                concurrentHashMap.put(str, bArr);
                return bArr;
            } catch (Throwable th) {
                bitmapRenderSubjectLayer.recycle();
                throw th;
            }
        } finally {
            bitmapCreateBitmap.recycle();
        }
    }

    /**
     * Reports whether the bitmap is the calling thread's reusable buffer; applyMask checks this so
     * it never recycles a bitmap that the next call will write into.
     */
    public final boolean isThreadBuffer(Bitmap bitmap) {
        PixelBuffer pixelBuffer = (PixelBuffer) threadBuffers.get(Thread.currentThread());
        return pixelBuffer != null && pixelBuffer.cachedFace == bitmap;
    }

    public final void release() {
        Bitmap bitmap = lastBitmap;
        // The recycled check avoids recycling lastBitmap a second time.
        if (bitmap != null && !bitmap.isRecycled()) {
            lastBitmap.recycle();
        }
        alphaCache.clear();
        ConcurrentHashMap concurrentHashMap = threadBuffers;
        Iterator it = concurrentHashMap.values().iterator();
        while (it.hasNext()) {
            ((PixelBuffer) it.next()).cachedFace.recycle();
        }
        concurrentHashMap.clear();
    }

    public final Bitmap applyMask(Bitmap bitmap) throws IOException {
        Bitmap bitmap2;
        byte[] alphaMask = buildAlphaMask(bitmap.getWidth(), bitmap.getHeight());
        boolean z = reuseBuffers;
        Bitmap bitmap3 = bitmap;
        if (alphaMask != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            ConcurrentHashMap concurrentHashMap = threadBuffers;
            PixelBuffer pixelBuffer = (PixelBuffer) concurrentHashMap.get(Thread.currentThread());
            // Each thread keeps one reusable buffer, replaced when the size changes.
            if (z && (pixelBuffer == null || pixelBuffer.cachedFace.getWidth() != width || pixelBuffer.cachedFace.getHeight() != height)) {
                // The outgoing buffer's bitmap is recycled before it is replaced, so it isn't
                // leaked.
                if (pixelBuffer != null) {
                    pixelBuffer.cachedFace.recycle();
                }
                pixelBuffer = new PixelBuffer(width, height);
                concurrentHashMap.put(Thread.currentThread(), pixelBuffer);
            }
            // Without reuse, each call allocates a fresh pixel array.
            int[] iArr = z ? pixelBuffer.pixels : new int[width * height];
            bitmap.getPixels(iArr, 0, width, 0, 0, width, height);
            // Multiply each pixel's alpha by the mask alpha, rounded, keeping the RGB bits.
            for (int i = 0; i < iArr.length; i++) {
                int i2 = iArr[i];
                // & 0xff turns the signed mask byte into 0..255, and adding 127 before dividing
                // rounds to nearest. For example, alpha 200 with mask 128 gives (25600 + 127) /
                // 255 = 100, mask 255 leaves the alpha unchanged and mask 0 makes the pixel fully
                // transparent.
                iArr[i] = ((((iArr[i] >>> 24) * (alphaMask[i] & 0xff)) + 127) / 255) << 24 | (i2 & 16777215);
            }
            if (z) {
                bitmap2 = pixelBuffer.cachedFace;
                bitmap2.setPixels(iArr, 0, width, 0, 0, width, height);
            } else {
                bitmap2 = Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
            }
            bitmap3 = bitmap2;
        }
        try {
            Bitmap bitmapApplyEffects = DesignRenderer.applyEffects(assets.context, bitmap3, this.config);
            // The intermediate masked bitmap is recycled only when the effects step returned a
            // different bitmap, the intermediate is not the caller's input, and it is not this
            // thread's buffer.
            if (bitmapApplyEffects != bitmap3 && bitmap3 != bitmap && !isThreadBuffer(bitmap3)) {
                bitmap3.recycle();
            }
            // Without reuse, the caller always gets a bitmap other than its input, and a copy is
            // made if nothing changed it. With reuse, the result can be the input itself or the
            // thread buffer.
            return (z || bitmapApplyEffects != bitmap) ? bitmapApplyEffects : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception e) {
            // On failure, only a freshly allocated masked bitmap is freed before rethrowing; the
            // input and the thread buffer are left untouched.
            if (bitmap3 != bitmap && !isThreadBuffer(bitmap3)) {
                bitmap3.recycle();
            }
            throw e;
        }
    }
}
