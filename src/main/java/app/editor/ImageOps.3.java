package app.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;

import app.compat.ui.ApiHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public abstract class ImageOps {
    /**
     * Four interleaved vertices of x, y, u, v (stride of 4 floats): clip-space corners in -1..1
     * paired with texture coordinates in 0..1. They are ordered bottom-left, bottom-right,
     * top-left, top-right, which covers the quad when drawn as a triangle strip.
     */
    public static final float[] quadVertices = {-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, -1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};

    public static final String[][] presetTable;
    public static final String[] shapeNames = {"shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle", "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right", "shape.pentagon", "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};

    public static FaceResults.EffectSettings assetToMap(SourceImage asset) {
        FaceResults.EffectSettings object = new FaceResults.EffectSettings();
        object.putString("id", asset.sourceId);
        object.putString("path", asset.sourcePath);
        object.putString("sha256", asset.sha256);
        object.putNumber("pixelWidth", asset.width);
        object.putNumber("pixelHeight", asset.height);
        // The asset's note is stored under the originalFileName key.
        object.putString("originalFileName", asset.note);
        return object;
    }

    /**
     * A null copy or an OutOfMemoryError is turned into an IOException with a message. That
     * exception then leaves through rethrowUnchecked.
     */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        try {
            Bitmap copy;
            try {
                copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (copy == null) {
                    throw new IOException("Unable to copy enhancement source");
                }
            } catch (OutOfMemoryError e) {
                throw new IOException("Not enough memory to copy enhancement source", e);
            }
            return copy;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static void drawCrosshair2(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
        // Each arm end gets a two-line arrowhead of size 0.28*radius. For example, radius 50 gives
        // heads 14 pixels long.
        float corner = radius * 0.28f;
        canvas.drawLine(cx - radius, cy, (cx - radius) + corner, cy - corner, paint);
        canvas.drawLine(cx - radius, cy, (cx - radius) + corner, cy + corner, paint);
        canvas.drawLine(cx + radius, cy, (cx + radius) - corner, cy - corner, paint);
        canvas.drawLine(cx + radius, cy, (cx + radius) - corner, cy + corner, paint);
        canvas.drawLine(cx, cy - radius, cx - corner, (cy - radius) + corner, paint);
        canvas.drawLine(cx, cy - radius, cx + corner, (cy - radius) + corner, paint);
        canvas.drawLine(cx, cy + radius, cx - corner, (cy + radius) - corner, paint);
        canvas.drawLine(cx, cy + radius, cx + corner, (cy + radius) - corner, paint);
    }

    public static void drawPlusIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float cx = left + ((right - left) * 0.43f);
        float cy = top + ((bottom - top) * 0.55f);
        float armLength = (right - left) * 0.34f;
        canvas.drawLine(cx, cy - armLength, cx, cy + armLength, paint);
        canvas.drawLine(cx - armLength, cy, cx + armLength, cy, paint);
        // A second, smaller plus near the top-right corner, with arms 0.38 of the main arm length.
        float smallCx = right - ((right - left) * 0.14f);
        float smallCy = top + ((bottom - top) * 0.22f);
        float smallArm = armLength * 0.38f;
        canvas.drawLine(smallCx, smallCy - smallArm, smallCx, smallCy + smallArm, paint);
        canvas.drawLine(smallCx - smallArm, smallCy, smallCx + smallArm, smallCy, paint);
    }

    // Copies the original EXIF attributes onto the image file, resetting the orientation and
    // recording the new pixel size. On a failed write the original bytes are put back.
    public static void writeExifToFile(InputStream originalInputStream, File imageFile, int targetWidth, int targetHeight) throws IOException {
        deleteButton.ExifData originalExif = new deleteButton.ExifData(originalInputStream);
        deleteButton.ExifData targetExif = new deleteButton.ExifData(imageFile.getAbsolutePath());

        // Only attributes present in the original are copied. Orientation and pixel size are
        // overwritten afterwards because the pixels were already rotated and resized.
        String[] exifAttributes = exifTagNames;
        for (String attributeName : exifAttributes) {
            String attributeValue = originalExif.getAttribute(attributeName);
            if (attributeValue != null) {
                targetExif.setAttribute(attributeName, attributeValue);
            }
        }

        targetExif.setAttribute("Orientation", Integer.toString(1));
        targetExif.setAttribute("PixelXDimension", Integer.toString(targetWidth));
        targetExif.setAttribute("PixelYDimension", Integer.toString(targetHeight));

        // Only these three format codes have a writer below; any other type is rejected before the
        // file is touched.
        if (targetExif.mimeType != 4 && targetExif.mimeType != 13 && targetExif.mimeType != 14) {
            throw new IOException("ExifInterface only supports saving attributes for JPEG, PNG, and WebP formats.");
        }
        if (targetExif.fileDescriptor == null && targetExif.file == null) {
            throw new IOException("ExifInterface does not support saving attributes for the current input.");
        }
        if (targetExif.hasThumbnailOffsets && targetExif.hasThumbnailLengths && !targetExif.thumbnailStripsContiguous) {
            throw new IOException("ExifInterface does not support saving attributes when the image file has non-consecutive thumbnail strips");
        }

        if (targetExif.orientation == 6 || targetExif.orientation == 7) {
            targetExif.thumbnailBytes = targetExif.getThumbnailBytes();
        } else {
            targetExif.thumbnailBytes = null;
        }

        // The target file is copied to a temp file before any EXIF rewrite. The write then streams
        // from that copy back into the target, which is why a failed write can restore the
        // original bytes.
        FileInputStream tempInputStream = null;
        FileOutputStream tempOutputStream = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", "tmp");
            if (targetExif.file != null) {
                tempInputStream = new FileInputStream(targetExif.file);
            } else {
                // The descriptor may already have been read or written, so it is rewound before
                // every copy or rewrite through it.
                Os.lseek(targetExif.fileDescriptor, 0, OsConstants.SEEK_SET);
                tempInputStream = new FileInputStream(targetExif.fileDescriptor);
            }
            tempOutputStream = new FileOutputStream(tempFile);
            util.ViewUtils.copyStream(tempInputStream, tempOutputStream);
        } catch (Exception e) {
            throw new IOException("Failed to copy original file to temp file", e);
        } finally {
            util.ViewUtils.closeQuietly(tempInputStream);
            util.ViewUtils.closeQuietly(tempOutputStream);
        }

        boolean keepTempFile = false;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            try {
                tempInputStream = new FileInputStream(tempFile);
                if (targetExif.file != null) {
                    tempOutputStream = new FileOutputStream(targetExif.file);
                } else {
                    Os.lseek(targetExif.fileDescriptor, 0, OsConstants.SEEK_SET);
                    tempOutputStream = new FileOutputStream(targetExif.fileDescriptor);
                }
                bufferedInputStream = new BufferedInputStream(tempInputStream);
                bufferedOutputStream = new BufferedOutputStream(tempOutputStream);

                if (targetExif.mimeType == 4) {
                    targetExif.writeJpegAttributes(bufferedInputStream, bufferedOutputStream);
                } else if (targetExif.mimeType == 13) {
                    targetExif.writePngAttributes(bufferedInputStream, bufferedOutputStream);
                } else if (targetExif.mimeType == 14) {
                    targetExif.writeWebpAttributes(bufferedInputStream, bufferedOutputStream);
                }
            } catch (Exception e) {
                // Restore the original contents from the temp copy
                try {
                    tempInputStream = new FileInputStream(tempFile);
                    if (targetExif.file != null) {
                        tempOutputStream = new FileOutputStream(targetExif.file);
                    } else {
                        Os.lseek(targetExif.fileDescriptor, 0, OsConstants.SEEK_SET);
                        tempOutputStream = new FileOutputStream(targetExif.fileDescriptor);
                    }
                    util.ViewUtils.copyStream(tempInputStream, tempOutputStream);
                } catch (Exception restoreException) {
                    keepTempFile = true;
                    throw new IOException("Failed to save new file. Original file is stored in "
                            + tempFile.getAbsolutePath(), restoreException);
                } finally {
                    util.ViewUtils.closeQuietly(tempInputStream);
                    util.ViewUtils.closeQuietly(tempOutputStream);
                }
                throw new IOException("Failed to save new file", e);
            }
        } finally {
            util.ViewUtils.closeQuietly(bufferedInputStream);
            util.ViewUtils.closeQuietly(bufferedOutputStream);
            // The temp file is deleted on success and after a successful restore; it survives only
            // when the restore failed.
            if (!keepTempFile) {
                tempFile.delete();
            }
        }
        // Reached only on success; a failure leaves the cached thumbnail bytes set.
        targetExif.thumbnailBytes = null;
    }

    /**
     * Both inputs are 3x3 row-major arrays and the result is left x right. Element (row, col) sits
     * at row*3+col, for example (1, 2) at index 5.
     */
    public static double[] multiplyMatrix3(double[] left, double[] right) {
        double[] result = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    int index = (row * 3) + col;
                    result[index] += left[(row * 3) + k] * right[(k * 3) + col];
                }
            }
        }
        return result;
    }

    public static BackgroundConfig parseBackground(String json) {
        FaceResults.EffectSettings root = StudioProject.fromJson(json).copyRecipe();
        FaceResults.EffectSettings background = root.getObject("background");
        FaceResults.EffectSettings primary = background.getObject("primaryColor");
        FaceResults.EffectSettings secondary = background.getObject("secondaryColor");
        String texture;
        // A null or unrecognised texture falls back to "paper". assetID may be null, and the other
        // fields are read as required values.
        if (background.get("textureIdentifier") instanceof FaceResults.NullValue) {
            texture = "paper";
        } else {
            texture = background.get("textureIdentifier").asString();
        }
        if (!Arrays.asList("paper", "linen", "film", "dots").contains(texture)) {
            texture = "paper";
        }
        return new BackgroundConfig(
            background.get("kind").asString(),
            primary.get("red").asDouble(),
            primary.get("green").asDouble(),
            primary.get("blue").asDouble(),
            primary.get("alpha").asDouble(),
            secondary.get("red").asDouble(),
            secondary.get("green").asDouble(),
            secondary.get("blue").asDouble(),
            secondary.get("alpha").asDouble(),
            background.get("gradientAngleDegrees").asDouble(),
            texture,
            background.get("assetID") instanceof FaceResults.NullValue ? null : background.get("assetID").asString(),
            background.get("blurRadius").asDouble(),
            background.get("brightness").asDouble(),
            root.getObject("output").get("format").asString()
        );
    }

    public static byte[] embedMetadata(Context context, File assetFile, byte[] originalBytes, String mimeType, int width, int height) throws IOException {
        File directory = new File(context.getCacheDir(), "mmstudio-output");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to stage metadata");
        }
        // mimeType is compared to the short name "png". Any other value, "image/png" included,
        // stages a ".jpg" file.
        File temp = File.createTempFile("metadata-", "png".equals(mimeType) ? ".png" : ".jpg", directory);
        try {
            // The bytes are synced to disk before writeExifToFile reopens the file by path.
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(originalBytes);
                output.flush();
                output.getFD().sync();
            }
            try (InputStream input = new FileInputStream(assetFile)) {
                writeExifToFile(input, temp, width, height);
            }
            return readFileBytes(temp);
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    public static MoreOption createDescriptor(String delimiterValue, int titleRes, boolean isDefaultValue, boolean isPrimaryAction) {
        return new MoreOption(delimiterValue, titleRes, 1, isDefaultValue, false, isPrimaryAction);
    }

    /**
     * Recurses through arrays and objects and edits the tree in place. The keys are removed before
     * the remaining members are visited, so removed subtrees are never walked.
     */
    public static void stripVolatileKeys(FaceResults.JsonValue value) {
        if (value instanceof FaceResults.ArrayValue) {
            for (Object item : value.asArray().elements) {
                stripVolatileKeys((FaceResults.JsonValue) item);
            }
        } else if (value instanceof FaceResults.EffectSettings) {
            FaceResults.EffectSettings object = value.asObject();
            object.remove("updatedAt");
            object.remove("selectedLayerID");
            object.remove("history");
            for (Object entry : object.members.entrySet()) {
                stripVolatileKeys((FaceResults.JsonValue) ((Map.Entry) entry).getValue());
            }
        }
    }

    public static Bitmap correctPerspective(Bitmap source, PerspectiveQuad quad) {
        try {
            if (source.isRecycled() || source.getWidth() < 1 || source.getHeight() < 1) {
                throw new IOException("Perspective source bitmap is invalid");
            }
            PointValue topLeft = quad.topLeft;
            PointValue topRight = quad.topRight;
            PointValue bottomLeft = quad.bottomLeft;
            PointValue bottomRight = quad.bottomRight;
            int outputWidth;
            int outputHeight;
            try {
                outputWidth = PerspectiveUtils.outputSize(
                    PerspectiveUtils.pixelDistance(topLeft, topRight, source.getWidth(), source.getHeight()),
                    PerspectiveUtils.pixelDistance(bottomLeft, bottomRight, source.getWidth(), source.getHeight()));
                outputHeight = PerspectiveUtils.outputSize(
                    PerspectiveUtils.pixelDistance(topLeft, bottomLeft, source.getWidth(), source.getHeight()),
                    PerspectiveUtils.pixelDistance(topRight, bottomRight, source.getWidth(), source.getHeight()));
                long outputPixels = Math.multiplyExact((long) outputWidth, (long) outputHeight);
                // 536870912 bytes is 512 MiB at 4 bytes per ARGB_8888 pixel. For example, 8192 x
                // 16384 gives 134217728 pixels, exactly 512 MiB, and still passes because only a
                // larger product is rejected. multiplyExact turns a long overflow into an
                // ArithmeticException, which the catch below reports as invalid dimensions.
                if (Math.multiplyExact(outputPixels, 4L) > 536870912L) {
                    throw new IOException("Perspective output exceeds its memory budget");
                }
            } catch (ArithmeticException | IllegalArgumentException exception) {
                throw new IOException("Perspective output dimensions are invalid", exception);
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            if (sourceWidth < 1 || sourceHeight < 1) {
                throw new IllegalArgumentException("Perspective source dimensions are invalid");
            }
            // Quad corners are fractions of the source size, scaled to pixels here. They are
            // listed top-left, top-right, bottom-right, bottom-left, so they must stay in the same
            // order as targetPoints or the output comes out mirrored or twisted.
            float[] sourcePoints = {
                (float) (topLeft.x * sourceWidth), (float) (topLeft.y * sourceHeight),
                (float) (topRight.x * sourceWidth), (float) (topRight.y * sourceHeight),
                (float) (bottomRight.x * sourceWidth), (float) (bottomRight.y * sourceHeight),
                (float) (bottomLeft.x * sourceWidth), (float) (bottomLeft.y * sourceHeight)
            };
            float[] targetPoints = {
                0.0f, 0.0f,
                (float) outputWidth, 0.0f,
                (float) outputWidth, (float) outputHeight,
                0.0f, (float) outputHeight
            };
            Matrix matrix = new Matrix();
            if (!matrix.setPolyToPoly(sourcePoints, 0, targetPoints, 0, 4)) {
                throw new IOException("Perspective matrix rejected the four-corner geometry");
            }
            // setPolyToPoly can accept near-degenerate corners yet still produce NaN or infinite
            // coefficients. Drawing with such a matrix is refused here rather than left to render
            // garbage.
            float[] values = new float[9];
            matrix.getValues(values);
            for (float value : values) {
                if (!Float.isFinite(value)) {
                    throw new IOException("Perspective matrix contains a non-finite coefficient");
                }
            }
            Bitmap destination = null;
            try {
                destination = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                if (destination == null) {
                    throw new IOException("Unable to allocate perspective output");
                }
                Canvas canvas = new Canvas(destination);
                canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
                destination.setHasAlpha(source.hasAlpha());
                return destination;
            } catch (OutOfMemoryError exception) {
                if (destination != null && !destination.isRecycled()) {
                    destination.recycle();
                }
                throw new IOException("Not enough memory for perspective correction", exception);
            } catch (RuntimeException exception) {
                if (destination != null && !destination.isRecycled()) {
                    destination.recycle();
                }
                throw new IOException("Perspective correction could not be rendered", exception);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static FaceResults.EffectSettings buildQuickAction(FaceResults.EffectSettings root, String type) {
        FaceResults.EffectSettings object = new FaceResults.EffectSettings();
        object.putString("quickAction", type);
        object.putObject(root, "state");
        return object;
    }

    public static void drawSunburst(Canvas canvas, Paint paint, float cx, float cy, float size, float radiusFraction) {
        float radius = size * radiusFraction;
        canvas.drawCircle(cx, cy, radius, paint);
        // Eight rays 45 degrees apart, each running from radius + 0.10*size to radius + 0.21*size,
        // leaving a gap around the disc.
        for (int index = 0; index < 8; index++) {
            double angle = Math.PI * index / 4.0;
            float inner = radius + (size * 0.10f);
            float outer = radius + (size * 0.21f);
            canvas.drawLine(
                cx + (((float) Math.cos(angle)) * inner),
                cy + (((float) Math.sin(angle)) * inner),
                cx + (((float) Math.cos(angle)) * outer),
                cy + (((float) Math.sin(angle)) * outer),
                paint
            );
        }
    }

    public static void drawTagShape(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        Path path = new Path();
        path.moveTo(left + ((right - left) * 0.18f), top);
        path.lineTo(right - ((right - left) * 0.08f), top + ((bottom - top) * 0.14f));
        path.lineTo(right, bottom - ((bottom - top) * 0.08f));
        path.lineTo(left, bottom);
        path.close();
        canvas.drawPath(path, paint);
        float centerX = (left + right) * 0.5f;
        canvas.drawLine(centerX, top + ((bottom - top) * 0.08f), centerX, bottom - ((bottom - top) * 0.04f), paint);
    }

    public static double optDouble(FaceResults.EffectSettings root, String key, double fallback) {
        // The fallback applies only when the key is absent; a present key is always converted with
        // asDouble.
        return root.members.containsKey(key) ? root.get(key).asDouble() : fallback;
    }

    public static void syncActivePhoto(FaceResults.EffectSettings root) {
        FaceResults.EffectSettings outputPhotos = getOutputPhotosState(root);
        // A project without output photos is silently skipped, but an activeID with no matching
        // item is an error.
        if (outputPhotos == null) {
            return;
        }
        FaceResults.EffectSettings active = findItemById(outputPhotos, outputPhotos.get("activeID").asString());
        if (active == null) {
            throw new IllegalArgumentException("Active output photo missing");
        }
        // The snapshot is taken from a deep copy with OUTPUT_PHOTOS removed, so a photo's
        // workspace never contains the photo list itself. root is left unchanged apart from the
        // active entry.
        FaceResults.EffectSettings workspace = root.deepCopy();
        workspace.remove("OUTPUT_PHOTOS");
        active.putObject(workspace, "workspace");
    }

    public static Intent createPickImagesIntent(Context context, ImagePicker.LaunchRequest request) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        }
        intent.setType("image/*");
        // The maximum extra is set only for multi-select. From API 33 it is clamped to the
        // platform's picker limit.
        if (request.maxSelection > 1) {
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Math.min(request.maxSelection, MediaStore.getPickImagesMaxLimit()) : request.maxSelection);
        }
        // When no activity handles the photo picker, the document picker is used instead, with
        // read and persistable grants so the chosen URIs can be kept.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }
        Intent legacy = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        legacy.addCategory(Intent.CATEGORY_OPENABLE);
        legacy.setType("image/*");
        legacy.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.maxSelection > 1);
        legacy.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return legacy;
    }

    public static double readOpacity(FaceResults.EffectSettings root) {
        // Version-one compositions store opacity as textureOpacity, defaulting to 1.0. Newer ones
        // use the secondary color's alpha.
        return hasVersionOneComposition(root) ? (root.members.containsKey("textureOpacity") ? root.get("textureOpacity").asDouble() : 1.0d) : root.getObject("secondaryColor").get("alpha").asDouble();
    }

    /**
     * Only unlocked, visible image or cutout layers qualify. The active layer wins as soon as it
     * is seen. Otherwise a layer is chosen only when exactly one qualifies; zero or several give
     * null.
     */
    public static String findImageLayerId(String json, String activeLayer) {
        FaceResults.EffectSettings root = StudioProject.fromJson(json).copyRecipe();
        ArrayList<String> candidates = new ArrayList<>();
        for (Object value : root.getArray("layers").elements) {
            FaceResults.EffectSettings layer = ((FaceResults.JsonValue) value).asObject();
            String kind = layer.get("kind").asString();
            if (!Arrays.asList("image", "cutout").contains(kind) || layer.get("isLocked").asBoolean() || layer.get("isHidden").asBoolean()) {
                continue;
            }
            String id = layer.get("id").asString();
            if (id.equals(activeLayer)) {
                return id;
            }
            candidates.add(id);
        }
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    public static Bitmap createCanvasBitmap(int width, int height, String wideGamutPolicy, boolean transparent) throws IOException {
        Bitmap bitmap;
        // Display P3 needs API 26. Any other policy gives an sRGB ARGB_8888 bitmap.
        if ("DisplayP3".equals(wideGamutPolicy)) {
            if (Build.VERSION.SDK_INT < 26) {
                throw new IOException("Display P3 output is unavailable on this Android version");
            }
            bitmap = ApiHelper.createBitmap(width, height, transparent, PlatformHelpers.displayP3ColorSpace());
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(transparent);
        }
        // The bitmap is always cleared, either to transparent or to opaque white, depending on the
        // flag.
        if (transparent) {
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }

    public static MoreOption createNamedDescriptor(int textRes, String delimiterValue, boolean isDefaultValue) {
        return new MoreOption(delimiterValue, textRes, 1, isDefaultValue, false, false);
    }

    public static void drawTextLines(Canvas canvas, Paint paint, float left, float top, float right, float bottom, int labelType) {
        float width = right - left;
        float[] lineFractions = {0.92f, 0.66f, 0.82f, 0.54f};
        for (int index = 0; index < lineFractions.length; index++) {
            float lineWidth = width * lineFractions[index];
            // A negative labelType aligns lines left, a positive one right, and zero centres them.
            // Line tops fall at 0.18, 0.40, 0.62 and 0.84 of the height.
            float lineLeft = labelType < 0 ? left : (labelType > 0 ? right - lineWidth : (left + right - lineWidth) * 0.5f);
            float lineTop = top + ((bottom - top) * (0.18f + (index * 0.22f)));
            canvas.drawLine(lineLeft, lineTop, lineLeft + lineWidth, lineTop, paint);
        }
    }

    public static void drawFrame(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float inset = (right - left) * 0.18f;
        canvas.drawLine(left, top + inset, left, bottom - inset, paint);
        canvas.drawLine(left, bottom - inset, right - inset, bottom - inset, paint);
        canvas.drawLine(right, top + inset, right, bottom - inset, paint);
        canvas.drawLine(left + inset, top + inset, right, top + inset, paint);
        canvas.drawLine(left + inset, top, left + inset, bottom, paint);
        canvas.drawLine(left, bottom - (inset * 0.1f), right - inset, bottom - (inset * 0.1f), paint);
    }

    public static Bitmap orientBitmap(int orientation, Bitmap bitmap) throws IOException {
        requireValidEnhancementSource(bitmap);
        float[] transform = OrientationTransforms.matrixValues(bitmap.getWidth(), bitmap.getHeight(), orientation);
        Matrix matrix = new Matrix();
        matrix.setValues(transform);
        try {
            // filter=true smooths the pixels when the orientation matrix scales or rotates them.
            // Running out of memory is reported as an IOException.
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (result == null) {
                throw new IOException("Unable to orient enhancement source");
            }
            return result;
        } catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to orient enhancement source", e);
        }
    }
}
