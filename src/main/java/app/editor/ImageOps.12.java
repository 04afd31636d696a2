package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import support.MessageBuilder;
import util.CoordinateMapper;

public abstract class ImageOps {
    /**
     * Four vertices of x, y in clip space -1..1 followed by u, v in 0..1, i.e. 16 bytes per
     * vertex. Their order forms two triangles when drawn as a strip.
     */
    public static final float[] quadVertices = {
            -1.0f, -1.0f, 0.0f, 0.0f,
             1.0f, -1.0f, 1.0f, 0.0f,
            -1.0f,  1.0f, 0.0f, 1.0f,
             1.0f,  1.0f, 1.0f, 1.0f
    };

    public static ExportResult exportEnhancement(
            Context context,
            File source,
            String expectedSourceHash,
            EnhancementChain chain,
            boolean removeMetadata,
            AtomicBoolean cancelled
    ) throws IOException {
        if (source == null) {
            throw new NullPointerException("context/source");
        }
        EditorSource editorSource = EditorSource.createPhoto(context, source.getAbsolutePath(), null, null);
        // The file must still hash to the value the project recorded. A null expectation also
        // fails here, before any decoding.
        if (!editorSource.hash.equals(expectedSourceHash)) {
            throw new IOException("Enhancement project source hash no longer matches");
        }

        Bitmap source0 = null;
        Bitmap oriented = null;
        Bitmap processed = null;
        try {
            throwIfCancelled(cancelled);
            source0 = editorSource.decodeFullSize(context);
            oriented = orientBitmap(editorSource.rotation, source0);
            // Orientation may return the same bitmap. Only a separate decoded copy is recycled and
            // nulled so finally skips it.
            if (oriented != source0) {
                source0.recycle();
                source0 = null;
            }
            processed = applyLayerEffects(oriented, chain, cancelled);
            throwIfCancelled(cancelled);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!processed.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                throw new IOException("JPEG encoder rejected the enhancement output");
            }
            byte[] result = output.toByteArray();
            boolean removed = false;
            if (removeMetadata) {
                result = embedMetadata(context, source, result, "jpeg", processed.getWidth(), processed.getHeight());
                removed = hasKnownMarker(source);
            }

            // Decoding the encoded bytes back confirms they are a readable image of the processed
            // size before they are returned.
            Bitmap verification = BitmapFactory.decodeByteArray(result, 0, result.length);
            if (verification == null || verification.getWidth() != processed.getWidth()
                    || verification.getHeight() != processed.getHeight()) {
                if (verification != null) {
                    verification.recycle();
                }
                throw new IOException("Enhancement output verification failed");
            }
            verification.recycle();

            EnhancementStep perspective = chain.findStep("perspective");
            // The processor tag records whether an enabled perspective step with a quad took part
            // in this export.
            boolean perspectiveUsesAndroidFallback = perspective != null
                    && perspective.enabled
                    && perspective.perspectiveQuad() != null;
            String processor = perspectiveUsesAndroidFallback
                    ? "android-gles2/mm-image-studio-enhancement-v2+android-matrix-setPolyToPoly-4point-v1"
                    : "android-gles2/mm-image-studio-enhancement-v2";
            return new ExportResult(result, "jpeg", "image/jpeg", "jpg",
                    processed.getWidth(), processed.getHeight(), false, removed,
                    "sRGB", processor);
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to export the enhancement", error);
        } finally {
            if (processed != null && !processed.isRecycled()) {
                processed.recycle();
            }
            if (oriented != null && !oriented.isRecycled()) {
                oriented.recycle();
            }
            if (source0 != null && !source0.isRecycled()) {
                source0.recycle();
            }
        }
    }

    public static ExportResult exportCutout(
            Context context,
            File source,
            String expectedSourceHash,
            File background,
            String expectedBackgroundHash,
            BackgroundConfig config,
            AtomicBoolean cancelled
    ) throws IOException {
        if (source == null) {
            throw new NullPointerException("context/source");
        }
        EditorSource photo = EditorSource.createPhoto(context, source.getAbsolutePath(), null, null);
        // expectedSourceHash must not be null here.
        if (!expectedSourceHash.equals(photo.hash)) {
            throw new IOException("Cutout project source hash no longer matches");
        }

        Bitmap source0 = null;
        Bitmap oriented = null;
        Bitmap backgroundSource = null;
        Bitmap backgroundBitmap = null;
        Bitmap rendered = null;
        try {
            VisionEngine engine = new VisionEngine(context, 0);
            ExportResult exportResult;
            try {
                throwIfCancelledSignal(cancelled);
                source0 = photo.decodeFullSize(context);
                oriented = PrivacyRenderer.orientBitmap(photo.rotation, source0);
                // orientBitmap may return its input. The decoded copy is recycled only when
                // distinct, and nulled so finally does not touch it again.
                if (oriented != source0) {
                    source0.recycle();
                    source0 = null;
                }

                PersonMask mask = engine.segmentPerson(oriented);
                // No detected subject aborts with the code string PERSON_NOT_DETECTED before any
                // background is decoded.
                if (!mask.hasSubject) {
                    throw new IOException("PERSON_NOT_DETECTED");
                }
                if (background != null) {
                    EditorSource backgroundPhoto = EditorSource.createPhoto(
                            context, background.getAbsolutePath(), null, config.backgroundAssetId);
                    // Once a background file is given, its expected hash must be non-null and
                    // equal to the file's current hash.
                    if (expectedBackgroundHash == null
                            || !expectedBackgroundHash.equals(backgroundPhoto.hash)) {
                        throw new IOException("Cutout background hash no longer matches");
                    }
                    backgroundSource = backgroundPhoto.decodeFullSize(context);
                    backgroundBitmap = PrivacyRenderer.orientBitmap(
                            backgroundPhoto.rotation, backgroundSource);
                    if (backgroundBitmap != backgroundSource) {
                        backgroundSource.recycle();
                        backgroundSource = null;
                    }
                }
                rendered = renderPersonCutout(oriented, mask, backgroundBitmap, config, false, cancelled);
                throwIfCancelledSignal(cancelled);

                boolean transparent = "transparent".equals(config.backgroundKind);
                // A transparent background always forces PNG, whatever outputFormat says. PNG gets
                // quality 100 (ignored by the lossless encoder) and JPEG gets 92.
                Bitmap.CompressFormat compressFormat = transparent || "png".equals(config.outputFormat)
                        ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG;
                String outputFormat = compressFormat == Bitmap.CompressFormat.PNG ? "png" : "jpeg";
                String mime = compressFormat == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg";
                String extension = compressFormat == Bitmap.CompressFormat.PNG ? "png" : "jpg";
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!rendered.compress(compressFormat,
                        compressFormat == Bitmap.CompressFormat.PNG ? 100 : 92, output)) {
                    throw new IOException("Cutout encoder rejected the output");
                }
                byte[] bytes = output.toByteArray();
                Bitmap verification = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The encoded image must decode back to the oriented source's exact size.
                // Rendering must therefore preserve the photo geometry.
                if (verification == null
                        || verification.getWidth() != oriented.getWidth()
                        || verification.getHeight() != oriented.getHeight()) {
                    if (verification != null) {
                        verification.recycle();
                    }
                    throw new IOException("Cutout output geometry verification failed");
                }
                if (verification.isRecycled()) {
                    throw new IllegalArgumentException("bitmap is invalid");
                }
                int minAlpha = 255;
                int maxAlpha = 0;
                long transparentPixels = 0;
                // Pixels are read one row at a time into a single-row buffer rather than copying
                // the whole image.
                int[] pixels = new int[verification.getWidth()];
                for (int y = 0; y < verification.getHeight(); y++) {
                    verification.getPixels(pixels, 0, verification.getWidth(),
                            0, y, verification.getWidth(), 1);
                    for (int pixel : pixels) {
                        int alpha = pixel >>> 24;
                        minAlpha = Math.min(minAlpha, alpha);
                        maxAlpha = Math.max(maxAlpha, alpha);
                        if (alpha == 0) {
                            transparentPixels++;
                        }
                    }
                }
                verification.recycle();
                // A transparent export must contain at least one fully clear pixel and some pixel
                // of alpha 128 or more. Otherwise the person alpha was lost.
                if (transparent && (transparentPixels == 0 || maxAlpha < 128)) {
                    throw new IOException("Transparent PNG did not retain person alpha");
                }
                // An opaque export must have alpha 255 on every pixel.
                if (!transparent && minAlpha < 255) {
                    throw new IOException("Opaque cutout background retained unexpected alpha");
                }
                exportResult = new ExportResult(bytes, outputFormat, mime, extension,
                        oriented.getWidth(), oriented.getHeight(), transparent, false, "sRGB",
                        "android-canvas/mnn-person-probability-alpha8-v1/" + config.backgroundKind);
            } catch (Throwable primary) {
                try {
                    engine.close();
                } catch (Throwable secondary) {
                    primary.addSuppressed(secondary);
                }
                throw primary;
            }
            // Success path closes the engine exactly once; failures close it in the catch above.
            engine.close();
            return exportResult;
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to export full-resolution cutout", error);
        } finally {
            if (rendered != null && !rendered.isRecycled()) {
                rendered.recycle();
            }
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }
            if (backgroundSource != null && !backgroundSource.isRecycled()) {
                backgroundSource.recycle();
            }
            if (oriented != null && !oriented.isRecycled()) {
                oriented.recycle();
            }
            if (source0 != null && !source0.isRecycled()) {
                source0.recycle();
            }
        }
    }

    public static ProjectStore getOutputBatch(File root) {
        return new ProjectStore(new File(root, "Projects/OutputBatch"), 7);
    }

    public static Bitmap exportCutoutAlpha(
            Bitmap source,
            PersonMask mask,
            Bitmap background,
            BackgroundConfig config,
            AtomicBoolean cancelled
    ) throws IOException {
        return renderPersonCutout(source, mask, background, config, true, cancelled);
    }

    public static Bitmap exportSubjectLayer(
            Bitmap source,
            PersonMask mask,
            AtomicBoolean cancelled
    ) throws IOException {
        requireValidCutoutSource(source);
        if (mask == null) {
            throw new NullPointerException("mask");
        }
        // A mask whose maximum is 0 has no foreground, so nothing is allocated.
        if (mask.maxValue == 0) {
            throw new IOException("FOREGROUND_NOT_DETECTED");
        }
        throwIfCancelledSignal(cancelled);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            result.setHasAlpha(true);
            // The layer starts fully transparent, so any pixel not written by the resample stays
            // clear.
            result.eraseColor(0);
            resampleBitmap(source, result, mask, true, cancelled);
            throwIfCancelledSignal(cancelled);
            return result;
        } catch (OutOfMemoryError error) {
            // On failure the partly built layer is recycled. On success the caller owns the
            // returned bitmap.
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            throw new IOException("Not enough memory to render the subject layer", error);
        } catch (IOException | RuntimeException error) {
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            throw error;
        }
    }

    public static Bitmap featherAlpha(Bitmap source, double radius) {
        if (radius <= 0) {
            // Returns the caller's own bitmap untouched, so a caller must not recycle both the
            // argument and the result.
            return source;
        }
        int limit = 1024;
        // Work happens at most 1024 px on the longest side. For example 4000x3000 gives scale
        // 0.256 and a 1024x768 working copy, while smaller images keep scale 1.
        float scale = Math.min(1.0f, limit / (float) Math.max(source.getWidth(), source.getHeight()));
        int width = CoordinateMapper.scaledSize(source.getWidth(), scale, 1);
        int height = CoordinateMapper.scaledSize(source.getHeight(), scale, 1);
        Bitmap working = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        int[] scratch = new int[pixels.length];
        working.getPixels(pixels, 0, width, 0, 0, width, height);
        // Premultiply RGB by alpha before blurring.
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            // The unsigned shift yields alpha as 0..255 without sign extension.
            int alpha = pixel >>> 24;
            pixels[index] = (alpha << 24)
                    | (((pixel >> 16) & 0xff) * alpha / 255) << 16
                    | (((pixel >> 8) & 0xff) * alpha / 255) << 8
                    | ((pixel & 0xff) * alpha / 255);
        }
        // The radius is scaled into working pixels and kept at least 1. For example radius 10 at
        // scale 0.256 rounds 2.56 to 3.
        int boxRadius = Math.max(1, (int) Math.round(scale * radius));
        // Three horizontal-then-vertical box passes approximate a Gaussian blur. Each pass leaves
        // its result back in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlurPixels(pixels, scratch, width, height, boxRadius, true);
            boxBlurPixels(scratch, pixels, width, height, boxRadius, false);
        }
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            int alpha = pixel >>> 24;
            // Fully transparent pixels become 0 to avoid dividing by zero. The min(255) below
            // clamps rounding overshoot from un-premultiplying.
            if (alpha == 0) {
                pixels[index] = 0;
                continue;
            }
            pixels[index] = (alpha << 24)
                    | (Math.min(255, ((pixel >> 16) & 0xff) * 255 / alpha)) << 16
                    | (Math.min(255, ((pixel >> 8) & 0xff) * 255 / alpha)) << 8
                    | Math.min(255, (pixel & 0xff) * 255 / alpha);
        }
        Bitmap premultiplied = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        premultiplied.setPixels(pixels, 0, width, 0, 0, width, height);

        Bitmap result = Bitmap.createScaledBitmap(
                premultiplied, source.getWidth(), source.getHeight(), true);
        // createScaledBitmap can hand back its input when the size is unchanged, so the
        // intermediate is recycled only when a new bitmap was made.
        if (premultiplied != result) {
            premultiplied.recycle();
        }
        // With scale 1.0 the working copy can be the caller's bitmap itself, so it is recycled
        // only when it is a separate copy.
        if (working != source) {
            working.recycle();
        }
        return result;
    }

    /** Half width and half height of the axis-aligned box around a rectangle rotated by the given degrees. */
    public static double[] rotatedHalfExtents(double width, double height, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // For example a 100x50 rect at 90 degrees gives half extents (25, 50). At 45 degrees both
        // are about 53.03.
        return new double[]{(height * sin + width * cos) * 0.5, (height * cos + width * sin) * 0.5};
    }

    public static void drawImageIcon(Canvas canvas, Paint paint,
            float left, float top, float right, float bottom) {
        // Size comes from the width only. Insets are 5% horizontally and 8% vertically.
        float size = right - left;
        RectF frame = new RectF(left + size * 0.05f, top + size * 0.08f,
                right - size * 0.05f, bottom - size * 0.08f);
        canvas.drawRoundRect(frame, size * 0.08f, size * 0.08f, paint);
        RectF photo = new RectF(left + size * 0.22f, top + size * 0.22f,
                right - size * 0.22f, bottom - size * 0.22f);
        canvas.drawRect(photo, paint);
        // Two lines from the bottom corners meet at the centre, forming a peak inside the photo
        // frame.
        canvas.drawLine(photo.left, photo.bottom, photo.centerX(), photo.centerY(), paint);
        canvas.drawLine(photo.centerX(), photo.centerY(), photo.right, photo.bottom, paint);
    }

    public static void drawDropShape(Canvas canvas, Paint paint,
            float left, float top, float right, float bottom) {
        float center = (left + right) * 0.5f;
        float width = right - left;
        Path path = new Path();
        path.moveTo(center, top);
        path.cubicTo(right - width * 0.02f, top + width * 0.42f,
                right - width * 0.08f, bottom, center, bottom);
        path.cubicTo(left + width * 0.08f, bottom,
                left + width * 0.02f, top + width * 0.42f, center, top);
        path.close();
        canvas.drawPath(path, paint);
        int save = canvas.save();
        // The lower-half fill is clipped to the drop outline. restoreToCount removes the clip
        // again.
        canvas.clipPath(path);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, (top + bottom) * 0.5f, right, bottom, paint);
        // The paint is left in STROKE style whatever style it had on entry.
        paint.setStyle(Paint.Style.STROKE);
        canvas.restoreToCount(save);
    }

    public static void drawGridIcon(Canvas canvas, Paint paint,
            float left, float top, float right, boolean fill) {
        float size = right - left;
        float gap = size * 0.08f;
        // Three cells and two gaps fill the width. For example size 100 gives gap 8 and cell 28.
        float cell = (size - gap * 2f) / 3f;
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float x = left + column * (cell + gap);
                float y = top + row * (cell + gap);
                canvas.drawRoundRect(new RectF(x, y, x + cell, y + cell),
                        cell * 0.12f, cell * 0.12f, paint);
            }
        }
        // The paint is always left in STROKE style on return, even if it arrived as FILL.
        paint.setStyle(Paint.Style.STROKE);
    }

    public static RotatedRect transformRect(
            PrivacyMask mask,
            double offsetX,
            double offsetY,
            double imageWidth,
            double imageHeight) {
        // mask fields are fractions of the image size. For example x 0.1, width 0.2 on a 1000 px
        // image gives centre 200 + offsetX and width 200.
        validateCanvasState(mask, imageWidth, imageHeight);
        return new RotatedRect(
                (mask.width * 0.5 + mask.x) * imageWidth + offsetX,
                (0.5 * mask.height + mask.y) * imageHeight + offsetY,
                mask.width * imageWidth,
                mask.height * imageHeight,
                mask.rotation,
                0
        );
    }

    public static Point2D handlePoint(RotatedRect rect, int mode) {
        int interaction = MessageBuilder.ordinalOf(mode);
        double localX;
        double localY;
        double halfWidth = rect.width * 0.5;
        double halfHeight = rect.height * 0.5;
        // Local offsets are relative to the rect centre before rotation. interaction 6 is the
        // midpoint of the right edge rather than a corner.
        if (interaction == 2) {
            localX = -halfWidth;
            localY = -halfHeight;
        } else if (interaction == 3 || interaction == 4) {
            localX = halfWidth;
            localY = -halfHeight;
        } else if (interaction == 5) {
            localX = -halfWidth;
            localY = halfHeight;
        } else if (interaction == 6) {
            localX = halfWidth;
            localY = 0.0;
        } else if (interaction == 11) {
            localX = halfWidth;
            localY = halfHeight;
        } else {
            // The message names the raw mode, with "null" for values outside 1..12.
            String modeName;
            switch (mode) {
                case 1:
                    modeName = "NONE";
                    break;
                case 2:
                    modeName = "MOVE";
                    break;
                case 3:
                    modeName = "DELETE";
                    break;
                case 4:
                    modeName = "EDIT";
                    break;
                case 5:
                    modeName = "MOVE_UP";
                    break;
                case 6:
                    modeName = "DUPLICATE";
                    break;
                case 7:
                    modeName = "WIDTH_RESIZE";
                    break;
                case 8:
                    modeName = "STRETCH_TOP";
                    break;
                case 9:
                    modeName = "STRETCH_BOTTOM";
                    break;
                case 10:
                    modeName = "STRETCH_LEFT";
                    break;
                case 11:
                    modeName = "STRETCH_RIGHT";
                    break;
                case 12:
                    modeName = "ROTATE_SCALE";
                    break;
                default:
                    modeName = "null";
                    break;
            }
            throw new IllegalArgumentException("Mode has no handle: ".concat(modeName));
        }
        return toWorldPoint(rect, localX, localY);
    }
}
