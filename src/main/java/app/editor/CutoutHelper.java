/*
 * Produces and applies subject masks for image layers of a studio project kept as JSON.
 * generateMaskPng finds the selected editable layer and its source asset, runs either the portrait
 * segmenter or the local cutout model on the loaded photo, and returns a grayscale PNG cached per
 * source digest and mode. applyCutoutToRecipe stores that PNG as a source asset, reused by SHA-256
 * if present, and switches the layer to cutout with a transparent background and PNG output; with
 * null bytes it reverts the layer to a plain image. ensureModelFile copies the bundled model to
 * app storage after checking its digest.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.vision.MMNativePersonSegmentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public abstract class CutoutHelper {
    // Generated mask PNGs keyed by source hash, mode and algorithm version
    public static final LruCache2 maskCache = new LruCache2(0.75F, 12, 1, true);

/**
 * Returns the project JSON rebuilt through StudioProject; the input string is left unchanged.
 * Throws IOException when no matching editable layer exists, its asset is missing, or the mask is
 * not within 1..2048 pixels on each side.
 */
public static String applyCutoutToRecipe(File projectDir, String json, String imageLayerID, String mode, byte[] pngBytes) throws IOException, NoSuchAlgorithmException {
        I1.t_2 project = w0.a_2.q(json).asObject();
        I1.t_2 recipe = project.getObject("recipe");
        ArrayList<I1.q_2> layers = recipe.getArray("layers").items;
        I1.t_2 selected = null;
        // If several layers share the id, the last match wins; a locked or hidden layer, or a kind
        // other than image or cutout, is never selected.
        for (I1.q_2 element : layers) {
            I1.t_2 layer = element.asObject();
            if (imageLayerID != null && ExportUtils.CoordMapper.hasStringField(layer, "id", imageLayerID)
                    && Arrays.asList("image", "cutout").contains(layer.get("kind").asString())
                    && !layer.get("isLocked").asBoolean() && !layer.get("isHidden").asBoolean()) selected = layer;
        }
        if (selected == null) throw new IOException("请先选择可编辑的照片");
        // A null mask reverts the layer to kind image and removes both cutout keys, leaving the
        // background and output settings as they are.
        if (pngBytes == null) {
            selected.put("kind", "image"); selected.remove("cutoutMode"); selected.remove("cutoutMaskAssetID");
            return StudioProject.fromJson(project.toString()).toJson();
        }

        ArrayList<I1.q_2> assets = project.getArray("sourceAssets").items;
        I1.t_2 source = null;
        for (I1.q_2 element : assets) {
            I1.t_2 asset = element.asObject();
            if (asset.get("id").equals(selected.get("assetID"))) source = asset;
        }
        if (source == null) throw new IOException("照片资源不存在");
        int width = 0; int height = 0;
        // inJustDecodeBounds reads only the header, so the size is known without allocating
        // pixels; when decoding fails outWidth is -1 and the size check rejects it.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length, bounds); width = bounds.outWidth; height = bounds.outHeight;
        if (width < 1 || height < 1 || width > 2048 || height > 2048) {
            throw new IOException("蒙版尺寸无效");
        }

        String sha = sha256Hex(pngBytes);
        String assetID = null;
        ArrayList<I1.q_2> allAssets = project.getArray("sourceAssets").items;
        // Any asset already carrying this digest has its id reused, so applying the same mask
        // twice adds no second asset; the last match wins.
        for (I1.q_2 element : allAssets)
            if (sha.equals(element.asObject().get("sha256").asString()))
                assetID = element.asObject().get("id").asString();
        if (assetID == null) {
            assetID = UUID.randomUUID().toString();
            File sources = new File(projectDir, "Sources"); sources.mkdirs();
            // The file name comes from the digest, so identical masks share one file on disk.
            File file = new File(sources, Messages.ShapeFactory.withSuffix(sha, ".png"));
            if (!file.isFile()) {
                // Writing to a temp file in the same folder and then renaming means the final name
                // never points at a partly written PNG; a failed rename deletes the temp file and
                // aborts.
                File temp = File.createTempFile("cutout-", ".tmp", sources); Files.write(temp.toPath(), pngBytes, new OpenOption[0]);
                if (!temp.renameTo(file)) { temp.delete(); throw new IOException("蒙版保存失败"); }
            }
            // The new asset starts as a copy of the photo's record and overrides id, digest, file
            // name, type and pixel size, so its remaining fields come from the photo.
            I1.t_2 asset = source.copy(); asset.put("id", assetID); asset.put("sha256", sha); asset.put("fileName", file.getName());
            asset.put("uniformTypeIdentifier", "public.png"); bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length, bounds);
            asset.putNumber("pixelWidth", bounds.outWidth); asset.putNumber("pixelHeight", bounds.outHeight);
            asset.put("originalFileName", "cutout-mask-" + mode + ".png"); project.getArray("sourceAssets").add(asset);
        }
        selected.put("kind", "cutout"); selected.put("cutoutMode", mode); selected.put("cutoutMaskAssetID", assetID);
        // A cutout only shows with transparency, so the background becomes transparent and output
        // switches to PNG, which keeps alpha.
        I1.t_2 bg = recipe.getObject("background");
        bg.put("kind", "transparent");
        recipe.getObject("output").put("format", "png");
        return StudioProject.fromJson(project.toString()).toJson();
    }

/**
 * Synchronized on the class, so calls run one at a time, which also serialises the cache reads and
 * writes made here.
 */
public static synchronized byte[] generateMaskPng(Context context, File projectDir, String json, String imageLayerID, String requestedMode) throws IOException, NoSuchAlgorithmException {
if (!Arrays.asList("portrait", "subject").contains(requestedMode)) throw new IOException("Invalid cutout model");
        I1.t_2 project = w0.a_2.q(json).asObject();
        I1.t_2 recipe = project.getObject("recipe");
        ArrayList<I1.q_2> layers = recipe.getArray("layers").items;
        I1.t_2 selected = null;
        for (I1.q_2 element : layers) {
            I1.t_2 layer = element.asObject();
            if (imageLayerID != null && imageLayerID.equals(layer.get("id").asString())
                    && Arrays.asList("image", "cutout").contains(layer.get("kind").asString())
                    && !layer.get("isLocked").asBoolean() && !layer.get("isHidden").asBoolean()) selected = layer;
        }
        if (selected == null) throw new IOException("请先选择可编辑的照片");
        ArrayList<I1.q_2> assets = project.getArray("sourceAssets").items;
        I1.t_2 source = null;
        for (I1.q_2 element : assets) {
            I1.t_2 asset = element.asObject();
            if (asset.get("id").equals(selected.get("assetID"))) source = asset;
        }
        if (source == null) throw new IOException("照片资源不存在");
        // The key joins the source digest, the mode and a fixed tag, e.g.
        // "<sha>:subject:lightweight-cutout-v2", so portrait and subject masks of one photo are
        // cached apart. On a hit the cached array itself is returned.
        String cacheKey = source.get("sha256").asString() + ":" + requestedMode + ":lightweight-cutout-v2";
        byte[] png = (byte[]) maskCache.get(cacheKey);
        if (png != null) return png;

        Bitmap source0 = CompositeRenderer.loadDesignAsset(context, projectDir, ImageStudioProject.openRecipeProject(json).getSourceAssets(),
                source.get("id").asString(), 1024);
        Bitmap mask0 = null;
        try {
            byte[] model; int outputWidth; int outputHeight;
            if ("portrait".equals(requestedMode)) {
                // The engine is closed by try-with-resources; in portrait mode the mask size comes
                // from the engine result, not from the source bitmap.
                try (VisionEngine engine = new VisionEngine(context, 0)) {
                PersonMask result = engine.segmentPerson(source0);
                if (!result.hasSubject) throw new IOException("未检测到可提取人像");
                    model = result.mask;
                    outputWidth = result.width;
                    outputHeight = result.height;
                }
            } else {
                // Subject mode works on a fixed 320x320 square whatever the photo's aspect:
                // 320*320 = 102400 pixels, and three planes make 307200 floats.
                outputWidth = outputHeight = 320; mask0 = Bitmap.createScaledBitmap(source0, 320, 320, true);
                int[] pixels = new int[102400]; mask0.getPixels(pixels, 0, 320, 0, 0, 320, 320);
                // planar RGB input: scaled by the brightest channel value, then normalised by per-channel mean/std
                float maxInput = 1F; for (int p : pixels) for (int shift = 16; shift >= 0; shift -= 8) maxInput = Math.max(maxInput, (p >> shift) & 255);
                float[] input = new float[307200]; float[] mean = {0.485F, 0.456F, 0.406F}; float[] std = {0.229F, 0.224F, 0.225F};
                // maxInput starts at 1, so an all-black image divides by 1, not zero. Example: a
                // red byte of 255 with maxInput 255 becomes (1 - 0.485) / 0.229 ≈ 2.249.
                for (int index = 0; index < 102400; index++) for (int channel = 0; channel < 3; channel++)
                    input[channel * 102400 + index] = (((pixels[index] >> (16 - channel * 8)) & 255) / maxInput - mean[channel]) / std[channel];
                model = MMNativePersonSegmentation.localCutout(CutoutHelper.ensureModelFile(context), input, true);
            }
            // Any nonzero byte counts as subject; an all-zero mask throws instead of being cached.
            boolean nonEmpty = false; for (int alpha : model) if ((alpha & 255) > 0) { nonEmpty = true; break; }
            if (!nonEmpty) throw new IOException("未检测到可提取主体");
            int[] grayscalePixels = new int[model.length];
            for (int pixel = 0; pixel < grayscalePixels.length; ++pixel) {
                int alpha = model[pixel] & 255;
                // Each mask byte becomes an opaque gray pixel, e.g. 128 gives 0xFF808080, so the
                // PNG holds the mask in its color channels with alpha always 255.
                grayscalePixels[pixel] = 255 << 24 | (alpha << 16) | (alpha << 8) | alpha;
            }
            // The mask must cover outputWidth × outputHeight pixels, or createBitmap throws.
            Bitmap mask = Bitmap.createBitmap(grayscalePixels, outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            try { ByteArrayOutputStream out = new ByteArrayOutputStream(); if (!mask.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("蒙版保存失败"); png = out.toByteArray(); } finally {
                mask.recycle();
            }
            // Only successful masks are cached, and the cache keeps at most 12 entries.
            maskCache.put(cacheKey, png); return png;
        } finally {
            // createScaledBitmap can return the source itself when no scaling is needed, hence the
            // identity check before recycling both.
            if (mask0 != null && mask0 != source0) mask0.recycle();
            source0.recycle();
        }
    }

/**
 * Returns the path of a model copy whose SHA-256 matches the expected digest; an existing file
 * that fails the check is replaced from the bundled asset.
 */
public static String ensureModelFile(Context context) throws IOException, NoSuchAlgorithmException {
        File dir = new File(context.getFilesDir(), "MMCutoutModels"); dir.mkdirs(); File file = new File(dir, "u2netp_fp16.mnn");
        if (file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            if ("6c48ea16f5f3093d9da2c8ad53e4032910460d32b3f164e88fce91fd662fab43".equals(sha256Hex(data))) return file.getAbsolutePath();
        }
        // The asset is read fully in 64 KiB chunks and checked before writing, so a bundle that
        // fails the check is never written to disk.
        byte[] model; try (InputStream in = context.getAssets().open("MMCutoutModels/u2netp_fp16.mnn"); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n); model = out.toByteArray();
        }
        if (!"6c48ea16f5f3093d9da2c8ad53e4032910460d32b3f164e88fce91fd662fab43".equals(sha256Hex(model))) throw new IOException("抠图模型校验失败");
        Files.write(file.toPath(), model, new OpenOption[0]); return file.getAbsolutePath();
    }

/**
 * Lowercase hex, two characters per digest byte for 64 in total; Locale.ROOT keeps the formatting
 * independent of the device locale.
 */
public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }
}
