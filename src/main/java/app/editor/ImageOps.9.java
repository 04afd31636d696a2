package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import app.camera.MergeRange;
import app.camera.OutputLimits;
import app.editor.Json.EffectSettings;
import app.editor.Json.JsonArray;
import app.editor.Json.JsonValue;
import app.editor.Json.NullStyleValue;
import app.json.JsonText;
import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.OperationJson;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ImageOps {

    // Full-screen quad: x, y, u, v per vertex.
    public static final float[] QUAD_VERTICES = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F,
            1.0F, 1.0F, 1.0F};
    public static final String[] SHAPE_KEYS = {"shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle",
            "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right", "shape.pentagon",
            "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};
    public static final String[][] presetTable;

    /**
     * Returns the stored project's source id, or defaultValue when the project is absent or the
     * store throws IOException.
     */
    public static String readStringOrDefault(File json, String value, String defaultValue) {
        try {
            if (openStore(json).hasProject(value)) return openStore(json).loadBatchProject(value).getSource().sourceId;
        } catch (IOException ignored) {}
        return defaultValue;
    }


    /**
     * Draws an almond outline from 5% to 95% of the width and a pupil of 13% of the width. When
     * closed, a slash runs from bottom-left to top-right.
     */
    public static void drawEyeIcon(Canvas canvas, Paint paint, float l, float t, float r, float b, boolean closed) {
        float cx = (l + r) * .5f, cy = (t + b) * .5f;
        Path p = new Path();
        float w = r - l, h = b - t;
        p.moveTo(l + w * .05f, cy);
        p.cubicTo(l + w * .3f, t + h * .16f, l + w * .7f, t + h * .16f, r - w * .05f, cy);
        p.cubicTo(l + w * .7f, b - h * .16f, l + w * .3f, b - h * .16f, l + w * .05f, cy);
        canvas.drawPath(p, paint);
        canvas.drawCircle(cx, cy, w * .13f, paint);
        if (closed) canvas.drawLine(l + w * .08f, b - h * .08f, r - w * .08f, t + h * .08f, paint);
    }


    /**
     * Disabled steps and steps with strength zero or below are dropped first. Runs of
     * non-perspective steps are batched and flushed before each perspective step, so the filters
     * before a warp apply before it and those after apply after it. The source is never recycled,
     * and the caller always gets a bitmap it owns.
     */
    public static Bitmap applyLayerEffects(Bitmap source, EnhancementChain effects, AtomicBoolean cancelled) {
        requireValidEnhancementSource(source);
        if (effects == null) {
            throw new NullPointerException("state");
        }
        ensureNotCancelled(cancelled);
        ArrayList<EnhancementStep> geometry = new ArrayList<>();
        for (EnhancementStep operation : effects.steps) {
            if (operation.enabled && operation.strength > 0.0) {
                geometry.add(operation);
            }
        }
        List<EnhancementStep> activeEffects = java.util.Collections.unmodifiableList(geometry);
        if (activeEffects.isEmpty()) {
            return copyBitmap(source);
        }
        Bitmap current = source;
        // True only while current is an intermediate made here. It guards every recycle so the
        // caller's source is left intact.
        boolean ownsCurrent = false;
        ArrayList<EnhancementStep> nonGeometric = new ArrayList<>();
        try {
            for (EnhancementStep operation : activeEffects) {
                ensureNotCancelled(cancelled);
                if (!"perspective".equals(operation.kind)) {
                    nonGeometric.add(operation);
                    continue;
                }
                // The pending batch is flushed even when the quad below turns out null. The filter
                // order is kept either way.
                if (!nonGeometric.isEmpty()) {
                    Bitmap filtered = applyEnhancement(current, nonGeometric, cancelled);
                    if (ownsCurrent) current.recycle();
                    current = filtered;
                    ownsCurrent = true;
                    nonGeometric.clear();
                }
                PerspectiveQuad quad = operation.perspectiveQuad();
                if (quad == null) continue;
                Bitmap corrected = correctPerspective(current, quad);
                if (ownsCurrent) current.recycle();
                current = corrected;
                ownsCurrent = true;
            }
            if (!nonGeometric.isEmpty()) {
                Bitmap filtered = applyEnhancement(current, nonGeometric, cancelled);
                if (ownsCurrent) current.recycle();
                current = filtered;
                ownsCurrent = true;
            }
            if (ownsCurrent) return current;
            // Reached when every perspective step had a null quad. A copy keeps the rule that the
            // result is never the source itself.
            return copyBitmap(source);
        } catch (Throwable e) {
            // Frees the intermediate on any failure, including whatever ensureNotCancelled throws,
            // then rethrows.
            if (current != null && ownsCurrent && !current.isRecycled()) current.recycle();
            throw e;
        }
    }

    /**
     * The limit of 12 counts existing items plus new ones and is checked before anything is added.
     * Every element of sources must be a SourceImage.
     */
    public static void addBatchItems(EffectSettings batch, ArrayList sources) {
        validateBatch(batch);
        JsonArray items = batchRoot(batch).getArray("items");
        int existing = items.items.size();
        if (sources.size() + existing > 12) throw new IllegalArgumentException("\u6700\u591a\u6dfb\u52a012\u5f20\u7167\u7247");
        for (Object o : sources) {
            SourceImage image = (SourceImage) o;
            EffectSettings item = new EffectSettings();
            item.put("id", image.id);
            item.putElement(assetToMap(image), "source");
            EffectSettings workspace = new EffectSettings();
            int width = image.width, height = image.height;
            // Each item starts with an OUTPUT resize operation sized by fitSize from the source
            // dimensions.
            workspace.putElement(wrapOperation(JsonText.parse(OperationJson.build(OutputPresets.fitSize(width, height), "resize", width, height)).asObject(), "resize"), "OUTPUT");
            item.putElement(workspace, "workspace");
            items.add(item);
        }
    }


    /**
     * All offsets scale by width, including vertical ones, so the box is expected to be square.
     */
    public static void drawStarburst(Canvas canvas, Paint paint, float l, float t, float r, float b, boolean slash) {
        float w = r - l;
        canvas.drawLine(l + w * .18f, b - w * .12f, r - w * .18f, t + w * .24f, paint);
        canvas.drawLine(l + w * .30f, b, r - w * .06f, t + w * .36f, paint);
        canvas.drawLine(r - w * .24f, t + w * .18f, r - w * .08f, t + w * .34f, paint);
        canvas.drawLine(l + w * .12f, b - w * .06f, l + w * .30f, b, paint);
        // The dot is filled, then the paint is left in STROKE style whatever it was before.
        if (slash) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(l + w * .1f, b - w * .02f, w * .08f, paint); paint.setStyle(Paint.Style.STROKE); }
    }


    public static Result renderEditorOutput(
            Context context,
            File source,
            OutputSettings settings,
            AtomicBoolean cancelled) throws IOException {
        if (source == null || settings == null) {
            throw new NullPointerException("context/source/settings");
        }
        throwIfCancelled(cancelled);
        EditorSource editorSource = EditorSource.createPhoto(
                context, source.getAbsolutePath(), null, null);
        int rotationDegrees = editorSource.rotation;
        OutputLimits limits = outputLimits(context);
        int requestedWidth = settings.width;
        int requestedHeight = settings.height;
        int[] safeSize = limits.fitDimensions(requestedWidth, requestedHeight);
        // An oversized request fails instead of being shrunk silently. The message gives the
        // largest allowed size as OUTPUT_TOO_LARGE:WxH.
        if (safeSize[0] != requestedWidth || safeSize[1] != requestedHeight) {
            safeSize = outputLimits(context).fitDimensions(requestedWidth, requestedHeight);
            throw new IOException("OUTPUT_TOO_LARGE:" + safeSize[0] + "x"
                    + safeSize[1]);
        }
        CameraSettings availableCapabilities = queryEncoderSupport();
        // Checked here without transparency so an unusable encoder fails before the costly decode.
        // It is checked again once the image's real transparency is known.
        checkEncoderAvailable(settings, availableCapabilities, false);
        // Worked example: a 4000x3000 output is 12,000,000 pixels, so 48,000,000 bytes at 4 per
        // pixel. A 6000x4000 source needs 96,000,000 bytes, under the cap of 192,000,000. The
        // estimate adds half the output, 24,000,000, for a total of 168,000,000.
        long requestedPixels = (long) requestedWidth * requestedHeight;
        long outputBytes = requestedPixels * 4L;
        int sourceWidth = editorSource.width;
        int sourceHeight = editorSource.height;
        long sourceBytes = Math.min(
                (long) sourceWidth * sourceHeight * 4L, requestedPixels * 16L);
        long renderingEstimate = outputBytes + sourceBytes + outputBytes / 2L;
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Only 80% of the remaining heap headroom is counted as usable.
        long availableMemory = (runtime.maxMemory() - usedMemory)
                * 8L / 10L;
        if (renderingEstimate > availableMemory) {
            safeSize = outputLimits(context).fitDimensions(
                    requestedWidth, requestedHeight);
            throw new IOException("OUTPUT_TOO_LARGE:" + safeSize[0] + "x"
                    + safeSize[1]);
        }
        Bitmap canvasBitmap = null;
        Bitmap image = null;
        try {
            int targetLongEdge = Math.max(requestedWidth, requestedHeight);
            int sourceLongEdge = Math.max(sourceWidth, sourceHeight);
            // A smaller target decodes a preview at the target's long edge, never below 256.
            // Otherwise the full image is decoded.
            if (targetLongEdge < sourceLongEdge) {
                image = editorSource.createPreview(
                        context, Math.max(256, targetLongEdge));
            } else {
                image = editorSource.decodeFullSize(context);
            }
            throwIfCancelled(cancelled);
            boolean transparent = hasTransparentPixels(image, cancelled);
            checkEncoderAvailable(settings, availableCapabilities, transparent);
            canvasBitmap = createCanvasBitmap(
                    requestedWidth, requestedHeight,
                    settings.colorSpace,
                    supportsTransparency(settings.format, transparent));
            Canvas canvas = new Canvas(canvasBitmap);
            // An opaque canvas is filled white so uncovered or transparent areas come out white.
            if (!canvasBitmap.hasAlpha()) {
                canvas.drawColor(Color.WHITE);
            }
            float[] orientationMatrix =
                    BoundsMath.computeMatrixValues(
                            image.getWidth(), image.getHeight(),
                            rotationDegrees);
            Matrix sourceMatrix = new Matrix();
            sourceMatrix.setValues(orientationMatrix);
            int[] orientedSize = BoundsMath.computeFitSize(
                    image.getWidth(), image.getHeight(),
                    rotationDegrees);
            MergeRange placement = OutputPresets.aspectFill(
                    orientedSize[0], orientedSize[1],
                    requestedWidth, requestedHeight);
            // The canvas operations apply to the bitmap in reverse order. Orientation comes first,
            // then the aspect-fill scale, then the placement offset.
            canvas.translate((float) placement.lower,
                    (float) placement.upper);
            float scale = (float) placement.ratio;
            canvas.scale(scale, scale);
            canvas.concat(sourceMatrix);
            canvas.drawBitmap(image, 0f, 0f, null);
            throwIfCancelled(cancelled);
            // canvasBitmap is recycled in the finally block. encodeImage must finish with it
            // before returning.
            return encodeImage(context, source, canvasBitmap,
                    settings, transparent, cancelled);
        } catch (OutOfMemoryError e) {
            throw new IOException(
                    "Not enough memory to render Image Studio output", e);
        } finally {
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                canvasBitmap.recycle();
            }
            // The identity check avoids recycling the same bitmap twice.
            if (image != null && image != canvasBitmap && !image.isRecycled()) {
                image.recycle();
            }
        }
    }
    public static String applyBackgroundEdit(String recipe, String bg, String layer, String path, CompactValue v, long time) {
        // This branch and the next save without touching updatedAt or history.
        if ("transparentBackground".equals(bg)) {
            StudioProject p = StudioProject.fromJson(recipe);
            EffectSettings r = p.copyRecipe();
            String selected = findImageLayerId(recipe, layer);
            boolean cutout = false;
            for (Object o : r.getArray("layers").items) {
                JsonValue layerValue = (JsonValue)o; if (layerValue.asObject().getElement("id").asString().equals(selected)) cutout = "cutout".equals(layerValue.asObject().getElement("kind").asString());
            }
            // A transparent background is allowed only when the selected layer is already a
            // cutout.
            if (!cutout) throw new IllegalStateException("\u8bf7\u5148\u5b8c\u6210\u4e3b\u4f53\u62a0\u56fe");
            applyTransparentBackground(r); p.applyRecipe(r); return p.toJson();
        }
        if ("backgroundType".equals(bg)) {
            StudioProject p = StudioProject.fromJson(recipe);
            EffectSettings r = p.copyRecipe(), b = r.getObject("background");
            v.requireType(1);
            if (!"background.kind".equals(path) || !java.util.Arrays.asList("transparent", "solid", "gradient", "texture", "photo", "blurredPhoto").contains(v.text)) throw new IllegalArgumentException("Invalid background type");
            b.put("kind", v.text);
            // A transparent background forces PNG output.
            if ("transparent".equals(v.text)) r.getObject("output").put("format", "png");
            // A texture with no identifier, or a null one, defaults to paper.
            if ("texture".equals(v.text) && (!b.members.containsKey("textureIdentifier") || b.getElement("textureIdentifier") instanceof NullStyleValue)) b.put("textureIdentifier", "paper");
            // A photo background with no asset takes the selected layer's asset, so a selected
            // image layer is required.
            if (("photo".equals(v.text) || "blurredPhoto".equals(v.text)) && b.getElement("assetID") instanceof NullStyleValue) {
                String selected = findImageLayerId(recipe, layer);
                if (selected == null) throw new IllegalArgumentException("\u8bf7\u5148\u9009\u62e9\u7167\u7247");
                for (Object o : r.getArray("layers").items) { JsonValue value = (JsonValue)o; if (selected.equals(value.asObject().getElement("id").asString())) b.putElement(value.asObject().getElement("assetID").copy(), "assetID"); }
            }
            p.applyRecipe(r); return p.toJson();
        }
        String selected = findImageLayerId(recipe, layer);
        // Cutout operations also require the passed layer to be the selected image layer.
        if (("personCutout".equals(bg) || "petProductCutout".equals(bg)) && (layer == null || !layer.equals(selected))) throw new IllegalStateException("\u8bf7\u5148\u9009\u62e9\u7167\u7247");
        if (selected == null) throw new IllegalStateException("Select a photo first");
        // oldRecipe is a snapshot taken before any edit. It is compared at the end to decide
        // whether anything changed.
        StudioProject p = StudioProject.fromJson(recipe); EffectSettings r = p.copyRecipe(), oldRecipe = r.copy(), b = normalizeBackground(r.getObject("background")); r.putElement(b, "background");
        EffectSettings l = null; for (Object o : r.getArray("layers").items) { JsonValue layerValue = (JsonValue)o; if (selected.equals(layerValue.asObject().getElement("id").asString())) l = layerValue.asObject(); }
        if (l == null) throw new IllegalStateException("Select a photo first");
        if (path.startsWith("collage.")) {
            if ("backgroundColor".equals(bg) && "collage.backgroundColor".equals(path)) b.put("kind", "solid");
            p.applyRecipe(r); p = StudioProject.fromJson(CollageBackground.applyBackgroundOperation(p.toJson(), path, v)); r = p.copyRecipe();
            // The collage operation may replace the colour. The previous primary alpha is put back
            // so only the colour changes.
            if ("collage.backgroundColor".equals(path)) r.getObject("background").getObject("primaryColor").putElement(oldRecipe.getObject("background").getObject("primaryColor").getElement("alpha").copy(), "alpha");
            for (Object o : r.getArray("layers").items) { JsonValue layerValue = (JsonValue)o; if (selected.equals(layerValue.asObject().getElement("id").asString())) layerValue.asObject().put("kind", "cutout"); }
        } else if ("background.actions".equals(path)) {
            // restoreOriginal clears the blur, and apply returns the input unchanged. Any other
            // action is rejected.
            v.requireType(6); if ("restoreOriginal".equals(v.text)) b.putNumber("blurRadius", 0); else if (!"apply".equals(v.text)) throw new IllegalArgumentException("Unknown background action"); else return recipe;
        } else {
            l.put("kind", "cutout");
            // Editing either colour under backgroundGradient switches the kind to gradient and
            // clears any photo asset.
            if ("backgroundGradient".equals(bg) && ("background.primaryColor".equals(path) || "background.secondaryColor".equals(path))) { b.put("kind", "gradient"); b.putElement(NullStyleValue.INSTANCE, "assetID"); }
            // Strips the 11-character prefix "background.". Paths reaching here are expected to
            // carry it.
            String f = path.substring(11);
            if ("kind".equals(f)) { v.requireType(1); if (!java.util.Arrays.asList("solid", "gradient", "texture", "photo").contains(v.text)) throw new IllegalArgumentException("Invalid background type"); b.put(f, v.text); if ("photo".equals(v.text) && b.getElement("assetID") instanceof NullStyleValue) b.putElement(l.getElement("assetID").copy(), "assetID"); if ("texture".equals(v.text) && b.getElement("textureIdentifier") instanceof NullStyleValue) b.put("textureIdentifier", "paper"); }
            else if ("textureIdentifier".equals(f)) { v.requireType(1); if (!java.util.Arrays.asList("paper", "linen", "film", "dots").contains(v.text)) throw new IllegalArgumentException("Invalid texture"); b.put(f, v.text); b.put("kind", "texture"); }
            else if ("primaryColor".equals(f) || "secondaryColor".equals(f)) { EffectSettings c = CollageBackground.alphaColorFromJson(v.asColor()); c.putElement(b.getObject(f).getElement("alpha").copy(), "alpha"); b.putElement(c, f); }
            else { double n = v.asNumber(); double min = "brightness".equals(f) ? -1 : 0, max = "brightness".equals(f) ? 1 : "blurRadius".equals(f) ? 80 : 360; if (!java.util.Arrays.asList("brightness", "blurRadius", "gradientAngleDegrees").contains(f) || n < min || n > max) throw new IllegalArgumentException("Invalid background parameter"); b.putNumber(f, n); }
        }
        // Only a real change stamps updatedAt from time as an ISO instant and records history. An
        // unchanged edit returns the input string as is.
        if (!oldRecipe.equals(r)) { p.applyRecipe(r); p.setUpdatedAt(java.time.Instant.ofEpochMilli(time).toString()); p.recordRecipe(); return p.toJson(); }
        return recipe;
    }
    public static void drawFaceIcon(Canvas canvas, Paint paint, float cx, float cy, float r, boolean partial, boolean smile) {
        // Only the outline is dashed. The path effect is cleared afterwards, so the paint returns
        // with none.
        if (partial) paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{r * .12f, r * .09f}, 0));
        canvas.drawOval(new RectF(cx - r * .31f, cy - r * .42f, cx + r * .31f, cy + r * .42f), paint);
        paint.setPathEffect(null); canvas.drawCircle(cx - r * .12f, cy - r * .08f, r * .025f, paint); canvas.drawCircle(cx + r * .12f, cy - r * .08f, r * .025f, paint);
        // With y pointing down, the arc from 20 to 160 degrees is the lower half of the oval,
        // which draws a smile.
        if (smile) canvas.drawArc(new RectF(cx - r * .14f, cy - r * .02f, cx + r * .14f, cy + r * .22f), 20, 140, false, paint);
    }


    /**
     * Returns null when no layer is a cutout or the background is transparent. Version-one
     * compositions and the listed kinds go through the collage renderer, via the cache when one is
     * given.
     */
    public static Bitmap renderBackground(Context context, File source,
                                          String recipe, Bitmap personCutout, int width, int height,
                                          BitmapLoader loader, AtomicBoolean cancelled,
                                          BitmapCache cache) throws IOException {
        StudioProject project = StudioProject.fromJson(recipe);
        EffectSettings current = project.copyRecipe();
        boolean hasPersonCutout = false;
        for (Object layerValue : current.getArray("layers").items) {
            JsonValue layerJson = (JsonValue) layerValue;
            if ("cutout".equals(layerJson.asObject()
                    .getElement("kind").asString())) {
                hasPersonCutout = true;
            }
        }
        if (hasVersionOneComposition(
                project.copyRecipe().getObject("background"))) {
            return cache == null ? CollageBackground.renderBackground(
                    context, recipe, source, width, height)
                    : cache.getPreview(context, recipe, source, width, height);
        }
        if (hasPersonCutout) {
            String kind = project.copyRecipe().getObject("background")
                    .getElement("kind").asString();
            if (java.util.Arrays.asList(
                    "solid", "gradient", "texture", "photo").contains(kind)) {
                // Cancellation is checked only on this path before rendering.
                if (cancelled != null && cancelled.get()) {
                    throw new IOException("Background rendering cancelled");
                }
                return cache == null ? CollageBackground.renderBackground(
                        context, recipe, source, width, height)
                        : cache.getPreview(
                        context, recipe, source, width, height);
            }
            BackgroundConfig background = readBackground(recipe);
            if ("transparent".equals(background.backgroundKind)) return null;
            Bitmap custom = ("photo".equals(
                    background.backgroundKind)
                    || "blurredPhoto".equals(
                    background.backgroundKind))
                    && background.backgroundAssetId != null
                    ? loader.loadBitmap(background.backgroundAssetId) : null;
            try {
                // A 1x1 mask stands in here, and the cutout bitmap is passed directly.
                return composeBackground(
                        personCutout, new PersonMask(new byte[]{0}, 1, 1),
                        custom, background, false, cancelled);
            } finally {
                // The loaded photo is freed after composing unless it is the caller's cutout.
                if (custom != null && custom != personCutout) {
                    custom.recycle();
                }
            }
        }
        return null;
    }
}
