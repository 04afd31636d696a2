/*
 * Produces a privacy-edited copy of a photo by applying mosaic, blur or local object-removal
 * effects inside rectangular or brush-shaped regions. exportPrivacyImage decodes and orients the
 * source, hands it to renderRegions, then encodes the result as JPEG and checks that it decodes
 * back at the same size. renderRegions copies the image and, region by region, asks applyEffect
 * for an effect bitmap and has drawRegion paint it through a clip path built by buildRectPath or
 * buildBrushPath. Each step checks the shared cancellation flag and turns OutOfMemoryError into
 * IOException. Every intermediate bitmap is recycled by the step that created it.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mm.camera.filtercore.MMFilterCore;

import ExportUtils.CoordMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PrivacyRenderer {
    /**
     * Flags 7 combine ANTI_ALIAS, FILTER_BITMAP and DITHER. This single shared paint is used for
     * whole-bitmap copies and is never modified here.
     */
    public static final Paint drawPaint = new Paint(7);

    /**
     * Fails fast on a missing file or an empty region list. The source hash is checked before any
     * pixel work, so a project cannot be applied to a different photo. The caller receives only
     * the encoded bytes, because every bitmap made here is recycled in the finally block,
     * including the rendered result.
     */
    public static ExportResult exportPrivacyImage(Context context, File file, String sourceHash, List<Region2> regions, AtomicBoolean atomicBoolean) throws IOException {
        if (file == null) {
            throw new NullPointerException("context/source");
        }
        if (regions == null || regions.isEmpty()) {
            throw new IllegalArgumentException("privacy regions are required");
        }
        Bitmap bitmap;
        Bitmap decoded = null;
        Bitmap orientedSource = null;
        Bitmap renderedMosaic = null;
        EditorSource source = EditorSource.createPhoto(context, file.getAbsolutePath(), null, null);
        if (!source.hash.equals(sourceHash)) {
            throw new IOException("Privacy project source hash no longer matches");
        }
        try {
            throwIfCancelled(atomicBoolean);
            decoded = source.decodeFullSize(context);
            // orientBitmap may return a new bitmap. In that case the decoded original is freed at
            // once so that both never sit in memory during rendering. If the same instance comes
            // back, decoded stays set and the finally block skips it because it is already
            // recycled.
            orientedSource = orientBitmap(source.rotation, decoded);
            if (orientedSource != decoded) {
                decoded.recycle();
                decoded = null;
            }
            renderedMosaic = renderRegions(orientedSource, regions, atomicBoolean);
            throwIfCancelled(atomicBoolean);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 92 is fixed. A false return from compress is treated as a hard failure
            // instead of producing empty output.
            if (!renderedMosaic.compress(Bitmap.CompressFormat.JPEG, 92, byteArrayOutputStream)) {
                throw new IOException("JPEG encoder rejected the privacy output");
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // Decode the encoded output once to verify it round-trips at full size.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The check bitmap is only a size probe and is recycled on either path. A null decode
            // or any width or height mismatch fails the export.
            if (bitmap != null && bitmap.getWidth() == renderedMosaic.getWidth() && bitmap.getHeight() == renderedMosaic.getHeight()) {
                bitmap.recycle();
            } else {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                throw new IOException("Privacy output verification failed");
            }
            // The region descriptor string comes from describeRegions and includes every region in
            // the list, hidden ones as well.
            return new ExportResult(bytes, "jpeg", "image/jpeg", "jpg", renderedMosaic.getWidth(), renderedMosaic.getHeight(), false, false, "sRGB", PrivacyRenderer.describeRegions(regions));
        }
        catch (OutOfMemoryError outOfMemoryError) {
            throw new IOException("Not enough memory to export the full-resolution mosaic", outOfMemoryError);
        }
        finally {
            // renderedMosaic is recycled even on success, because the returned result holds only
            // the JPEG bytes.
            if (renderedMosaic != null && !renderedMosaic.isRecycled()) {
                renderedMosaic.recycle();
            }
            if (orientedSource != null && !orientedSource.isRecycled()) {
                orientedSource.recycle();
            }
            if (decoded != null && !decoded.isRecycled()) {
                decoded.recycle();
            }
        }
    }

    /**
     * The caller owns the returned ARGB_8888 copy. The input bitmap is only read. Regions are
     * applied in list order, and each effect samples renderedBitmap as it stands, so a later
     * region sees the pixels of earlier ones. On an exception or cancellation the partial copy is
     * recycled through the rendered flag.
     */
    public static Bitmap renderRegions(Bitmap bitmap, List<Region2> regions, AtomicBoolean atomicBoolean) throws IOException {
        requireValidBitmap(bitmap);
        if (regions == null) {
            throw new IllegalArgumentException("privacy regions are required");
        }
        throwIfCancelled(atomicBoolean);
        Bitmap renderedBitmap = null;
        boolean rendered = false;
        try {
            renderedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Carries over the source's alpha flag, because the new ARGB_8888 bitmap would not
            // otherwise reflect whether the source is opaque.
            renderedBitmap.setHasAlpha(bitmap.hasAlpha());
            Canvas canvas = new Canvas(renderedBitmap);
            RectF rectF = new RectF(0.0f, 0.0f, (float)renderedBitmap.getWidth(), (float)renderedBitmap.getHeight());
            canvas.drawBitmap(bitmap, null, rectF, drawPaint);
            for (Region2 region : regions) {
                throwIfCancelled(atomicBoolean);
                boolean hidden = region.hidden;
                PrivacyMask privacyMask = region.regionShape;
                // Hidden regions neither render nor allocate anything, but they still count in
                // describeRegions.
                if (hidden) continue;
                BitmapRegion bitmapRegion = applyEffect(renderedBitmap, privacyMask);
                Bitmap effectBitmap = bitmapRegion.bitmap;
                try {
                    PrivacyRenderer.drawRegion(canvas, bitmapRegion, rectF, privacyMask);
                }
                finally {
                    // The effect bitmap is scratch data owned by this loop. It is freed even if
                    // drawRegion throws.
                    if (effectBitmap != null && !effectBitmap.isRecycled()) {
                        effectBitmap.recycle();
                    }
                }
            }
            throwIfCancelled(atomicBoolean);
            rendered = true;
            return renderedBitmap;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            throw new IOException("Not enough memory to render the mosaic", outOfMemoryError);
        }
        finally {
            if (!rendered && renderedBitmap != null && !renderedBitmap.isRecycled()) {
                renderedBitmap.recycle();
            }
        }
    }

    /**
     * Returns a new effect bitmap for one mask, plus optional normalized bounds telling drawRegion
     * where it belongs. Non-empty pixel strokes in redoStack take precedence. After that the
     * effect name selects localInpaint, blur or mosaic, and any other name is rejected. The input
     * bitmap is never written to.
     */
    public static BitmapRegion applyEffect(Bitmap bitmap, PrivacyMask privacyMask) throws IOException {
        requireValidBitmap(bitmap);
        if (privacyMask == null) {
            throw new NullPointerException("state");
        }
        List redoStack = privacyMask.redoStack;
        if (!redoStack.isEmpty()) {
            // Render the base effect without the pixel strokes, then apply the strokes on top of it.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The product is computed as a long so large sizes cannot wrap. For example, 8000×4000
            // = 32,000,000 passes, while 8001×4000 is rejected. Because of this cap, the int
            // pixelCount below cannot overflow.
            if ((long)width * height > 32_000_000L) {
                throw new IOException("\u753b\u5e03\u8d85\u8fc7\u7b14\u8ff9\u6e32\u67d3\u9884\u7b97");
            }
            Bitmap composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            boolean strokesRendered = false;
            try {
                // Same geometry and settings but an empty redoStack, so the recursive applyEffect
                // call takes the normal effect branches and cannot recurse again.
                PrivacyMask baseMask = new PrivacyMask(privacyMask.effect, privacyMask.shape, privacyMask.x, privacyMask.y, privacyMask.width, privacyMask.height, privacyMask.rotation, privacyMask.strength, privacyMask.softness, privacyMask.brushWidth, privacyMask.strokes, Collections.emptyList());
                // A brush mask with no strokes has no base effect, so composed stays as created
                // and only the pixel strokes contribute.
                if (!"brush".equals(baseMask.shape) || !baseMask.strokes.isEmpty()) {
                    BitmapRegion baseRegion = PrivacyRenderer.applyEffect(bitmap, baseMask);
                    Bitmap baseBitmap = baseRegion.bitmap;
                    try {
                        drawRegion(new Canvas(composed), baseRegion, new RectF(0.0f, 0.0f, width, height), baseMask);
                    }
                    finally {
                        baseBitmap.recycle();
                    }
                }
                int pixelCount = width * height;
                int[] basePixels = new int[pixelCount];
                int[] upperPixels = new int[pixelCount];
                bitmap.getPixels(basePixels, 0, width, 0, 0, width, height);
                composed.getPixels(upperPixels, 0, width, 0, 0, width, height);
                // Each stroke reads the untouched source pixels and writes into upperPixels in
                // list order, so later strokes draw over earlier ones.
                for (BrushStroke stroke : (List<BrushStroke>) redoStack) {
                    stroke.render(width, height, basePixels, upperPixels);
                }
                composed.setPixels(upperPixels, 0, width, 0, 0, width, height);
                strokesRendered = true;
                // Null bounds together with a non-empty redoStack makes drawRegion stretch this
                // full-size bitmap over the whole canvas without clipping.
                return new BitmapRegion(composed, null);
            }
            finally {
                if (!strokesRendered) {
                    composed.recycle();
                }
            }
        }
        String effect = privacyMask.effect;
        if ("localInpaint".equals(effect)) {
            String shape = privacyMask.shape;
            // A brush mask without strokes skips the removal entirely and falls through to the 1×1
            // placeholder below.
            if (!"brush".equals(shape) || !privacyMask.strokes.isEmpty()) {
                float boundsWidth = bitmap.getWidth();
                float boundsHeight = bitmap.getHeight();
                RectF sourceBounds = new RectF(0.0f, 0.0f, boundsWidth, boundsHeight);
                Path selection = "brush".equals(shape) ? PrivacyRenderer.buildBrushPath(sourceBounds, privacyMask) : PrivacyRenderer.buildRectPath(sourceBounds, privacyMask);
                RectF selectedBounds = new RectF();
                selection.computeBounds(selectedBounds, true);
                // The selection is padded so the refinement has surrounding context. For example,
                // a 4000×3000 image gives 36, so the 96-pixel minimum wins, while 12000×9000 gives
                // 108.
                float padding = Math.max(96.0f, Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.012f);
                selectedBounds.inset(-padding, -padding);
                if (!selectedBounds.intersect(sourceBounds)) {
                    throw new IOException("Object-removal selection is outside the source image");
                }
                // Snaps outward to whole pixels and clamps to the image, so the crop rectangle and
                // the normalized bounds describe exactly the same pixels.
                selectedBounds.set(Math.max(0.0f, (float)Math.floor(selectedBounds.left)), Math.max(0.0f, (float)Math.floor(selectedBounds.top)), Math.min(bitmap.getWidth(), (float)Math.ceil(selectedBounds.right)), Math.min(bitmap.getHeight(), (float)Math.ceil(selectedBounds.bottom)));
                if (selectedBounds.width() < 2.0f || selectedBounds.height() < 2.0f) {
                    throw new IOException("Object-removal selection is too small");
                }
                // Work on a downscaled crop of at most about four million pixels.
                double worldScale = Math.min(1.0, Math.sqrt(4_000_000.0 / Math.max(1.0, (double)(selectedBounds.width() * selectedBounds.height()))));
                // For example, a 4000×2000 crop (8M pixels) gets a scale of sqrt(0.5) ≈ 0.7071 and
                // works at 2829×1415, about 4.0M pixels. Crops under 4M pixels keep a scale of 1.
                int workWidth = Math.max(2, (int)Math.ceil((double)selectedBounds.width() * worldScale));
                int workHeight = Math.max(2, (int)Math.ceil((double)selectedBounds.height() * worldScale));
                int maskPixelCount;
                try {
                    // multiplyExact turns an int overflow of the buffer size into an IOException
                    // instead of a negative array length.
                    maskPixelCount = Math.multiplyExact(workWidth, workHeight);
                }
                catch (ArithmeticException e) {
                    throw new IOException("Object-removal working dimensions overflow", e);
                }
                Bitmap mask = null;
                Bitmap sourceCopy = null;
                try {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    sourceCopy = Bitmap.createBitmap(workWidth, workHeight, config);
                    Canvas sourceCanvas = new Canvas(sourceCopy);
                    Rect cropRect = new Rect((int)selectedBounds.left, (int)selectedBounds.top, (int)selectedBounds.right, (int)selectedBounds.bottom);
                    float scaledWidth = workWidth;
                    float scaledHeight = workHeight;
                    sourceCanvas.drawBitmap(bitmap, cropRect, new RectF(0.0f, 0.0f, scaledWidth, scaledHeight), drawPaint);
                    mask = Bitmap.createBitmap(workWidth, workHeight, config);
                    Canvas maskCanvas = new Canvas(mask);
                    Paint maskPaint = new Paint(1);
                    maskPaint.setColor(-1);
                    Matrix matrix = new Matrix();
                    // Moves the selection from image coordinates into work-bitmap coordinates:
                    // first shifts the crop origin to 0,0, then scales by the work-to-crop ratio
                    // on each axis.
                    matrix.setTranslate(-selectedBounds.left, -selectedBounds.top);
                    matrix.postScale(scaledWidth / selectedBounds.width(), scaledHeight / selectedBounds.height());
                    Path maskPath = new Path(selection);
                    maskPath.transform(matrix);
                    // The selection is painted opaque white (-1 is 0xFFFFFFFF), which marks the
                    // pixels passed to the refinement as the area to replace.
                    maskCanvas.drawPath(maskPath, maskPaint);
                    int[] maskPixels = new int[maskPixelCount];
                    int[] sourcePixels = new int[maskPixelCount];
                    mask.getPixels(maskPixels, 0, workWidth, 0, 0, workWidth, workHeight);
                    sourceCopy.getPixels(sourcePixels, 0, workWidth, 0, 0, workWidth, workHeight);
                    // The refined result is read back from sourcePixels, so the call is expected
                    // to update that array in place.
                    MMFilterCore.localRefineV3(sourcePixels, maskPixels, workWidth, workHeight);
                    sourceCopy.setPixels(sourcePixels, 0, workWidth, 0, 0, workWidth, workHeight);
                    // The bounds are stored as fractions of the source size so mapSourceRect can
                    // place the smaller work bitmap back over the crop at any destination size.
                    RectF normalizedBounds = new RectF(selectedBounds.left / bitmap.getWidth(), selectedBounds.top / bitmap.getHeight(), selectedBounds.right / bitmap.getWidth(), selectedBounds.bottom / bitmap.getHeight());
                    return new BitmapRegion(sourceCopy, normalizedBounds);
                }
                catch (OutOfMemoryError e) {
                    // sourceCopy is freed only on failure, because on success it is the returned
                    // result. The mask is always freed in finally.
                    if (sourceCopy != null && !sourceCopy.isRecycled()) {
                        sourceCopy.recycle();
                    }
                    throw new IOException("Not enough memory for local object removal", e);
                }
                catch (RuntimeException e) {
                    if (sourceCopy != null && !sourceCopy.isRecycled()) {
                        sourceCopy.recycle();
                    }
                    throw new IOException("Local object removal could not be prepared", e);
                }
                finally {
                    if (mask != null && !mask.isRecycled()) {
                        mask.recycle();
                    }
                }
            }
            // A placeholder so callers always get a bitmap. drawRegion returns early for a brush
            // mask with no strokes, so it is never painted.
            Bitmap emptyResult = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            RectF untouched = new RectF();
            return new BitmapRegion(emptyResult, untouched);
        }
        boolean blur = "blur".equals(effect);
        // softness drives both the blur radius and the mosaic block size.
        double scale = privacyMask.softness;
        if (blur) {
            // The blur works on a copy whose longer side is at most 1024. For example, 4000×3000
            // gets a scale of 0.256 and is blurred at 1024×768. drawRegion later scales it back up
            // with filtering.
            double blurWorkScale = Math.min(1.0, 1024.0 / Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight())));
            int blurWorkWidth = Math.max(1, (int)Math.round((double)bitmap.getWidth() * blurWorkScale));
            int blurWorkHeight = Math.max(1, (int)Math.round((double)bitmap.getHeight() * blurWorkScale));
            Bitmap redoScaled = null;
            try {
                redoScaled = Bitmap.createScaledBitmap(bitmap, blurWorkWidth, blurWorkHeight, true);
                // boxBlur writes pixels, so the working bitmap must be a separate, mutable
                // ARGB_8888 bitmap. Otherwise the caller's bitmap would be blurred.
                if (redoScaled == bitmap || !redoScaled.isMutable() || redoScaled.getConfig() != Bitmap.Config.ARGB_8888) {
                    Bitmap redoResult = redoScaled.copy(Bitmap.Config.ARGB_8888, true);
                    if (redoScaled != bitmap && redoScaled != redoResult) {
                        redoScaled.recycle();
                    }
                    redoScaled = redoResult;
                }
                if (redoScaled == null) {
                    throw new IOException("Unable to prepare blur pixels");
                }
                // For example, 4000×3000 with softness 0.05: 3000 × 0.05 = 150, times 0.256 is
                // 38.4, divided by 1.8 is 21.33, so the radius is 21. The radius is capped at 64
                // and never drops below 1.
                int blurRadius = Math.min(64, (int)Math.round((double)Math.max(3, (int)Math.round((double)Math.min(bitmap.getWidth(), bitmap.getHeight()) * scale)) * blurWorkScale / 1.8));
                PrivacyRenderer.boxBlur(Math.max(1, blurRadius), redoScaled);
                return new BitmapRegion(redoScaled, null);
            }
            catch (OutOfMemoryError e) {
                if (redoScaled != null && redoScaled != bitmap && !redoScaled.isRecycled()) {
                    redoScaled.recycle();
                }
                throw new IOException("Not enough memory to prepare blur pixels", e);
            }
        }
        if (!"mosaic".equals(effect)) throw new IOException("Unsupported privacy effect");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < 1 || height < 1 || !Double.isFinite(scale)) {
            throw new IllegalArgumentException("mosaic dimensions or scale are invalid");
        }
        // softness is clamped to [0.005, 0.25] of the shorter side, with a minimum block of 4. For
        // example, 4000×3000 at 0.02 gives 60-pixel blocks and a 67×50 thumbnail. drawRegion
        // enlarges it without filtering, so each thumbnail pixel becomes a hard-edged block.
        int blockSize = Math.max(4, (int)Math.round((double)Math.min(width, height) * Math.max(0.005, Math.min(0.25, scale))));
        int downscaledWidth = Math.max(1, (int)Math.ceil((double)bitmap.getWidth() / (double)blockSize));
        int downscaledHeight = Math.max(1, (int)Math.ceil((double)bitmap.getHeight() / (double)blockSize));
        try {
            Bitmap mosaic = Bitmap.createScaledBitmap(bitmap, downscaledWidth, downscaledHeight, true);
            // createScaledBitmap can return the input itself. A copy keeps the returned bitmap
            // separate, because the caller recycles it after drawing.
            if (mosaic == bitmap) {
                mosaic = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            if (mosaic == null) {
                throw new IOException("Unable to prepare mosaic pixels");
            }
            return new BitmapRegion(mosaic, null);
        }
        catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to prepare privacy pixels", e);
        }
    }

    /**
     * The clip path is built in the same destination bounds as the effect bitmap, so both line up.
     * The strength setting only applies on the clipped paths; the redoStack path draws at full
     * opacity through the shared paint.
     */
    public static void drawRegion(Canvas canvas, BitmapRegion sourceRegion, RectF bounds, PrivacyMask privacyMask) {
        if (!privacyMask.redoStack.isEmpty()) {
            canvas.drawBitmap(sourceRegion.bitmap, null, bounds, drawPaint);
            return;
        }
        String shape = privacyMask.shape;
        if ("brush".equals(shape) && privacyMask.strokes.isEmpty()) {
            return;
        }
        Paint regionPaint = new Paint(4);
        // Filtering is on only for blur, so the upscaled mosaic keeps hard block edges while the
        // blur stays smooth.
        regionPaint.setFilterBitmap("blur".equals(privacyMask.effect));
        // strength is taken as a 0–1 opacity. For example, 0.5 gives 127.5, which rounds to 128.
        regionPaint.setAlpha((int)Math.round(255.0 * privacyMask.strength));
        if ("brush".equals(shape)) {
            // save and restoreToCount keep the clip from affecting later regions drawn on the same
            // canvas.
            int checkpoint = canvas.save();
            canvas.clipPath(PrivacyRenderer.buildBrushPath(bounds, privacyMask));
            canvas.drawBitmap(sourceRegion.bitmap, null, PrivacyRenderer.mapSourceRect(bounds, sourceRegion), regionPaint);
            canvas.restoreToCount(checkpoint);
            return;
        }
        int checkpoint = canvas.save();
        canvas.clipPath(PrivacyRenderer.buildRectPath(bounds, privacyMask));
        canvas.drawBitmap(sourceRegion.bitmap, null, PrivacyRenderer.mapSourceRect(bounds, sourceRegion), regionPaint);
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Without stored bounds the effect covers the whole destination. Otherwise each stored edge is
     * passed to CoordMapper together with the destination's origin and bounds, which yields a
     * sub-rectangle for a cropped effect such as object removal.
     */
    public static RectF mapSourceRect(RectF bounds, BitmapRegion sourceRegion) {
        RectF sourceBounds = sourceRegion.bounds;
        if (sourceBounds == null || sourceBounds.isEmpty()) {
            return bounds;
        }
        return new RectF(CoordMapper.mapX(sourceBounds.left, bounds.left, bounds), CoordMapper.mapY(sourceBounds.top, bounds.top, bounds), CoordMapper.mapX(sourceBounds.right, bounds.left, bounds), CoordMapper.mapY(sourceBounds.bottom, bounds.top, bounds));
    }

    /**
     * A brush mask yields open polylines along the stroke centerlines, not widened. Any other
     * shape yields a rectangle whose x, y, width and height are fractions of bounds. For example,
     * bounds of 1000×500 with 0.1, 0.2, 0.3, 0.4 give 100,100 to 400,300. Rotation is in degrees
     * around the rectangle's center.
     */
    public static Path buildRectPath(RectF bounds, PrivacyMask privacyMask) {
        Path path = new Path();
        if ("brush".equals(privacyMask.shape)) {
            for (List<ClampedPair> stroke : (List<List<ClampedPair>>) privacyMask.strokes) {
                PrivacyRenderer.addPointsToPath(path, bounds, stroke);
            }
        } else {
            float left = bounds.left + (float)((double)bounds.width() * privacyMask.x);
            float top = bounds.top + (float)((double)bounds.height() * privacyMask.y);
            float right = left + (float)((double)bounds.width() * privacyMask.width);
            float bottom = top + (float)((double)bounds.height() * privacyMask.height);
            RectF rect = new RectF(left, top, right, bottom);
            path.addRect(rect, Path.Direction.CW);
            double rotation = privacyMask.rotation;
            // Near-zero angles skip the transform, so unrotated rectangles keep exact edges.
            if (Math.abs(rotation) > 0.0001) {
                Matrix matrix = new Matrix();
                matrix.setRotate((float)rotation, rect.centerX(), rect.centerY());
                path.transform(matrix);
            }
        }
        return path;
    }

    public static Path buildBrushPath(RectF bounds, PrivacyMask privacyMask) {
        float radius;
        Path accumulated = new Path();
        // The brush width is a fraction of the shorter side. For example, 0.02 on a 3000-pixel
        // side gives a 60-pixel stroke.
        float diameter = (float)(privacyMask.brushWidth * (double)Math.min(bounds.width(), bounds.height()));
        Paint strokePaint = new Paint(1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(diameter);
        for (List<ClampedPair> stroke : (List<List<ClampedPair>>) privacyMask.strokes) {
            if (stroke == null || stroke.isEmpty()) {
                continue;
            }
            // getFillPath gives nothing useful for a single point, so a lone tap becomes a circle
            // of the brush diameter.
            if (stroke.size() == 1) {
                ClampedPair point = stroke.get(0);
                float x = CoordMapper.mapX((float)point.offsetX, bounds.left, bounds);
                float y = CoordMapper.mapY((float)point.offsetY, bounds.top, bounds);
                radius = diameter * 0.5f;
                accumulated.addCircle(x, y, radius, Path.Direction.CW);
                continue;
            }
            // Turn the stroke's centerline into its filled outline.
            Path centerline = new Path();
            PrivacyRenderer.addPointsToPath(centerline, bounds, stroke);
            Path outline = new Path();
            strokePaint.getFillPath(centerline, outline);
            accumulated.addPath(outline);
        }
        return accumulated;
    }

    /**
     * Points are mapped through CoordMapper against bounds. A single point becomes a small dot
     * whose radius is the larger of 1 and 0.2% of the shorter side, for example 6 on a 3000-pixel
     * side. Longer lists form one open polyline.
     */
    public static void addPointsToPath(Path path, RectF bounds, List<ClampedPair> points) {
        float x;
        int index;
        if (points == null || points.isEmpty()) {
            return;
        }
        if (points.size() == 1) {
            ClampedPair point = points.get(0);
            float dotRadius = Math.max(1.0f, Math.min(bounds.width(), bounds.height()) * 0.002f);
            x = CoordMapper.mapX((float)point.offsetX, bounds.left, bounds);
            float y = CoordMapper.mapY((float)point.offsetY, bounds.top, bounds);
            path.addCircle(x, y, dotRadius, Path.Direction.CW);
            return;
        }
        for (index = 0; index < points.size(); ++index) {
            ClampedPair point = points.get(index);
            x = CoordMapper.mapX((float)point.offsetX, bounds.left, bounds);
            float y = CoordMapper.mapY((float)point.offsetY, bounds.top, bounds);
            if (index == 0) {
                path.moveTo(x, y);
                continue;
            }
            path.lineTo(x, y);
        }
    }

    // Three passes of a separable box blur, first horizontal then vertical.
    public static void boxBlur(int radius, Bitmap bitmap) {
        int[] current;
        int blurWidth = bitmap.getWidth();
        int blurHeight = bitmap.getHeight();
        // original holds each pass's input, horizontal holds the row-blurred intermediate and
        // current holds the output. The arrays swap after each pass.
        int[] original = new int[blurWidth * blurHeight];
        int[] horizontal = new int[blurWidth * blurHeight];
        current = new int[blurWidth * blurHeight];
        bitmap.getPixels(original, 0, blurWidth, 0, 0, blurWidth, blurHeight);
        for (int pass = 0; pass < 3; ++pass) {
            int x;
            int y;
            // Every average divides by the full window size. Indices past an edge are clamped, so
            // border pixels repeat. For example, radius 2 averages 5 pixels.
            int divisor = radius * 2 + 1;
            for (y = 0; y < blurHeight; ++y) {
                int rowOffset = y * blurWidth;
                int sumAlpha = 0;
                int sumRed = 0;
                int sumGreen = 0;
                int sumBlue = 0;
                // Primes the window for x = 0, covering −radius..radius. Negative offsets all read
                // the first pixel of the row.
                for (int dx = -radius; dx <= radius; ++dx) {
                    int pixel = original[PrivacyRenderer.clampIndex(dx, blurWidth) + rowOffset];
                    sumAlpha += pixel >>> 24;
                    sumRed += pixel >>> 16 & 0xFF;
                    sumGreen += pixel >>> 8 & 0xFF;
                    sumBlue += pixel & 0xFF;
                }
                for (x = 0; x < blurWidth; ++x) {
                    // Integer division truncates each channel. Channels are unpacked with >>> so
                    // alpha stays unsigned.
                    horizontal[rowOffset + x] = sumAlpha / divisor << 24 | sumRed / divisor << 16 | sumGreen / divisor << 8 | sumBlue / divisor;
                    // Sliding step: after writing x, the pixel at x − radius leaves and x + radius
                    // + 1 enters, giving the sum for x + 1 without re-adding the whole window.
                    int removed = original[PrivacyRenderer.clampIndex(x - radius, blurWidth) + rowOffset];
                    int added = original[PrivacyRenderer.clampIndex(x + radius + 1, blurWidth) + rowOffset];
                    sumAlpha += (added >>> 24) - (removed >>> 24);
                    sumRed += (added >>> 16 & 0xFF) - (removed >>> 16 & 0xFF);
                    sumGreen += (added >>> 8 & 0xFF) - (removed >>> 8 & 0xFF);
                    sumBlue += (added & 0xFF) - (removed & 0xFF);
                }
            }
            for (x = 0; x < blurWidth; ++x) {
                int sumAlpha = 0;
                int sumRed = 0;
                int sumGreen = 0;
                int sumBlue = 0;
                for (int dy = -radius; dy <= radius; ++dy) {
                    int pixel = horizontal[x + PrivacyRenderer.clampIndex(dy, blurHeight) * blurWidth];
                    sumAlpha += pixel >>> 24;
                    sumRed += pixel >>> 16 & 0xFF;
                    sumGreen += pixel >>> 8 & 0xFF;
                    sumBlue += pixel & 0xFF;
                }
                for (y = 0; y < blurHeight; ++y) {
                    current[x + y * blurWidth] = sumAlpha / divisor << 24 | sumRed / divisor << 16 | sumGreen / divisor << 8 | sumBlue / divisor;
                    int removed = horizontal[x + PrivacyRenderer.clampIndex(y - radius, blurHeight) * blurWidth];
                    int added = horizontal[x + PrivacyRenderer.clampIndex(y + radius + 1, blurHeight) * blurWidth];
                    sumAlpha += (added >>> 24) - (removed >>> 24);
                    sumRed += (added >>> 16 & 0xFF) - (removed >>> 16 & 0xFF);
                    sumGreen += (added >>> 8 & 0xFF) - (removed >>> 8 & 0xFF);
                    sumBlue += (added & 0xFF) - (removed & 0xFF);
                }
            }
            // The swap lets the next pass read this pass's output. After the third pass the final
            // result is in original.
            int[] temporary = original;
            original = current;
            current = temporary;
        }
        bitmap.setPixels(original, 0, blurWidth, 0, 0, blurWidth, blurHeight);
    }

    /**
     * Clamps to 0..length−1, so callers never index outside the row or column.
     */
    public static int clampIndex(int value, int length) {
        return Math.max(0, Math.min(length - 1, value));
    }

    /**
     * The orientation matrix comes from BoundsMath for the rotation and size. A null result or
     * out-of-memory error becomes an IOException.
     */
    public static Bitmap orientBitmap(int rotation, Bitmap bitmap) throws IOException {
        requireValidBitmap(bitmap);
        float[] values = BoundsMath.orientationValues(bitmap.getWidth(), bitmap.getHeight(), rotation);
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        try {
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (oriented == null) {
                throw new IOException("Unable to orient privacy source");
            }
            return oriented;
        }
        catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to orient privacy source", e);
        }
    }

    /**
     * Either the caller's flag or a thread interrupt cancels. isInterrupted leaves the interrupt
     * status set. The fixed message EXPORT_CANCELLED is the marker for cancellation.
     */
    public static void throwIfCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }

    /**
     * Effects other than localInpaint and blur are labeled as mosaic. For example, a blur
     * rectangle followed by a mosaic brush gives
     * android-canvas/privacy-regions-v1[blur-box-v1+rectangle-mask-v1,mosaic-nearest-v1+brush-mask-v1].
     */
    public static String describeRegions(List<Region2> regions) {
        StringBuilder builder = new StringBuilder("android-canvas/privacy-regions-v1[");
        for (int index = 0; index < regions.size(); ++index) {
            if (index > 0) {
                builder.append(',');
            }
            PrivacyMask shape = regions.get(index).regionShape;
            String pipeline = "localInpaint".equals(shape.effect) ? "local-refine-v3" : ("blur".equals(shape.effect) ? "blur-box-v1" : "mosaic-nearest-v1");
            String geometry = "brush".equals(shape.shape) ? "brush-mask-v1" : "rectangle-mask-v1";
            builder.append(pipeline).append('+').append(geometry);
        }
        return builder.append(']').toString();
    }

    public static void recycleResults(ArrayList<BitmapRegion> results) {
        if (results == null) {
            return;
        }
        for (BitmapRegion result : results) {
            Bitmap bitmap;
            // Null entries, null bitmaps and already recycled bitmaps are skipped, so calling this
            // twice on the same list is harmless.
            if (result == null || (bitmap = result.bitmap) == null || bitmap.isRecycled()) continue;
            bitmap.recycle();
        }
    }

    public static void requireValidBitmap(Bitmap bitmap) throws IOException {
        // A null, recycled or zero-sized bitmap is reported as an IOException, matching the other
        // failure paths.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            throw new IOException("Privacy source bitmap is invalid");
        }
    }
}
