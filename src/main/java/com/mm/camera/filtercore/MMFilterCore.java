package com.mm.camera.filtercore;

import android.graphics.Bitmap;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Java wrapper over the native filter core. */
public final class MMFilterCore {
    private static final int MAXIMUM_ASSET_COUNT = 256;
    private static final int MAXIMUM_CUBE_DIMENSION = 256;
    private static final int MAXIMUM_LUT_SOURCE_BYTES = 64 * 1024 * 1024;
    private static final int MAXIMUM_DECOMPRESSED_BYTES = 256 * 1024 * 1024;
    private static final int MAXIMUM_PORTRAIT_LIGHT_FACE_COUNT = 32;
    private static final int PACKED_PORTRAIT_LIGHT_HEADER_BYTES = 24;
    private static final int PACKED_PORTRAIT_LIGHT_FACE_BYTES = 1180;
    private static final int PORTRAIT_LIGHT_MESH_POINT_COUNT = 34;
    private static final int PORTRAIT_LIGHT_BEAUTY_POINT_COUNT = 77;
    private static final int MAXIMUM_RECIPE_OPERATION_COUNT = 512;
    private static final int MAXIMUM_RECIPE_JSON_BYTES = 4 * 1024 * 1024;
    private static final int MAXIMUM_RECIPE_PACKET_BYTES = 4 * 1024 * 1024;
    private static final int PACKED_RECIPE_HEADER_BYTES = 40;
    private static final int PACKED_RECIPE_OPERATION_BYTES = 124;
    private static final int PACKED_CONTEXT_BYTES = 296;
    public static final int PIXEL_FORMAT_RGBA8888 = 0;
    public static final int PIXEL_FORMAT_BGRA8888 = 1;
    public static final int BITMAP_HISTOGRAM_BIN_COUNT = 1024;
    public static final int CAMERA2_RAW_CFA_RGGB = 0;
    public static final int CAMERA2_RAW_CFA_GRBG = 1;
    public static final int CAMERA2_RAW_CFA_GBRG = 2;
    public static final int CAMERA2_RAW_CFA_BGGR = 3;
    private static final double CAMERA2_RAW_DEFAULT_BOOST_AMOUNT = 1.0;
    private static final double CAMERA2_RAW_DEFAULT_BOOST_SHADOW_AMOUNT = (double) 0.9f;
    private static final double[] CAMERA2_RAW_SRGB_BYTE_THRESHOLDS =
            createCamera2RawSrgbByteThresholds();

    static {
        System.loadLibrary("mm_filter_core");
    }

    /** Direct-buffer image with 8-bit RGBA or BGRA rows. */
    public static final class Image {
        public final ByteBuffer pixels;
        public final int width;
        public final int height;
        public final int rowBytes;
        public final int pixelFormat;

        public Image(ByteBuffer pixels, int width, int height, int rowBytes,
                int pixelFormat) {
            if (pixels == null || !pixels.isDirect() || pixels.isReadOnly()
                    || pixels.position() != 0) {
                throw new IllegalArgumentException("FilterCore pixels must use a writable direct ByteBuffer at position zero");
            }
            if (width <= 0 || height <= 0
                    || (long) rowBytes < (long) width * 4L) {
                throw new IllegalArgumentException("Invalid FilterCore image geometry");
            }
            if ((long) rowBytes * height > pixels.capacity()) {
                throw new IllegalArgumentException("FilterCore image buffer is too small");
            }
            if (pixelFormat != PIXEL_FORMAT_RGBA8888
                    && pixelFormat != PIXEL_FORMAT_BGRA8888) {
                throw new IllegalArgumentException("Unsupported FilterCore pixel format");
            }
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.rowBytes = rowBytes;
            this.pixelFormat = pixelFormat;
        }
    }

    /** SHA-256 of a bitmap's RGBA bytes together with its generation id. */
    public static final class BitmapRgbaIdentity {
        private final byte[] rgbaSha256;

        /** Bitmap generation id reported with the digest. */
        public final int generationId;

        public byte[] copyRgbaSha256() {
            return rgbaSha256.clone();
        }

        private BitmapRgbaIdentity(byte[] rgbaSha256, int generationId) {
            this.rgbaSha256 = rgbaSha256;
            this.generationId = generationId;
        }
    }

    /** Fixed-bin luma and RGB histogram of a bitmap. */
    public static final class BitmapHistogram {
        private final double[] lumaBins;
        private final double[] displayLumaBins;
        private final double[][] channelBins;
        public final double totalMass;
        private final byte[] rgbaSha256;

        public double[] copyLumaBins() {
            return lumaBins.clone();
        }

        public double[] copyDisplayLumaBins() {
            return displayLumaBins.clone();
        }

        public double[][] copyChannelBins() {
            return new double[][]{
                    channelBins[0].clone(), channelBins[1].clone(),
                    channelBins[2].clone(),
            };
        }

        public byte[] copyRgbaSha256() {
            return rgbaSha256 == null ? null : rgbaSha256.clone();
        }

        private BitmapHistogram(double[] lumaBins, double[] displayLumaBins,
                double[] red,
                double[] green, double[] blue, double totalMass,
                byte[] rgbaSha256) {
            this.lumaBins = lumaBins;
            this.displayLumaBins = displayLumaBins;
            this.channelBins = new double[][]{red, green, blue};
            this.totalMass = totalMass;
            this.rgbaSha256 = rgbaSha256;
        }
    }

    /** Named image or RGB lattice asset for a recipe. */
    public static final class Asset {
        public final String name;
        public final Image image;
        public final FloatBuffer rgbLattice;
        public final int cubeDimension;

        public static Asset image(String name, Image image) {
            return new Asset(name, image, null, 0);
        }

        public static Asset cube(String name, FloatBuffer rgbLattice,
                int cubeDimension) {
            return new Asset(name, null, rgbLattice, cubeDimension);
        }

        private Asset(String name, Image image, FloatBuffer rgbLattice,
                int cubeDimension) {
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException("FilterCore asset name must not be empty");
            }
            if (image == null && rgbLattice == null) {
                throw new IllegalArgumentException("FilterCore asset needs image pixels or an RGB lattice");
            }
            if (rgbLattice != null) {
                if (!rgbLattice.isDirect()
                        || rgbLattice.position() != 0
                        || !rgbLattice.order().equals(ByteOrder.nativeOrder())
                        || cubeDimension < 2
                        || cubeDimension > MAXIMUM_CUBE_DIMENSION) {
                    throw new IllegalArgumentException("FilterCore LUT must use a native-order direct FloatBuffer at position zero");
                }
                if (3L * cubeDimension * cubeDimension * cubeDimension
                        > rgbLattice.capacity()) {
                    throw new IllegalArgumentException("FilterCore LUT buffer is too small");
                }
            } else if (cubeDimension != 0) {
                throw new IllegalArgumentException("FilterCore cube dimension requires an RGB lattice");
            }
            this.name = name;
            this.image = image;
            this.rgbLattice = rgbLattice;
            this.cubeDimension = cubeDimension;
        }
    }

    /** Native render state reused across frames. */
    public static final class RenderState implements AutoCloseable {
        private long nativeHandle;

        public RenderState() {
            nativeHandle = nativeCreateRenderState();
            if (nativeHandle == 0) {
                throw new OutOfMemoryError("Unable to create FilterCore state");
            }
        }

        private synchronized long requiredHandle() {
            if (nativeHandle == 0) {
                throw new IllegalStateException("FilterCore state is closed");
            }
            return nativeHandle;
        }

        public synchronized void reset() {
            nativeResetRenderState(requiredHandle());
        }

        @Override
        public synchronized void close() {
            if (nativeHandle != 0) {
                nativeDestroyRenderState(nativeHandle);
                nativeHandle = 0;
            }
        }
    }

    /** Native handle of a packed recipe. */
    public static final class RecipeHandle implements AutoCloseable {
        private long nativeHandle;

        private RecipeHandle(long nativeHandle) {
            if (nativeHandle == 0) {
                throw new IllegalArgumentException("Invalid packed recipe");
            }
            this.nativeHandle = nativeHandle;
        }

        private synchronized long requiredHandle() {
            if (nativeHandle == 0) {
                throw new IllegalStateException("FilterCore recipe is closed");
            }
            return nativeHandle;
        }

        @Override
        public synchronized void close() {
            if (nativeHandle != 0) {
                nativeDestroyPackedRecipe(nativeHandle);
                nativeHandle = 0;
            }
        }

        public synchronized List<String> requiredAssetNames() {
            byte[][] names = nativePackedRecipeAssetNames(requiredHandle());
            ArrayList<String> result = new ArrayList<String>(names.length);
            for (byte[] name : names) {
                String assetName =
                        new String(name, StandardCharsets.UTF_8);
                validateRequiredRecipeString(assetName);
                result.add(assetName);
            }
            return Collections.unmodifiableList(result);
        }
    }

    /** Immutable recipe operation. */
    public static final class RecipeOperation {
        public final int type;
        public final String assetName;
        public final int blendMode;
        public final float opacity;
        public final float[] values;
        public final int[] integerValues;
        public final int flags;
        public final float dimensionReference;
        public final float scaleLimit;
        public final List<String> assetNames;

        public RecipeOperation(int type, String assetName, int blendMode,
                float opacity,
                float[] values, int[] integerValues, int flags,
                float dimensionReference, float scaleLimit,
                List<String> assetNames) {
            if (type < 0 || type > 94
                    || blendMode < 0 || blendMode > 7 || values == null
                    || values.length > 16 || integerValues == null
                    || integerValues.length > 4
                    || assetNames == null
                    || assetNames.size() > MAXIMUM_ASSET_COUNT
                    || !Float.isFinite(opacity)
                    || !Float.isFinite(dimensionReference)
                    || !Float.isFinite(scaleLimit)) {
                throw new IllegalArgumentException("Invalid FilterCore recipe operation");
            }
            validateOptionalRecipeString(assetName);
            for (float value : values) {
                if (!Float.isFinite(value)) {
                    throw new IllegalArgumentException("FilterCore recipe values must be finite");
                }
            }
            ArrayList<String> assetNameCopies = new ArrayList<String>(assetNames.size());
            for (String name : assetNames) {
                validateRequiredRecipeString(name);
                assetNameCopies.add(name);
            }
            this.type = type;
            this.assetName = assetName;
            this.blendMode = blendMode;
            this.opacity = opacity;
            this.values = values.clone();
            this.integerValues = integerValues.clone();
            this.flags = flags;
            this.dimensionReference = dimensionReference;
            this.scaleLimit = scaleLimit;
            this.assetNames = Collections.unmodifiableList(assetNameCopies);
        }
    }

    /** Recipe identifier and operations, packed into a v1 packet for the core. */
    public static final class Recipe {
        public final String identifier;
        public final List<RecipeOperation> operations;

        public Recipe(String identifier,
                List<RecipeOperation> operations) {
            validateRequiredRecipeString(identifier);
            if (operations == null || operations.size() > MAXIMUM_RECIPE_OPERATION_COUNT) {
                throw new IllegalArgumentException("Invalid FilterCore recipe operation count");
            }
            ArrayList<RecipeOperation> copies = new ArrayList<RecipeOperation>(operations.size());
            for (RecipeOperation operation : operations) {
                if (operation == null) {
                    throw new IllegalArgumentException("FilterCore recipe operation must not be null");
                }
                copies.add(operation);
            }
            this.identifier = identifier;
            this.operations = Collections.unmodifiableList(copies);
        }

        private ByteBuffer packedV1() {
            int operationCount = operations.size();
            byte[] identifierBytes = recipeStringBytes(identifier, false);
            byte[][] operationNameBytes = new byte[operationCount][];
            byte[][][] assetNameBytes = new byte[operationCount][][];
            long stringBytes = identifierBytes.length;
            long assetReferenceBytes = 0;
            for (int index = 0; index < operationCount; index++) {
                RecipeOperation operation = operations.get(index);
                operationNameBytes[index] =
                        recipeStringBytes(operation.assetName, true);
                stringBytes += operationNameBytes[index].length;
                assetNameBytes[index] =
                        new byte[operation.assetNames.size()][];
                assetReferenceBytes += (long) operation.assetNames.size() * 8L;
                for (int nameIndex = 0; nameIndex < operation.assetNames.size(); nameIndex++) {
                    assetNameBytes[index][nameIndex] = recipeStringBytes(
                            operation.assetNames.get(nameIndex), false);
                    stringBytes += assetNameBytes[index][nameIndex].length;
                }
            }
            long totalBytes64 = PACKED_RECIPE_HEADER_BYTES
                    + (long) operationCount * PACKED_RECIPE_OPERATION_BYTES
                    + assetReferenceBytes + stringBytes;
            if (totalBytes64 > MAXIMUM_RECIPE_PACKET_BYTES
                    || totalBytes64 > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("FilterCore recipe packet is too large");
            }
            int totalBytes = (int) totalBytes64;
            int assetReferenceOffset = PACKED_RECIPE_HEADER_BYTES
                    + operationCount * PACKED_RECIPE_OPERATION_BYTES;
            int stringOffset =
                    assetReferenceOffset + (int) assetReferenceBytes;
            int cursor = stringOffset + identifierBytes.length;
            int[] operationNameOffsets = new int[operationCount];
            int[][] assetNameOffsets =
                    new int[operationCount][];
            for (int index = 0; index < operationCount; index++) {
                if (operationNameBytes[index].length > 0) {
                    operationNameOffsets[index] = cursor;
                    cursor += operationNameBytes[index].length;
                }
                assetNameOffsets[index] =
                        new int[assetNameBytes[index].length];
                for (int nameIndex = 0; nameIndex < assetNameBytes[index].length; nameIndex++) {
                    assetNameOffsets[index][nameIndex] = cursor;
                    cursor += assetNameBytes[index][nameIndex].length;
                }
            }
            final ByteBuffer packet = ByteBuffer.allocateDirect(totalBytes)
                    .order(ByteOrder.LITTLE_ENDIAN);
            packet.put(new byte[0]);
            packet.putInt(1);
            packet.putInt(PACKED_RECIPE_HEADER_BYTES);
            packet.putInt(totalBytes);
            packet.putInt(operationCount);
            packet.putInt(stringOffset);
            packet.putInt(identifierBytes.length);
            packet.putInt(PACKED_RECIPE_HEADER_BYTES);
            packet.putInt(0);
            int assetReferenceCursor = assetReferenceOffset;
            for (int index = 0; index < operationCount; index++) {
                final RecipeOperation operation = operations.get(index);
                final int offset = PACKED_RECIPE_HEADER_BYTES
                        + index * PACKED_RECIPE_OPERATION_BYTES;
                packet.putInt(offset, operation.type);
                packet.putInt(offset + 4, operation.blendMode);
                packet.putFloat(offset + 8, operation.opacity);
                packet.putInt(offset + 12, operation.values.length);
                for (int valueIndex = 0; valueIndex < 16; valueIndex++) {
                    packet.putFloat(offset + 16 + valueIndex * 4,
                            valueIndex < operation.values.length
                                    ? operation.values[valueIndex] : 0f);
                }
                for (int valueIndex = 0; valueIndex < 4; valueIndex++) {
                    packet.putInt(offset + 80 + valueIndex * 4,
                            valueIndex < operation.integerValues.length
                                    ? operation.integerValues[valueIndex] : 0);
                }
                packet.putInt(offset + 96, operation.flags);
                packet.putFloat(offset + 100, operation.dimensionReference);
                packet.putFloat(offset + 104, operation.scaleLimit);
                packet.putInt(offset + 108,
                        operationNameOffsets[index]);
                packet.putInt(offset + 112,
                        operationNameBytes[index].length);
                packet.putInt(offset + 116,
                        assetNameBytes[index].length == 0
                                ? 0 : assetReferenceCursor);
                packet.putInt(offset + 120, assetNameBytes[index].length);
                for (int nameIndex = 0; nameIndex < assetNameBytes[index].length; nameIndex++) {
                    packet.putInt(assetReferenceCursor,
                            assetNameOffsets[index][nameIndex]);
                    packet.putInt(assetReferenceCursor + 4,
                            assetNameBytes[index][nameIndex].length);
                    assetReferenceCursor += 8;
                }
            }
            putPacketBytes(packet, stringOffset, identifierBytes);
            for (int operationIndex = 0; operationIndex < operationCount; operationIndex++) {
                putPacketBytes(packet, operationNameOffsets[operationIndex],
                        operationNameBytes[operationIndex]);
                for (int nameIndex = 0; nameIndex < assetNameBytes[operationIndex].length; nameIndex++) {
                    putPacketBytes(packet,
                            assetNameOffsets[operationIndex][nameIndex],
                            assetNameBytes[operationIndex][nameIndex]);
                }
            }
            ((Buffer) packet).position(0);
            return packet;
        }
    }

    private static void putPacketBytes(ByteBuffer packet, int offset,
            byte[] bytes) {
        if (bytes.length == 0) {
            return;
        }
        ByteBuffer copy = packet.duplicate();
        ((Buffer) copy).position(offset);
        copy.put(bytes);
    }

    private static byte[] recipeStringBytes(String string, boolean optional) {
        if (string == null) {
            if (optional) {
                return new byte[0];
            }
            throw new IllegalArgumentException("FilterCore recipe string is required");
        }
        if (string.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("FilterCore recipe strings cannot contain NUL");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        if ((!optional && bytes.length == 0) || bytes.length > 4 * 1024) {
            throw new IllegalArgumentException("Invalid FilterCore recipe string length");
        }
        return bytes;
    }

    public static final class FrameContextV2 {
        public static final int OUTPUT_PURPOSE_PREVIEW = 0;
        public static final int OUTPUT_PURPOSE_PHOTO = 1;
        public static final int OUTPUT_PURPOSE_IMPORTED_PHOTO = 2;
        public static final int OUTPUT_PURPOSE_VIDEO = 5;

        public long frameIndex;
        public double timeSeconds;
        public long randomSeed;
        public int optionMode;
        public int maskType;
        public int frameSpacing;
        public int logoEnabled;
        public int timestampEnabled;
        public int borderEnabled;
        public int grainEnabled;
        public int perforationEnabled;
        public int randomAngleEnabled;
        public int halationEnabled;
        public int accessoryKind;
        public int accessoryVariant;
        public int timestampStyle;
        public int timestampSource;
        public int timestampFormat;
        public int timestampTimeZoneOffsetMinutes;
        public int timestampTransparencyPercent;
        public int timestampPosition;
        public int timestampOrientation;
        public double timestampUnixSeconds;
        public int cineMLockEnabled;
        public int m3DZoomMode;
        public long recipeVersion;
        public int frameType;
        public int backgroundType;
        public int pattern;
        public int perforationType;
        public int borderlessEnabled;
        public int lightLeakPercentage;
        public int speed;
        public int speedJitter;
        public int scanLine;
        public double exposureBias;
        public double temperature;
        public double tint;
        public double zoomFactor = 1;
        public double focusPosition;
        public int colorSource;
        public int colorWorking;
        public int colorOutput;
        public int outputPurpose = OUTPUT_PURPOSE_PHOTO;
        public final long[] reserved = new long[8];
        public int originalCaptureStyle;
        public float highlightDiffusionStrength;
        public int lensCalibrationEnabled;
        public final float[] lensCalibration = new float[]{
                1, 0, 0, 0, 1, 0, 0, 0, 1, 0
        };
        public PortraitLightContext portraitLightContext;

        /** Packs the frame context as a little-endian packet for the core. */
        public ByteBuffer packedV1() {
            requireUInt32(randomSeed, "randomSeed");
            requireUInt32(recipeVersion, "recipeVersion");
            for (long word : reserved) requireUInt32(word, "reserved value");
            if (!Double.isFinite(timeSeconds)
                    || !Double.isFinite(timestampUnixSeconds)
                    || !Double.isFinite(exposureBias)
                    || !Double.isFinite(temperature)
                    || !Double.isFinite(tint)
                    || !Double.isFinite(zoomFactor)
                    || !Double.isFinite(focusPosition)
                    || !Float.isFinite(highlightDiffusionStrength)) {
                throw new IllegalArgumentException("FilterCore frame context must be finite");
            }
            // The extended packet carries the timestamp placement fields.
            boolean extended = timestampTransparencyPercent != 0
                    || timestampPosition != 0
                    || timestampOrientation != 0
                    || (timestampFormat >= 5 && timestampFormat <= 9);
            int packetBytes = extended
                    ? 340 : PACKED_CONTEXT_BYTES;
            ByteBuffer packet = ByteBuffer.allocateDirect(packetBytes)
                    .order(ByteOrder.LITTLE_ENDIAN);
            packet.put(new byte[0]);
            packet.putInt(extended ? 3 : 1);
            packet.putInt(packetBytes);
            packet.putLong(frameIndex);
            packet.putDouble(timeSeconds);
            packet.putInt((int) randomSeed);
            for (int value : new int[]{optionMode, maskType, frameSpacing,
                    logoEnabled, timestampEnabled, borderEnabled, grainEnabled,
                    perforationEnabled, randomAngleEnabled, halationEnabled}) {
                packet.putInt(value);
            }
            for (int value : new int[]{accessoryKind, accessoryVariant,
                    timestampStyle, timestampSource, timestampFormat,
                    timestampTimeZoneOffsetMinutes}) {
                packet.putInt(value);
            }
            // The core's struct aligns its doubles to 8 bytes: 4 bytes of padding here (offset 92).
            packet.putInt(0);
            packet.putDouble(timestampUnixSeconds);
            packet.putInt(cineMLockEnabled);
            packet.putInt(m3DZoomMode);
            packet.putInt((int) recipeVersion);
            for (int value : new int[]{frameType, backgroundType, pattern,
                    perforationType, borderlessEnabled, lightLeakPercentage,
                    speed, speedJitter, scanLine}) packet.putInt(value);
            packet.putDouble(exposureBias);
            packet.putDouble(temperature);
            packet.putDouble(tint);
            packet.putDouble(zoomFactor);
            packet.putDouble(focusPosition);
            packet.putInt(colorSource);
            packet.putInt(colorWorking);
            packet.putInt(colorOutput);
            packet.putInt(outputPurpose);
            for (long value : reserved) packet.putInt((int) value);
            packet.putInt(originalCaptureStyle);
            packet.putFloat(highlightDiffusionStrength);
            packet.putInt(lensCalibrationEnabled);
            for (float value : lensCalibration) {
                if (!Float.isFinite(value)) {
                    throw new IllegalArgumentException(
                            "FilterCore calibration must be finite");
                }
                packet.putFloat(value);
            }
            // Padding to the next 8-byte boundary (the packet's end, or the extended doubles).
            packet.putInt(0);
            if (extended) {
                for (int index = 0; index < 4; index++) packet.putDouble(-1);
                packet.putInt(timestampTransparencyPercent);
                packet.putInt(timestampPosition);
                packet.putInt(timestampOrientation);
            }
            if (packet.position() != packetBytes) {
                throw new AssertionError(
                        "FilterCore context packet size mismatch");
            }
            ((Buffer) packet).position(0);
            return packet;
        }
    }

    private MMFilterCore() {}

    public static int coreVersion() {
        return nativeCoreVersion();
    }

    /** Packs the recipe and creates a native handle for it. */
    public static RecipeHandle createRecipe(Recipe recipe) {
        if (recipe == null) {
            throw new IllegalArgumentException("FilterCore recipe is required");
        }
        return new RecipeHandle(nativeCreatePackedRecipe(recipe.packedV1()));
    }

    /** Creates a recipe handle from bounded direct UTF-8 JSON. */
    public static RecipeHandle createRecipeJSON(ByteBuffer packedJSON,
            String inputIdentifier) {
        if (packedJSON == null || !packedJSON.isDirect()
                || packedJSON.position() != 0
                || packedJSON.remaining() <= 0
                || packedJSON.remaining() > MAXIMUM_RECIPE_JSON_BYTES) {
            throw new IllegalArgumentException("FilterCore recipe JSON must be a bounded direct ByteBuffer at position zero");
        }
        validateRequiredRecipeString(inputIdentifier);
        return new RecipeHandle(nativeCreateRecipeJSON(
                packedJSON, packedJSON.remaining(), inputIdentifier));
    }

    /** Returns the output size without rendering pixels. */
    public static int[] outputSize(RecipeHandle handle, int sourceWidth,
            int sourceHeight, FrameContextV2 context) {
        if (handle == null || context == null || sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Invalid FilterCore output size request");
        }
        synchronized (handle) {
            return nativePackedRecipeOutputSize(handle.requiredHandle(),
                    sourceWidth, sourceHeight, context.packedV1());
        }
    }

    /** Renders a recipe from the source image into the destination image. */
    public static int processRecipe(RecipeHandle handle, RenderState state,
            Image source,
            Image destination, List<Asset> assets, FrameContextV2 context) {
        if (handle == null || source == null || destination == null
                || context == null) {
            throw new IllegalArgumentException("FilterCore recipe, images, and context are required");
        }
        NativeAssets nativeAssets = new NativeAssets(assets);
        final ByteBuffer packedContext = context.packedV1();
        final ByteBuffer packedPortraitLight =
                context.portraitLightContext == null
                        ? null
                        : context.portraitLightContext.packedV1();
        synchronized (handle) {
            if (state == null) {
                return nativeProcessPackedRecipe(handle.requiredHandle(), 0L,
                        packedContext, packedPortraitLight,
                        source.pixels, source.width,
                        source.height, source.rowBytes, source.pixelFormat,
                        destination.pixels, destination.width,
                        destination.height, destination.rowBytes,
                        destination.pixelFormat, nativeAssets.names,
                        nativeAssets.imageBuffers, nativeAssets.widths,
                        nativeAssets.heights, nativeAssets.rowBytes,
                        nativeAssets.pixelFormats, nativeAssets.lattices,
                        nativeAssets.cubeDimensions);
            }
            synchronized (state) {
                final long stateHandle = state.requiredHandle();
                return nativeProcessPackedRecipe(handle.requiredHandle(),
                        stateHandle, packedContext, packedPortraitLight,
                        source.pixels, source.width,
                        source.height, source.rowBytes, source.pixelFormat,
                        destination.pixels, destination.width,
                        destination.height, destination.rowBytes,
                        destination.pixelFormat, nativeAssets.names,
                        nativeAssets.imageBuffers, nativeAssets.widths,
                        nativeAssets.heights, nativeAssets.rowBytes,
                        nativeAssets.pixelFormats, nativeAssets.lattices,
                        nativeAssets.cubeDimensions);
            }
        }
    }

    /** Renders a recipe from one bitmap into another, mutable bitmap. */
    public static int processRecipeBitmaps(RecipeHandle handle,
            RenderState state, Bitmap source, Bitmap destination,
            List<Asset> assets, FrameContextV2 context) {
        if (handle == null || source == null || destination == null
                || context == null) {
            throw new IllegalArgumentException("FilterCore recipe, bitmaps, and context are required");
        }
        if (source == destination || source.isRecycled()
                || destination.isRecycled()
                || source.getConfig() != Bitmap.Config.ARGB_8888
                || destination.getConfig() != Bitmap.Config.ARGB_8888
                || !destination.isMutable()) {
            throw new IllegalArgumentException("FilterCore requires distinct software ARGB_8888 bitmaps and mutable output");
        }
        NativeAssets nativeAssets = new NativeAssets(assets);
        final ByteBuffer packedContext = context.packedV1();
        final ByteBuffer packedPortraitLight =
                context.portraitLightContext == null
                        ? null
                        : context.portraitLightContext.packedV1();
        synchronized (handle) {
            if (state == null) {
                return nativeProcessPackedRecipeBitmaps(handle.requiredHandle(),
                        0L, packedContext, packedPortraitLight, source, destination,
                        nativeAssets.names, nativeAssets.imageBuffers,
                        nativeAssets.widths, nativeAssets.heights,
                        nativeAssets.rowBytes, nativeAssets.pixelFormats,
                        nativeAssets.lattices, nativeAssets.cubeDimensions);
            }
            synchronized (state) {
                final long stateHandle = state.requiredHandle();
                return nativeProcessPackedRecipeBitmaps(handle.requiredHandle(),
                        stateHandle, packedContext, packedPortraitLight,
                        source, destination, nativeAssets.names,
                        nativeAssets.imageBuffers, nativeAssets.widths,
                        nativeAssets.heights, nativeAssets.rowBytes,
                        nativeAssets.pixelFormats, nativeAssets.lattices,
                        nativeAssets.cubeDimensions);
            }
        }
    }

    public static int processPreset(int kind, Image source,
            List<Asset> assets, long randomSeed) {
        if (source == null) {
            throw new IllegalArgumentException("FilterCore image is required");
        }
        if (randomSeed < 0L || randomSeed > 0xffff_ffffL) {
            throw new IllegalArgumentException("FilterCore random seed must fit UInt32");
        }
        final NativeAssets nativeAssets = new NativeAssets(assets);
        return nativeProcessPreset(kind, source.pixels, source.width,
                source.height, source.rowBytes, source.pixelFormat,
                randomSeed, nativeAssets.names,
                nativeAssets.imageBuffers, nativeAssets.widths,
                nativeAssets.heights, nativeAssets.rowBytes,
                nativeAssets.pixelFormats, nativeAssets.lattices,
                nativeAssets.cubeDimensions);
    }

    /** Position, scale and rotation of one collage input. */
    public static final class CollagePlacement {
        public final int inputIndex;
        public final float anchorX;
        public final float anchorY;
        public final float scale;
        public final float rotationDegrees;

        public CollagePlacement withTransform(float anchorX, float anchorY,
                float scale, float rotationDegrees) {
            return new CollagePlacement(inputIndex, anchorX, anchorY, scale,
                    rotationDegrees);
        }

        private CollagePlacement(int inputIndex, float anchorX, float anchorY,
                float scale, float rotationDegrees) {
            this.inputIndex = inputIndex;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.scale = scale;
            this.rotationDegrees = rotationDegrees;
        }
    }

    /** Validates up to 15 collage inputs, each with one normalized face rectangle. */
    private static Bitmap[] collageInputs(List<Bitmap> inputs,
            float[] faceRectangles) {
        if (inputs == null || inputs.isEmpty() || inputs.size() > 15
                || faceRectangles == null
                || faceRectangles.length != inputs.size() * 4) {
            throw new IllegalArgumentException("FilterCore collage inputs are incomplete");
        }
        final int count = inputs.size();
        final Bitmap[] bitmaps = new Bitmap[count];
        for (int index = 0; index < count; index++) {
            final Bitmap bitmap = inputs.get(index);
            if (bitmap == null || bitmap.isRecycled()) {
                throw new IllegalArgumentException("FilterCore collage input is unavailable");
            }
            bitmaps[index] = bitmap;
            final int offset = index * 4;
            final float x = faceRectangles[offset];
            final float y = faceRectangles[offset + 1];
            final float width = faceRectangles[offset + 2];
            final float height = faceRectangles[offset + 3];
            if (!normalized(x) || !normalized(y) || !Float.isFinite(width)
                    || !Float.isFinite(height) || width <= 0 || height <= 0
                    || x + width > 1.0001f || y + height > 1.0001f) {
                throw new IllegalArgumentException("FilterCore collage face rectangle is invalid");
            }
        }
        return bitmaps;
    }

    public static List<CollagePlacement> collageLayout(List<Bitmap> inputs,
            float[] faceRectangles, long randomSeed) {
        requireUInt32(randomSeed, "collage random seed");
        final Bitmap[] bitmaps = collageInputs(inputs, faceRectangles);
        final float[] layout =
                nativeCollageLayout(bitmaps, faceRectangles, randomSeed);
        if (layout == null || layout.length != bitmaps.length * 5) {
            throw new IllegalStateException("FilterCore returned an invalid collage layout");
        }
        final ArrayList<CollagePlacement> placements =
                new ArrayList<CollagePlacement>(bitmaps.length);
        for (int offset = 0; offset < layout.length; offset += 5) {
            final int inputIndex = Math.round(layout[offset]);
            if (inputIndex < 0 || inputIndex >= bitmaps.length) {
                throw new IllegalStateException("FilterCore returned an invalid collage input index");
            }
            placements.add(new CollagePlacement(inputIndex, layout[offset + 1],
                    layout[offset + 2], layout[offset + 3], layout[offset + 4]));
        }
        return Collections.unmodifiableList(placements);
    }

    public static Bitmap composeCollage(Bitmap background, List<Bitmap> inputs,
            float[] faceRectangles, List<CollagePlacement> placements) {
        if (background == null || background.isRecycled()) {
            throw new IllegalArgumentException("FilterCore collage background is unavailable");
        }
        final Bitmap[] bitmaps = collageInputs(inputs, faceRectangles);
        if (placements == null || placements.size() != bitmaps.length) {
            throw new IllegalArgumentException("FilterCore collage placements are incomplete");
        }
        final float[] packedPlacements = new float[placements.size() * 5];
        final boolean[] used = new boolean[placements.size()];
        for (int index = 0; index < placements.size(); index++) {
            final CollagePlacement placement = placements.get(index);
            // Each input may be placed exactly once.
            if (placement == null || placement.inputIndex < 0
                    || placement.inputIndex >= bitmaps.length
                    || used[placement.inputIndex]) {
                throw new IllegalArgumentException("FilterCore collage placement is invalid");
            }
            used[placement.inputIndex] = true;
            final int offset = index * 5;
            packedPlacements[offset] = placement.inputIndex;
            packedPlacements[offset + 1] = placement.anchorX;
            packedPlacements[offset + 2] = placement.anchorY;
            packedPlacements[offset + 3] = placement.scale;
            packedPlacements[offset + 4] = placement.rotationDegrees;
        }
        final int[] canvasSize = nativeCollageCanvasSize();
        if (canvasSize == null || canvasSize.length != 2
                || canvasSize[0] <= 0 || canvasSize[1] <= 0) {
            throw new IllegalStateException("FilterCore collage canvas is unavailable");
        }
        final Bitmap output = Bitmap.createBitmap(canvasSize[0], canvasSize[1],
                Bitmap.Config.ARGB_8888);
        final int status = nativeComposeCollage(background, bitmaps,
                faceRectangles, packedPlacements, output);
        if (status != 0) {
            output.recycle();
            throw new IllegalStateException(statusMessage(status));
        }
        return output;
    }

    public static Bitmap composeMHalf(Bitmap first, Bitmap second,
            int maximumDimension) {
        requireSoftwareBitmap(first, "first M Half frame");
        requireSoftwareBitmap(second, "second M Half frame");
        if (maximumDimension <= 0) {
            throw new IllegalArgumentException("M Half maximum dimension must be positive");
        }
        // Result: status, two unused entries, output width, output height.
        final int[] geometry = nativeMHalfCompositionSize(first.getWidth(),
                first.getHeight(), second.getWidth(), second.getHeight(),
                maximumDimension);
        if (geometry != null && geometry.length == 5 && geometry[0] == 0
                && geometry[3] > 0 && geometry[4] > 0) {
            final Bitmap output = Bitmap.createBitmap(geometry[3], geometry[4],
                    Bitmap.Config.ARGB_8888);
            final int status =
                    nativeComposeMHalf(first, second, maximumDimension, output);
            if (status != 0) {
                output.recycle();
                throw new IllegalStateException("Unable to compose M Half frames: "
                        + statusMessage(status));
            }
            return output;
        }
        final int status =
                geometry != null && geometry.length != 0 ? geometry[0] : -1;
        throw new IllegalArgumentException("Unable to resolve M Half geometry: "
                + statusMessage(status));
    }

    public static int applyPhotoEditorAdjustments(Bitmap bitmap,
            float[] colorParameters, boolean extendedCurves,
            float[][] curveValues, int hslTarget,
            float[] hslParameters) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("FilterCore photo editor requires a mutable software ARGB_8888 bitmap");
        }
        if (colorParameters == null || colorParameters.length != 9) {
            throw new IllegalArgumentException("Photo editor color parameters must contain 9 values");
        }
        for (float value : colorParameters) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Photo editor color parameters must be finite");
            }
        }
        int expectedCurveCount = extendedCurves ? 5 : 4;
        if (curveValues == null || curveValues.length != expectedCurveCount) {
            throw new IllegalArgumentException("Photo editor curve payload must contain " + expectedCurveCount + " channels");
        }
        for (float[] points : curveValues) validateEditorCurve(points);
        if (hslTarget < 0 || hslTarget > 7) {
            throw new IllegalArgumentException("Photo editor HSL target must be in 0...7");
        }
        if (hslParameters == null || hslParameters.length != 4) {
            throw new IllegalArgumentException("Photo editor HSL parameters must contain 4 values");
        }
        for (float value : hslParameters) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Photo editor HSL parameters must be finite");
            }
        }
        return nativeApplyPhotoEditorAdjustments(bitmap, colorParameters,
                extendedCurves, curveValues, hslTarget, hslParameters);
    }

    public static int applyPhotoEditorLUT(Bitmap bitmap, Bitmap lookup,
            float intensity) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || lookup == null || lookup.isRecycled()
                || lookup.getConfig() != Bitmap.Config.ARGB_8888
                || !Float.isFinite(intensity) || intensity < 0f
                || intensity > 1f) {
            throw new IllegalArgumentException("FilterCore photo editor requires RGBA_8888 image/LUT and normalized intensity");
        }
        return nativeApplyPhotoEditorLUT(bitmap, lookup, intensity);
    }

    /** Validates face rectangles and parameters before native mutation. */
    public static int applyPhotoEditorFaceShape(Bitmap bitmap,
            float[] rectangles, float[] parameters) {
        requireMutableEditorBitmap(bitmap, "face shape");
        validateFaceShapeRectangles(rectangles);
        requireUnitArray(parameters, 29, "face shape");
        return nativeApplyPhotoEditorFaceShape(bitmap, rectangles, parameters);
    }

    /** Applies body shaping guided by a person mask and body geometry. */
    public static int applyPhotoEditorBodyShape(Bitmap bitmap,
            Bitmap bodyMask, float[] geometry, float[] parameters) {
        requireMutableEditorBitmap(bitmap, "body shape");
        if (bodyMask == null || bodyMask.isRecycled()
                || bodyMask.getConfig() != Bitmap.Config.ARGB_8888
                || bodyMask.getWidth() <= 0 || bodyMask.getHeight() <= 0) {
            throw new IllegalArgumentException("FilterCore body shape requires a software ARGB_8888 person mask");
        }
        if (geometry == null || geometry.length == 0
                || geometry.length % 46 != 0 || geometry.length > 736) {
            throw new IllegalArgumentException("Body geometry must contain 1...16 bounds plus 14-joint records");
        }
        // Each 46-value record is a bounds rectangle followed by 14 x/y/confidence keypoints.
        for (int offset = 0; offset < geometry.length; offset += 46) {
            validateNormalizedRect(geometry, offset, "body bounds");
            for (int point = 0; point < 14; point++) {
                int index = offset + 4 + point * 3;
                if (!normalized(geometry[index])
                        || !normalized(geometry[index + 1])
                        || !normalized(geometry[index + 2])) {
                    throw new IllegalArgumentException("Body keypoints must use finite normalized x/y/confidence values");
                }
            }
        }
        requireUnitArray(parameters, 21, "body shape");
        return nativeApplyPhotoEditorBodyShape(
                bitmap, bodyMask, geometry, parameters);
    }

    /** Validates the portrait masks, presets and face geometry, then renders in the core. */
    public static int applyPhotoEditorPortrait(Bitmap bitmap,
            Bitmap[] masks, Bitmap makeupTextureBitmap,
            float[] beauty, int presetIndex, int lookIndex, float[] color,
            float[] skinDetail, float[] faceGeometry, float[] faceShape) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("FilterCore portrait editor requires a mutable software ARGB_8888 bitmap");
        }
        if (masks == null || masks.length != 14) {
            throw new IllegalArgumentException("Portrait editor requires 14 admitted masks");
        }
        for (Bitmap mask : masks) {
            if (mask == null || mask.isRecycled()
                    || mask.getConfig() != Bitmap.Config.ARGB_8888
                    || mask.getWidth() <= 0 || mask.getHeight() <= 0) {
                throw new IllegalArgumentException("Portrait masks must be software ARGB_8888");
            }
        }
        if (makeupTextureBitmap != null
                && (makeupTextureBitmap.isRecycled()
                        || makeupTextureBitmap.getConfig() != Bitmap.Config.ARGB_8888)) {
            throw new IllegalArgumentException("Portrait makeup texture must be ARGB_8888");
        }
        requireFiniteArray(beauty, 12, "beauty");
        requireFiniteArray(color, 12, "portrait color");
        requireFiniteArray(skinDetail, 5, "skin detail");
        requireFiniteArray(faceShape, 29, "face shape");
        if (presetIndex < 0 || presetIndex > 10 || lookIndex < 0
                || lookIndex > 20) {
            throw new IllegalArgumentException("Portrait preset is outside the shared catalog");
        }
        if (faceGeometry == null || faceGeometry.length % 32 != 0
                || faceGeometry.length > 2048) {
            throw new IllegalArgumentException("Portrait face geometry must contain 8 rectangles");
        }
        for (float coordinate : faceGeometry) {
            if (!normalized(coordinate)) {
                throw new IllegalArgumentException("Portrait face rectangles must be normalized");
            }
        }
        return nativeApplyPhotoEditorPortrait(bitmap, masks, makeupTextureBitmap,
                beauty, presetIndex, lookIndex, color, skinDetail, faceGeometry,
                faceShape);
    }

    /**
     * Returns the average red, green and blue of the bitmap; when the core
     * reports no result, the averages are computed in Java.
     */
    public static float[] bitmapAverageRGB(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new IllegalArgumentException("FilterCore RGB statistics require a software ARGB_8888 bitmap");
        }
        final float[] result = nativeBitmapAverageRGB(bitmap);
        if (result == null || result.length != 4
                || (result[3] != 0f && result[3] != 1f)
                || !Float.isFinite(result[0]) || !Float.isFinite(result[1])
                || !Float.isFinite(result[2])) {
            throw new IllegalStateException("FilterCore returned invalid RGB statistics");
        }
        if (result[3] == 0f) return bitmapAverageRGBReference(bitmap);
        return new float[]{ result[0], result[1], result[2] };
    }

    private static float[] bitmapAverageRGBReference(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int stripRows = Math.min(64, height);
        final int[] allocatedPixels = new int[Math.multiplyExact(width, stripRows)];
        double red = 0;
        double green = 0;
        double blue = 0;
        for (int y = 0; y < height; y += stripRows) {
            final int rows = Math.min(stripRows, height - y);
            bitmap.getPixels(allocatedPixels, 0, width, 0, y, width, rows);
            final int pixelCount = width * rows;
            for (int index = 0; index < pixelCount; index++) {
                final int color = allocatedPixels[index];
                red += (((color >>> 16) & 0xFF) / 255f);
                green += (((color >>> 8) & 0xFF) / 255f);
                blue += ((color & 0xFF) / 255f);
            }
        }
        final double pixels = (double) width * height;
        return new float[]{
                (float) (red / pixels), (float) (green / pixels),
                (float) (blue / pixels)
        };
    }

    /** Fixed-bin histogram that also computes the RGBA SHA-256. */
    public static BitmapHistogram bitmapHistogram(Bitmap bitmap,
            boolean hdr, double[] byteToLinearSrgb) {
        return bitmapHistogram(bitmap, hdr, byteToLinearSrgb, true);
    }

    /** Fixed-bin histogram with an optional RGBA SHA-256. */
    public static BitmapHistogram bitmapHistogram(Bitmap bitmap,
            boolean hdr, double[] byteToLinearSrgb,
            boolean includeImageSHA256) {
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new IllegalArgumentException(
                    "FilterCore histogram requires a software ARGB_8888 bitmap");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (bitmap.getColorSpace() == null
                        || !bitmap.getColorSpace().isSrgb())) {
            throw new UnsupportedOperationException(
                    "FilterCore native histogram requires an sRGB bitmap");
        }
        if (byteToLinearSrgb == null
                || byteToLinearSrgb.length != 256) {
            throw new IllegalArgumentException(
                    "FilterCore histogram requires a 256-entry sRGB LUT");
        }
        for (double value : byteToLinearSrgb) {
            if (!Double.isFinite(value) || value < 0 || value > 1) {
                throw new IllegalArgumentException(
                        "FilterCore histogram sRGB LUT is invalid");
            }
        }
        final double[] luma = new double[BITMAP_HISTOGRAM_BIN_COUNT];
        final double[] displayLuma = new double[BITMAP_HISTOGRAM_BIN_COUNT];
        final double[] red = new double[BITMAP_HISTOGRAM_BIN_COUNT];
        final double[] green = new double[BITMAP_HISTOGRAM_BIN_COUNT];
        final double[] blue = new double[BITMAP_HISTOGRAM_BIN_COUNT];
        final double[] mass = new double[1];
        final byte[] sha256 = new byte[32];
        if (!nativeBitmapHistogram(bitmap, hdr, includeImageSHA256,
                byteToLinearSrgb, luma, displayLuma, red, green, blue, mass,
                sha256)) {
            throw new UnsupportedOperationException(
                    "FilterCore native histogram requires opaque RGBA pixels");
        }
        if (!Double.isFinite(mass[0]) || mass[0] <= 0) {
            throw new IllegalStateException(
                    "FilterCore returned invalid histogram data");
        }
        requireHistogramBins(luma, mass[0], "luma");
        requireHistogramBins(displayLuma, mass[0], "display luma");
        requireHistogramBins(red, mass[0], "red");
        requireHistogramBins(green, mass[0], "green");
        requireHistogramBins(blue, mass[0], "blue");
        return new BitmapHistogram(luma, displayLuma, red, green, blue, mass[0],
                includeImageSHA256 ? sha256 : null);
    }

    /**
     * Returns the SHA-256 of the bitmap's RGBA bytes and its generation id, or
     * null for a bitmap without an sRGB color space or when hashing fails.
     */
    public static BitmapRgbaIdentity bitmapRgbaIdentity(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new IllegalArgumentException(
                    "FilterCore Bitmap SHA-256 requires a software ARGB_8888 bitmap");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (bitmap.getColorSpace() == null
                        || !bitmap.getColorSpace().isSrgb())) {
            return null;
        }
        final byte[] digest = new byte[32];
        final int[] generationId = new int[1];
        if (!nativeBitmapRgbaSha256(bitmap, digest, generationId)) {
            return null;
        }
        return new BitmapRgbaIdentity(digest, generationId[0]);
    }

    /** Digest-only wrapper around {@link #bitmapRgbaIdentity}. */
    public static byte[] bitmapRgbaSha256(Bitmap bitmap) {
        final BitmapRgbaIdentity identity = bitmapRgbaIdentity(bitmap);
        return identity == null ? null : identity.copyRgbaSha256();
    }

    public static int studioBrush(int[] rgba, int[] mask, int width,
            int height, int targetColor, boolean saturationBrush,
            double strength, int centerX, int centerY, float[] mapCenter) {
        final int result = nativeStudioBrush(rgba, mask, width, height,
                targetColor, saturationBrush, strength, centerX, centerY,
                mapCenter);
        if (result < 0) {
            throw new IllegalArgumentException("Studio brush render failed: "
                    + result);
        }
        return result;
    }

    /** Runs LocalRefine v3 on the pixels in place. */
    public static void localRefineV3(int[] rgba, int[] mask, int width,
            int height) {
        final long area = (long) width * height;
        if (width < 1 || height < 1 || width > 16384 || height > 16384
                || area > 4_040_000L || rgba == null || mask == null
                || rgba.length != area || mask.length != area) {
            throw new IllegalArgumentException(
                    "Invalid LocalRefine v3 pixels or mask");
        }
        final int status = nativeLocalRefineV3(rgba, mask, width, height);
        if (status != 0) {
            throw new IllegalStateException("LocalRefine v3 failed: " + status);
        }
    }

    public static String statusMessage(int status) {
        return nativeStatusMessage(status);
    }

    /** Decodes a .cube LUT. */
    public static DecodedLUT decodeCube(ByteBuffer gzipSource) {
        return decodeLUT(1, gzipSource);
    }

    /** Decodes a CineM LUT. */
    public static DecodedLUT decodeCineMLUT(ByteBuffer zlibTextSource) {
        return decodeLUT(2, zlibTextSource);
    }

    /** Decodes a .3DL LUT. */
    public static DecodedLUT decode3DL(ByteBuffer threeDLTextSource) {
        return decodeLUT(0, threeDLTextSource);
    }

    /** Decompresses an XZ stream into a native-order direct buffer. */
    public static ByteBuffer decompressXZ(ByteBuffer singleStreamXZSource) {
        final int sourceLength = validatedSourceBytes(singleStreamXZSource);
        long[] sized = nativeDecompressXZ(
                singleStreamXZSource, sourceLength, null, 0);
        requireNativeResult(sized, 2);
        final int outputBytes = checkedCount(
                sized[1], MAXIMUM_DECOMPRESSED_BYTES, "XZ output");
        final ByteBuffer output = ByteBuffer.allocateDirect(outputBytes)
                .order(ByteOrder.nativeOrder());
        final long[] result = nativeDecompressXZ(
                singleStreamXZSource, sourceLength, output, output.capacity());
        requireNativeResult(result, 2);
        if (result[1] != outputBytes) {
            throw new IllegalStateException("FilterCore XZ output size changed during decode");
        }
        ((Buffer) output).position(0);
        ((Buffer) output).limit(outputBytes);
        return output;
    }

    /** Decompresses XZ data and decodes it as a runtime CineM LUT. */
    public static DecodedLUT decodeRuntimeCineMXZ(ByteBuffer singleStreamXZSource) {
        return decodeRuntimeCineMLUT(decompressXZ(singleStreamXZSource));
    }

    /** Decodes an uncompressed runtime CineM LUT. */
    public static DecodedLUT decodeRuntimeCineMLUT(ByteBuffer threeDLTextSource) {
        return decodeLUT(3, threeDLTextSource);
    }

    /** Decoded RGB float lattice in a native-order direct buffer. */
    public static final class DecodedLUT {
        /** Interleaved R/G/B values at position zero. */
        public final FloatBuffer rgbLattice;
        /** Lattice edge length. */
        public final int cubeDimension;

        public Asset asset(String name) {
            return Asset.cube(name, rgbLattice, cubeDimension);
        }

        private DecodedLUT(FloatBuffer rgbLattice, int cubeDimension) {
            this.rgbLattice = rgbLattice;
            this.cubeDimension = cubeDimension;
        }
    }

    private static DecodedLUT decodeLUT(int format, ByteBuffer source) {
        final int sourceLength = validatedSourceBytes(source);
        long[] sized = nativeDecodeLUT(format, source, sourceLength, null, 0);
        requireNativeResult(sized, 3);
        final int dimension = checkedCount(
                sized[1], MAXIMUM_CUBE_DIMENSION, "cube dimension");
        if (dimension < 2) {
            throw new IllegalArgumentException("Invalid FilterCore cube dimension");
        }
        final int floatCount = checkedCount(sized[2],
                3L * MAXIMUM_CUBE_DIMENSION * MAXIMUM_CUBE_DIMENSION
                        * MAXIMUM_CUBE_DIMENSION,
                "LUT float count");
        if ((long) floatCount != 3L * dimension * dimension * dimension) {
            throw new IllegalStateException("FilterCore LUT dimensions do not match its output size");
        }
        final FloatBuffer lattice =
                ByteBuffer.allocateDirect(Math.multiplyExact(floatCount, 4))
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
        long[] result = nativeDecodeLUT(format, source, sourceLength,
                lattice, lattice.capacity());
        requireNativeResult(result, 3);
        if (result[1] != dimension || result[2] != floatCount) {
            throw new IllegalStateException("FilterCore LUT size changed during decode");
        }
        ((Buffer) lattice).position(0);
        ((Buffer) lattice).limit(floatCount);
        return new DecodedLUT(lattice, dimension);
    }

    private static int validatedSourceBytes(ByteBuffer source) {
        if (source == null || !source.isDirect() || source.position() != 0
                || source.remaining() <= 0
                || source.remaining() > MAXIMUM_LUT_SOURCE_BYTES) {
            throw new IllegalArgumentException("FilterCore source must be a bounded direct ByteBuffer at position zero");
        }
        return source.remaining();
    }

    private static void requireNativeResult(long[] result, int length) {
        if (result == null || result.length != length) {
            throw new IllegalStateException("FilterCore native decoder returned an invalid result");
        }
        if (result[0] != 0) {
            throw new IllegalArgumentException(statusMessage((int) result[0]));
        }
    }

    private static int checkedCount(long count, long maximum,
            String quantity) {
        if (count < 0 || count > maximum || count > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid FilterCore " + quantity);
        }
        return (int) count;
    }

    private static void validateOptionalRecipeString(String string) {
        if (string != null) {
            recipeStringBytes(string, false);
        }
    }

    private static void validateRequiredRecipeString(String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("FilterCore recipe string must not be empty");
        }
        recipeStringBytes(string, false);
    }

    private static double[] createCamera2RawSrgbByteThresholds() {
        // For each byte 1...255, the smallest linear value that encodes to at
        // least that byte, found by binary search over the double bit patterns.
        final double[] output = new double[255];
        final long oneBits = Double.doubleToRawLongBits(1.0);
        for (int value = 1; value <= 255; value++) {
            long low = 0L;
            long high = oneBits;
            while (low < high) {
                final long mid = low + ((high - low) >>> 1);
                if (referenceCamera2RawEncodeSrgb(
                        Double.longBitsToDouble(mid)) >= value) high = mid;
                else low = mid + 1L;
            }
            output[value - 1] = Double.longBitsToDouble(low);
        }
        return output;
    }

    private static int referenceCamera2RawEncodeSrgb(double value) {
        final double clamped = Math.max(0.0, Math.min(1.0, value));
        final double srgb = clamped <= 0.0031308
                ? clamped * 12.92
                : 1.055 * Math.pow(clamped, 1.0 / 2.4) - 0.055;
        if (!Double.isFinite(srgb)) return 0;
        final long rounded = Math.round(srgb * 255.0);
        return (int) Math.max(0, Math.min(255, rounded));
    }

    private static boolean supportsCamera2RawToneCurve(
            double boostAmount, double boostShadowAmount) {
        if (!Double.isFinite(boostAmount)) return false;
        if (boostAmount == 0.0) {
            // Without a boost the shadow amount is ignored.
            return true;
        }
        // The shadow amount is compared at float precision.
        return boostAmount == 1.0
                && Double.isFinite(boostShadowAmount)
                && (float) boostShadowAmount == 0.9f;
    }

    /**
     * Validated RAW16 development request. The active array is given as
     * left, top, right, bottom within the sample extent.
     */
    public static final class Camera2RawRequest {
        private final short[] samples;
        private final int width;
        private final int height;
        private final int[] activeArray;
        private final int cfa;
        private final float[] blackLevelPattern;
        private final int whiteLevel;
        private final double[] whiteBalanceGains;
        private final double[] colorTransform;
        private final double exposureMultiplier;
        private final double boostAmount;
        private final double boostShadowAmount;
        private final double scaleFactor;
        private final int rotationDegrees;
        private final boolean mirroredHorizontally;
        private final double colorNoiseReductionAmount;
        private final double moireReductionAmount;
        private final double sharpnessAmount;

        public Camera2RawRequest(short[] samples, int width, int height,
                int[] activeArray, int cfa, float[] blackLevelPattern,
                int whiteLevel, double[] whiteBalanceGains,
                double[] colorTransform, double exposureMultiplier,
                double boostAmount, double boostShadowAmount,
                double scaleFactor, int rotationDegrees,
                boolean mirroredHorizontally,
                double colorNoiseReductionAmount,
                double moireReductionAmount, double sharpnessAmount) {
            final long sampleCount = (long) width * height;
            if (width <= 3 || height <= 3 || (width & 1) != 0
                    || (height & 1) != 0 || sampleCount > Integer.MAX_VALUE
                    || samples == null || samples.length != sampleCount) {
                throw new IllegalArgumentException("Invalid Camera2 RAW16 sample extent");
            }
            if (activeArray == null || activeArray.length != 4
                    || activeArray[0] < 0 || activeArray[1] < 0
                    || activeArray[2] <= activeArray[0]
                    || activeArray[3] <= activeArray[1]
                    || activeArray[2] > width || activeArray[3] > height) {
                throw new IllegalArgumentException("Invalid Camera2 RAW active array");
            }
            if (cfa < CAMERA2_RAW_CFA_RGGB || cfa > CAMERA2_RAW_CFA_BGGR) {
                throw new IllegalArgumentException("Unsupported Camera2 RAW CFA");
            }
            if (whiteLevel <= 0 || whiteLevel > 65535
                    || blackLevelPattern == null
                    || blackLevelPattern.length != 4) {
                throw new IllegalArgumentException("Invalid Camera2 RAW sensor levels");
            }
            for (float black : blackLevelPattern) {
                if (!Float.isFinite(black) || black < 0 || black >= whiteLevel) {
                    throw new IllegalArgumentException("Invalid Camera2 RAW black level");
                }
            }
            requireFiniteVector(whiteBalanceGains, 4,
                    "Camera2 RAW white-balance gains");
            for (double gain : whiteBalanceGains) {
                if (gain <= 0 || gain > 16) {
                    throw new IllegalArgumentException("Invalid Camera2 RAW white-balance gain");
                }
            }
            requireFiniteVector(colorTransform, 9,
                    "Camera2 RAW color transform");
            if (!Double.isFinite(exposureMultiplier)
                    || exposureMultiplier <= 0
                    || exposureMultiplier > 1_048_576) {
                throw new IllegalArgumentException("Invalid Camera2 RAW exposure multiplier");
            }
            if (!supportsCamera2RawToneCurve(boostAmount, boostShadowAmount)) {
                throw new IllegalArgumentException(
                        "Camera2 RAW supports tone boost 0 or audited boost 1/shadow 0.9");
            }
            if (!Double.isFinite(scaleFactor)
                    || scaleFactor < 0.05 || scaleFactor > 1) {
                throw new IllegalArgumentException("Invalid Camera2 RAW scale factor");
            }
            if (rotationDegrees != 0 && rotationDegrees != 90
                    && rotationDegrees != 180 && rotationDegrees != 270) {
                throw new IllegalArgumentException("Invalid Camera2 RAW orientation");
            }
            requireUnitAmount(colorNoiseReductionAmount,
                    "Camera2 RAW color NR");
            requireUnitAmount(moireReductionAmount,
                    "Camera2 RAW moire reduction");
            requireUnitAmount(sharpnessAmount, "Camera2 RAW sharpness");
            this.samples = samples;
            this.width = width;
            this.height = height;
            this.activeArray = activeArray.clone();
            this.cfa = cfa;
            this.blackLevelPattern = blackLevelPattern.clone();
            this.whiteLevel = whiteLevel;
            this.whiteBalanceGains = whiteBalanceGains.clone();
            this.colorTransform = colorTransform.clone();
            this.exposureMultiplier = exposureMultiplier;
            this.boostAmount = boostAmount;
            this.boostShadowAmount = boostShadowAmount;
            this.scaleFactor = scaleFactor;
            this.rotationDegrees = rotationDegrees;
            this.mirroredHorizontally = mirroredHorizontally;
            this.colorNoiseReductionAmount = colorNoiseReductionAmount;
            this.moireReductionAmount = moireReductionAmount;
            this.sharpnessAmount = sharpnessAmount;
        }
    }

    public static final class Camera2RawResult {
        public final Bitmap bitmap;
        public final long demosaicNanos;
        public final long colorNoiseNanos;
        public final long moireNanos;
        public final long sharpnessNanos;

        private Camera2RawResult(Bitmap bitmap, long[] nativeResult) {
            this.bitmap = bitmap;
            demosaicNanos = nativeResult[1];
            colorNoiseNanos = nativeResult[2];
            moireNanos = nativeResult[3];
            sharpnessNanos = nativeResult[4];
        }
    }

    /** Develops a RAW16 frame into a new bitmap, already scaled and rotated. */
    public static Camera2RawResult developCamera2Raw(
            Camera2RawRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Camera2 RAW request is required");
        }
        final int activeWidth =
                request.activeArray[2] - request.activeArray[0];
        final int activeHeight =
                request.activeArray[3] - request.activeArray[1];
        final int rawOutputWidth =
                camera2RawScaledDimension(activeWidth, request.scaleFactor);
        final int rawOutputHeight =
                camera2RawScaledDimension(activeHeight, request.scaleFactor);
        final boolean turnsSide = request.rotationDegrees == 90
                || request.rotationDegrees == 270;
        final int outputWidth =
                turnsSide ? rawOutputHeight : rawOutputWidth;
        final int outputHeight =
                turnsSide ? rawOutputWidth : rawOutputHeight;
        if ((long) outputWidth * outputHeight > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Camera2 RAW output extent is too large");
        }
        final Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight,
                Bitmap.Config.ARGB_8888);
        final long[] nativeResult = nativeDevelopCamera2Raw(
                request.samples, request.width, request.height,
                request.activeArray, request.cfa, request.blackLevelPattern,
                request.whiteLevel, request.whiteBalanceGains,
                request.colorTransform, request.exposureMultiplier,
                request.boostAmount, request.boostShadowAmount,
                request.scaleFactor, request.rotationDegrees,
                request.mirroredHorizontally,
                request.colorNoiseReductionAmount, request.moireReductionAmount,
                request.sharpnessAmount, CAMERA2_RAW_SRGB_BYTE_THRESHOLDS,
                output);
        try {
            requireCamera2RawResult(nativeResult);
            return new Camera2RawResult(output, nativeResult);
        } catch (RuntimeException | Error failure) {
            output.recycle();
            throw failure;
        }
    }

    private static void requireCamera2RawResult(long[] result) {
        if (result == null || result.length != 5) {
            throw new IllegalStateException("Camera2 RAW native developer returned invalid data");
        }
        if (result[0] == 0L) return;
        if (result[0] == 1L) {
            throw new IllegalArgumentException("Invalid Camera2 RAW request");
        }
        if (result[0] == 2L) {
            throw new IllegalArgumentException("Invalid Camera2 RAW output bitmap");
        }
        if (result[0] == 3L) {
            throw new OutOfMemoryError("Camera2 RAW native allocation failed");
        }
        throw new IllegalStateException("Camera2 RAW native developer failed");
    }

    private static void requireFiniteVector(double[] values, int count,
            String label) {
        if (values == null || values.length != count) {
            throw new IllegalArgumentException(label
                    + " must contain " + count + " values");
        }
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException(label + " must be finite");
            }
        }
    }

    private static void requireHistogramBins(double[] bins, double mass,
            String label) {
        double measured = 0;
        for (double weight : bins) {
            if (!Double.isFinite(weight) || weight < 0) {
                throw new IllegalStateException(
                        "FilterCore returned invalid "
                                + label + " histogram bins");
            }
            measured += weight;
        }
        final double tolerance = Math.max(1e-9, 1e-12 * mass);
        if (!Double.isFinite(measured) || Math.abs(measured - mass) > tolerance) {
            throw new IllegalStateException(
                    "FilterCore returned inconsistent "
                            + label + " histogram mass");
        }
    }

    private static void requireUInt32(long value, String label) {
        if (value < 0 || value > 0xffff_ffffL) {
            throw new IllegalArgumentException(
                    "FilterCore " + label + " must fit UInt32");
        }
    }

    private static void requireUnitAmount(double value, String label) {
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException(label
                    + " must be within 0...1");
        }
    }

    private static void requireSoftwareBitmap(Bitmap bitmap, String label) {
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new IllegalArgumentException(label
                    + " must be a software ARGB_8888 bitmap");
        }
    }

    private static void requireMutableEditorBitmap(Bitmap bitmap,
            String operation) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("FilterCore " + operation
                    + " requires a mutable software ARGB_8888 bitmap");
        }
    }

    private static void requireFiniteArray(float[] array, int length,
            String label) {
        if (array == null || array.length != length) {
            throw new IllegalArgumentException("Photo editor " + label
                    + " parameters must contain " + length + " values");
        }
        for (float value : array) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Photo editor " + label
                        + " parameters must be finite");
            }
        }
    }

    private static void requireUnitArray(float[] array, int length,
            String label) {
        requireFiniteArray(array, length, label);
        for (float value : array) {
            if (!normalized(value)) {
                throw new IllegalArgumentException("Photo editor " + label
                        + " parameters must be normalized");
            }
        }
    }

    private static boolean normalized(float value) {
        return Float.isFinite(value) && value >= 0f && value <= 1f;
    }

    private static void validateNormalizedRect(float[] values, int offset,
            String label) {
        final float x = values[offset];
        final float y = values[offset + 1];
        final float width = values[offset + 2];
        final float height = values[offset + 3];
        if (!normalized(x) || !normalized(y) || !normalized(width)
                || !normalized(height)
                || width <= 0 || height <= 0
                || x + width > 1.000001f || y + height > 1.000001f) {
            throw new IllegalArgumentException("Photo editor " + label
                    + " must be a non-empty normalized rectangle");
        }
    }

    private static void validateFaceShapeRectangles(float[] rectangles) {
        if (rectangles == null || rectangles.length == 0
                || rectangles.length % 32 != 0 || rectangles.length > 2048) {
            throw new IllegalArgumentException(
                    "Dense face geometry must contain 1...64 records of 8 rectangles");
        }
        // Every rectangle of every record is validated on its own.
        for (int offset = 0; offset < rectangles.length; offset += 4) {
            validateNormalizedRect(rectangles, offset, "face region");
        }
    }

    private static int camera2RawScaledDimension(int value, double scale) {
        final long scaled = Math.round(value * scale);
        if (scaled <= 0 || scaled > 65535) {
            throw new IllegalArgumentException("Invalid Camera2 RAW scaled dimension");
        }
        return (int) scaled;
    }

    /** Curves are 2...13 normalized x/y pairs ordered by x. */
    private static void validateEditorCurve(float[] points) {
        if (points == null || points.length < 4 || points.length > 26
                || points.length % 2 != 0) {
            throw new IllegalArgumentException("Photo editor curves require 2...13 normalized x/y point pairs");
        }
        float previous = -1f;
        for (int index = 0; index < points.length; index += 2) {
            final float x = points[index];
            final float y = points[index + 1];
            if (!normalized(x) || !normalized(y) || x < previous) {
                throw new IllegalArgumentException("Photo editor curve points must be finite, normalized, and ordered by x");
            }
            previous = x;
        }
    }

    private static native int nativeApplyPhotoEditorAdjustments(Bitmap bitmap,
            float[] colorParameters, boolean extendedCurves,
            float[][] curveValues, int hslTarget,
            float[] hslParameters);
    private static native int nativeApplyPhotoEditorLUT(Bitmap bitmap,
            Bitmap lookup, float intensity);
    private static native int nativeApplyPhotoEditorFaceShape(
            Bitmap bitmap, float[] rectangles, float[] parameters);
    private static native int nativeApplyPhotoEditorBodyShape(Bitmap bitmap,
            Bitmap bodyMask, float[] geometry, float[] parameters);
    private static native int nativeApplyPhotoEditorPortrait(Bitmap bitmap,
            Bitmap[] masks, Bitmap makeupTextureBitmap,
            float[] beauty, int presetIndex, int lookIndex,
            float[] color, float[] skinDetail, float[] faceGeometry,
            float[] faceShape);
    private static native float[] nativeBitmapAverageRGB(Bitmap bitmap);

    private static native boolean nativeBitmapHistogram(Bitmap bitmap,
            boolean hdr, boolean includeImageSHA256,
            double[] byteToLinearSrgb, double[] fixedLuma,
            double[] fixedDisplayLuma, double[] fixedRed,
            double[] fixedGreen, double[] fixedBlue, double[] fixedTotalMass,
            byte[] fixedRgbaSha256);
    private static native boolean nativeBitmapRgbaSha256(Bitmap bitmap,
            byte[] fixedDigest, int[] fixedGenerationId);

    private static native int[] nativeCollageCanvasSize();
    private static native float[] nativeCollageLayout(Bitmap[] inputs,
            float[] faceRectangles, long randomSeed);
    private static native int nativeComposeCollage(Bitmap background,
            Bitmap[] inputs, float[] faceRectangles, float[] placements,
            Bitmap output);
    private static native int nativeComposeMHalf(Bitmap first, Bitmap second,
            int maximumDimension, Bitmap output);
    private static native int[] nativeMHalfCompositionSize(int firstWidth,
            int firstHeight, int secondWidth, int secondHeight,
            int maximumDimension);

    private static native int nativeCoreVersion();
    private static native long nativeCreateRenderState();
    private static native void nativeResetRenderState(long nativeHandle);
    private static native void nativeDestroyRenderState(long nativeHandle);
    private static native long nativeCreatePackedRecipe(ByteBuffer packedRecipe);
    private static native long nativeCreateRecipeJSON(ByteBuffer packedJSON,
            int byteCount, String inputIdentifier);
    private static native void nativeDestroyPackedRecipe(long nativeHandle);
    private static native byte[][] nativePackedRecipeAssetNames(long recipeHandle);
    private static native int[] nativePackedRecipeOutputSize(long recipeHandle,
            int sourceWidth, int sourceHeight, ByteBuffer packedContext);
    private static native int nativeProcessPackedRecipe(long recipeHandle,
            long stateHandle, ByteBuffer packedContext,
            ByteBuffer packedPortraitLight,
            ByteBuffer sourcePixels,
            int sourceWidth, int sourceHeight, int sourceRowBytes,
            int sourcePixelFormat, ByteBuffer destinationPixels,
            int destinationWidth, int destinationHeight,
            int destinationRowBytes, int destinationPixelFormat,
            String[] assetNames, ByteBuffer[] assetBuffers,
            int[] assetWidths, int[] assetHeights, int[] assetRowBytes,
            int[] assetPixelFormats, FloatBuffer[] assetLattices,
            int[] assetCubeDimensions);
    private static native int nativeProcessPackedRecipeBitmaps(long recipeHandle,
            long stateHandle, ByteBuffer packedContext,
            ByteBuffer packedPortraitLight,
            Bitmap sourcePixels, Bitmap destinationPixels,
            String[] assetNames, ByteBuffer[] assetBuffers,
            int[] assetWidths, int[] assetHeights, int[] assetRowBytes,
            int[] assetPixelFormats, FloatBuffer[] assetLattices,
            int[] assetCubeDimensions);
    private static native int nativeProcessPreset(int kind,
            ByteBuffer pixels, int width, int height, int rowBytes,
            int pixelFormat, long randomSeed, String[] assetNames,
            ByteBuffer[] assetBuffers, int[] assetWidths, int[] assetHeights,
            int[] assetRowBytes, int[] assetPixelFormats,
            FloatBuffer[] assetLattices, int[] assetCubeDimensions);
    private static native String nativeStatusMessage(int status);
    private static native int nativeStudioBrush(int[] rgba, int[] mask,
            int width, int height, int targetColor,
            boolean saturationBrush, double strength, int centerX,
            int centerY, float[] mapCenter);
    private static native int nativeLocalRefineV3(int[] rgba, int[] mask,
            int width, int height);
    private static native long[] nativeDecodeLUT(int format,
            ByteBuffer sourceBytes, int byteCount,
            FloatBuffer fixedOutput, int fixedOutputFloatCount);
    private static native long[] nativeDecompressXZ(ByteBuffer sourceBytes,
            int byteCount, ByteBuffer fixedOutput, int fixedOutputBytes);
    private static native long[] nativeDevelopCamera2Raw(short[] source,
            int width, int height, int[] activeArray, int cfa,
            float[] blackLevelPattern, int whiteLevel,
            double[] whiteBalanceGains, double[] colorTransform,
            double exposureMultiplier, double boostAmount,
            double boostShadowAmount, double scaleFactor, int rotationDegrees,
            boolean mirroredHorizontally, double colorNoiseReductionAmount,
            double moireReductionAmount, double sharpnessAmount,
            double[] srgbByteThresholds, Bitmap fixedOutput);

    /** Collapses Java buffer geometry into primitive arrays for the JNI bridge. */
    public static final class NativeAssets {
        final String[] names;
        final ByteBuffer[] imageBuffers;
        final int[] widths;
        final int[] heights;
        final int[] rowBytes;
        final int[] pixelFormats;
        final FloatBuffer[] lattices;
        final int[] cubeDimensions;

        public NativeAssets(List<Asset> assets) {
            final int count = assets == null ? 0 : assets.size();
            if (count > MAXIMUM_ASSET_COUNT) {
                throw new IllegalArgumentException("Too many FilterCore assets");
            }
            names = new String[count];
            imageBuffers = new ByteBuffer[count];
            widths = new int[count];
            heights = new int[count];
            rowBytes = new int[count];
            pixelFormats = new int[count];
            lattices = new FloatBuffer[count];
            cubeDimensions = new int[count];
            for (int index = 0; index < count; index++) {
                final Asset asset = assets.get(index);
                if (asset == null) {
                    throw new IllegalArgumentException("FilterCore asset must not be null");
                }
                names[index] = asset.name;
                if (asset.image != null) {
                    imageBuffers[index] = asset.image.pixels;
                    widths[index] = asset.image.width;
                    heights[index] = asset.image.height;
                    rowBytes[index] = asset.image.rowBytes;
                    pixelFormats[index] = asset.image.pixelFormat;
                }
                lattices[index] = asset.rgbLattice;
                cubeDimensions[index] = asset.cubeDimension;
            }
        }
    }

    /** Normalized face rectangle and landmark points for PortraitLight. */
    public static final class PortraitLightFace {
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public final float[] sourcePoints;
        public final float[] destinationPoints;
        public final float[] beautyPoints;

        public PortraitLightFace(float x, float y, float width, float height,
                float[] sourcePoints, float[] destinationPoints,
                float[] beautyPoints) {
            if (!normalized(x) || !normalized(y) || !normalized(width)
                    || !normalized(height) || width <= 0 || height <= 0
                    || x + width > 1.0001f || y + height > 1.0001f
                    || sourcePoints == null || sourcePoints.length != 68
                    || destinationPoints == null
                    || destinationPoints.length != 68
                    || beautyPoints == null
                    || (beautyPoints.length != 0 && beautyPoints.length != 154)) {
                throw new IllegalArgumentException("Invalid FilterCore PortraitLight face geometry");
            }
            validateNormalizedPoints(sourcePoints);
            validateNormalizedPoints(destinationPoints);
            validateNormalizedPoints(beautyPoints);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.sourcePoints = sourcePoints.clone();
            this.destinationPoints = destinationPoints.clone();
            this.beautyPoints = beautyPoints.clone();
        }
    }

    /**
     * Immutable PortraitLight context. Source and destination point arrays hold
     * 34 normalized (x, y) pairs; beauty points are empty or 77 pairs.
     */
    public static final class PortraitLightContext {
        public final List<PortraitLightFace> faces;
        public final boolean includeNormalOverlay;

        public PortraitLightContext(List<PortraitLightFace> faces,
                boolean includeNormalOverlay) {
            if (faces == null || faces.size() > MAXIMUM_PORTRAIT_LIGHT_FACE_COUNT) {
                throw new IllegalArgumentException("Invalid FilterCore PortraitLight face count");
            }
            final ArrayList<PortraitLightFace> copy =
                    new ArrayList<PortraitLightFace>(faces.size());
            for (PortraitLightFace face : faces) {
                if (face == null) {
                    throw new IllegalArgumentException("PortraitLight face must not be null");
                }
                copy.add(face);
            }
            this.faces = Collections.unmodifiableList(copy);
            this.includeNormalOverlay = includeNormalOverlay;
        }

        private ByteBuffer packedV1() {
            final ByteBuffer packed = ByteBuffer.allocateDirect(
                    PACKED_PORTRAIT_LIGHT_HEADER_BYTES
                            + faces.size() * PACKED_PORTRAIT_LIGHT_FACE_BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN);
            packed.put(new byte[0]);
            packed.putInt(1);
            packed.putInt(packed.capacity());
            packed.putInt(faces.size());
            packed.putInt(includeNormalOverlay ? 1 : 0);
            // Eight reserved bytes end the 24-byte header (PACKED_PORTRAIT_LIGHT_HEADER_BYTES).
            packed.putLong(0L);
            Iterator<PortraitLightFace> iterator = faces.iterator();
            while (iterator.hasNext()) {
                PortraitLightFace face = iterator.next();
                packed.putFloat(face.x);
                packed.putFloat(face.y);
                packed.putFloat(face.width);
                packed.putFloat(face.height);
                for (float value : face.sourcePoints) packed.putFloat(value);
                for (float value : face.destinationPoints) packed.putFloat(value);
                final int beautyPointCount = face.beautyPoints.length / 2;
                packed.putInt(beautyPointCount);
                for (int index = 0; index < 154; index++) {
                    packed.putFloat(index < face.beautyPoints.length
                            ? face.beautyPoints[index] : 0f);
                }
            }
            if (packed.position() != packed.capacity()) {
                throw new AssertionError("FilterCore PortraitLight packet size mismatch");
            }
            ((Buffer) packed).position(0);
            return packed;
        }
    }

    private static void validateNormalizedPoints(float[] values) {
        for (float value : values) {
            if (!normalized(value)) {
                throw new IllegalArgumentException("PortraitLight points must use finite normalized coordinates");
            }
        }
    }
}
