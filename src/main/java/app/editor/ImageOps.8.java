package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import app.camera.CompositeTask;
import app.camera.ConstantLookups;
import app.camera.MergeRange;
import app.editor.WorkspaceSession;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ImageOps {
    /**
     * There are four vertices of x, y, u, v: clip-space positions in [-1, 1] with texture
     * coordinates in [0, 1]. They are ordered bottom-left, bottom-right, top-left, top-right,
     * which draws the quad as a two-triangle strip.
     */
    public static final float[] quadVertices = new float[]{-1F, -1F, 0F, 0F, 1F, -1F, 1F, 0F, -1F, 1F, 0F, 1F, 1F, 1F, 1F, 1F};
    public static final String[] shapeNames = new String[]{"shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle", "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right", "shape.pentagon", "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};
    public static final String[][] presetTable;

    public static int[] sizeBounds(double ratio, boolean widthAxis, boolean preserveRatio) {
        if (!preserveRatio) {
            // Without a locked ratio, both axes share the fixed 100..4800 range.
            return new int[] { 100, 4800 };
        }
        if (!Double.isFinite(ratio) || ratio <= 0.0D) return null;
        if (!widthAxis) ratio = 1.0D / ratio;
        // Round inward with a small tolerance so that exact boundary values
        // are not lost to floating-point error.
        double rawMinimum = Math.max(100.0D, Math.ceil(ratio * 100.0D - 1e-8D));
        double rawMaximum = Math.min(4800.0D, Math.floor(ratio * 4800.0D + 1e-8D));
        // The range is empty for extreme ratios: ratio 100 gives a minimum of 10000, which is
        // above 4800.
        if (rawMinimum > rawMaximum) return null;
        return new int[] { (int) rawMinimum, (int) rawMaximum };
    }

    public static FaceResults.EffectSettings applyLayerDefaults(FaceResults.EffectSettings root) {
        FaceResults.EffectSettings copy = root.copy();
        // Settings that already carry composition version 1 are returned without migration.
        if (hasVersionOneComposition(copy)) return copy;
        // The kind is read once, before it is rewritten below, so every check uses the original
        // kind.
        String kind = copy.get("kind").asString();
        copy.putNumber("textureOpacity", "texture".equals(kind) ? readOpacity(copy) : 1D);
        copy.putNumber("compositionVersion", 1);
        if (!"texture".equals(kind)) copy.putValue(FaceResults.NullStyleValue.NULL, "textureIdentifier");
        if (!"blurredPhoto".equals(kind)) copy.putNumber("blurRadius", 0);
        if (!Arrays.asList("gradient", "photo", "blurredPhoto").contains(kind)) {
            copy.putNumber("brightness", 0);
        }
        if ("texture".equals(kind)) {
            copy.putString("kind", "solid");
            copy.objectFor("secondaryColor").putNumber("alpha", 1);
        }
        if ("blurredPhoto".equals(kind)) copy.putString("kind", "photo");
        return copy;
    }

    public static int[] parseDimensions(String primaryText, boolean primaryWidth, int currentWidth, int currentHeight, double ratio, boolean locked) {
        // At most four digits, so parseInt cannot overflow; values above 4800 are then rejected by
        // the bounds.
        if (primaryText == null || !primaryText.matches("[0-9]{1,4}")) return null;
        int value = Integer.parseInt(primaryText);
        int[] bounds = sizeBounds(ratio, primaryWidth, locked);
        if (bounds == null || value < bounds[0] || value > bounds[1]) return null;
        int width = primaryWidth ? value : currentWidth;
        int height = primaryWidth ? currentHeight : value;
        if (locked) {
            // Derive the other axis from the ratio, then clamp both axes to
            // their own bounds.
            if (primaryWidth) {
                height = (int) Math.round(value / ratio);
            } else {
                width = (int) Math.round(value * ratio);
            }
            // Both axes use the same ratio, so these bounds are non-null whenever the first call
            // succeeded. For ratio 1.5 and width 300, height becomes 200.
            int[] widthBounds = sizeBounds(ratio, true, true);
            int[] heightBounds = sizeBounds(ratio, false, true);
            width = Math.max(widthBounds[0], Math.min(widthBounds[1], width));
            height = Math.max(heightBounds[0], Math.min(heightBounds[1], height));
        }
        return isValidSize(width, height) ? new int[] { width, height } : null;
    }

    public static boolean isValidSize(int width, int height) {
        return width >= 100 && width <= 4800 && height >= 100 && height <= 4800;
    }

    public static double readBoundedNumber(String name, CompactValue value, double minimum, double maximum) {
        double result = value.asNumber();
        if (result < minimum || result > maximum) {
            throw new IllegalArgumentException(name + " is outside [" + minimum + ", " + maximum + "]");
        }
        return result;
    }

    public static double mapIntensity(int percentage, boolean remove) {
        // The percentage is clamped to [0, 1000]. Removal uses a higher floor and step than the
        // other mode.
        int bounded = Math.max(0, Math.min(1000, percentage));
        double floor = remove ? 0.20D : 0.08D;
        double increment = remove ? 0.01D : 0.008D;
        return ConstantLookups.interpolateDouble(
                floor - increment,
                bounded,
                1000D,
                increment);
    }

    public static boolean isEraseAction(String action) {
        return "objectRemoval".equals(action) || "blurMask".equals(action);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // A Java array is indexed by int, so an empty file or one longer than Integer.MAX_VALUE is
        // rejected.
        if (file.length() <= 0L || file.length() > Integer.MAX_VALUE) {
            throw new IOException("Encoded image file is invalid");
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // read may return fewer bytes than asked for. A file that shrinks while being read
            // ends early and fails the length check below.
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) break;
                offset += read;
            }
            if (offset != data.length) throw new IOException("Encoded image read was incomplete");
        }
        return data;
    }

    public static ExportResult encodeImage(Context context, File sourceFile, Bitmap bitmap, ExportOptions options, boolean transparent, AtomicBoolean cancelled) throws IOException {
        boolean png = "png".equals(options.format);
        boolean webp = "webp".equals(options.format);
        Bitmap.CompressFormat fmt;
        String mime;
        String extension;
        String encoder;
        if (png) {
            fmt = Bitmap.CompressFormat.PNG;
            mime = "image/png";
            extension = "png";
            encoder = "android-canvas/platform-png";
        } else if (webp) {
            boolean lossless = transparent && "webp".equals(options.format);
            if (lossless) {
                // The WEBP_LOSSLESS and WEBP_LOSSY formats exist only from API 30; older releases
                // have only the single WEBP format.
                if (Build.VERSION.SDK_INT < 30) {
                    throw new IOException("Lossless WebP requires Android 11 or newer");
                }
                fmt = Bitmap.CompressFormat.WEBP_LOSSLESS;
            } else {
                fmt = Build.VERSION.SDK_INT >= 30
                        ? Bitmap.CompressFormat.WEBP_LOSSY
                        : Bitmap.CompressFormat.WEBP;
            }
            mime = "image/webp";
            extension = "webp";
            encoder = lossless
                    ? "android-canvas/platform-webp-lossless-alpha"
                    : Build.VERSION.SDK_INT >= 30
                    ? "android-canvas/platform-webp-lossy"
                    : "android-canvas/platform-webp-legacy-lossy";
        } else {
            fmt = Bitmap.CompressFormat.JPEG;
            mime = "image/jpeg";
            extension = "jpg";
            encoder = "android-canvas/platform-jpeg";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The quality fraction becomes 1..100, so 0.85 gives 85 and 0 gives 1.
        int quality = Math.max(1, Math.min(100, (int) Math.round(options.quality * 100D)));
        if (!bitmap.compress(fmt, quality, buffer)) {
            throw new IOException("Selected image encoder rejected the output");
        }
        byte[] encoded = buffer.toByteArray();
        boolean progressive = false;
        if (options.progressive && sourceFile != null && ("jpeg".equals(options.format) || png)) {
            encoded = embedMetadata(context, sourceFile, encoded, options.format, options.width, options.height);
            progressive = hasKnownMarker(sourceFile);
        }
        // The check runs after metadata embedding and before the verification decode.
        throwIfExportCancelled(cancelled);
        boolean signatureValid;
        byte[] headerPng = new byte[] {(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
        if ("png".equals(options.format)) {
            // PNG output must start with the fixed 8-byte PNG signature.
            signatureValid = encoded.length >= headerPng.length;
            for (int i = 0; signatureValid && i < headerPng.length; i++) signatureValid = encoded[i] == headerPng[i];
        } else if ("webp".equals(options.format)) {
            // WebP is a RIFF container. Bytes 4 to 7 hold the chunk size and are not checked.
            signatureValid = encoded.length >= 12 && encoded[0] == 'R' && encoded[1] == 'I'
                    && encoded[2] == 'F' && encoded[3] == 'F' && encoded[8] == 'W'
                    && encoded[9] == 'E' && encoded[10] == 'B' && encoded[11] == 'P';
        } else {
            // JPEG output must begin with the SOI marker and end with the EOI marker.
            signatureValid = encoded.length >= 4 && encoded[0] == (byte)0xFF && encoded[1]
                    == (byte)0xD8 && encoded[encoded.length - 2] == (byte)0xFF
                    && encoded[encoded.length - 1] == (byte)0xD9;
        }
        if (!signatureValid) {
            throw new IOException("Encoded image signature does not match " + options.format);
        }
        // The image is decoded back to confirm the requested size. Every failure path below
        // recycles the decoded bitmap before throwing.
        Bitmap decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        if (decoded == null || decoded.getWidth() != options.width
                || decoded.getHeight() != options.height) {
            if (decoded != null) decoded.recycle();
            throw new IOException("Encoded Image Studio dimensions do not match the request");
        }
        boolean alpha = hasTransparentPixels(decoded, cancelled);
        if (transparent && png && !alpha) {
            decoded.recycle();
            throw new IOException("PNG encoder did not preserve required alpha");
        }
        if (("jpeg".equals(options.format)
                || ("webp".equals(options.format) && !transparent)) && alpha) {
            decoded.recycle();
            throw new IOException("Opaque output unexpectedly retained alpha");
        }
        // getColorSpace needs API 26, and the version test short-circuits before it is called on
        // older releases.
        if ("DisplayP3".equals(options.colorSpace) && (Build.VERSION.SDK_INT < 26
                || decoded.getColorSpace() == null
                || !decoded.getColorSpace().isWideGamut())) {
            decoded.recycle();
            throw new IOException("Display P3 output profile was not retained by the encoder");
        }
        decoded.recycle();
        return new ExportResult(encoded, options.format, mime, extension, options.width,
                options.height, alpha, progressive, options.colorSpace, encoder);
    }

    public static void requireNotBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message.concat(" must not be blank"));
        }
    }

    public static WorkspacePanel resolveLayerLinks(WorkspaceSession value) {
        WorkspacePanel copy = value.resolveActivePanel();
        dragPending.ModelAssets history = copy.pendingHistoryApply;
        if (history != null) {
            String current = history.value;
            value.saveValue(history.section, history.key, current);
            copy.pendingHistoryApply = null;
            copy.touch();
            value.attachPanel(copy);
        }
        // When both a history apply and an edit are pending, the edit is saved last. Each is
        // cleared and the panel reattached after its own save.
        dragPending.ModelAssets active = copy.pendingEdit == null
                ? null
                : new dragPending.ModelAssets(
                        copy.pendingEdit.id,
                        2,
                        copy.pendingEdit.name,
                        copy.pendingEdit.title);
        if (active == null) return copy;
        String current = active.value;
        value.saveValue(active.section, active.key, current);
        copy.pendingEdit = null;
        copy.touch();
        value.attachPanel(copy);
        return copy;
    }

    public static void expectAction(String expected, CompactValue value) {
        value.requireType(6);
        if (!expected.equals(value.stringValue)) {
            throw new IllegalArgumentException("Expected " + expected + " action");
        }
    }

    public static boolean canEncode(Bitmap.CompressFormat format, boolean requireAlpha) {
        // Round-trips a tiny probe image to check that the encoder and decoder work.
        Bitmap probe = null;
        Bitmap decoded = null;
        try {
            probe = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            // With alpha required, the probe is fully transparent, so a decoder that drops alpha
            // fails the check.
            probe.eraseColor(Color.argb(requireAlpha ? 0 : 255, 23, 97, 211));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (!probe.compress(format, 91, buffer)) {
                return false;
            }
            byte[] encoded = buffer.toByteArray();
            decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            return decoded != null && decoded.getWidth() == 2 && decoded.getHeight() == 2
                    && (!requireAlpha || hasTransparentPixels(decoded, null));
        } catch (RuntimeException | IOException unsupported) {
            return false;
        } finally {
            if (probe != null) probe.recycle();
            if (decoded != null) decoded.recycle();
        }
    }

    public static ImageStudioWorkspace analyzePerson(Context context, ModelPackManifest modelGate, EditorSource source, Bitmap displayBitmap) {
        // Scale 1 is the default inference scale.
        return analyzePersonAtScale(context, modelGate, source, displayBitmap, 1);
    }

    public static ImageStudioWorkspace analyzePersonAtScale(Context context, ModelPackManifest modelGate, EditorSource source, Bitmap displayBitmap, int inferenceScale) {
        // Each analysis step is optional: a failing step falls back to an empty default.
        if (context == null || modelGate == null || displayBitmap == null) {
            throw new NullPointerException("context/modelGate/source/decoded");
        }
        Bitmap scaledBitmap;
        try {
            scaledBitmap = BoundsMath.cropToMaxSide(
                    displayBitmap, inferenceScale, 640);
        } catch (RuntimeException | IOException malformedBitmap) {
            return ImageStudioWorkspace.empty();
        }
        try {
            CompositeTask baseTask = new CompositeTask(context, source, scaledBitmap, 7);
            Object baseOutcome = new AnalysisResult(ImageStudioWorkspace.empty(), new float[0]);
            // The empty result is assigned before the call, so a missing model or native library
            // (LinkageError) leaves the empty default in place.
            try {
                baseOutcome = baseTask.analyzePortrait();
            } catch (Exception | LinkageError unavailableBase) {
                // Keep the empty analysis.
            }
            AnalysisResult base = (AnalysisResult) baseOutcome;
            PersonMask mask;
            try (VisionEngine vision = new VisionEngine(context, 0)) {
                mask = vision.segmentPerson(scaledBitmap);
            } catch (Exception | LinkageError unavailablePerson) {
                mask = null;
            }
            List noFaces = Collections.EMPTY_LIST;
            Collections.unmodifiableList(new ArrayList<>(noFaces));
            ModelLoader loader = new ModelLoader(context, modelGate);
            FineFaceSet fine;
            PoseAdapter pose;
            try {
                CompositeTask fineTask = new CompositeTask(
                        loader,
                        scaledBitmap,
                        base,
                        8);
                Object fineOutcome = new FineFaceSet(0, new float[0], noFaces);
                try {
                    fineOutcome = fineTask.analyzePortrait();
                } catch (Exception | LinkageError unavailableModel) {
                    // Keep the empty face set.
                }
                fine = (FineFaceSet) fineOutcome;
                CompositeTask poseTask = new CompositeTask(
                        loader,
                        scaledBitmap,
                        mask,
                        9);
                Object poseOutcome = new PoseAdapter(new float[0], 0);
                try {
                    poseOutcome = poseTask.analyzePortrait();
                } catch (Exception | LinkageError unavailableModel) {
                    // Keep the empty pose.
                }
                pose = (PoseAdapter) poseOutcome;
            } finally {
                // The loader is always released, even when a task throws. Failures during release
                // are swallowed so they do not hide the result.
                try {
                    loader.release();
                } catch (Exception | LinkageError ignored) { }
            }
            ImageStudioWorkspace analyzed = base.workspace;
            byte[] maskBytes = mask != null ? mask.mask : null;
            int maskWidth = mask == null ? 0 : mask.width;
            int maskHeight = mask != null ? mask.height : 0;
            List faces = (List) analyzed.faces;
            return new ImageStudioWorkspace(faces, fine, pose, maskBytes, maskWidth, maskHeight);
        } finally {
            // The scaled copy is used only for inference and is always recycled.
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) scaledBitmap.recycle();
        }
    }

    public static Bitmap renderPersonCutout(Bitmap source, PersonMask state, Bitmap background, BackgroundConfig config, boolean transparent, AtomicBoolean cancelled) throws IOException {
        requireValidCutoutSource(source);
        if (state == null) throw new NullPointerException("mask/state");
        String mode = config.backgroundKind;
        if (!state.hasSubject) {
            throw new IOException("PERSON_NOT_DETECTED");
        }
        // Cancellation is checked before the full-size output is allocated.
        throwIfCancelledSignal(cancelled);
        int width = source.getWidth();
        int height = source.getHeight();
        if (background == null) background = source;
        Bitmap output = null;
        Bitmap scaledBlur = null;
        // Running out of memory is reported as an IOException so callers handle it like other
        // render failures.
        try {
            output = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError memory) {
            throw new IOException("Not enough memory to render person cutout", memory);
        }
        try {
            boolean transparentOutput = "transparent".equals(mode)
                    && !transparent;
            output.setHasAlpha(transparentOutput);
            if (transparentOutput) {
                output.eraseColor(Color.TRANSPARENT);
            } else if ("transparent".equals(mode)) {
                // A checkerboard stands in for the missing transparency.
                drawCheckerboard(output);
            } else if ("blurredPhoto".equals(mode)) {
                scaledBlur = blurBitmap(background, config.blurRadius, cancelled);
                drawBackground(output, scaledBlur, config);
            } else {
                drawBackground(output, background, config);
            }
            resampleBitmap(source, output, state, transparentOutput, cancelled);
            throwIfCancelledSignal(cancelled);
            return output;
        } catch (OutOfMemoryError memory) {
            if (output != null && !output.isRecycled()) output.recycle();
            throw new IOException("Not enough memory to render person cutout", memory);
        } finally {
            // The blurred background is a temporary copy already drawn into the output, so it is
            // always recycled.
            if (scaledBlur != null && !scaledBlur.isRecycled()) scaledBlur.recycle();
        }
    }

    public static ArrayList<ScoredCandidate> findEdgeCandidates(int[] luminance, int width, int height, int step, boolean leftSide) {
        ArrayList<ScoredCandidate> rows = new ArrayList<>();
        int top = Math.max(2, height / 40);
        int bottom = height - top;
        int left = Math.max(2, width / 50);
        int right = width - left;
        int center = width / 2;
        for (int row = top; row < bottom; row += step) {
            int from = leftSide ? left : center;
            int to = leftSide ? center : right;
            int bestColumn = -1;
            double bestScore = 0D;
            for (int column = from; column < to; column++) {
                int index = row * width + column;
                // The margins of at least 2 keep index ± 1 and index ± width inside the array, so
                // step must be positive or the row loop never advances. For width 1000 and height
                // 800 the scan covers columns 20 to 979 and rows 20 to 779.
                double horizontal = Math.abs(luminance[index + 1] - luminance[index - 1]);
                double vertical = Math.abs(luminance[index + width] - luminance[index - width]);
                double outerBias = leftSide
                        ? column / (double) center
                        : (width - 1 - column) / (double) Math.max(1, width - 1 - center);
                // Horizontal change counts minus 18% of vertical change, and the score is cut by
                // up to 38% toward the image centre, so edges near the outer border win. For
                // horizontal 100 and vertical 50 at the centre column the score is (100 - 9) *
                // 0.62 = 56.42.
                double score = Math.max(0D, horizontal - vertical * 0.18D) * (1D - Math.min(1D, outerBias) * 0.38D);
                if (score > bestScore) {
                    bestScore = score;
                    bestColumn = column;
                }
            }
            // Keep only rows with a strong enough horizontal edge.
            if (bestColumn >= 0 && bestScore >= 20D) {
                rows.add(new ScoredCandidate(bestColumn, row, bestScore));
            }
        }
        return rows;
    }

    public static MergeRange fitWeightedLine(ArrayList<ScoredCandidate> points, boolean primaryIsX) {
        // Weighted least squares fit of secondary = intercept + slope * primary.
        double pass = 0D;
        double sumPrimary = 0D;
        double sumSecondary = 0D;
        double sumProduct = 0D;
        double sumPrimarySquared = 0D;
        for (ScoredCandidate point : points) {
            double primary = primaryIsX ? point.x : point.y;
            double secondary = primaryIsX ? point.y : point.x;
            // Weights are at least 1, so weak candidates still count and pass is positive whenever
            // the list is not empty.
            double weight = Math.max(1D, point.score);
            pass += weight;
            sumPrimary += primary * weight;
            sumSecondary += secondary * weight;
            sumPrimarySquared += primary * primary * weight;
            sumProduct += primary * secondary * weight;
        }
        // A zero denominator means the list was empty or every point has the same primary
        // coordinate, and no line can be fitted. For unit-weight points (0,0) and (10,10):
        // denominator 2*100 - 10*10 = 100, slope (200 - 100) / 100 = 1, intercept 0.
        double denominator = pass * sumPrimarySquared - sumPrimary * sumPrimary;
        if (Math.abs(denominator) < 1e-6D) return null;
        double slope = (pass * sumProduct - sumPrimary * sumSecondary) / denominator;
        double intercept = (sumSecondary - slope * sumPrimary) / pass;
        // Reject non-finite or overly steep fits.
        if (!Double.isFinite(slope) || !Double.isFinite(intercept) || Math.abs(slope) > 3.0D) return null;
        return new MergeRange(slope, intercept, 5);
    }

    public static StudioHistoryEntry buildCacheEntry(StudioHistoryEntry existing, FaceResults.EffectSettings workspace) {
        FaceResults.EffectSettings source = workspace.objectFor("source");
        // Identity fields and the creation time are kept; the path and hash come from the
        // workspace source, and the update time is the current clock.
        return new StudioHistoryEntry(
                existing.projectId,
                existing.launchSource,
                existing.quickAction,
                source.get("path").asString(),
                source.get("sha256").asString(),
                existing.sourceCount,
                existing.createdAt,
                System.currentTimeMillis());
    }

    public static FaceResults.EffectSettings removePhoto(FaceResults.EffectSettings root, String photoId, boolean clearWhenLast) {
        FaceResults.EffectSettings copy = root.copy();
        syncActivePhoto(copy);
        FaceResults.EffectSettings photos = getOutputPhotosState(copy);
        if (photos != null) {
            FaceResults.ValueArray items = photos.arrayFor("items");
            int index = -1;
            // The loop does not stop early, so if ids repeat, the last match is removed.
            for (int i = 0; i < items.elements.size(); i++) {
                if (photoId.equals(items.get(i).asObject().get("id").asString())) {
                    index = i;
                }
            }
            if (index >= 0) {
                ArrayList elements = items.elements;
                if (elements.size() != 1) {
                    items.remove(index);
                    if (photoId.equals(photos.get("activeID").asString())) {
                        // The active id moves to the item now at the same index, or to the new
                        // last item. Removing index 2 of 3 makes index 1 active.
                        photos.putString("activeID", items.get(Math.min(index, elements.size() - 1)).asObject().get("id").asString());
                    }
                    // With photos left, the result is the workspace of the active item with the
                    // updated photo state attached, not the edited root copy.
                    FaceResults.EffectSettings result = findItemById(photos, photos.get("activeID").asString()).objectFor("workspace").copy();
                    result.putValue(buildQuickAction(photos, "resize"), "OUTPUT_PHOTOS");
                    return result;
                }
                // The last remaining photo cannot be removed.
                if (clearWhenLast) {
                    copy = null;
                }
            }
        }
        // If no photo state exists or the id is not found, the synced copy is returned unchanged.
        return copy;
    }

    public static void drawArrowShape(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        // For a 100 by 100 box at the origin, the shaft runs from y 85 to 0, the wings reach (28,
        // 22) and (72, 22), and the body starts at y 42 with radius 12.
        float cx = (left + right) * 0.5f;
        canvas.drawLine(cx, bottom - 0.15f * (bottom - top), cx, top, paint);
        float wing = 0.22f * (bottom - top);
        canvas.drawLine(cx, top, cx - 0.22f * (right - left), top + wing, paint);
        canvas.drawLine(cx, top, cx + 0.22f * (right - left), top + wing, paint);
        // Rounded body below the arrow head.
        RectF tail = new RectF(left, top + 0.42f * (bottom - top), right, bottom);
        float radius = 0.12f * (right - left);
        canvas.drawRoundRect(tail, radius, radius, paint);
    }
}
