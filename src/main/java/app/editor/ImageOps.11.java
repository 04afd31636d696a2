package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import app.camera.OutputLimits;
import app.camera.MergeRange;
import app.compat.ui.DisplayCutoutPatch;
import app.camera.state.CaptureProfile;
import app.session.ModelAssets;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ImageOps {
    /**
     * Each row holds x, y, u, v. In triangle-strip order the rows cover clip space, with v = 0 at
     * y = -1.
     */
    public static final float[] quadVertices = new float[]{
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
    };

    public static final String[] shapeNames = {
            "shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle",
            "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right",
            "shape.pentagon", "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"
    };

    public static final String[][] stringTable;

    /**
     * Returns null for a null root or when no id matches. id must not be null.
     */
    public static FaceResults.EffectSettings findItemById(FaceResults.EffectSettings root, String id) {
        if (root == null) return null;
        ArrayList<FaceResults.JsonValue> items = root.getArray("items").values;
        for (FaceResults.JsonValue raw : items) {
            FaceResults.EffectSettings item = raw.asObject();
            if (id.equals(item.get("id").asString())) return item;
        }
        return null;
    }

    public static ExportResult encodeComposite(Context context, File dest,
                                               Bitmap source, ExportOptions options, AtomicBoolean cancelled) throws IOException {
        if (context == null || source == null) {
            throw new NullPointerException("context/bitmap/settings");
        }
        if (source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) throw new IOException("Composite output bitmap is unavailable");
        throwIfExportCancelled(cancelled);
        OutputLimits limits = buildCacheConfig(context);
        int[] fitted = limits.fitDimensions(options.width, options.height);
        // The requested size must already fit the limits. Otherwise the error message carries the
        // largest fitting size as OUTPUT_TOO_LARGE:WxH.
        if (fitted[0] != options.width || fitted[1] != options.height) {
            int[] fallback = buildCacheConfig(context).fitDimensions(options.width, options.height);
            throw new IOException("OUTPUT_TOO_LARGE:" + fallback[0] + "x" + fallback[1]);
        }
        CameraSettings settings = queryEncoderSupport();
        // Scanned before the encoder check, because the check depends on transparency.
        boolean transparent = hasTransparentPixels(source, cancelled);
        checkEncoderAvailable(options, settings, transparent);
        boolean matchingSpace = "sRGB".equals(options.colorSpace);
        // When the size matches and the color space is sRGB, the source is encoded directly with
        // no intermediate bitmap.
        if (source.getWidth() == options.width && source.getHeight() == options.height && matchingSpace) {
            return encodeImage(context, dest, source, options, transparent, cancelled);
        }
        Bitmap destination = null;
        try {
            try {
                destination = createCanvasBitmap(options.width, options.height, options.colorSpace,
                        supportsTransparency(options.format, transparent));
                Canvas canvas = new Canvas(destination);
                // upper and ratio are used as the x and y offsets, and lower as the uniform scale.
                MergeRange scale = ExportPresets.aspectFill(source.getWidth(), source.getHeight(), options.width, options.height);
                canvas.translate((float) scale.upper, (float) scale.ratio);
                canvas.scale((float) scale.lower, (float) scale.lower);
                canvas.drawBitmap(source, 0f, 0f, null);
                throwIfExportCancelled(cancelled);
                return encodeImage(context, dest, destination, options, transparent, cancelled);
            } catch (OutOfMemoryError tooLarge) {
                throw new IOException("Not enough memory to encode composite output", tooLarge);
            }
        } finally {
            // Only the intermediate bitmap is recycled, on every exit path. The source is left
            // alone.
            if (destination != null && !destination.isRecycled()) destination.recycle();
        }
    }

    public static void drawChevron(Canvas canvas, Paint paint,
                                   float left, float top, float right, float bottom, boolean doubled) {
        float width = right - left;
        // All offsets are fractions of the width. The doubled form raises the feet to leave room
        // for the extra bar. For example, width 100 and box 0..100 put the apex at (50,10), the
        // feet at y 92 (or 76 when doubled) and the crossbar at y 55.
        float y = bottom - (doubled ? 0.24f * width : 0.08f * width);
        canvas.drawLine(left + 0.12f * width, y, left + 0.5f * width, top + 0.1f * width, paint);
        canvas.drawLine(left + 0.5f * width, top + 0.1f * width, right - 0.12f * width, y, paint);
        canvas.drawLine(left + 0.28f * width, top + 0.55f * width, right - 0.28f * width, top + 0.55f * width, paint);
        if (doubled) {
            float dy = bottom - 0.04f * width;
            canvas.drawLine(left + 0.08f * width, dy, right - 0.08f * width, dy, paint);
        }
    }

    public static PrivacyMask fitToRect(PrivacyMask shape, double wFrac, double hFrac, double angle,
                                        double cxPx, double cyPx, double areaW, double areaH) {
        validateCanvasState(shape, areaW, areaH);
        double baseW = wFrac * areaW;
        double baseH = hFrac * areaH;
        // Blur rectangles keep the requested size. Only the center is converted to a top-left
        // fraction, with no fitting or clamping.
        if (isBlurRectangleEffect(shape)) {
            return shape.withCrop((cxPx - baseW * 0.5) / areaW,
                    (cyPx - baseH * 0.5) / areaH, wFrac, hFrac, angle);
        }
        // bounds are half-extents of the rotated box. fit only ever shrinks the box, and 1e-6
        // guards zero sizes. For example, a 1000x500 area with fractions 0.5 and 1.2 gives a
        // 500x600 box, so fit = min(1, 2, 0.833) = 0.833 and the drawn box is 416.7x500.
        double[] bounds = rotatedBounds(baseW, baseH, angle);
        double fit = Math.min(
                1.0,
                Math.min(
                        areaW / Math.max(1e-6, bounds[0] * 2.0),
                        areaH / Math.max(1e-6, bounds[1] * 2.0)
                )
        );

        double drawW = baseW * fit;
        double drawH = baseH * fit;
        bounds = rotatedBounds(drawW, drawH, angle);
        // The center is clamped so that the rotated box stays inside the area.
        double centerX = clampRange(cxPx, bounds[0], areaW - bounds[0]);
        double centerY = clampRange(cyPx, bounds[1], areaH - bounds[1]);
        double left = (centerX - drawW * 0.5) / areaW;
        double top = (centerY - drawH * 0.5) / areaH;
        return shape.withCrop(left, top, wFrac * fit, hFrac * fit, angle);
    }

    // Fits a line, drops points farther than 2.5x the median distance, refits and scores its confidence.
    public static MergeRange computeRobustScale(int nativeSpan,
                                                ArrayList<ScoredCandidate> candidates, boolean vertical) {
        if (candidates.size() < 12) return null;
        MergeRange fit = fitWeightedLine(candidates, vertical);
        if (fit == null) return null;

        ArrayList<Double> distances = new ArrayList<>(candidates.size());
        for (ScoredCandidate c : candidates) distances.add(fit.distance(c, vertical));
        Collections.sort(distances);
        // The floor of 2.5 stops a near-zero median from rejecting almost every point. For even
        // counts, size / 2 picks the upper median.
        double cutoff = Math.max(2.5, distances.get(distances.size() / 2) * 2.5);

        ArrayList<ScoredCandidate> inliers = new ArrayList<>();
        for (ScoredCandidate c : candidates) {
            if (fit.distance(c, vertical) <= cutoff) inliers.add(c);
        }
        // Needs at least 10 inliers and 60% of the candidates. With 20 candidates, 20 * 3 / 5 =
        // 12.
        if (inliers.size() < Math.max(10, candidates.size() * 3 / 5)) return null;

        fit = fitWeightedLine(inliers, vertical);
        if (fit == null) return null;
        ScoredCandidate low = Collections.min(
                inliers, Comparator.comparingDouble(new ValueSelector(vertical, 0)));
        ScoredCandidate high = Collections.max(
                inliers, Comparator.comparingDouble(new ValueSelector(vertical, 1)));

        // Coverage is measured across the other axis, so x is used when vertical is true.
        // nativeSpan is floored at 1 so the division cannot be by zero.
        double span = (vertical ? high.x - low.x : high.y - low.y) / Math.max(1, nativeSpan);
        double avgScore = 0;
        for (ScoredCandidate c : inliers) avgScore += c.score;
        avgScore /= inliers.size();
        double inlierRatio = inliers.size() / (double) candidates.size();
        double scoreFactor = Math.min(1.0, avgScore / 95.0);
        // Confidence is coverage (full at 0.72) times score (full at an average of 95) times the
        // inlier ratio. For example, 0.36, 76 and 18/20 give 0.5 * 0.8 * 0.9 = 0.36.
        fit.ratio = Math.min(1.0, span / 0.72) * scoreFactor * inlierRatio;
        return fit;
    }

    public static Bitmap applyEnhancement(Bitmap source, ArrayList<EnhancementStep> steps, AtomicBoolean cancelled) {
        try {
            GpuEnhancer enhancer = new GpuEnhancer(source.getWidth(), source.getHeight(), steps.size());
            Bitmap output = null;
            try {
                int activeTexture = GpuEnhancer.uploadSourceTexture(source);
                enhancer.scratchTexture = activeTexture;
                FloatBuffer vertices = ByteBuffer.allocateDirect(quadVertices.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertices.put(quadVertices).position(0);
                GLES20.glUseProgram(enhancer.program);
                int positionLocation = enhancer.findLocation("aPosition");
                int textureCoordinateLocation = enhancer.findLocation("aTextureCoordinate");
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
                vertices.position(0);
                // The stride is 16 bytes, one row of four floats. Position starts at float 0 and
                // the texture coordinate at float 2.
                GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
                vertices.position(2);
                GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
                GLES20.glUniform1i(enhancer.findLocation("uTexture"), 0);
                GLES20.glUniform2f(enhancer.findLocation("uTexel"),
                        1f / enhancer.width, 1f / enhancer.height);
                GLES20.glViewport(0, 0, enhancer.width, enhancer.height);
                int lastPass = 0;
                for (int step = 0; step < steps.size(); step++) {
                    // Cancellation is checked before each pass, after the last pass and after
                    // readback.
                    throwIfCancelled(cancelled);
                    lastPass = step % enhancer.passCount;
                    // Passes alternate over passCount framebuffers. Each pass reads the texture
                    // written by the pass before it, and the first pass reads the uploaded source.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, enhancer.passFramebuffers[lastPass]);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, activeTexture);
                    EnhancementStep work = steps.get(step);
                    float[] shaderParameters = EnhancementActions.shaderParams(work.strength, work.kind);
                    GLES20.glUniform1i(enhancer.findLocation("uKind"), EnhancementActions.actionIndex(work.kind));
                    GLES20.glUniform4fv(enhancer.findLocation("uParameters"), 1, shaderParameters, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GpuEnhancer.checkGlError("enhancement draw");
                    activeTexture = enhancer.passTextures[lastPass];
                }
                throwIfCancelled(cancelled);
                // glReadPixels reads the bound framebuffer, so the one written last is bound
                // again.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, enhancer.passFramebuffers[lastPass]);
                // Sizes too large for an int throw ArithmeticException, which is reported below as
                // an IOException.
                ByteBuffer pixels = ByteBuffer.allocateDirect(Math.toIntExact(Math.multiplyExact(
                        (long) enhancer.width * enhancer.height, 4L))).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, enhancer.width, enhancer.height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                GpuEnhancer.checkGlError("enhancement readback");
                throwIfCancelled(cancelled);
                pixels.position(0);
                output = Bitmap.createBitmap(enhancer.width, enhancer.height, Bitmap.Config.ARGB_8888);
                output.copyPixelsFromBuffer(pixels);
                // The output takes the source's alpha flag.
                output.setHasAlpha(source.hasAlpha());
                return output;
            } catch (ArithmeticException | OutOfMemoryError tooLarge) {
                if (output != null && !output.isRecycled()) output.recycle();
                throw new IOException("Not enough memory to read the enhancement output", tooLarge);
            } catch (Throwable failure) {
                if (output != null && !output.isRecycled()) output.recycle();
                throw failure;
            } finally {
                enhancer.close();
            }
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions such as IOException, which this method does not declare.
            throw sneakyThrow(undeclared);
        }
    }

    public static FaceResults.EffectSettings applyOutputPreset(FaceResults.EffectSettings session,
                                                               boolean sizeOnly) {
        FaceResults.EffectSettings copy = session.copy();
        syncActivePhoto(copy);
        FaceResults.EffectSettings output = getOutputPhotosState(copy);
        if (output == null) return copy;

        String activeId = output.get("activeID").asString();
        // Values are taken from the active item's OUTPUT state and copied to every other item.
        FaceResults.EffectSettings active = findItemById(output, activeId).getObject("workspace").getObject("OUTPUT").getObject("state");
        ArrayList<FaceResults.JsonValue> items = output.getArray("items").values;
        for (FaceResults.JsonValue raw : items) {
            FaceResults.EffectSettings item = raw.asObject();
            if (ExportUtils.CoordMapper.matchesField(item, "id", activeId)) continue;
            FaceResults.EffectSettings workspace = item.getObject("workspace");
            FaceResults.EffectSettings itemState = workspace.getObject("OUTPUT").getObject("state");
            if (sizeOnly) {
                int width = active.get("width").asInt();
                int height = active.get("height").asInt();
                String preset = active.get("preset").asString();
                // The "original" preset recomputes each item's size from its own pixel dimensions,
                // keeping its ratio.
                if ("original".equals(preset)) {
                    FaceResults.EffectSettings source = item.getObject("source");
                    int[] bounded = clampSize(source.get("pixelWidth").asInt(),
                            source.get("pixelHeight").asInt(), true);
                    if (bounded == null) {
                        throw new IllegalArgumentException(item
                                .getObject("source")
                                .get("originalFileName").asString() + "：比例超出范围，请解锁后修改");
                    }
                    width = bounded[0];
                    height = bounded[1];
                }
                if (!isValidSize(width, height)) {
                    throw new IllegalArgumentException("尺寸必须在100～4800px范围内");
                }
                itemState.put("width", width);
                itemState.put("height", height);
                itemState.putString("preset", preset);
            } else {
                // A JPEG format is rejected for any item whose background is transparent.
                if (ExportUtils.CoordMapper.matchesField(active, "format", "jpeg")
                        && isTransparentBackground(workspace)) {
                    throw new IllegalArgumentException("JPG 不支持透明背景，请使用 PNG 或先设置背景颜色");
                }
                // Only these four keys are copied here. Size fields are left as they are.
                String[] keys = {"format", "quality", "colorSpace", "preserveMetadata"};
                for (String key : keys) itemState.putValue(active.get(key).copy(), key);
            }
        }
        return copy;
    }

    public static int[] clampSize(int width, int height, boolean keepRatio) {
        if (width <= 0 || height <= 0) return null;
        if (!keepRatio) {
            // Without the ratio, each side is clamped on its own to 100..4800.
            return new int[] {Math.max(100, Math.min(4800, width)),
                    Math.max(100, Math.min(4800, height))};
        }
        double ratio = width / (double) height;
        // A null result means the aspect ratio has no valid size range.
        if (sizeBounds(ratio, true, true) == null) return null;
        // Raises the short side to 100, or shrinks so that the long side is at most 4800, and
        // never enlarges otherwise. For example, 50x200 scales by 2 to 100x400, and 6000x3000
        // scales by 0.8 to 4800x2400.
        double scale = Math.max(100.0 / Math.min(width, height),
                Math.min(1.0, 4800.0 / Math.max(width, height)));
        int[] widthBounds = sizeBounds(ratio, true, true);
        int[] heightBounds = sizeBounds(ratio, false, true);
        int longWidth = Math.max(widthBounds[0],
                Math.min(widthBounds[1], (int) Math.round(width * scale)));
        int longHeight = Math.max(heightBounds[0],
                Math.min(heightBounds[1], (int) Math.round(height * scale)));
        // Returns null when the clamped pair is still not a valid size.
        return isValidSize(longWidth, longHeight)
                ? new int[] {longWidth, longHeight}
                : null;
    }

    public static Bitmap renderComposite(Bitmap source,
                                         PersonMask mask, Bitmap foreground,
                                         BackgroundConfig background, AtomicBoolean cancelled)
            throws IOException {
        return renderPersonCutout(source, mask, foreground, background, false, cancelled);
    }

    public static DisplayCutoutPatch stepHistory(CaptureProfile owner,
                                                 String stateJson, boolean redo)
            throws IOException {
        WorkspaceSession parsed;
        WorkspaceSession sessionState;
        // Parsed twice so that parsed keeps the state before the step, for the pending marker and
        // for rollback, while sessionState takes the moved cursor.
        try {
            parsed = WorkspaceSession.parse(stateJson);
            sessionState = WorkspaceSession.parse(stateJson);
        } catch (RuntimeException invalid) {
            throw new IOException("Image Studio history session was rejected", invalid);
        }
        ArrayList<ItemRecord> history = sessionState.history;
        ModelAssets snapshot = null;
        if (redo) {
            if (sessionState.canRedo()) {
                // The cursor points at the last applied entry. Redo reads the entry after it and
                // then advances. Undo reads the entry at the cursor and then moves back.
                ItemRecord entry = history.get(sessionState.historyCursor + 1);
                sessionState.historyCursor++;
                sessionState.currentQuickAction = entry.name;
                sessionState.touch();
                snapshot = new ModelAssets(entry.id, 2, entry.name, entry.subtitle);
            }
        } else if (sessionState.canUndo()) {
            ItemRecord entry = history.get(sessionState.historyCursor);
            sessionState.historyCursor--;
            sessionState.currentQuickAction = entry.name;
            sessionState.touch();
            snapshot = new ModelAssets(entry.id, 2, entry.name, entry.title);
        }
        // Nothing to undo or redo: the unstepped session comes back with false and nothing is
        // applied.
        if (snapshot == null) return new DisplayCutoutPatch(parsed, false);

        ImageStudioWorkspace workspace = (ImageStudioWorkspace) owner.secondaryValue;
        String previous = workspace.loadProject(snapshot.name, snapshot.title);
        // Refuses to start while an earlier history apply or edit is still recorded on the
        // session.
        if (parsed.pendingHistoryApply != null || parsed.pendingEdit != null) {
            throw new IllegalStateException("Image Studio workspace transaction is already pending");
        }
        WorkspaceSession.validateBackend(snapshot.name);
        WorkspaceSession.validateQuickAction(snapshot.title);
        String requested = WorkspaceSession.canonicalSnapshot(previous);
        // The pending marker stores the canonical form of the snapshot that the backend held
        // before the step.
        parsed.pendingHistoryApply = new ModelAssets(
                snapshot.name, 2, snapshot.title, requested);
        parsed.touch();
        boolean restoreOldBackend = false;
        boolean restoreOldSession = false;
        Exception failure;
        // The order matters: the session with the pending marker is attached first, then the
        // backend is changed, then the stepped session replaces it. Each flag is set only after
        // its step returns.
        try {
            owner.attachPanel(parsed);
            restoreOldSession = true;
            owner.saveValue(snapshot.name, snapshot.title, snapshot.subtitle);
            restoreOldBackend = true;
            owner.attachPanel(sessionState);
            return new DisplayCutoutPatch(sessionState, true);
        } catch (Exception applyFailure) {
            // Checked exceptions other than IOException are rethrown unchanged and skip the
            // rollback below.
            if (!(applyFailure instanceof IOException) && !(applyFailure instanceof RuntimeException)) {
                throw sneakyThrow(applyFailure);
            }
            failure = applyFailure;
        }
        // Undo only the steps that were applied before the failure.
        if (restoreOldBackend) {
            try {
                // Puts back the snapshot string that loadProject returned before the step.
                owner.saveValue(snapshot.name, snapshot.title, previous);
            } catch (Exception rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
        }
        if (restoreOldSession) {
            try {
                parsed.pendingHistoryApply = null;
                parsed.touch();
                owner.attachPanel(parsed);
            } catch (Exception rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
        }
        // IOExceptions propagate as they are. Runtime failures are wrapped.
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        throw new IOException("Image Studio history apply was rejected", failure);
    }

}
