/*
 * Develops Camera2 RAW data into an ARGB Bitmap inside a RawCaptureResult, which also carries a
 * backend name, a native flag, a render fingerprint and per-stage timings. develop tries the
 * native filter core first and switches to a Java reference pipeline only when that throws
 * LinkageError or IllegalStateException. The Java path resamples the default crop by the recipe's
 * scale factor. It renders rows directly when neither colour noise nor moire reduction is
 * requested. Otherwise it builds half-resolution chroma planes, filters them and renders from
 * them. Optional sharpening then runs on the finished output.
 */
package app.camera;

import android.graphics.Bitmap;

import app.imaging.ChromaPlanes;
import com.mm.camera.filtercore.MMFilterCore;
import imaging.ImageSource;
import q2.Diagnostics;

import java.io.IOException;

public abstract class RawDeveloper {

    public static RawCaptureResult develop(RawImageData image, RawBitmapProvider recipe) throws IOException {
        Diagnostics.ensureNotCancelled();
        try {
            return developWithFilterCore(image, recipe);
        } catch (LinkageError | IllegalStateException nativeError) {
            // Native path unavailable; continue with the Java reference pipeline below.
            Diagnostics.ensureNotCancelled();
            Diagnostics.ensureNotCancelled();
        }
        // Only these scaled sizes are swapped for rotation; cropWidth and cropHeight below stay in
        // unscaled crop pixels for the resample indices.
        int sourceWidth = Diagnostics.scaleDimension(image.defaultCrop.right - image.defaultCrop.left, recipe.scaleFactor);
        int sourceHeight = Diagnostics.scaleDimension(image.defaultCrop.bottom - image.defaultCrop.top, recipe.scaleFactor);
        // Quarter-turn orientations swap the axes, so a 2000×1500 scaled crop at orientation 90
        // gives a 1500×2000 output, while 0 and 180 keep it as is.
        boolean rotated = image.orientation == 90 || image.orientation == 270;
        int outWidth = rotated ? sourceHeight : sourceWidth;
        int outHeight = rotated ? sourceWidth : sourceHeight;
        final int[] output;
        final int pixelCount;
        try {
            // multiplyExact rejects int overflow, for example 50000×50000, which exceeds
            // Integer.MAX_VALUE. Both overflow and a failed allocation surface as IOException
            // rather than as a runtime failure.
            pixelCount = Math.multiplyExact(outWidth, outHeight);
            output = new int[pixelCount];
        } catch (ArithmeticException | OutOfMemoryError outputError) {
            throw new IOException("Reference Camera2 RAW output allocation failed", outputError);
        }
        double[] wb = Diagnostics.wbGains(image, recipe);
        double[] matrix = Diagnostics.calibrationMatrix(image.calibration, recipe.neutralTemperature);
        double exposure = Diagnostics.exposureMultiplier(recipe);
        int cropWidth = image.defaultCrop.right - image.defaultCrop.left;
        int cropHeight = image.defaultCrop.bottom - image.defaultCrop.top;
        int[] columns = Diagnostics.resampleIndices(sourceWidth, cropWidth, image.defaultCrop.left);
        int[] rows = Diagnostics.resampleIndices(sourceHeight, cropHeight, image.defaultCrop.top);
        long demosaicNanos;
        long colorNoiseNanos = 0L;
        final long moireNanos;
        // The test is written as !(x > 0.0), so negative or NaN amounts select this single-pass
        // path just as zero does. moireNanos is final and is assigned once on each branch.
        if (!(recipe.colorNoiseReductionAmount > 0.0) && !(recipe.moireReductionAmount > 0.0)) {
            long demosaicStart = System.nanoTime();
            Diagnostics.processRows(0, sourceHeight, new RowRenderer(
                    rows,
                    sourceWidth,
                    image,
                    columns,
                    wb,
                    matrix,
                    exposure,
                    recipe,
                    output,
                    outWidth,
                    outHeight,
                    sourceHeight
            ));
            moireNanos = 0L;
            demosaicNanos = System.nanoTime() - demosaicStart;
        } else {
            long demosaicStart = System.nanoTime();
            // Half-resolution scene-linear chroma planes used by the noise and moire passes.
            int chromaWidth = (sourceWidth + 1) / 2;
            int chromaHeight = (sourceHeight + 1) / 2;
            ChromaPlanes y14Chroma = new ChromaPlanes();
            if (chromaWidth <= 0 || chromaHeight <= 0) {
                throw new IOException("Scene-linear chroma geometry is invalid");
            }
            try {
                int chromaCount = Math.multiplyExact(chromaWidth, chromaHeight);
                y14Chroma.luma = new char[chromaCount];
                y14Chroma.cb = new short[chromaCount];
                y14Chroma.cr = new short[chromaCount];
            } catch (ArithmeticException | OutOfMemoryError chromaError) {
                throw new IOException("Scene-linear chroma allocation failed", chromaError);
            }
            y14Chroma.width = chromaWidth;
            y14Chroma.height = chromaHeight;
            Diagnostics.processRows(0, chromaHeight, new LuminanceBlockJob(
                    sourceHeight,
                    chromaWidth,
                    sourceWidth,
                    rows,
                    image,
                    columns,
                    wb,
                    matrix,
                    exposure,
                    y14Chroma
            ));
            demosaicNanos = System.nanoTime() - demosaicStart;
            long colorStart = System.nanoTime();
            boolean moire = recipe.moireReductionAmount > 0.0;
            // This branch runs when either amount is positive, so colorAmount can still be zero
            // for a moire-only recipe. In that case no bilateral pass runs and colorPlanes stays
            // null.
            int colorAmount = Diagnostics.toFixed15(recipe.colorNoiseReductionAmount);
            int chromaRows = y14Chroma.height;
            short[] cr = (short[]) y14Chroma.cr;
            short[] cb = (short[]) y14Chroma.cb;
            short[][] colorPlanes;
            if (colorAmount == 0) {
                colorPlanes = null;
            } else {
                // The radius scales with the output: a scaleFactor of 0.5 gives 4 and 1.0 gives 8.
                // Factors below 0.0625 round to 0 and are clamped to 1.
                int radius = Math.max(1, (int) Math.round(recipe.scaleFactor * 8.0));
                short[] firstCb;
                short[] firstCr;
                try {
                    // Each pass writes to fresh buffers, so the first reads the original planes
                    // and the second reads the first's output. This leaves cb and cr untouched for
                    // the moire clone below.
                    firstCb = new short[cb.length];
                    firstCr = new short[cr.length];
                } catch (OutOfMemoryError chromaError) {
                    throw new IOException("Scene-linear chroma allocation failed", chromaError);
                }
                Diagnostics.processRows(0, chromaRows, new BilateralFilterTask(y14Chroma, cb, cr, radius, true, firstCb, firstCr));
                short[] blurredCb;
                short[] blurredCr;
                try {
                    blurredCb = new short[cb.length];
                    blurredCr = new short[cr.length];
                } catch (OutOfMemoryError chromaError) {
                    throw new IOException("Scene-linear chroma allocation failed", chromaError);
                }
                Diagnostics.processRows(0, chromaRows,
                        new BilateralFilterTask(y14Chroma, firstCb, firstCr, radius, false, blurredCb, blurredCr));
                // The blend sits inside the colour-noise branch, so it runs only when colorAmount
                // is non-zero and moire is also requested.
                if (moire) {
                    Diagnostics.processRows(0, chromaRows, new PhotoBlendRenderer(y14Chroma, blurredCb, colorAmount, blurredCr));
                }
                colorPlanes = new short[][]{blurredCb, blurredCr};
            }
            colorNoiseNanos = System.nanoTime() - colorStart;
            long moireStart = System.nanoTime();
            short[][] moirePlanes;
            // Moire planes start from copies of the unfiltered cb and cr, not from the blurred
            // ones.
            if (Diagnostics.toFixed15(recipe.moireReductionAmount) == 0) {
                moirePlanes = null;
            } else {
                short[] moireCb;
                short[] moireCr;
                try {
                    moireCb = cb.clone();
                    moireCr = cr.clone();
                } catch (OutOfMemoryError moireError) {
                    throw new IOException("Scene-linear moire allocation failed", moireError);
                }
                // The range 1 to chromaRows-1 leaves out the edge rows, matching the 0-to-height
                // form of the full passes. A grid under 3×3 skips the pass entirely, so its planes
                // stay plain copies.
                if (y14Chroma.width >= 3 && chromaRows >= 3) {
                    Diagnostics.processRows(1, chromaRows - 1, new DeliveryPublisher(y14Chroma, moireCb, moireCr, 5));
                }
                moirePlanes = new short[][]{moireCb, moireCr};
            }
            moireNanos = System.nanoTime() - moireStart;
            // Skipped stages hand null planes to the converter, which also receives both raw
            // reduction amounts.
            ImageSource chroma = new ImageSource(
                    y14Chroma,
                    colorPlanes == null ? null : colorPlanes[0],
                    colorPlanes == null ? null : colorPlanes[1],
                    moirePlanes == null ? null : moirePlanes[0],
                    moirePlanes == null ? null : moirePlanes[1]
            );
            long demosaicRenderStart = System.nanoTime();
            Diagnostics.processRows(0, sourceHeight, new YuvRowConverter(
                    rows,
                    sourceWidth,
                    image,
                    columns,
                    wb,
                    matrix,
                    exposure,
                    chroma,
                    recipe.colorNoiseReductionAmount,
                    recipe.moireReductionAmount,
                    recipe,
                    output,
                    outWidth,
                    outHeight,
                    sourceHeight
            ));
            // demosaicNanos sums the chroma-building pass and this final render, while filtering
            // and moire time are reported separately.
            demosaicNanos += System.nanoTime() - demosaicRenderStart;
        }
        int[] sharpenScratch;
        // For positive sharpness, the scratch buffer is allocated before the sharpen timer starts,
        // so the allocation is not counted in sharpenNanos.
        if (outWidth >= 3 && outHeight >= 3 && recipe.sharpnessAmount > 0.0) {
            try {
                sharpenScratch = new int[pixelCount];
            } catch (OutOfMemoryError scratchError) {
                throw new IOException("Reference Camera2 RAW operator allocation failed", scratchError);
            }
        } else {
            sharpenScratch = null;
        }
        long sharpenStart = System.nanoTime();
        Diagnostics.ensureNotCancelled();
        // Rejects empty output and rechecks that pixelCount still matches the dimensions before
        // any operator writes to the arrays.
        if (outWidth <= 0 || outHeight <= 0 || pixelCount != Math.multiplyExact(outWidth, outHeight)) {
            throw new IOException("RAW operator pixel extent is invalid");
        }
        double sharpness = recipe.sharpnessAmount;
        Diagnostics.requireRange(sharpness, 0.0, 1.0, "RAW sharpness amount");
        // A zero amount, or an image under 3 pixels on either axis, leaves output exactly as
        // rendered.
        if (sharpness != 0.0 && outWidth >= 3 && outHeight >= 3) {
            if (sharpenScratch == null) {
                try {
                    sharpenScratch = new int[pixelCount];
                } catch (OutOfMemoryError scratchError) {
                    throw new IOException("Reference Camera2 RAW operator allocation failed", scratchError);
                }
            } else if (sharpenScratch.length != pixelCount) {
                throw new IOException("Reference Camera2 RAW operator scratch extent is invalid");
            }
            // The sharpening rows read the unsharpened copy and write back into the output.
            System.arraycopy(output, 0, sharpenScratch, 0, pixelCount);
            // Rows 1 to outHeight-1 are passed, so the top and bottom rows keep their unsharpened
            // values.
            Diagnostics.processRows(1, outHeight - 1, new PixelRowFilter(outWidth, sharpenScratch, sharpness, output));
        }
        long sharpenNanos = System.nanoTime() - sharpenStart;
        String fingerprint = Diagnostics.renderFingerprint(image, recipe, outWidth, outHeight);
        Bitmap bitmap = null;
        try {
            try {
                // setPixels reads output row by row with a stride of outWidth, treating each int
                // as a packed ARGB colour.
                bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(output, 0, outWidth, 0, 0, outWidth, outHeight);
                return new RawCaptureResult(
                        bitmap,
                        "java-reference-camera2-raw-v2",
                        false,
                        fingerprint,
                        demosaicNanos,
                        colorNoiseNanos,
                        moireNanos,
                        sharpenNanos
                );
            } catch (RuntimeException | OutOfMemoryError bitmapError) {
                throw new IOException("Unable to materialize Java Camera2 RAW fallback Bitmap", bitmapError);
            }
        } catch (Throwable failure) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            throw failure;
        }
    }

    /**
     * Feeds the native request from the same white-balance, matrix and exposure helpers as the
     * Java path, with the crop given as left, top, right, bottom.
     */
    public static RawCaptureResult developWithFilterCore(
            RawImageData image,
            RawBitmapProvider recipe
    ) throws IOException {
        double[] wb = Diagnostics.wbGains(image, recipe);
        double[] matrix = Diagnostics.calibrationMatrix(image.calibration, recipe.neutralTemperature);
        double exposure = Diagnostics.exposureMultiplier(recipe);
        int[] crop = new int[]{
                image.defaultCrop.left,
                image.defaultCrop.top,
                image.defaultCrop.right,
                image.defaultCrop.bottom
        };
        BayerPattern pattern = image.cfaPattern;
        // develop does not catch these IOExceptions, so a missing or unsupported CFA fails the
        // whole call instead of falling back to Java.
        if (pattern == null) throw new IOException("Camera2 RAW CFA is missing");
        // The native core takes the CFA layout as the pattern's declaration index.
        int cfa = pattern.ordinal();
        // Only the first four BayerPattern constants are accepted, and reordering that enum would
        // change the value sent.
        if (cfa > 3) {
            throw new IOException("Camera2 RAW CFA is unsupported");
        }
        MMFilterCore.Camera2RawResult native_ = MMFilterCore.developCamera2Raw(
                new MMFilterCore.Camera2RawRequest(
                        image.samples,
                        image.width,
                        image.height,
                        crop,
                        cfa,
                        image.blackLevels,
                        image.whiteLevel,
                        wb,
                        matrix,
                        exposure,
                        recipe.boostAmount,
                        recipe.boostShadowAmount,
                        recipe.scaleFactor,
                        image.orientation,
                        image.mirrored,
                        recipe.colorNoiseReductionAmount,
                        recipe.moireReductionAmount,
                        recipe.sharpnessAmount
                )
        );
        // The fingerprint here uses the native bitmap's actual size rather than a size computed in
        // Java.
        Bitmap bitmap = native_.bitmap;
        try {
            String fingerprint = Diagnostics.renderFingerprint(
                    image,
                    recipe,
                    bitmap.getWidth(),
                    bitmap.getHeight()
            );
            return new RawCaptureResult(
                    bitmap,
                    "filtercore-native-camera2-raw-v1",
                    true,
                    fingerprint,
                    native_.demosaicNanos,
                    native_.colorNoiseNanos,
                    native_.moireNanos,
                    native_.sharpnessNanos
            );
        } catch (IOException | RuntimeException | Error failure) {
            if (!bitmap.isRecycled()) bitmap.recycle();
            throw failure;
        }
    }
}
