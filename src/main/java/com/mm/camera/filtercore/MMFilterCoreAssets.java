/*
 * Loads FilterCore assets from an `MMFilterCoreAssetSource`, or from an `AssetManager` wrapped
 * into one, and turns each into an `MMFilterCore.Asset`. Paths are checked for relative form
 * before any read. Each file is read whole, up to 64 MiB, and then dispatched by kind. Images are
 * decoded through `BitmapFactory` into direct native-order pixel buffers, and PNG color cubes
 * become float lattices. Text LUT formats go to the `MMFilterCore` decoders, and dynamic images
 * come from a caller-supplied provider. Recipe loading asks the recipe for its required names,
 * asks the manifest for the matching entries, and loads each entry in the order the manifest
 * returns.
 */
package com.mm.camera.filtercore;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Android helper for importing FilterCore image and color-cube assets.
 *
 * <p>Bitmap/AssetManager/PNG decoding stays at the Android boundary, and every untrusted dimension
 * is validated before allocation. Decoded images are copied into a direct byte buffer.
 */
public final class MMFilterCoreAssets {
    /**
     * Upper bound on width or height in pixels, checked by validateDimensions from the header
     * before decoding and again on the decoded bitmap.
     */
    private static final int MAXIMUM_DIMENSION = 16_384;
    /**
     * 256 MiB cap on decoded pixel bytes, applied both to width*height*4 and to rowBytes*height.
     */
    private static final long MAXIMUM_DECODED_BYTES = 256L * 1024L * 1024L;

    private MMFilterCoreAssets() {}

    /**
     * Pairs an asset name with a relative asset path; the constructor throws
     * IllegalArgumentException for a null or empty name, a name over 4096 UTF-8 bytes, or a path
     * that fails validateAssetPath.
     */
    public static final class ImageRequest {
        public final String name;
        public final String assetPath;

        public ImageRequest(String name, String assetPath) {
            if (name == null || name.length() == 0
                    || name.getBytes(StandardCharsets.UTF_8).length > 4096) {
                throw new IllegalArgumentException("Invalid FilterCore asset name");
            }
            validateAssetPath(assetPath);
            this.name = name;
            this.assetPath = assetPath;
        }
    }

    /**
     * Source for assets not read from files: loadManifestAsset calls it for DYNAMIC_IMAGE entries
     * with the entry's provider and name, and rejects a null result, a result whose name differs
     * from the entry name, or one with no image.
     */
    public interface DynamicImageProvider {
        MMFilterCore.Asset load(String imageProvider, String assetName) throws IOException;
    }

    /** Requests the sRGB color space for decoding on API 26 and later. */
    @TargetApi(Build.VERSION_CODES.O)
    public static final class Api26 {
        private Api26() {}

        /**
         * Keeps the ColorSpace reference inside a class marked for API 26, reached only from the
         * SDK_INT >= 26 checks in the decoders below.
         */
        public static void configureSRGB(BitmapFactory.Options options) {
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
    }

    /**
     * Wraps the AssetManager as a source and delegates to the source-based overload.
     */
    public static MMFilterCore.Asset loadImageAsset(
            AssetManager assetManager,
            String name,
            String assetPath) throws IOException {
        return loadImageAsset(MMFilterCoreAssetSource.fromAssetManager(assetManager), name, assetPath);
    }

    public static List<MMFilterCore.Asset> loadImageAssets(
            AssetManager assetManager,
            List<ImageRequest> requests) throws IOException {
        return loadImageAssets(MMFilterCoreAssetSource.fromAssetManager(assetManager), requests);
    }

    /**
     * Building the ImageRequest first means a bad name or path fails before any I/O; the whole
     * file is then read under the size cap and decoded.
     */
    public static MMFilterCore.Asset loadImageAsset(
            MMFilterCoreAssetSource source,
            String name,
            String assetPath) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("FilterCore asset source is required");
        }
        ImageRequest request = new ImageRequest(name, assetPath);
        byte[] encoded = readBounded(source, request.assetPath);
        return decodeImageAsset(request, encoded);
    }

    public static List<MMFilterCore.Asset> loadImageAssets(
            MMFilterCoreAssetSource source,
            List<ImageRequest> requests) throws IOException {
        // A null list or more than 256 requests is rejected before anything is read.
        if (requests == null || requests.size() > MAXIMUM_ASSET_COUNT) {
            throw new IllegalArgumentException("Invalid FilterCore image asset count");
        }
        HashSet<String> names = new HashSet<>();
        ArrayList<MMFilterCore.Asset> assets = new ArrayList<>(requests.size());
        for (ImageRequest request : requests) {
            // The null check short-circuits before request.name is read; HashSet.add returns false
            // for a repeated name, so a second request with the same name throws once reached,
            // after earlier requests have already been decoded and are discarded.
            if (request == null || !names.add(request.name)) {
                throw new IllegalArgumentException("Duplicate or null FilterCore image asset");
            }
            assets.add(loadImageAsset(source, request.name, request.assetPath));
        }
        // The result keeps request order and cannot be modified.
        return Collections.unmodifiableList(assets);
    }

    /**
     * An empty resource root means manifest paths are used exactly as written.
     */
    public static List<MMFilterCore.Asset> loadRecipeAssets(
            AssetManager assetManager,
            MMFilterCore.RecipeHandle recipe,
            MMFilterCoreAssetManifest manifest,
            DynamicImageProvider dynamicImageProvider) throws IOException {
        return loadRecipeAssets(
                assetManager,
                recipe,
                manifest,
                dynamicImageProvider,
                "");
    }

    public static List<MMFilterCore.Asset> loadRecipeAssets(
            AssetManager assetManager,
            MMFilterCore.RecipeHandle recipe,
            MMFilterCoreAssetManifest manifest,
            DynamicImageProvider dynamicImageProvider,
            String resourceRoot) throws IOException {
        return loadRecipeAssets(
                MMFilterCoreAssetSource.fromAssetManager(assetManager),
                recipe,
                manifest,
                dynamicImageProvider,
                resourceRoot);
    }

    /**
     * An empty resource root means the entry path is used as written.
     */
    public static MMFilterCore.Asset loadManifestAsset(
            AssetManager assetManager,
            MMFilterCoreAssetManifest.Entry entry,
            DynamicImageProvider dynamicImageProvider) throws IOException {
        return loadManifestAsset(assetManager, entry, dynamicImageProvider, "");
    }

    public static MMFilterCore.Asset loadManifestAsset(
            AssetManager assetManager,
            MMFilterCoreAssetManifest.Entry entry,
            DynamicImageProvider dynamicImageProvider,
            String resourceRoot) throws IOException {
        return loadManifestAsset(
                MMFilterCoreAssetSource.fromAssetManager(assetManager),
                entry,
                dynamicImageProvider,
                resourceRoot);
    }

    /**
     * Dispatches on entry.kind: dynamic images come from the provider without touching the source;
     * IMAGE and LUT_PNG go through BitmapFactory; 3DL, CUBE and CINE_M_XZ bytes go to MMFilterCore
     * decoders; any other kind throws IOException, but only after its file has been read.
     */
    public static MMFilterCore.Asset loadManifestAsset(
            MMFilterCoreAssetSource source,
            MMFilterCoreAssetManifest.Entry entry,
            DynamicImageProvider dynamicImageProvider,
            String resourceRoot) throws IOException {
        if (source == null || entry == null) {
            throw new IllegalArgumentException("FilterCore manifest asset inputs are required");
        }
        if (entry.kind == MMFilterCoreAssetManifest.Kind.DYNAMIC_IMAGE) {
            if (dynamicImageProvider == null) {
                throw new IOException("FilterCore dynamic asset provider is required: " + entry.name);
            }
            MMFilterCore.Asset asset = dynamicImageProvider.load(entry.provider, entry.name);
            if (asset == null || !entry.name.equals(asset.name) || asset.image == null) {
                throw new IOException("Invalid FilterCore dynamic image: " + entry.name);
            }
            return asset;
        }

        // Joins root and path, e.g. root "filters/warm" and path "lut.cube" give
        // "filters/warm/lut.cube"; both parts are validated first.
        String resolvedPath = resolveAssetPath(resourceRoot, entry.assetPath);
        byte[] encoded = readBounded(source, resolvedPath);
        if (entry.kind == MMFilterCoreAssetManifest.Kind.IMAGE) {
            // The image request carries the resolved path, so dimension and decode errors name the
            // full path.
            return decodeImageAsset(new ImageRequest(entry.name, resolvedPath), encoded);
        }
        if (entry.kind == MMFilterCoreAssetManifest.Kind.LUT_PNG) {
            return decodePNGColorCube(entry.name, resolvedPath, encoded);
        }

        // The decoders receive a direct native-order copy of the bytes; after put the position
        // equals the capacity, so position(0) is needed or the decoder would see no remaining
        // bytes.
        ByteBuffer direct = ByteBuffer.allocateDirect(encoded.length)
                .order(ByteOrder.nativeOrder());
        direct.put(encoded).position(0);
        MMFilterCore.DecodedLUT decoded;
        if (entry.kind == MMFilterCoreAssetManifest.Kind.LUT_3DL) {
            decoded = MMFilterCore.decode3DL(direct);
        } else if (entry.kind == MMFilterCoreAssetManifest.Kind.LUT_CUBE) {
            decoded = MMFilterCore.decodeCube(direct);
        } else if (entry.kind == MMFilterCoreAssetManifest.Kind.LUT_CINE_M_XZ) {
            decoded = MMFilterCore.decodeRuntimeCineMXZ(direct);
        } else {
            throw new IOException("Unsupported FilterCore asset kind: " + entry.kind);
        }
        return decoded.asset(entry.name);
    }

    public static List<MMFilterCore.Asset> loadRecipeAssets(
            MMFilterCoreAssetSource source,
            MMFilterCore.RecipeHandle recipe,
            MMFilterCoreAssetManifest manifest,
            DynamicImageProvider dynamicImageProvider,
            String resourceRoot) throws IOException {
        // Unlike loadImageAssets, this overload throws IOException rather than
        // IllegalArgumentException when more than 256 names are required; the root is validated
        // once and reused for every entry.
        if (source == null || recipe == null || manifest == null) {
            throw new IllegalArgumentException("FilterCore recipe asset inputs are required");
        }
        String normalizedRoot = normalizeResourceRoot(resourceRoot);
        List<String> names = recipe.requiredAssetNames();
        if (names.size() > MAXIMUM_ASSET_COUNT) {
            throw new IOException("FilterCore recipe requires more than 256 assets");
        }
        ArrayList<MMFilterCore.Asset> assets = new ArrayList<>(names.size());
        // Entries load in the order entriesFor returns them; the first failing entry aborts the
        // whole call and no partial list is returned.
        for (MMFilterCoreAssetManifest.Entry entry : manifest.entriesFor(names)) {
            assets.add(loadManifestAsset(source, entry, dynamicImageProvider, normalizedRoot));
        }
        return Collections.unmodifiableList(assets);
    }

    /**
     * Null or empty gives ""; any other root must pass the same rules as an asset path, so
     * "/luts", "luts/" or "a/../b" throw.
     */
    private static String normalizeResourceRoot(String resourceRoot) {
        if (resourceRoot == null || resourceRoot.length() == 0) {
            return "";
        }
        validateAssetPath(resourceRoot);
        return resourceRoot;
    }

    /**
     * Public so callers can compute the same path the loaders read, e.g. root null and path
     * "a.png" give "a.png" unchanged.
     */
    public static String resolveAssetPath(String resourceRoot, String assetPath) {
        validateAssetPath(assetPath);
        String root = normalizeResourceRoot(resourceRoot);
        if (root.length() == 0) {
            return assetPath;
        }
        return root + "/" + assetPath;
    }

    /**
     * Reads the stream in 32 KiB chunks into memory; try-with-resources closes it even when the
     * size check throws.
     */
    private static byte[] readBounded(
            MMFilterCoreAssetSource source,
            String assetPath) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[32 * 1024];
        int total = 0;
        try (InputStream input = source.open(assetPath)) {
            int read;
            while ((read = input.read(chunk)) >= 0) {
                // Zero-byte reads are skipped; only -1 ends the loop.
                if (read == 0) {
                    continue;
                }
                // Written as a subtraction so total + read is never formed and cannot overflow
                // int; with total at 64 MiB minus 10 bytes, a 32 KiB read throws.
                if (read > MAXIMUM_ENCODED_BYTES - total) {
                    throw new IOException("FilterCore image asset exceeds 64 MiB: " + assetPath);
                }
                output.write(chunk, 0, read);
                total += read;
            }
        }
        // An empty file fails here rather than reaching a decoder.
        if (total == 0) {
            throw new IOException("FilterCore image asset is empty: " + assetPath);
        }
        return output.toByteArray();
    }

    private static MMFilterCore.Asset decodeImageAsset(
            ImageRequest request,
            byte[] encoded) throws IOException {
        // The first pass reads only the header and allocates no pixels; non-positive sizes from an
        // unreadable header fail validateDimensions.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        validateDimensions(bounds.outWidth, bounds.outHeight, request.assetPath);

        // The second pass asks for 32-bit ARGB with no density scaling and premultiplied alpha.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inPremultiplied = true;
        if (Build.VERSION.SDK_INT >= 26) {
            Api26.configureSRGB(options);
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to decode FilterCore asset: " + request.assetPath,
                    error);
        }
        if (bitmap == null) {
            throw new IOException("Unable to decode FilterCore image asset: " + request.assetPath);
        }
        try {
            // The decoder may return a config other than the preferred one, so the result is
            // checked and its size validated again.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IOException("FilterCore asset did not decode as ARGB_8888: " + request.assetPath);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            validateDimensions(width, height, request.assetPath);
            int rowPitch = bitmap.getRowBytes();
            // getRowBytes may exceed width*4 because of row padding; the product is taken in long,
            // e.g. rowPitch 4000 and height 500 give 2,000,000 bytes, and must fit an int for
            // allocateDirect.
            long decodedSize = (long) rowPitch * (long) height;
            if (rowPitch < width * 4 || decodedSize <= 0L
                    || decodedSize > MAXIMUM_DECODED_BYTES
                    || decodedSize > Integer.MAX_VALUE) {
                throw new IOException("Invalid decoded FilterCore asset layout: " + request.assetPath);
            }
            ByteBuffer pixels;
            try {
                pixels = ByteBuffer.allocateDirect((int) decodedSize)
                        .order(ByteOrder.nativeOrder());
            } catch (OutOfMemoryError error) {
                throw new IOException("Not enough memory for FilterCore asset pixels: " + request.assetPath,
                        error);
            }
            // copyPixelsToBuffer advances the position, so it is rewound before the buffer is
            // handed to the Image, with rowPitch as its stride.
            bitmap.copyPixelsToBuffer(pixels);
            pixels.position(0);
            MMFilterCore.Image image = new MMFilterCore.Image(pixels, width, height, rowPitch, 0);
            return MMFilterCore.Asset.image(request.name, image);
        } catch (RuntimeException error) {
            throw new IOException("Unable to copy FilterCore asset pixels: " + request.assetPath, error);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Only two atlas layouts are accepted, chosen from the header size: 190x190 holds a 33-point
     * cube stored row-major with red fastest (35,937 of the 36,100 pixels used), and 512x512 holds
     * a 64-point cube as 8x8 tiles of 64x64, using all 262,144 pixels.
     */
    private static MMFilterCore.Asset decodePNGColorCube(
            String name,
            String assetPath,
            byte[] encoded) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);

        int dimension;
        boolean tiled;
        if (bounds.outWidth == PACKED_PNG_33_WIDTH && bounds.outHeight == PACKED_PNG_33_HEIGHT) {
            dimension = PACKED_PNG_33_DIMENSION;
            tiled = false;
        } else if (bounds.outWidth == TILED_PNG_64_SIZE && bounds.outHeight == TILED_PNG_64_SIZE) {
            dimension = TILED_PNG_64_DIMENSION;
            tiled = true;
        } else {
            throw new IOException(
                    "PNG color cube must be 190x190 PNG33 or 512x512 tiled PNG64: " + assetPath);
        }
        int atlasSize = tiled ? TILED_PNG_64_SIZE : PACKED_PNG_33_WIDTH;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inPremultiplied = true;
        if (Build.VERSION.SDK_INT >= 26) {
            Api26.configureSRGB(options);
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to decode PNG color cube: " + assetPath, error);
        }
        if (bitmap == null) {
            throw new IOException("Unable to decode PNG color cube: " + assetPath);
        }
        try {
            // The decoded bitmap must still be ARGB_8888 at exactly the atlas size, or the index
            // math below would read the wrong pixels.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888
                    || bitmap.getWidth() != atlasSize
                    || bitmap.getHeight() != atlasSize) {
                throw new IOException("PNG color cube decoded with an invalid layout: " + assetPath);
            }
            int[] argb = new int[atlasSize * atlasSize];
            bitmap.getPixels(argb, 0, atlasSize, 0, 0, atlasSize, atlasSize);
            // The lattice takes three floats per point: 431,244 bytes for 33 points and 3,145,728
            // bytes for 64 points.
            int entryCount = dimension * dimension * dimension;
            FloatBuffer entries = ByteBuffer.allocateDirect(entryCount * 3 * Float.BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            for (int index = 0; index < entryCount; ++index) {
                // In the packed layout the lattice index is the pixel index itself.
                int pixelIndex = index;
                if (tiled) {
                    // PNG64 atlases hold 8x8 tiles, one per blue slice.
                    int red = index % dimension;
                    // Example: index 4161 gives red 1, green 1 and blue 1, so tileX 1 and tileY 0,
                    // and pixelIndex = 1*512 + 64 + 1 = 577, which is row 1, column 65.
                    int green = (index / dimension) % dimension;
                    int blue = index / (dimension * dimension);
                    int tileX = blue % 8;
                    int tileY = blue / 8;
                    pixelIndex = tileY * dimension * atlasSize
                            + green * atlasSize
                            + tileX * dimension
                            + red;
                }
                int color = argb[pixelIndex];
                // A single pixel with an alpha byte other than 0xff rejects the whole cube.
                if ((color >>> 24) != 0xff) {
                    throw new IOException("PNG color cube must be opaque: " + assetPath);
                }
                // Channels are written in R, G, B order and scaled to 0..1, e.g. 0x80 becomes
                // 128/255 ≈ 0.502.
                entries.put(((color >>> 16) & 0xff) / 255.0f);
                entries.put(((color >>> 8) & 0xff) / 255.0f);
                entries.put((color & 0xff) / 255.0f);
            }
            entries.position(0);
            return MMFilterCore.Asset.cube(name, entries, dimension);
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory for PNG color-cube lattice: " + assetPath, error);
        } catch (RuntimeException error) {
            throw new IOException("Unable to read PNG color-cube pixels: " + assetPath, error);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * A path must be non-empty, must not start or end with '/', must contain no backslash, must be
     * at most 4096 UTF-8 bytes, and every '/'-separated part must be non-empty and not "." or
     * "..". For example, "luts/warm.cube" passes while "luts//x" and "luts/../x" throw.
     */
    private static void validateAssetPath(String assetPath) {
        if (assetPath == null || assetPath.length() == 0
                || assetPath.startsWith("/") || assetPath.endsWith("/")
                || assetPath.indexOf('\\') >= 0
                || assetPath.getBytes(StandardCharsets.UTF_8).length > MAXIMUM_PATH_BYTES) {
            throw new IllegalArgumentException("Invalid FilterCore Android asset path");
        }
        // The limit -1 keeps empty parts, so a doubled slash is caught here.
        for (String component : assetPath.split("/", -1)) {
            if (component.length() == 0 || component.equals(".") || component.equals("..")) {
                throw new IllegalArgumentException("Invalid FilterCore Android asset path");
            }
        }
    }

    /**
     * The area is computed in long; 8192x8192 is exactly 256 MiB at four bytes per pixel and
     * passes, while 16384x16384 passes the per-side check but fails the byte cap.
     */
    private static void validateDimensions(int width, int height, String assetPath) throws IOException {
        if (width <= 0 || height <= 0 || width > MAXIMUM_DIMENSION || height > MAXIMUM_DIMENSION
                || (long) width * (long) height * 4L > MAXIMUM_DECODED_BYTES) {
            throw new IOException("FilterCore image asset has invalid dimensions: " + assetPath);
        }
    }

    /**
     * Cap on requested or recipe-required assets per call.
     */
    private static final int MAXIMUM_ASSET_COUNT = 256;
    /**
     * 64 MiB cap on encoded file bytes, enforced in readBounded.
     */
    private static final int MAXIMUM_ENCODED_BYTES = 64 * 1024 * 1024;
    /**
     * Atlas and lattice sizes for the two accepted PNG color-cube layouts.
     */
    private static final int PACKED_PNG_33_WIDTH = 190;
    private static final int PACKED_PNG_33_HEIGHT = 190;
    private static final int PACKED_PNG_33_DIMENSION = 33;
    private static final int TILED_PNG_64_SIZE = 512;
    private static final int TILED_PNG_64_DIMENSION = 64;
    /**
     * Cap in UTF-8 bytes on an asset path or resource root.
     */
    private static final int MAXIMUM_PATH_BYTES = 4096;
}
