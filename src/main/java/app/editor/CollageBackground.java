/*
 * Edits and draws the collage background kept in a project's recipe. Each edit method parses
 * project JSON, copies the recipe, changes its "background" entry, writes it back with applyRecipe
 * and returns new JSON. Some edits return the input string unchanged when there is nothing to
 * change. renderBackground turns a project into a bitmap of the requested size. For version-one
 * compositions it calls itself on flattened copies of the background to draw the base and the
 * texture layers, then feathers and brightens once. colorToJson, argbFromJson and
 * alphaColorFromJson convert between ARGB ints and red/green/blue/alpha fractions.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.camera.ConstantLookups;
import ExportUtils.CoordMapper;

/**
 * Background and template operations (recipe-based collage).
 */
public abstract class CollageBackground {
    /**
     * Texture identifiers accepted by collage.backgroundImage; any other identifier is rejected
     * there, and getBackgroundOptions lists these after "upload" and "off".
     */
    public static final List<String> TEXTURE_IDS = Collections.unmodifiableList(Arrays.asList(
            "toolbox.texture.0",
            "toolbox.texture.1",
            "toolbox.texture.3",
            "toolbox.texture.4",
            "toolbox.texture.5",
            "toolbox.texture.6",
            "toolbox.texture.7",
            "toolbox.texture.8",
            "toolbox.texture.9",
            "toolbox.texture.10",
            "toolbox.texture.11",
            "toolbox.texture.12",
            "toolbox.texture.13",
            "toolbox.texture.14",
            "toolbox.texture.15",
            "toolbox.texture.16",
            "toolbox.texture.17",
            "toolbox.texture.20"));

    /**
     * Applies one named edit with its value and returns the updated project JSON. Unknown
     * operations, opacity outside 0..1 and unknown textures throw IllegalArgumentException;
     * nothing is applied, since the changed recipe copy is never written back.
     */
    public static String applyBackgroundOperation(String json, String operation, CompactValue value) {
        StudioProject p = StudioProject.fromJson(json);
        I1.t_2 s = p.copyRecipe();
        I1.t_2 b = s.ensureObject("background");
        if ("collage.backgroundColor".equals(operation)) {
            boolean v1 = ImageOps.hasVersionOneComposition(b);
            // tex is true only for a non-version-one background whose kind is texture. Such a
            // background keeps its kind and texture, so only its base colour changes. Every other
            // background becomes solid, and only the non-version-one ones also get the
            // collage.solid identifier.
            boolean tex = !v1 && CoordMapper.hasStringField(b, "kind", "texture");
            if (!tex) {
                b.putString("kind", "solid");
            }
            b.putElement(colorToJson(value.asColor()), "primaryColor");
            if (!tex && !v1) {
                b.putString("textureIdentifier", "collage.solid");
            }
        } else if ("collage.textureColor".equals(operation) || "collage.textureAuto".equals(operation)) {
            if (!ImageOps.isTextureDocument(b)) {
                return json;
            }
            // The texture stem is kept and only its ink parameter changes: textureAuto passes null
            // to withInkParam, and textureColor passes the chosen colour.
            String t = b.get("textureIdentifier").asString();
            b.putString("textureIdentifier", VectorTextures.withInkParam(
                    "collage.textureAuto".equals(operation) ? null : Integer.valueOf(value.asColor()),
                    t));
        } else if ("collage.textureOpacity".equals(operation)) {
            if (!ImageOps.isTextureDocument(b)) {
                return json;
            }
            double opacity = value.asNumber();
            // NaN, infinities and values outside 0..1 are rejected before anything is written.
            if (!Double.isFinite(opacity) || opacity < 0d || opacity > 1d) {
                throw new IllegalArgumentException("Invalid texture opacity");
            }
            // Version-one compositions keep opacity as textureOpacity; others keep it as the
            // secondaryColor alpha, which renderBackground reads as the texture alpha.
            if (ImageOps.hasVersionOneComposition(b)) {
                b.putNumber("textureOpacity", opacity);
            } else {
                b.ensureObject("secondaryColor").putNumber("alpha", opacity);
            }
        } else if ("collage.backgroundImage".equals(operation)) {
            value.requireType(6);
            String texture = value.text;
            if ("off".equals(texture)) {
                // For version-one compositions, "off" only replaces textureIdentifier and returns
                // at once, so assetID is left unchanged.
                if (ImageOps.hasVersionOneComposition(b)) {
                    b.put(I1.s_2.INSTANCE, "textureIdentifier");
                    p.applyRecipe(s);
                    return p.toJson();
                }
                if (CoordMapper.hasStringField(b, "kind", "solid")) {
                    return json;
                }
                b.putString("kind", "solid");
                b.putString("textureIdentifier", "collage.solid");
            } else {
                if (!TEXTURE_IDS.contains(texture)) {
                    throw new IllegalArgumentException("Unknown collage texture");
                }
                // The current identifier is read, or "" when it is missing or an I1.s_2 value. Any
                // ink parameter on the old texture then carries over to the new one.
                String current = b.members.containsKey("textureIdentifier") && !(b.get("textureIdentifier") instanceof I1.s_2) ? b.get("textureIdentifier").asString() : "";
                Integer tint = VectorTextures.parseInkParam(current);
                if (!ImageOps.hasVersionOneComposition(b)) {
                    b.putString("kind", "texture");
                }
                b.putString("textureIdentifier", VectorTextures.withInkParam(tint, texture));
                if (!texture.startsWith("toolbox.texture.")) {
                    b.putElement(colorToJson("film".equals(texture) ? 0xFF1C1A17 : 0xFFEDE6D6), "primaryColor");
                }
            }
        } else {
            throw new IllegalArgumentException("Unknown collage background operation");
        }
        // Non-version-one backgrounds have assetID replaced after every edit; version-one
        // backgrounds only after a background colour change.
        if (!ImageOps.hasVersionOneComposition(b) || "collage.backgroundColor".equals(operation)) {
            b.put(I1.s_2.INSTANCE, "assetID");
        }
        p.applyRecipe(s);
        return p.toJson();
    }

    public static String setPhotoBackground(int sessionId, int slotIndex, String photoPath, String filename, String sourceHash,
                                            String mimeType) {
        StudioProject p = StudioProject.fromJson(photoPath);
        String assetId = p.findAssetIdBySha256(filename);
        if (assetId == null) {
            assetId = ConstantLookups.concatStrings("background-", filename);
            p.addSourceAsset(assetId, filename, sourceHash, mimeType == null ? "image/*" : mimeType,
                    sessionId, slotIndex, sourceHash, Instant.now().toString(), 0.5, 0.5);
        }
        I1.t_2 s = p.copyRecipe();
        I1.t_2 b = s.ensureObject("background");
        b.putString("kind", "photo");
        b.putString("assetID", assetId);
        if (!ImageOps.hasVersionOneComposition(b)) {
            b.put(I1.s_2.INSTANCE, "textureIdentifier");
        }
        p.applyRecipe(s);
        return p.toJson();
    }

    /**
     * Opaque ARGB colour from an object with red, green and blue components in 0..1.
     */
    public static int argbFromJson(I1.t_2 c) {
        // Each channel is scaled to 0..255 and rounded; for example, red 0.5 gives round(127.5) =
        // 128 = 0x80 in bits 16 to 23.
        return 0xFF000000
                | ((int) Math.round(c.get("red").asDouble() * 255d) << 16)
                | ((int) Math.round(c.get("green").asDouble() * 255d) << 8)
                | (int) Math.round(c.get("blue").asDouble() * 255d);
    }

    /**
     * Returns a new w by h bitmap for the caller to recycle. It returns null when json is null or
     * the background is an opaque white solid with no texture identifier. On failure, bitmaps
     * created here are recycled before the exception propagates.
     */
    public static Bitmap renderBackground(Context ctx, String json, File root, int w, int h) throws IOException {
        if (json == null) {
            return null;
        }
        I1.t_2 project = StudioProject.fromJson(json).root.copy();
        I1.t_2 bg = project.ensureObject("recipe").ensureObject("background");
        // Version-one compositions are drawn in layers: a base render, an optional texture layer,
        // feathering, then a brightness wash. Each recursive call sees a background without
        // compositionVersion, so the recursion is one level deep.
        if (ImageOps.hasVersionOneComposition(bg)) {
            I1.t_2 background = project.ensureObject("recipe").ensureObject("background");
            // Zeroing brightness and blur and using collage.solid makes the recursive call draw
            // only the base. Blur and brightness are then applied once below, not twice.
            I1.t_2 structural = background.copy();
            structural.remove("compositionVersion");
            structural.putNumber("brightness", 0);
            structural.putNumber("blurRadius", 0);
            structural.putString("textureIdentifier", "collage.solid");
            I1.t_2 baseProject = project.copy();
            baseProject.ensureObject("recipe").putElement(structural, "background");
            Bitmap result = null;
            try {
                if ("transparent".equals(structural.get("kind").asString())) {
                    result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    result = renderBackground(ctx, baseProject.toString(), root, w, h);
                }
                if (ImageOps.isTextureDocument(background)) {
                    // The texture pass renders a texture background with transparent primary
                    // colour and the composition's opacity as its secondary alpha. The result
                    // holds only texture marks, which are drawn over result.
                    I1.t_2 linear = background.copy();
                    linear.remove("compositionVersion");
                    linear.putString("kind", "texture");
                    linear.putNumber("brightness", 0);
                    linear.ensureObject("primaryColor").putNumber("alpha", 0);
                    linear.ensureObject("secondaryColor").putNumber("alpha", ImageOps.readOpacity(background));
                    baseProject.ensureObject("recipe").putElement(linear, "background");
                    Bitmap texture = renderBackground(ctx, baseProject.toString(), root, w, h);
                    try {
                        new Canvas(result).drawBitmap(texture, 0, 0, null);
                    } finally {
                        texture.recycle();
                    }
                }
                I1.t_2 renderCanvas = project.ensureObject("recipe").ensureObject("canvas");
                // previewScale maps recipe canvas pixels to output pixels. For example, a
                // 2000x1000 canvas rendered at 500x400 gives min(0.25, 0.4) = 0.25, so a
                // blurRadius of 40 feathers by 10 pixels.
                double previewScale = Math.min(w / renderCanvas.get("pixelWidth").asDouble(),
                        h / renderCanvas.get("pixelHeight").asDouble());
                Bitmap feathered = ImageOps.featherAlpha(result, background.get("blurRadius").asDouble() * previewScale);
                // featherAlpha may return its input; the old bitmap is recycled only when a new
                // one came back.
                if (feathered != result) {
                    result.recycle();
                    result = feathered;
                }
                double brightness = background.get("brightness").asDouble();
                if (Math.abs(brightness) > 0.001) {
                    Paint paint = new Paint();
                    paint.setColor(brightness > 0 ? 0xFFFFFFFF : 0xFF000000);
                    // Brightness 0.5 gives white at alpha round(0.5 * 0.65 * 255) = 83. SRC_ATOP
                    // limits the wash to pixels already drawn, so transparent areas stay
                    // transparent.
                    paint.setAlpha((int) Math.round(Math.abs(brightness) * 0.65 * 255));
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    new Canvas(result).drawRect(0, 0, w, h, paint);
                }
                return result;
            } catch (RuntimeException | IOException e) {
                if (result != null) {
                    result.recycle();
                }
                throw e;
            }
        }
        String kind = bg.get("kind").asString();
        String textureId = bg.members.containsKey("textureIdentifier") && !(bg.get("textureIdentifier") instanceof I1.s_2) ? bg.get("textureIdentifier").asString() : "";
        int primary = alphaColorFromJson(bg.ensureObject("primaryColor"));
        // An opaque white solid with no texture identifier needs no bitmap, so null is returned.
        if ("solid".equals(kind) && primary == 0xFFFFFFFF && textureId.isEmpty()) {
            return null;
        }
        Bitmap bg2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bg2);
        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Gradients paint the whole rect themselves. Every other kind is first filled with the
        // primary colour, which also sits under photos and textures.
        if (!"gradient".equals(kind)) {
            cv.drawColor(primary);
        }
        try {
        if ("photo".equals(kind)) {
            String assetId = bg.get("assetID").asString();
            I1.t_2 asset = null;
            // The last sourceAssets entry with a matching id wins. No match ends in an
            // IOException, which recycles bg2.
            for (I1.q_2 a : project.getArray("sourceAssets").items) {
                if (assetId.equals(a.asObject().get("id").asString())) {
                    asset = a.asObject();
                }
            }
            if (asset == null) {
                throw new IOException("Background source is unavailable");
            }
            File photo = new File(root, asset.get("fileName").asString());
            EditorSource src = EditorSource.createPhoto(ctx, photo.getAbsolutePath(), null, assetId);
            Bitmap preview = src.createPreview(ctx, Math.min(4096, Math.max(w, h)));
            Bitmap decoded = PrivacyRenderer.orientBitmap(src.rotation, preview);
            if (decoded != preview) {
                preview.recycle();
            }
            try {
                preview = decoded;
                // Fills the frame and crops the overflow evenly. For example, a 1000x500 photo
                // into 400x400 gives scale max(0.4, 0.8) = 0.8, drawn 800x400 from x -200 to 600.
                float scale = Math.max(w / (float) preview.getWidth(), h / (float) preview.getHeight());
                float bw = preview.getWidth() * scale;
                float bh2 = preview.getHeight() * scale;
                cv.drawBitmap(preview, null, new RectF((w - bw) / 2f, (h - bh2) / 2f, (w + bw) / 2f, (h + bh2) / 2f), p2);
            } finally {
                preview.recycle();
            }
            return bg2;
        }
        if ("gradient".equals(kind)) {
            double angle = Math.toRadians(bg.get("gradientAngleDegrees").asDouble());
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            // len is half the frame's extent along the gradient direction, so the two colours meet
            // the frame edges. For example, 0 degrees on 400x300 gives len 200, running from x 0
            // to 400 at y 150.
            float len = (Math.abs(dx) * w + Math.abs(dy) * h) / 2f;
            float cx = w / 2f;
            float cy = h / 2f;
            p2.setShader(new LinearGradient(cx - dx * len, cy - dy * len, cx + dx * len, cy + dy * len,
                    primary, alphaColorFromJson(bg.ensureObject("secondaryColor")), Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h, p2);
            p2.setShader(null);
            double brightness = bg.get("brightness").asDouble();
            if (Math.abs(brightness) > 0.001) {
                int v = brightness > 0 ? 255 : 0;
                p2.setColor(Color.argb((int) Math.round(Math.abs(brightness) * 0.65 * 255),
                        v, v, v));
                cv.drawRect(0, 0, w, h, p2);
            }
        } else if ("texture".equals(kind)) {
            // When loadTexture yields a texture, it is drawn across the frame at the
            // canvas-to-output scale with the secondary alpha. Otherwise the procedural patterns
            // below are used.
            LabelInfo texture = VectorTextures.loadTexture(ctx, textureId);
            if (texture != null) {
                I1.t_2 rc = project.ensureObject("recipe").ensureObject("canvas");
                float previewScale = Math.min(w / rc.get("pixelWidth").asFloat(), h / rc.get("pixelHeight").asFloat());
                VectorTextures.drawTexture(cv, texture, new RectF(0, 0, w, h), previewScale,
                        VectorTextures.pickInkColor(primary, textureId), bg.ensureObject("secondaryColor").get("alpha").asFloat());
                return bg2;
            }
            // Spacing follows the smaller side, never below 3. For example, 900x1800 gives step 5,
            // so lines repeat every 20 pixels.
            float step = Math.max(3f, Math.min(w, h) / 180f);
            int color = VectorTextures.pickInkColor(primary, textureId);
            String stem = VectorTextures.stripQuery(textureId);
            int baseAlpha = "film".equals(stem) ? 0x11000000 : 0x16000000;
            p2.setColor(color & 0x00FFFFFF | baseAlpha);
            // The base alpha is scaled by the secondary alpha; for example, 0x16 = 22 at alpha 0.5
            // becomes 11.
            p2.setAlpha((int) Math.round(p2.getAlpha() * bg.ensureObject("secondaryColor").get("alpha").asDouble()));
            if ("film".equals(stem)) {
                // A fixed seed places the 900 grain dots at the same relative positions on every
                // render.
                Random r = new Random(97);
                for (int i = 0; i < 900; i++) {
                    cv.drawCircle(r.nextFloat() * w, r.nextFloat() * h, step * 0.42f, p2);
                }
            } else if ("linen".equals(stem)) {
                for (float x = 0; x < w; x += step * 4f) {
                    cv.drawLine(x, 0, x, h, p2);
                }
                for (float y = 0; y < h; y += step * 4f) {
                    cv.drawLine(0, y, w, y, p2);
                }
            } else {
                for (float y = 0; y < h; y += step * 4f) {
                    for (float x = 0; x < w; x += step * 4f) {
                        if ("dots".equals(stem)) {
                            cv.drawCircle(x, y, step * 0.5f, p2);
                        } else {
                            cv.drawLine(x, y, x + step * 3f, y + step * 3f, p2);
                        }
                    }
                }
            }
        }
        } catch (RuntimeException | IOException e) {
            bg2.recycle();
            throw e;
        }
        return bg2;
    }

    /**
     * Alpha is clamped to 0..1 before scaling, so alpha 0.5 puts 128 in the top byte; the colour
     * channels come from argbFromJson.
     */
    public static int alphaColorFromJson(I1.t_2 c) {
        int alpha = (int) Math.round(Math.max(0, Math.min(1, c.get("alpha").asDouble())) * 255) << 24;
        return (argbFromJson(c) & 0x00FFFFFF) | alpha;
    }

    /**
     * Only the colour bytes are read; the int's alpha byte is ignored and alpha is always written
     * as 1. For example, 0xFF1C1A17 gives red 28/255.
     */
    public static I1.t_2 colorToJson(int color) {
        I1.t_2 o = new I1.t_2();
        o.putNumber("red", ((color >> 16) & 255) / 255.0);
        o.putNumber("green", ((color >> 8) & 255) / 255.0);
        o.putNumber("blue", (color & 255) / 255.0);
        o.putNumber("alpha", 1);
        return o;
    }

    /**
     * Two differing palette colours make a gradient. Equal colours make a texture for the
     * retroFilm style and a solid colour otherwise. Even template indices angle the gradient at 20
     * degrees and odd ones at 145.
     */
    public static String applyTemplate(String json, TemplateInfo t) {
        StudioProject p = StudioProject.fromJson(json);
        I1.t_2 s = p.copyRecipe();
        I1.t_2 b = s.ensureObject("background");
        int[] palette = CollageTemplates.paletteFor(t);
        b.putString("kind", palette[0] != palette[1] ? "gradient" : "retroFilm".equals(t.style) ? "texture" : "solid");
        b.putElement(colorToJson(palette[0]), "primaryColor");
        b.putElement(colorToJson(palette[1]), "secondaryColor");
        b.putNumber("gradientAngleDegrees", t.index % 2 == 0 ? 20 : 145);
        b.putString("textureIdentifier", "retroFilm".equals(t.style) ? "film" : "collage.template");
        b.put(I1.s_2.INSTANCE, "assetID");
        p.applyRecipe(s);
        return p.toJson();
    }

    /**
     * Returns a new array each call: "upload", "off", then every TEXTURE_IDS entry in order.
     */
    public static String[] getBackgroundOptions() {
        ArrayList<String> result = new ArrayList<>();
        result.add("upload");
        result.add("off");
        result.addAll(TEXTURE_IDS);
        return result.toArray(new String[0]);
    }
}
