/*
 * Builds GPU preview render plans from the bundled JSON recipe catalogues, checking every
 * operation and texture against strict contracts before anything reaches the renderer. The public
 * entry points check the recipe id and call buildPipeline. buildPipeline loads the recipe's
 * operations (cached per id) and the accessory operations, puts the accessory operations first,
 * and resolves each operation's textures through registerTexture into one shared index table. It
 * then wraps everything in a FilmRecipe. The catalogue bytes, asset manifest and
 * typed render-recipe catalogue are loaded lazily and shared under the builder's own lock. The
 * static texture builders turn decoded assets into direct native-order buffers (LUT atlases,
 * colour-cube tiles, Hald atlases, nearest-neighbour scaled images) within fixed byte budgets.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.JsonReader;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreAssets;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import app.input.CallbackDispatcher;
import app.recipe.FilmRecipe;
import keyexchange.FrameSelection;

/** Builds GPU preview pipelines from the canonical MMFilterCore recipe catalogues. */
public final class RecipePreviewBuilder {
    /**
     * Holds the application context taken in the constructor, so the builder is not tied to the
     * screen that created it. Every ProtectedResources lookup in this class goes through it.
     */
    public final Context context;
    /**
     * Access-ordered map (third constructor argument true): each get moves the entry to the end,
     * so the first entry in iteration is the least recently used. loadRecipeOperations trims it to
     * 32 entries that way, which makes it an LRU cache. Values are unmodifiable lists, and the map
     * is only touched inside synchronized methods, because even get changes its order.
     */
    public final LinkedHashMap<String, List<RecipeOperation>>
            catalogCache = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Raw recipes.json bytes, loaded once by loadRecipesBytes and then shared by every recipe id.
     * Callers receive this same array and must not modify it.
     */
    public byte[] recipesBytes;
    /**
     * Parsed typed catalogue. While it is null, loadRenderRecipes loads and parses it again, so a
     * failed parse is retried on the next call.
     */
    public CameraProfiles renderRecipes;
    /**
     * Raw bytes behind renderRecipes. They are kept after parsing and replaced on every reload
     * attempt.
     */
    public byte[] renderRecipeBytes;
    /**
     * Filter-core asset manifest, loaded at most once inside the synchronized block in
     * buildPipeline. That happens only after the catalogue has parsed through
     * MMFilterCore.createRecipeJSON.
     */
    public MMFilterCoreAssetManifest assetManifest;

    static {
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "raw_develop", "base_develop", "tone_curve", "crop",
                "cube_vignette", "real_vignette", "programmatic_vignette",
                "highlight_shoulder", "date_print", "calibration_lut",
                "hald_grid", "color_cube", "dynamic_blur", "bloom_gloom",
                "chromatic_aberration", "rgb_chromatic_aberration",
                "highlight_blue_fringe", "pixelate", "ccd_sampling",
                "border", "grain", "shadow_grain", "halation",
                "unsharp_mask")));
    }

    /**
     * Takes any Context but keeps only its application context.
     */
    public RecipePreviewBuilder(Context ctx) {
        new LinkedHashMap<>();
        context = ctx.getApplicationContext();
    }

    /**
     * Produces a report-only plan with no textures, so that an id and accessory combination can be
     * checked without decoding assets. The id must be 1 to 96 characters from lowercase letters,
     * digits and underscore: "kv80_night" passes, while "KV80" and "" throw
     * IllegalArgumentException. A typed id or an unsupported accessory raises IOException from the
     * helpers. In both branches the accessory operations come first.
     */
    public final RecipeSpec createPreviewRecipe(
            int accessoryType,
            int accessoryVariant,
            String recipeId
    ) throws IOException {
        if (!recipeId.matches("[a-z0-9_]{1,96}")) {
            throw new IllegalArgumentException("Invalid GPU preview recipe identifier");
        }
        // The "mm_" prefix selects the typed catalogue. The id must exist there, and recipes.json
        // is never read for it, so only accessory operations become items.
        if (recipeId.startsWith("mm_")) {
            requireTypedRecipe(recipeId);
            List<RecipeOperation> accessory = loadAccessoryOperations(
                    accessoryType, accessoryVariant);
            ArrayList<ItemOwner> operations = new ArrayList<>(accessory.size());
            for (RecipeOperation operation : accessory) {
                // Only the operation type carries over. The item has no values, no textures
                // (primary index -1), NaN scale fields, blend 2 and opacity 1, with the remaining
                // arguments in the same positions as the full item built in buildPipeline.
                operations.add(new ItemOwner(
                        operation.type, new float[0], new int[0], -1,
                        new int[0], Float.NaN, Float.NaN,
                        2, 1f,
                        false, false, false, false, false, false, false, false,
                        false, false, 0, new String[0], true, 1,
                        false, false));
            }
            // Attaches the typed catalogue and uses mode 1, the value buildPipeline uses for
            // non-viewfinder plans, before converting to a report.
            return new FilmRecipe(
                    recipeId, operations, Collections.emptyList(),
                    null, 1, loadRenderRecipes(), null)
                    .buildReport();
        }
        // Returns a fresh copy of the cached list, so prepending the accessory operations below
        // never alters the cache.
        ArrayList<RecipeOperation> operations = loadRecipeOperations(recipeId);
        List<RecipeOperation> accessory = loadAccessoryOperations(
                accessoryType, accessoryVariant);
        if (!accessory.isEmpty()) {
            operations.addAll(0, accessory);
        }
        ArrayList<ItemOwner> items = new ArrayList<>(operations.size());
        for (int i = 0; i < operations.size(); i++) {
            RecipeOperation operation = operations.get(i);
            ItemOwner item = new ItemOwner(operation.type,
                    new float[0], -1);
            // Indices below accessory.size() are the prepended accessory operations. For example,
            // with 2 accessory operations and 5 recipe operations, items 0 and 1 are made
            // secondary and items 2 to 6 are kept as they are.
            items.add(i < accessory.size() ? item.toSecondary() : item);
        }
        return new FilmRecipe(recipeId, items, Collections.emptyList())
                .buildReport();
    }

    /**
     * Seeds all random choices with fnvHash(recipeId), so the same recipe picks the same frames,
     * buckets and offsets on every call. A null id fails inside fnvHash before buildPipeline
     * checks the id.
     */
    public final FilmRecipe createRecipePipeline(
            String recipeId, FilmFilterSettings options,
            int accessoryType, int accessoryVariant
    ) throws IOException {
        if (options == null) {
            throw new IllegalArgumentException("GPU preview recipe options are required");
        }
        return buildPipeline(recipeId, fnvHash(recipeId), options.borderEnabled,
                options.frameType, accessoryType, accessoryVariant, options, false);
    }

    /**
     * Builds the viewfinder variant: stablePreview is true, so only accessory operations are used
     * and the plan gets mode 2. The accessory must be present and GPU-supported, otherwise
     * IllegalArgumentException is thrown before any loading.
     */
    public final FilmRecipe createViewfinderPipeline(
            String recipeId, FilmFilterSettings options,
            int accessoryType, int accessoryVariant
    ) throws IOException {
        if (options == null) {
            throw new IllegalArgumentException("GPU photo-viewfinder options are required");
        }
        // Type 0 means no accessory; loadAccessoryOperations returns an empty list for it, which
        // the viewfinder path cannot use.
        if (accessoryType == 0
                || CameraMediaUtils.gpuAccessoryUnsupportedReason(
                accessoryType, accessoryVariant) != null) {
            throw new IllegalArgumentException("GPU photo viewfinder requires a supported accessory");
        }
        return buildPipeline(recipeId, fnvHash(recipeId), options.borderEnabled,
                options.frameType, accessoryType, accessoryVariant, options, true);
    }

    /**
     * Resolves a recipe into render items plus texture payloads. It checks the id, gathers recipe
     * and accessory operations, confirms the catalogue parses natively and obtains the manifest.
     * It then walks the operations in order, registering each asset once in a shared index table
     * and turning seed, border and frame options into per-item integers, values and texture
     * indices. Invalid catalogue data, missing assets and budget overruns throw IOException.
     * Invalid S Classic options and bad ids throw IllegalArgumentException.
     */
    public final FilmRecipe buildPipeline(
            String recipeId, long seed, boolean borderEnabled, int frameType,
            int accessoryType, int accessoryVariant, FilmFilterSettings options,
            boolean stablePreview
    ) throws IOException {
        // Repeats the id check because this method is public; here a null id is reported as an
        // invalid identifier instead of failing later.
        if (recipeId == null || !recipeId.matches("[a-z0-9_]{1,96}")) {
            throw new IllegalArgumentException("Invalid GPU preview recipe identifier");
        }
        boolean typed = recipeId.startsWith("mm_");
        if (typed) {
            requireTypedRecipe(recipeId);
        }
        // Returns before the catalogue is parsed and the manifest is loaded, so assetManifest can
        // still be null after this call.
        if (typed && !stablePreview && accessoryType == 0) {
            // A typed recipe without an accessory has no operations to build.
            return new FilmRecipe(recipeId, Collections.emptyList(),
                    Collections.emptyList(), null,
                    1, loadRenderRecipes(),
                    new CallbackDispatcher(17, this));
        }
        // Loaded even for typed ids, because the old-film selector and the native parse below read
        // the catalogue under the "original" key for them.
        byte[] jsonBytes = loadRecipesBytes();
        // The viewfinder and typed recipes contribute no recipe operations, only accessory ones. A
        // mutable list is used because the accessory operations are inserted at index 0 next.
        List<RecipeOperation> operations = stablePreview || typed
                ? new ArrayList<>() : loadRecipeOperations(recipeId);
        List<RecipeOperation> accessory = loadAccessoryOperations(
                accessoryType, accessoryVariant);
        // The viewfinder needs at least one accessory operation and refuses any accessory that
        // contains a sprite-dust stage. Unlike the argument checks, this raises IOException.
        if (stablePreview && (accessory.isEmpty()
                || accessory.stream().anyMatch(
                        operation -> operation.type == EffectType.SPRITE_DUST))) {
            throw new IOException("GPU photo viewfinder accessory is unavailable");
        }
        if (!accessory.isEmpty()) {
            operations.addAll(0, accessory);
        }
        // Copies the catalogue into a direct native-order buffer and rewinds it to position 0, so
        // both native readers start from the first byte.
        ByteBuffer jsonBuffer = ByteBuffer.allocateDirect(jsonBytes.length)
                .order(ByteOrder.nativeOrder());
        jsonBuffer.put(jsonBytes).position(0);
        // May yield null. That only matters later for an old-film frame operation with an asset
        // sequence, which then fails with IOException.
        OldFilmAssetSelector oldFilmSelector = OldFilmAssetSelector.parse(
                jsonBuffer, typed ? "original" : recipeId);
        MMFilterCoreAssetManifest manifest;
        // The recipe handle is opened only to check that the catalogue parses.
        try (MMFilterCore.RecipeHandle recipe =
                     MMFilterCore.createRecipeJSON(jsonBuffer, typed ? "original" : recipeId)) {
            // The manifest load happens under the instance lock, so concurrent pipelines load it
            // once. The local copy is used afterwards without holding the lock.
            synchronized (this) {
                if (assetManifest == null) {
                    assetManifest = MMFilterCoreAssetManifest.load(
                            ProtectedResources.getStore(context),
                            "CCDCamera/Resources/Recipes/filter_core_assets.json");
                }
                manifest = assetManifest;
            }
        } catch (IllegalArgumentException | IllegalStateException
                 | OutOfMemoryError error) {
            throw new IOException(
                    "Unable to load the canonical GPU preview recipe", error);
        }
        // Maps an asset name to its index in texturePayloads. Because registerTexture returns an
        // existing index, an asset used by several operations is loaded and counted only once per
        // pipeline.
        LinkedHashMap<String, Integer> assetIndices = new LinkedHashMap<>();
        ArrayList<GpuTexture> texturePayloads = new ArrayList<>();
        ArrayList<ItemOwner> items = new ArrayList<>(operations.size());
        // A one-element array so registerTexture can add resident bytes across calls. The total is
        // held against the 64 MiB and 24 MiB limits.
        long[] residentTextureBytes = {0L};
        // For "kv80", any "kv80_" id and "fqs", textures keep their native size. The flag is
        // passed as keepNativeSize to every registerTexture call and to OpenAssetFrame.
        boolean fqsPlan = "kv80".equals(recipeId)
                || recipeId.startsWith("kv80_") || "fqs".equals(recipeId);
        for (int i = 0; i < operations.size(); i++) {
            RecipeOperation op = operations.get(i);
            // A direct asset is registered with the operation's own type, so LUT, colour-cube and
            // Hald assets are decoded now and other types are deferred. The value is -1 when there
            // is none.
            int primary = op.asset == null ? -1 : registerTexture(
                    op.asset, op.type, manifest, assetIndices,
                    texturePayloads, residentTextureBytes, fqsPlan);
            String[] assetSequence = op.assetSequence;
            String[] deferredAssets = new String[0];
            // The cached operation's arrays are cloned before the per-pipeline overrides below
            // write into them. Without the clone, one pipeline's frame choices would leak into the
            // cache.
            int[] integers = op.integers.clone();
            float[] values = op.values.clone();
            // readOperation gives geometry mode 3 only to "dhalf_frame". Its integers become the
            // single option mode, or 0 when buildPipeline is called directly with no options.
            if (op.geometryMode == 3) {
                integers = new int[] {
                        options == null ? 0 : options.optionMode
                };
            }
            // Replaces the recipe integers with the frame type clamped to 0..3: -1 becomes 0 and 7
            // becomes 3.
            if (op.type == EffectType.N135_FRAME_CUT
                    || op.type == EffectType.N135_FRAME_HOLE
                    || op.type == EffectType.N135_CROP) {
                integers = new int[] {Math.max(0, Math.min(3, frameType))};
            }
            int[] alternate;
            // Old-film top frames (asset sequence, no direct asset) pick one asset from the border
            // flag and seed. When nothing is selected the item has no alternate and primary stays
            // -1.
            if (op.type == EffectType.OldFilm_FRAME
                    && assetSequence.length > 0) {
                if (oldFilmSelector == null) {
                    throw new IOException(
                            "GPU OldFilm selective asset plan is unavailable");
                }
                String selected = oldFilmSelector.pickAsset(
                        borderEnabled ? 1 : 0, seed);
                if (selected == null) {
                    alternate = new int[0];
                } else {
                    primary = registerTexture(selected, null,
                            manifest, assetIndices, texturePayloads,
                            residentTextureBytes, fqsPlan);
                    alternate = new int[] {primary};
                }
            } else if (op.type == EffectType.MASKED_LUT_BLEND) {
                if (assetSequence.length != 2) {
                    throw new IOException(
                            "GPU masked LUT asset plan is invalid");
                }
                alternate = new int[] {
                        registerTexture(assetSequence[0],
                                EffectType.LUT,
                                manifest, assetIndices,
                                texturePayloads, residentTextureBytes,
                                fqsPlan),
                        registerTexture(assetSequence[1], null,
                                manifest, assetIndices,
                                texturePayloads, residentTextureBytes,
                                fqsPlan)
                };
                primary = alternate[0];
            } else if (op.type == EffectType.PORTRAIT_LIGHT) {
                if (assetSequence.length != 4) {
                    throw new IOException(
                            "GPU Portrait Light asset plan is invalid");
                }
                primary = registerTexture(
                        assetSequence[3], EffectType.LUT,
                        manifest, assetIndices, texturePayloads,
                        residentTextureBytes, fqsPlan);
                alternate = new int[] {primary};
            } else if (op.type == EffectType.M67_FRAME) {
                if (assetSequence.length != 8) {
                    throw new IOException(
                            "GPU M67 frame asset plan is invalid");
                }
                int m67Frame = options == null
                        ? Math.max(0, Math.min(4, frameType))
                        : Math.max(0, Math.min(4, options.frameType));
                integers = new int[] {
                        m67Frame,
                        options == null ? (borderEnabled ? 1 : 0)
                                : (options.borderlessEnabled ? 0 : 1)
                };
                // Masking with 0xffff_ffffL treats the XOR as unsigned, so the modulo is never
                // negative. An XOR of -1 gives 4294967295 % 3 = 0, which selects asset 5.
                int alternateAsset = 5 + (int) ((
                        (fnvHash(recipeId) ^ (int) seed)
                                & 0xffff_ffffL) % 3L);
                alternate = new int[] {
                        registerTexture(assetSequence[m67Frame], null,
                                manifest, assetIndices,
                                texturePayloads, residentTextureBytes,
                                fqsPlan),
                        registerTexture(assetSequence[alternateAsset], null,
                                manifest, assetIndices,
                                texturePayloads, residentTextureBytes,
                                fqsPlan)
                };
                primary = alternate[0];
            } else if (op.type == EffectType.MSLIDE_FRAME) {
                if (assetSequence.length != 14) {
                    throw new IOException(
                            "GPU MSlide frame asset plan is invalid");
                }
                // Frame 0 lets the hash pick among all 14 assets. Any other frame is 1-based and
                // capped: frame 3 selects index 2, frame 20 selects index 13.
                int slideFrame = options == null
                        ? Math.max(0, frameType)
                        : Math.max(0, options.frameType);
                int slideIndex = slideFrame == 0
                        ? (int) (((fnvHash(recipeId) ^ (int) seed)
                        & 0xffff_ffffL) % assetSequence.length)
                        : Math.min(assetSequence.length - 1,
                        slideFrame - 1);
                // Records the frame, the background type clamped to 0..2 (0 without options), and
                // the asset index actually used.
                integers = new int[] {
                        slideFrame,
                        options == null ? 0
                                : Math.max(0, Math.min(
                                2,
                                options.backgroundType)),
                        slideIndex
                };
                primary = registerTexture(
                        assetSequence[slideIndex], null,
                        manifest, assetIndices, texturePayloads,
                        residentTextureBytes, fqsPlan);
                alternate = new int[] {primary};
            } else if (op.type == EffectType.SR135_PATTERN) {
                if (op.integers.length != 1) {
                    throw new IOException(
                            "GPU 135 Wide pattern phase is invalid");
                }
                int pattern = op.integers[0];
                int widePattern = options == null
                        ? 2
                        : Math.max(0, Math.min(
                        2,
                        options.pattern));
                integers = new int[] {
                        pattern,
                        widePattern,
                        options == null ? (borderEnabled ? 1 : 0)
                                : (options.borderlessEnabled ? 0 : 1)
                };
                if (pattern == 0 && assetSequence.length == 4) {
                    alternate = new int[] {
                            registerTexture(assetSequence[0], null,
                                    manifest, assetIndices,
                                    texturePayloads, residentTextureBytes,
                                    fqsPlan),
                            registerTexture(
                                    assetSequence[widePattern + 1], null,
                                    manifest, assetIndices,
                                    texturePayloads, residentTextureBytes,
                                    fqsPlan)
                    };
                    primary = alternate[0];
                } else if (pattern == 1
                        && assetSequence.length == 1) {
                    primary = registerTexture(assetSequence[0], null,
                            manifest, assetIndices, texturePayloads,
                            residentTextureBytes, fqsPlan);
                    alternate = new int[] {primary};
                } else {
                    throw new IOException(
                            "GPU 135 Wide pattern assets are invalid");
                }
            } else if (op.type
                    == EffectType.BLEND_ASSET_RANDOM_CENTERED_SCALE) {
                // No texture here. The recipe supplies a bucket count, and values become [base,
                // step, base + bucket*step]. For example, values [0.8, 0.05] with bucket 3 give
                // 0.95. Arrays.copyOf pads or truncates to three entries.
                alternate = new int[0];
                if (op.integers.length != 1 || op.integers[0] <= 0) {
                    throw new IOException(
                            "GPU centered-scale bucket contract is invalid");
                }
                int bucket = (int) (
                        ((fnvHash(recipeId) ^ (int) seed) & 0xffff_ffffL)
                                % (op.integers[0] & 0xffff_ffffL));
                values = Arrays.copyOf(op.values, 3);
                values[2] = op.values[0] + bucket * op.values[1];
            } else if (op.type == EffectType.SCLASSIC_FRAME) {
                // A non-negative frameType overrides the recipe's default suit. A texture is
                // chosen only when the border is enabled and the recipe flag is set. Cropping
                // follows options.logoEnabled, or the recipe flag without options.
                int requestedSuit = frameType >= 0
                        ? frameType : op.integers[0];
                boolean choose = borderEnabled && op.integers[1] != 0;
                boolean applyCrop = options == null
                        ? op.integers[2] != 0 : options.logoEnabled;
                float bound = op.values[1];
                int sclassicSeed = (int) seed;
                if (requestedSuit < 0 || requestedSuit > 3
                        || !Float.isFinite(bound) || bound < 0f) {
                    throw new IllegalArgumentException(
                            "S Classic frame options are invalid");
                }
                int type;
                int bits;
                float translation;
                cellSize.SClassicFrameChooser decision;
                if (!choose) {
                    decision = new cellSize.SClassicFrameChooser(
                            -1, 0f, 0);
                } else {
                    // The same one-element seed array is handed to each hashSeed call, in a fixed
                    // order: type, then sign, then magnitude. A given seed reproduces the same
                    // frame only if that order is kept.
                    int[] decisionSeed = {sclassicSeed};
                    // Suit 0 rolls frames 0..2 and suit 2 rolls frames 4..6, both with flag bit 1.
                    // Suits 1 and 3 fix frames 3 and 7. The frame index selects from the
                    // eight-asset sequence.
                    if (requestedSuit == 0) {
                        type = (int) (
                                (cellSize.SClassicFrameChooser
                                .hashSeed(decisionSeed)
                                        & 0xffff_ffffL)
                                        % (3 & 0xffff_ffffL));
                        bits = 1;
                    } else if (requestedSuit == 1) {
                        type = 3;
                        bits = 0;
                    } else if (requestedSuit == 2) {
                        type = 4
                                + (int) (
                                (cellSize.SClassicFrameChooser
                                        .hashSeed(decisionSeed)
                                        & 0xffff_ffffL)
                                        % (3 & 0xffff_ffffL));
                        bits = 1;
                    } else {
                        type = 7;
                        bits = 0;
                    }
                    // A roll mod 2 picks the sign (0 means negative), and a roll mod 55 gives
                    // 0..0.54, capped at the recipe bound. With roll 30 and bound 0.2, the
                    // translation is ±0.2. Flag bit 2 records that an offset was applied.
                    if (applyCrop && bound > 0f) {
                        float signRoll =
                                (int) ((cellSize.SClassicFrameChooser
                                        .hashSeed(decisionSeed)
                                        & 0xffff_ffffL) % 2L);
                        float sign = signRoll == 0f ? -1f : 1f;
                        float magnitudeRoll =
                                (int) ((cellSize.SClassicFrameChooser
                                        .hashSeed(decisionSeed)
                                        & 0xffff_ffffL) % 55L);
                        translation = sign
                                * Math.min(bound, magnitudeRoll / 100f);
                        bits |= 2;
                    } else {
                        translation = 0f;
                    }
                    decision = new cellSize.SClassicFrameChooser(
                            type, translation, bits);
                }
                // Widens to six integers: the resolved suit, choose and crop flags, then the
                // decision. The translation is stored as raw float bits so it fits the int array;
                // 0.2f is stored as Float.floatToIntBits(0.2f).
                integers = Arrays.copyOf(integers, 6);
                integers[0] = requestedSuit;
                integers[1] = choose ? 1 : 0;
                integers[2] = applyCrop ? 1 : 0;
                integers[3] = decision.frameIndex;
                integers[4] = Float.floatToIntBits(decision.translation);
                integers[5] = decision.flags;
                // Without a choice the frame index is -1, which cannot index the sequence, so no
                // texture is registered.
                if (choose) {
                    primary = registerTexture(
                            assetSequence[decision.frameIndex], null,
                            manifest, assetIndices, texturePayloads,
                            residentTextureBytes, fqsPlan);
                    alternate = new int[] {primary};
                } else {
                    alternate = new int[0];
                }
            } else if (op.type == EffectType.INSTANT_FRAME) {
                if (op.requiresBorder && !borderEnabled) {
                    alternate = new int[0];
                } else {
                    int suit = frameType >= 0
                            ? frameType : op.integers[1];
                    if (suit > assetSequence.length) {
                        throw new IOException(
                                "GPU instant-frame type is out of range");
                    }
                    integers[1] = suit;
                    int spriteIndex = suit == 0
                            ? FrameSelection.nextBoundedInt(
                            (int) seed, assetSequence.length)
                            : suit - 1;
                    alternate = new int[1];
                    primary = registerTexture(
                            assetSequence[spriteIndex], null,
                            manifest, assetIndices, texturePayloads,
                            residentTextureBytes, fqsPlan);
                    alternate[0] = primary;
                }
            } else if (op.type == EffectType.BLEND_ASSET_SEQUENCE
                    || op.type == EffectType.N135_FRAME_CUT) {
                alternate = new int[0];
                deferredAssets = assetSequence.clone();
            } else {
                // Every sequence asset is registered in order. Hald-grid sequences are decoded as
                // Hald atlases; all others are registered deferred.
                alternate = new int[assetSequence.length];
                for (int assetIndex = 0;
                     assetIndex < assetSequence.length;
                     assetIndex++) {
                    alternate[assetIndex] = registerTexture(
                            assetSequence[assetIndex],
                            op.type == EffectType.HALD_GRID
                                    ? EffectType.HALD_GRID : null,
                            manifest, assetIndices, texturePayloads,
                            residentTextureBytes, fqsPlan);
                }
            }
            // A Hald grid with a single direct asset exposes it as its only alternate too, so the
            // same field carries the textures for both Hald forms.
            if (op.type == EffectType.HALD_GRID && primary >= 0
                    && alternate.length == 0) {
                alternate = new int[] {primary};
            }
            // For sequence-driven types with no direct asset, the first registered sequence
            // texture becomes the primary.
            if (primary < 0 && alternate.length > 0
                    && (op.type == EffectType.BLEND_ASSET_SEQUENCE
                    || op.type == EffectType.RANDOM_FRAME
                    || op.type
                    == EffectType.TAPE90_RANDOM_GRAIN)) {
                primary = alternate[0];
            }
            ItemOwner item = new ItemOwner(
                    op.type, values, integers, primary,
                    alternate, op.scaleReference, op.scaleLimit,
                    op.blendMode, op.opacity,
                    op.randomCount, op.dcrGrainSequence,
                    op.requiresGrain, op.requiresBorder,
                    op.requiresPerforation, op.matchOrientation,
                    op.randomAxisFlips, op.usesLightLeakSetting,
                    op.cropBeforeScale,
                    op.useSharedRandom,
                    assetSequence.length, deferredAssets, false,
                    op.geometryMode, op.floorCenterCropAfterScale,
                    op.averageBlue);
            // Accessory operations sit at the front and are marked secondary, as in
            // createPreviewRecipe.
            items.add(i < accessory.size() ? item.toSecondary() : item);
        }
        AssetOpener openAsset = new AssetOpener(
                this, manifest, fqsPlan);
        // Viewfinder plans get mode 2 and others mode 1. Only typed, non-viewfinder plans carry
        // the typed catalogue and a WindowOps; otherwise both are null.
        FilmRecipe renderPlan = new FilmRecipe(
                recipeId, items, texturePayloads, openAsset,
                stablePreview ? 2 : 1,
                typed && !stablePreview
                        ? loadRenderRecipes() : null,
                typed && !stablePreview
                        ? new CallbackDispatcher(17, this) : null);
        return renderPlan;
    }

    /**
     * Tries the manifest entry first. Only an IOException falls back to AccessoryRecipes path
     * resolution. If that has no path either, the original manifest failure is rethrown so the
     * error describes the manifest lookup.
     */
    public final MMFilterCore.Asset loadAsset(
            String asset, MMFilterCoreAssetManifest manifest
    ) throws IOException {
        try {
            return MMFilterCoreAssets.loadManifestAsset(
                    ProtectedResources.getStore(context),
                    manifest.requiredEntry(asset), null,
                    "CCDCamera/Resources");
        } catch (IOException manifestFailure) {
            String assetPath = AccessoryRecipes.resolveAssetPath(asset);
            if (assetPath == null) {
                throw manifestFailure;
            }
            return MMFilterCoreAssets.loadImageAsset(
                    ProtectedResources.getStore(context), asset,
                    "CCDCamera/Resources/" + assetPath);
        }
    }

    /**
     * Returns the RGBA target size: the source size when it is kept,
     * otherwise the source fitted to the long-side limit and byte budget.
     */
    public static int[] computeScaledSize(
            boolean keepNativeSize, int sourceWidth, int sourceHeight,
            int minLongSide, int maxIntermediateBytes
    ) {
        // Both checks throw IllegalArgumentException, not IOException, so a zero or negative
        // dimension or budget is treated as a caller error.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("GPU image dimensions are invalid");
        }
        if (minLongSide <= 0 || maxIntermediateBytes <= 0) {
            throw new IllegalArgumentException("GPU image budget is invalid");
        }
        if (keepNativeSize) {
            return new int[] {sourceWidth, sourceHeight};
        }
        // The scale is capped at 1, so images are only shrunk, never enlarged. For 6000x4000 with
        // limit 4608, the scale is 0.768.
        double scale = Math.min(1.0, minLongSide / (double)
                Math.max(sourceWidth, sourceHeight));
        // Four bytes per RGBA pixel. 6000x4000 needs 96,000,000 bytes, which is over the 64 MiB
        // budget, so the scale becomes at most sqrt(67108864/96000000) = 0.836. The 0.768 already
        // chosen is smaller, so it stays.
        double bytes = (double) sourceWidth * sourceHeight * 4.0;
        if (bytes > maxIntermediateBytes) {
            scale = Math.min(scale, Math.sqrt(maxIntermediateBytes / bytes));
        }
        // nextUp raises the product by one ulp before flooring, so a product that should be whole
        // but lands just under it still floors to that number: 4000*0.768 gives 3072 rather than
        // 3071. Max(1) keeps very thin images from reaching 0.
        int targetWidth = Math.max(1, (int) Math.floor(
                Math.nextUp((double) sourceWidth * scale)));
        int targetHeight = Math.max(1, (int) Math.floor(
                Math.nextUp((double) sourceHeight * scale)));
        // Trims the longer side one pixel at a time until the size fits, which absorbs rounding
        // left by the square root. 4608x3072 uses 56,623,104 bytes and passes at once. The loop
        // stops at 1x1 even if the budget is still exceeded.
        while ((long) targetWidth * targetHeight * 4L > maxIntermediateBytes) {
            if (targetWidth >= targetHeight && targetWidth > 1) {
                targetWidth--;
            } else if (targetHeight > 1) {
                targetHeight--;
            } else {
                break;
            }
        }
        return new int[] {targetWidth, targetHeight};
    }

    /**
     * Lays out a 3D lattice with red varying fastest, then green, then blue, three floats per
     * entry. Each blue slice becomes one size-by-size tile of RGBA floats, placed in a grid
     * `slices` tiles wide. For size 33 that is 6x6 tiles, 198x198 pixels and 627,264 bytes. For
     * size 17 it is 5 columns by 4 rows, 85x68 pixels.
     */
    public static GpuTexture buildColorCube(
            MMFilterCore.Asset asset
    ) throws IOException {
        FloatBuffer lattice = asset.rgbLattice;
        int size = asset.cubeDimension;
        if (lattice == null || size < 2) {
            throw new IOException(
                    "GPU preview color cube is invalid: " + asset.name);
        }
        int slices = (int) Math.ceil(Math.sqrt(size));
        int rows = (size + slices - 1) / slices;
        // multiplyExact throws ArithmeticException rather than IOException if a huge cube
        // dimension overflows.
        int width = Math.multiplyExact(slices, size);
        int height = Math.multiplyExact(rows, size);
        ByteBuffer buffer = ByteBuffer.allocateDirect(Math.multiplyExact(
                Math.multiplyExact(width, height), 16))
                .order(ByteOrder.nativeOrder());
        FloatBuffer pixels = buffer.asFloatBuffer();
        for (int b = 0; b < size; b++) {
            int tileX = b % slices;
            int tileY = b / slices;
            for (int g = 0; g < size; g++) {
                for (int r = 0; r < size; r++) {
                    int source = ((b * size + g) * size + r) * 3;
                    // The pixel index combines the tile origin and the in-tile position. For size
                    // 33 with 6 slices, b=7 lands in tile column 1, row 1, so pixel (r, g) sits at
                    // x = 33 + r, y = 33 + g.
                    int target = (tileY * size + g) * width
                            + tileX * size + r;
                    target *= 4;
                    float red = lattice.get(source);
                    float green = lattice.get(source + 1);
                    float blue = lattice.get(source + 2);
                    if (!Float.isFinite(red) || !Float.isFinite(green)
                            || !Float.isFinite(blue)) {
                        // One non-finite entry rejects the whole cube, so NaN never reaches the
                        // shader.
                        throw recipeError("non-finite color cube value");
                    }
                    pixels.put(target, red);
                    pixels.put(target + 1, green);
                    pixels.put(target + 2, blue);
                    pixels.put(target + 3, 1f);
                }
            }
        }
        buffer.position(0);
        return new GpuTexture(asset.name, 1,
                width, height, width, height, size, size, slices, size, buffer,
                2, null);
    }

    /**
     * Produces a nearest-neighbour RGBA copy within 4608 pixels on the long side and 64 MiB,
     * unless keepNativeSize is set. Only pixel format 0 is accepted. The logical size is passed
     * through unchanged for the caller's geometry.
     */
    public static GpuTexture buildScaledImage(
            MMFilterCore.Asset asset, boolean keepNativeSize,
            int logicalWidth, int logicalHeight
    ) throws IOException {
        MMFilterCore.Image source = asset.image;
        if (source == null
                || source.pixelFormat != 0
                || source.width <= 0 || source.height <= 0
                || logicalWidth <= 0 || logicalHeight <= 0) {
            throw new IOException(
                    "GPU preview image is invalid: " + asset.name);
        }
        int[] size = computeScaledSize(keepNativeSize,
                source.width, source.height, 4608, 64 * 1024 * 1024);
        int scaledWidth = size[0];
        int scaledHeight = size[1];
        int scaledRow = Math.multiplyExact(scaledWidth, 4);
        // When no scaling is needed and rows carry no padding, the texture shares the source
        // pixels through a duplicate view instead of copying them. clear() resets the view's
        // position and limit to cover the whole buffer.
        if (scaledWidth == source.width && scaledHeight == source.height
                && source.rowBytes == scaledRow) {
            ByteBuffer sharedPixels = source.pixels.duplicate()
                    .order(ByteOrder.nativeOrder());
            sharedPixels.clear();
            return new GpuTexture(asset.name, scaledWidth, scaledHeight,
                    logicalWidth, logicalHeight, sharedPixels);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(Math.multiplyExact(
                scaledRow, scaledHeight)).order(ByteOrder.nativeOrder());
        ByteBuffer pixels = source.pixels.duplicate()
                .order(ByteOrder.nativeOrder());
        // Samples at pixel centres: sourceX = floor((x + 0.5) * srcW / dstW). With 6000 scaled to
        // 4608, x=0 maps to 0 and x=4607 maps to 5999. The min guards against float rounding past
        // the last column.
        int[] sourceX = new int[scaledWidth];
        for (int x = 0; x < scaledWidth; x++) {
            sourceX[x] = Math.min(source.width - 1,
                    (int) ((x + 0.5f) * source.width / scaledWidth));
        }
        // When row strides are multiples of 4, each int is one RGBA pixel. Both buffers are native
        // order, so ints read and written in the same order copy the bytes unchanged.
        if ((source.rowBytes & 3) == 0) {
            IntBuffer sourceInts = pixels.asIntBuffer();
            IntBuffer scaledInts = buffer.asIntBuffer();
            // The stride may be larger than the width when rows are padded, so rows are found by
            // stride, not width.
            int sourceStrideInts = source.rowBytes / 4;
            int[] sourceRow = new int[source.width];
            int[] scaledRowPixels = new int[scaledWidth];
            for (int y = 0; y < scaledHeight; y++) {
                int sourceY = Math.min(source.height - 1,
                        (int) ((y + 0.5f) * source.height / scaledHeight));
                // Repositions for every output row, because source rows are chosen by sampling and
                // can repeat or be skipped.
                sourceInts.position(Math.multiplyExact(sourceY,
                        sourceStrideInts));
                sourceInts.get(sourceRow, 0, source.width);
                for (int x = 0; x < scaledWidth; x++) {
                    scaledRowPixels[x] = sourceRow[sourceX[x]];
                }
                scaledInts.put(scaledRowPixels, 0, scaledWidth);
            }
        } else {
            // Byte-by-byte fallback for strides that are not a multiple of 4. The relative puts
            // advance the buffer's position, which is why it is rewound afterwards.
            for (int y = 0; y < scaledHeight; y++) {
                int sourceY = Math.min(source.height - 1,
                        (int) ((y + 0.5f) * source.height / scaledHeight));
                int sourceRowBase = Math.multiplyExact(sourceY,
                        source.rowBytes);
                for (int x = 0; x < scaledWidth; x++) {
                    int offset = sourceRowBase + sourceX[x] * 4;
                    buffer.put(pixels.get(offset));
                    buffer.put(pixels.get(offset + 1));
                    buffer.put(pixels.get(offset + 2));
                    buffer.put(pixels.get(offset + 3));
                }
            }
        }
        buffer.position(0);
        return new GpuTexture(asset.name, scaledWidth, scaledHeight,
                logicalWidth, logicalHeight, buffer);
    }

    /**
     * Rejects NaN, infinities, and finite doubles outside float range that would otherwise cast to
     * infinity. For example, 1e39 fails and 3.5 passes as 3.5f.
     */
    public static float toFiniteFloat(double value) throws IOException {
        if (!Double.isFinite(value) || value < -Float.MAX_VALUE
                || value > Float.MAX_VALUE) {
            throw recipeError("non-finite operation value");
        }
        return (float) value;
    }

    /**
     * Repacks a Hald image into a strip atlas. Level 33 is the only accepted level. The source is
     * read as a linear sequence of level³ pixels (35,937 for 33). The output is level*level
     * columns by level rows: each blue slice is a level-wide band, and green selects the row. For
     * 33 the atlas is 1089x33 and 143,748 bytes, with alpha forced to 255.
     */
    public static GpuTexture buildHaldTexture(
            MMFilterCore.Asset asset, int level) throws IOException {
        MMFilterCore.Image image = asset.image;
        int gridSize;
        try {
            // The cube size is computed with multiplyExact before any check, so an overflowing
            // level is reported as IOException rather than wrapping.
            gridSize = Math.multiplyExact(Math.multiplyExact(level, level), level);
        } catch (ArithmeticException error) {
            throw new IOException("GPU Hald dimension overflow", error);
        }
        if (image == null
                || image.pixelFormat != 0
                || level != 33
                || image.width <= 0 || image.height <= 0
                || (long) image.width * image.height < gridSize) {
            throw new IOException(
                    "GPU Hald image is invalid: " + asset.name);
        }
        int columns = level * level;
        ByteBuffer source = image.pixels.duplicate();
        ByteBuffer atlas = ByteBuffer.allocateDirect(
                        columns * level * 4)
                .order(ByteOrder.nativeOrder());
        for (int b = 0; b < level; b++) {
            for (int g = 0; g < level; g++) {
                for (int r = 0; r < level; r++) {
                    if (level <= 1 || r < 0 || r >= level || g < 0
                            || g >= level || b < 0 || b >= level) {
                        throw new IllegalArgumentException(
                                "Hald coordinate is invalid");
                    }
                    // The linear index is split into column and row using the source width and its
                    // real row stride. For a 1089-pixel-wide source, r=2, g=1, b=3 gives index
                    // 3302, which is pixel 35 of row 3.
                    int index = (b * level + g) * level + r;
                    int offset = index % image.width * 4
                            + index / image.width * image.rowBytes;
                    if (level <= 1 || r < 0 || r >= level || b < 0
                            || b >= level) {
                        throw new IllegalArgumentException(
                                "Hald atlas coordinate is invalid");
                    }
                    // Places blue slices side by side on the green row. The same r=2, g=1, b=3
                    // lands at atlas pixel 1089 + 99 + 2 = 1190, byte 4760.
                    int target = (g * columns + b * level + r) * 4;
                    atlas.put(target, source.get(offset));
                    atlas.put(target + 1, source.get(offset + 1));
                    atlas.put(target + 2, source.get(offset + 2));
                    atlas.put(target + 3, (byte) 0xff);
                }
            }
        }
        atlas.position(0);
        return new GpuTexture(asset.name, 1, columns, level,
                level, level, level, level, atlas);
    }

    /**
     * Decodes image bytes to an ARGB_8888 premultiplied image with a tight row stride from the
     * bitmap, pixel format 0. A target of (0, 0) keeps the natural size; any other target must
     * have both sides positive. On P and later, ImageDecoder decodes straight to the target and
     * the exact size is checked. Earlier versions scale by a density ratio instead, and only the
     * config is checked.
     */
    public static MMFilterCore.Asset decodeTypedImage(
            int targetWidth, int targetHeight, String asset, byte[] bytes
    ) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IOException(
                    "Typed Reference image bytes are unavailable: " + asset);
        }
        if ((targetWidth == 0) != (targetHeight == 0)
                || targetWidth < 0 || targetHeight < 0) {
            throw new IOException(
                    "Typed Reference image target is invalid: " + asset);
        }
        boolean targetSized = targetWidth > 0 && targetHeight > 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        final Bitmap.Config expectedConfig = Bitmap.Config.ARGB_8888;
        options.inPreferredConfig = expectedConfig;
        options.inScaled = targetSized
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
        options.inPremultiplied = true;
        // Older versions scale by inTargetDensity / inDensity, so the ratio is the target width
        // over the source width. For example, 3072 / 4000 gives 0.768, and the height follows the
        // aspect ratio. The bounds-only pass exists to read that source width.
        if (options.inScaled) {
            BitmapFactory.Options bounds =
                    new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException(
                        "Verified typed Reference image bounds are invalid: "
                                + asset);
            }
            options.inDensity = bounds.outWidth;
            options.inTargetDensity = targetWidth;
        }
        Bitmap bitmap;
        try {
            if (targetSized && Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.P) {
                ImageDecoder.Source source = ImageDecoder.createSource(
                        ByteBuffer.wrap(bytes));
                bitmap = ImageDecoder.decodeBitmap(
                        source, new TargetSizeListener(
                                targetWidth, targetHeight));
            } else {
                bitmap = BitmapFactory.decodeByteArray(
                        bytes, 0, bytes.length, options);
            }
        } catch (OutOfMemoryError error) {
            throw new IOException(
                    "Unable to decode verified typed Reference image: "
                            + asset, error);
        }
        // A decoded bitmap with the wrong config or size is recycled before throwing, so its
        // native memory is not left waiting for collection.
        if (bitmap == null
                || bitmap.getConfig() != expectedConfig
                || (targetSized && Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.P
                && (bitmap.getWidth() != targetWidth
                || bitmap.getHeight() != targetHeight))) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            throw new IOException(
                    "Verified typed Reference image is invalid: " + asset);
        }
        // Copies the pixels into a direct buffer sized rowBytes * height and wraps it as an image.
        // The finally block recycles the bitmap on success as well as on failure, because only the
        // copy is kept.
        try {
            int rowBytes = bitmap.getRowBytes();
            ByteBuffer pixels = ByteBuffer.allocateDirect(
                    Math.multiplyExact(
                            rowBytes, bitmap.getHeight()))
                    .order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(pixels);
            pixels.position(0);
            return MMFilterCore.Asset.image(asset,
                    new MMFilterCore.Image(pixels, bitmap.getWidth(),
                            bitmap.getHeight(), rowBytes,
                            0));
        } catch (RuntimeException | OutOfMemoryError error) {
            throw new IOException(
                    "Unable to copy verified typed Reference image: "
                            + asset, error);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Scales the image while keeping its own dimensions as the logical size.
     */
    public static GpuTexture buildPreviewImage(
            MMFilterCore.Asset asset, boolean keepNativeSize
    ) throws IOException {
        MMFilterCore.Image source = asset.image;
        if (source == null) {
            throw new IOException(
                    "GPU preview image is invalid: " + asset.name);
        }
        return buildScaledImage(asset, keepNativeSize,
                source.width, source.height);
    }

    /**
     * Loads and verifies one typed-reference resource, then builds its texture. First the resource
     * bytes are probed cheaply (image bounds or cube text) and checked against the requested
     * dimension. Then the bytes are decoded by format: cube into a colour cube, haldPNG into a
     * Hald atlas, png/jpg into a scaled image. The result is returned carrying the resource path.
     * It is static and takes the builder explicitly for its context and lock.
     */
    public static GpuTexture buildTypedReferenceTexture(
            RecipePreviewBuilder self, CandidateResource requirement
    ) throws IOException {
        if (requirement == null
                || requirement.logicalName.isEmpty()
                || requirement.resourcePath == null
                || requirement.resourcePath.isEmpty()) {
            throw new IOException(
                    "Typed Reference texture request is incomplete");
        }
        String resourcePath = "CCDCamera/Resources/"
                + requirement.resourcePath;
        String format = requirement.format;
        byte[] resource = ProtectedResources.loadResource(33554432,
                self.context, resourcePath);
        String cubeText = "";
        int sourceWidth;
        int sourceHeight;
        if ("png".equals(format) || "jpg".equals(format)
                || "haldPNG".equals(format)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(
                    resource, 0, resource.length, bounds);
            sourceWidth = bounds.outWidth;
            sourceHeight = bounds.outHeight;
        } else if ("cube".equals(format)) {
            cubeText = new String(resource, StandardCharsets.UTF_8);
            sourceWidth = sourceHeight = 0;
        } else {
            throw new IOException(
                    "Unsupported typed Reference resource format: "
                            + format);
        }
        // The dimension falls back to fallbackDimension, then to 0, which fails every check that
        // needs a dimension.
        int dimension = requirement.effectiveDimension == null
                ? (requirement.declaredDimension == null
                ? 0 : requirement.declaredDimension)
                : requirement.effectiveDimension;
        boolean contractVerified;
        // A Hald image must hold at least dimension³ pixels. For 33, a 1089x33 image (35,937
        // pixels) passes. Long arithmetic with multiplyExact turns an overflow into a failed check
        // rather than a crash.
        if ("haldPNG".equals(format)) {
            contractVerified = false;
            if (dimension > 1 && sourceWidth > 0 && sourceHeight > 0) {
                try {
                    contractVerified = (long) sourceWidth * sourceHeight
                            >= Math.multiplyExact(
                            Math.multiplyExact((long) dimension, dimension),
                            (long) dimension);
                } catch (ArithmeticException overflow) {
                    contractVerified = false;
                }
            }
        } else if ("png".equals(format) || "jpg".equals(format)) {
            contractVerified = sourceWidth > 0 && sourceHeight > 0;
        } else {
            // A cube file must mention its size in text. For dimension 33 it must contain
            // "LUT_3D_SIZE 33".
            contractVerified = dimension > 1
                    && cubeText.contains("LUT_3D_SIZE " + dimension);
        }
        if (!contractVerified) {
            throw new IOException(
                    "Typed Reference resource verification failed: "
                            + requirement.logicalName);
        }
        GpuTexture texture;
        if ("cube".equals(requirement.format)) {
            String name = requirement.logicalName;
            if (resource == null || resource.length == 0) {
                throw new IOException(
                        "Typed Reference cube bytes are unavailable: "
                                + name);
            }
            ByteBuffer cube = ByteBuffer.allocateDirect(
                    resource.length).order(ByteOrder.nativeOrder());
            cube.put(resource).position(0);
            MMFilterCore.Asset asset;
            try {
                asset = MMFilterCore.decodeCube(cube).asset(name);
            } catch (IllegalArgumentException | IllegalStateException error) {
                throw new IOException(
                        "Unable to decode verified typed Reference cube: "
                                + name, error);
            }
            texture = buildColorCube(asset);
        } else if ("haldPNG".equals(requirement.format)) {
            int level = requirement.effectiveDimension == null
                    ? (requirement.declaredDimension == null
                    ? 0 : requirement.declaredDimension)
                    : requirement.effectiveDimension;
            if (level <= 1) {
                throw new IOException(
                        "Typed Reference Hald dimension is unavailable");
            }
            // Hald images are decoded at their natural size, and buildHaldTexture then still
            // requires level 33.
            texture = buildHaldTexture(decodeTypedImage(0, 0,
                    requirement.logicalName, resource), level);
        } else if ("png".equals(requirement.format)
                || "jpg".equals(requirement.format)) {
            // Decodes png/jpg directly to at most 3072 pixels on the long side and 36 MiB. For
            // example, 6000x4000 decodes to 3072x2048 (25,165,824 bytes). The original 6000x4000
            // is kept as the logical size.
            int[] size = computeScaledSize(false,
                    sourceWidth, sourceHeight, 3072, 36 * 1024 * 1024);
            MMFilterCore.Asset asset = decodeTypedImage(size[0], size[1],
                    requirement.logicalName, resource);
            texture = buildScaledImage(asset, false, sourceWidth, sourceHeight);
        } else {
            throw new IOException(
                    "Unsupported typed Reference texture format: "
                            + requirement.format);
        }
        synchronized (self) {
            // Waits for any thread holding this builder's lock.
        }
        // The returned texture carries the path only if it is relative and has no backslash or
        // "../"; otherwise IllegalArgumentException is thrown.
        String verifiedPath = requirement.resourcePath;
        if (verifiedPath == null || verifiedPath.isEmpty()
                || verifiedPath.startsWith("/")
                || verifiedPath.contains("\\")
                || verifiedPath.contains("../")) {
            throw new IllegalArgumentException(
                    "Verified texture resource path is invalid");
        }
        // Rebuilds the texture with every field copied and the checked path added as the last
        // argument.
        return new GpuTexture(texture.name, texture.kind,
                texture.width, texture.height, texture.pitch,
                texture.rowCount, texture.padding, texture.rowBytes,
                texture.sliceIndex, texture.sliceCount, texture.pixels,
                texture.format, verifiedPath);
    }

    /**
     * Returns the texture index for an asset, loading and budgeting it only the first time the
     * name is seen in this pipeline. A repeat returns the first index whatever op is passed now,
     * so the first registration decides how the asset was loaded. Indices follow the order of the
     * textures list.
     */
    public final int registerTexture(
            String asset, EffectType op, MMFilterCoreAssetManifest manifest,
            LinkedHashMap<String, Integer> indices,
            ArrayList<GpuTexture> textures, long[] residentBytes,
            boolean keepNativeSize
    ) throws IOException {
        Integer existing = indices.get(asset);
        if (existing != null) {
            return existing;
        }
        // Only LUT, colour-cube, Hald and K88 frame and perforation stages are decoded now. Every
        // other stage, including a null op, is deferred: only its bounds are read, and its pixels
        // are left null.
        boolean deferred = op != EffectType.LUT && op != EffectType.COLOR_CUBE
                && op != EffectType.HALD_GRID && op != EffectType.K88_FRAME
                && op != EffectType.K88_PERFORATION;
        long bytes;
        GpuTexture payload;
        if (deferred) {
            String assetPath;
            try {
                // A deferred asset must be an IMAGE entry in the manifest. A failed lookup,
                // including the non-image error just above, falls back to AccessoryRecipes, and
                // the manifest error is rethrown if that has no path either.
                MMFilterCoreAssetManifest.Entry entry =
                        manifest.requiredEntry(asset);
                if (entry.kind != MMFilterCoreAssetManifest.Kind.IMAGE) {
                    throw new IOException(
                            "GPU deferred texture is not an image: " + asset);
                }
                assetPath = "CCDCamera/Resources/" + entry.assetPath;
            } catch (IOException manifestFailure) {
                String fallback = AccessoryRecipes.resolveAssetPath(asset);
                if (fallback == null) {
                    throw manifestFailure;
                }
                assetPath = "CCDCamera/Resources/" + fallback;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the bounds. The stream is closed by try-with-resources even if decoding
            // throws.
            try (InputStream input = ProtectedResources.openResource(
                    context, assetPath)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException(
                        "GPU deferred texture dimensions are unavailable: "
                                + asset);
            }
            // The size the texture will have once loaded, using the same 4608 and 64 MiB limits as
            // resident images. The logical size is the decoded bounds.
            int[] size = computeScaledSize(keepNativeSize,
                    bounds.outWidth, bounds.outHeight,
                    4608, 64 * 1024 * 1024);
            payload = new GpuTexture(asset, size[0], size[1],
                    bounds.outWidth, bounds.outHeight, null);
            bytes = payload.byteSize();
        } else {
            MMFilterCore.Asset decoded = loadAsset(asset, manifest);
            if (op == EffectType.COLOR_CUBE) {
                payload = buildColorCube(decoded);
                bytes = payload.byteSize();
            } else if (op == EffectType.HALD_GRID) {
                payload = buildHaldTexture(decoded, 33);
                bytes = payload.byteSize();
            } else if (op == EffectType.LUT) {
                // A LUT atlas must be a pixel-format-0 image whose sides are multiples of 8 and at
                // least 16.
                MMFilterCore.Image source = decoded.image;
                if (source == null
                        || source.pixelFormat != 0
                        || source.width % 8 != 0
                        || source.height % 8 != 0
                        || source.width / 8 <= 1
                        || source.height / 8 <= 1) {
                    throw new IOException(
                            "GPU preview LUT atlas is invalid: " + decoded.name);
                }
                // Copies the rows tightly, dropping any row padding in the source.
                int sourceRow = Math.multiplyExact(source.width, 4);
                ByteBuffer pixels = ByteBuffer.allocateDirect(
                        Math.multiplyExact(sourceRow, source.height))
                        .order(ByteOrder.nativeOrder());
                ByteBuffer sourcePixels = source.pixels.duplicate();
                for (int y = 0; y < source.height; y++) {
                    int base = Math.multiplyExact(y, source.rowBytes);
                    for (int x = 0; x < sourceRow; x++) {
                        pixels.put(sourcePixels.get(base + x));
                    }
                }
                pixels.position(0);
                // Describes an 8x8 grid of cells. A 512x512 source has 64x64-pixel cells, 8 per
                // row.
                payload = new GpuTexture(decoded.name, 1,
                        source.width, source.height,
                        source.width / 8, source.height / 8, 8, 64, pixels);
                bytes = payload.byteSize();
            } else {
                payload = buildPreviewImage(decoded, keepNativeSize);
                bytes = payload.byteSize();
            }
        }
        // Rejects zero sizes and sizes beyond int range before any budget arithmetic.
        if (bytes <= 0 || bytes > Integer.MAX_VALUE) {
            throw new IOException(
                    "GPU preview texture dimensions are invalid");
        }
        // A deferred texture only has to fit 64 MiB on its own. Resident textures add up across
        // the whole pipeline against 64 MiB, and adding a Hald grid also requires the running
        // total to stay within 24 MiB. The total is raised before the checks, but a failure aborts
        // the whole pipeline.
        if (deferred) {
            if (bytes > 64L * 1024L * 1024L) {
                throw new IOException(
                        "GPU preview pass texture exceeds 64 MiB: " + asset);
            }
        } else {
            residentBytes[0] += bytes;
            if (residentBytes[0] > 64L * 1024L * 1024L) {
                throw new IOException(
                        "GPU preview resident textures exceed 64 MiB");
            }
            if (op == EffectType.HALD_GRID
                    && residentBytes[0] > 24L * 1024L * 1024L) {
                throw new IOException(
                        "GPU Hald resident textures exceed 24 MiB");
            }
        }
        // The list and the map are updated only after every check passes, so a failed registration
        // leaves both unchanged.
        int index = textures.size();
        textures.add(payload);
        indices.put(asset, index);
        return index;
    }

    /**
     * Returns the operations for one accessory type and variant from accessory_recipes.json. It
     * checks support first, so an unsupported type fails even before the type-0 shortcut. The JSON
     * is read strictly and must meet the catalogue, definition and variant contracts, or
     * IOException is thrown. Type 0 returns an empty immutable list without reading the file.
     */
    public final List<RecipeOperation> loadAccessoryOperations(
            int type, int variant
    ) throws IOException {
        String unsupported =
                CameraMediaUtils.gpuAccessoryUnsupportedReason(type, variant);
        if (unsupported != null) {
            throw new IOException(unsupported);
        }
        if (type == 0) {
            return Collections.emptyList();
        }
        // Maps the accessory type to its catalogue key. Any other type becomes a recipe error.
        String wanted = switch (type) {
            case 1 -> "fisheye_w";
            case 2 -> "fisheye_f";
            case 3 -> "star";
            case 4 -> "prism";
            case 5 -> "flash_color";
            case 6 -> "nd";
            default -> throw recipeError("unsupported accessory kind");
        };
        byte[] bytes = ProtectedResources.loadResource(4194304, context,
                "CCDCamera/Resources/Recipes/accessory_recipes.json");
        JsonReader reader = new JsonReader(new StringReader(
                new String(bytes, StandardCharsets.UTF_8)));
        // Non-lenient mode rejects comments, unquoted names and other relaxed JSON.
        reader.setLenient(false);
        int schemaVersion = 0;
        String stage = null;
        String offBehavior = null;
        List<RecipeOperation> selected = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("schema_version".equals(field)) {
                schemaVersion = reader.nextInt();
            } else if ("stage".equals(field)) {
                stage = reader.nextString();
            } else if ("off_behavior".equals(field)) {
                offBehavior = reader.nextString();
            } else if ("accessories".equals(field)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // Definitions for other accessories are skipped whole, so only the wanted key
                    // is checked in detail.
                    if (!wanted.equals(reader.nextName())) {
                        reader.skipValue();
                        continue;
                    }
                    // A definition that has been accepted always leaves selected non-null, so
                    // meeting the same key again is reported as a duplicate.
                    if (selected != null) {
                        throw recipeError("duplicate accessory definition");
                    }
                    reader.beginObject();
                    int contextKind = -1;
                    int variantCount = -1;
                    String failurePolicy = null;
                    int nextVariant = 0;
                    while (reader.hasNext()) {
                        String definitionField = reader.nextName();
                        if ("context_kind".equals(definitionField)) {
                            contextKind = reader.nextInt();
                        } else if ("variant_count".equals(definitionField)) {
                            variantCount = reader.nextInt();
                        } else if ("failure_policy".equals(definitionField)) {
                            failurePolicy = reader.nextString();
                        } else if ("variants".equals(definitionField)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                int actualVariant = -1;
                                RecipeOperation singleOperation = null;
                                List<RecipeOperation> operationList = null;
                                while (reader.hasNext()) {
                                    String variantField = reader.nextName();
                                    if ("index".equals(variantField)) {
                                        actualVariant = reader.nextInt();
                                    } else if ("operation".equals(variantField)) {
                                        singleOperation = readOperation(reader);
                                    } else if ("operations".equals(variantField)) {
                                        operationList = new ArrayList<>();
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            operationList.add(readOperation(reader));
                                        }
                                        reader.endArray();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // Variants must be listed with indices 0, 1, 2, … in order. Each
                                // needs exactly one of "operation" or a non-empty "operations"
                                // array. Indices 0 and 2 fail at the second variant.
                                if (actualVariant != nextVariant
                                        || (singleOperation == null)
                                                == (operationList == null)
                                        || (operationList != null && operationList.isEmpty())) {
                                    throw recipeError("accessory variant contract");
                                }
                                if (actualVariant == variant) {
                                    selected = singleOperation != null
                                            ? Collections.singletonList(singleOperation)
                                            : operationList;
                                }
                                nextVariant++;
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // The definition must name the same type, declare exactly as many variants as
                    // were listed, use the "render" policy, and contain the requested variant.
                    // Asking for variant 3 of a three-variant accessory fails here.
                    if (contextKind != type || variantCount != nextVariant
                            || !"render".equals(failurePolicy)
                            || selected == null) {
                        throw recipeError("accessory definition contract");
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // These root fields may appear in any order, so they are checked only after the whole
        // object has been read.
        if (schemaVersion != 1
                || !"before_camera_recipe".equals(stage)
                || !"passthrough".equals(offBehavior)
                || selected == null) {
            throw recipeError("accessory catalog contract");
        }
        return selected;
    }

    /**
     * Synchronized lazy load. Every caller gets the same array.
     */
    public final synchronized byte[] loadRecipesBytes() throws IOException {
        if (recipesBytes == null) {
            recipesBytes = ProtectedResources.loadResource(
                    4194304, context,
                    "CCDCamera/Resources/Recipes/recipes.json");
        }
        return recipesBytes;
    }

    /**
     * Typed ids are refused so they never fall back to recipes.json. A cache hit also refreshes
     * the entry's recency. A miss parses the whole catalogue, stores an unmodifiable copy and
     * evicts the least recently used entries above 32. Callers always get a fresh ArrayList they
     * may modify; the RecipeOperation objects inside are shared.
     */
    public final synchronized ArrayList<RecipeOperation> loadRecipeOperations(
            String recipeId
    ) throws IOException {
        if (recipeId != null && recipeId.startsWith("mm_")) {
            throw new IOException(
                    "Typed Reference recipes cannot use legacy recipes.json");
        }
        List<RecipeOperation> operations = catalogCache.get(recipeId);
        if (operations == null) {
            operations = readRecipeOperations(recipeId, loadRecipesBytes());
            catalogCache.put(recipeId,
                    Collections.unmodifiableList(operations));
            while (catalogCache.size() > 32) {
                String oldest = catalogCache.entrySet().iterator().next()
                        .getKey();
                catalogCache.remove(oldest);
            }
        }
        return new ArrayList<>(operations);
    }

    /**
     * Synchronized lazy load of the typed catalogue. If parsing throws, renderRecipes stays null
     * and the next call reloads and reparses.
     */
    public final synchronized CameraProfiles loadRenderRecipes()
            throws IOException {
        if (renderRecipes == null) {
            renderRecipeBytes = ProtectedResources.loadResource(
                    7_444_889, context,
                    "CCDCamera/Resources/Recipes/"
                            + "recipe132_render_recipes.json");
            try (StringReader reader = new StringReader(new String(
                    renderRecipeBytes, StandardCharsets.UTF_8))) {
                renderRecipes = ReferenceCatalog.parseCatalog(reader);
            }
        }
        return renderRecipes;
    }

    /**
     * Rejects typed ids missing from the typed catalogue, loading that catalogue on first use.
     */
    public final void requireTypedRecipe(String recipeId) throws IOException {
        if (!loadRenderRecipes().profiles.containsKey(recipeId)) {
            throw new IOException(
                    "Unknown typed Reference recipe; legacy fallback is forbidden: "
                            + recipeId);
        }
    }

    /**
     * Scans the whole catalogue, skipping other recipes, and returns the one recipe's operations.
     * Only "schema_version" and "recipes" are allowed at the root. A second entry with the same
     * id, a recipe with no or duplicate "operations", more than 64 operations, or a missing id all
     * fail. Other fields inside a recipe are skipped.
     */
    public static ArrayList<RecipeOperation> readRecipeOperations(
            String recipeId, byte[] bytes
    ) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(
                new String(bytes, StandardCharsets.UTF_8)));
        reader.setLenient(false);
        int version = 0;
        boolean found = false;
        ArrayList<RecipeOperation> selected = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("schema_version".equals(field)) {
                version = reader.nextInt();
            } else if ("recipes".equals(field)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!recipeId.equals(reader.nextName())) {
                        reader.skipValue();
                        continue;
                    }
                    if (found) {
                        throw recipeError("duplicate recipe");
                    }
                    found = true;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String recipeField = reader.nextName();
                        if ("operations".equals(recipeField)) {
                            if (selected != null) {
                                throw recipeError("duplicate operations");
                            }
                            selected = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                if (selected.size() >= 64) {
                                    throw recipeError("operation count");
                                }
                                selected.add(readOperation(reader));
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (selected == null) {
                        throw recipeError("missing operations");
                    }
                }
                reader.endObject();
            } else {
                throw recipeError("unknown root field");
            }
        }
        reader.endObject();
        if (version != 1 || !found || selected == null) {
            throw recipeError("recipe catalog contract");
        }
        return selected;
    }

    /**
     * Reads at most 8 finite floats. countTag becomes the error detail when the limit is exceeded.
     */
    public static ArrayList<Float> readFloatList(
            JsonReader reader, String countTag
    ) throws IOException {
        ArrayList<Float> values = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            if (values.size() >= 8) {
                throw recipeError(countTag);
            }
            values.add(toFiniteFloat(reader.nextDouble()));
        }
        reader.endArray();
        return values;
    }

    /**
     * Parses one operation object and then checks it against the per-type contracts, returning a
     * fully resolved RecipeOperation. Any field outside the known set throws. NaN scale fields
     * mean "not given", and opacity defaults to 1. Later steps resolve defaults for values,
     * integers, sequence, geometry, blend and average channel, and they repack Hald metadata into
     * the runtime arrays.
     */
    public static RecipeOperation readOperation(JsonReader reader)
            throws IOException {
        reader.beginObject();
        String typeName = null;
        String asset = null;
        ArrayList<String> assetSequence = null;
        String sampler = null;
        String colorSpace = null;
        String blend = null;
        String geometry = null;
        String average = null;
        String fallback = null;
        float scaleReference = Float.NaN;
        float scaleLimit = Float.NaN;
        float opacity = 1f;
        boolean randomCount = false;
        boolean optionModeCount = false;
        boolean grainSequence = false;
        boolean requiresGrain = false;
        boolean requiresBorder = false;
        boolean requiresPerforation = false;
        boolean requiresHalation = false;
        boolean matchOrientation = false;
        boolean randomAxisFlips = false;
        boolean usesLightLeakSetting = false;
        boolean useSharedRandom = false;
        boolean cropBeforeScale = false;
        boolean floorCenterCropAfterScale = false;
        ArrayList<Float> values = null;
        ArrayList<Integer> integers = null;
        ArrayList<Float> hald2Nodes = null;
        ArrayList<Float> hald1Nodes = null;
        float hald2Default = Float.NaN;
        float hald3Strength = 0f;
        int hald0Default = -1;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("type".equals(field)) {
                typeName = reader.nextString();
            } else if ("asset".equals(field)) {
                asset = reader.nextString();
            } else if ("asset_sequence".equals(field)) {
                if (assetSequence != null) {
                    throw recipeError("duplicate operation asset sequence");
                }
                assetSequence = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    if (assetSequence.size() >= 64) {
                        throw recipeError(
                                "operation asset sequence count");
                    }
                    String sequenceAsset = reader.nextString();
                    if (sequenceAsset.isEmpty()) {
                        throw recipeError("empty operation sequence asset");
                    }
                    assetSequence.add(sequenceAsset);
                }
                reader.endArray();
            } else if ("sampler".equals(field)) {
                sampler = reader.nextString();
            } else if ("color_space".equals(field)) {
                colorSpace = reader.nextString();
            } else if ("blend".equals(field)) {
                blend = reader.nextString();
            } else if ("geometry".equals(field)) {
                geometry = reader.nextString();
            } else if ("average_channel".equals(field)) {
                average = reader.nextString();
            } else if ("failure_policy".equals(field)) {
                fallback = reader.nextString();
            } else if ("opacity".equals(field)) {
                opacity = toFiniteFloat(reader.nextDouble());
            } else if ("scale_reference".equals(field)) {
                scaleReference = toFiniteFloat(reader.nextDouble());
            } else if ("scale_limit".equals(field)) {
                scaleLimit = toFiniteFloat(reader.nextDouble());
            } else if ("random_count".equals(field)) {
                randomCount = reader.nextBoolean();
            } else if ("count_by_option_mode".equals(field)) {
                optionModeCount = reader.nextBoolean();
            } else if ("counts_by_option_mode".equals(field)) {
                // Accepted but ignored, so catalogues may carry the field without hitting the
                // unsupported-field error. The same holds for the other skipped fields below.
                reader.skipValue();
            } else if ("dcr_grain_sequence".equals(field)) {
                grainSequence = reader.nextBoolean();
            } else if ("requires_grain".equals(field)) {
                requiresGrain = reader.nextBoolean();
            } else if ("requires_border".equals(field)) {
                requiresBorder = reader.nextBoolean();
            } else if ("requires_perforation".equals(field)) {
                requiresPerforation = reader.nextBoolean();
            } else if ("requires_halation".equals(field)) {
                requiresHalation = reader.nextBoolean();
            } else if ("requires_square_aspect".equals(field)) {
                reader.skipValue();
            } else if ("match_orientation".equals(field)) {
                matchOrientation = reader.nextBoolean();
            } else if ("crop_before_scale".equals(field)) {
                cropBeforeScale = reader.nextBoolean();
            } else if ("floor_center_crop_after_scale".equals(field)) {
                floorCenterCropAfterScale = reader.nextBoolean();
            } else if ("random_axis_flips".equals(field)) {
                randomAxisFlips = reader.nextBoolean();
            } else if ("uses_light_leak_setting".equals(field)) {
                usesLightLeakSetting = reader.nextBoolean();
            } else if ("use_shared_random".equals(field)) {
                useSharedRandom = reader.nextBoolean();
            } else if ("dimension".equals(field)) {
                // Stored as the Hald dimension. It is checked only for Hald grids, where it must
                // be exactly 33.
                hald0Default = reader.nextInt();
            } else if ("scene_ev_nodes".equals(field)) {
                hald2Nodes = readFloatList(reader,
                        "scene EV node count");
            } else if ("white_balance_nodes".equals(field)) {
                hald1Nodes = readFloatList(reader,
                        "white-balance node count");
            } else if ("default_scene_ev100".equals(field)) {
                hald2Default = toFiniteFloat(reader.nextDouble());
            } else if ("radial_mask_strength".equals(field)) {
                hald3Strength = toFiniteFloat(reader.nextDouble());
            } else if ("resource_basename".equals(field)
                    || "exposure_nodes".equals(field)
                    || "stage_order".equals(field)
                    || "ev_mapping_evidence".equals(field)
                    || "semantic_stage".equals(field)
                    || "parameter_evidence".equals(field)
                    || "texture_scale".equals(field)) {
                reader.skipValue();
            } else if ("missing_asset_passthrough".equals(field)
                    || "stretch_to_extent".equals(field)) {
                reader.skipValue();
            } else if ("portrait_canvas".equals(field)) {
                reader.skipValue();
            } else if ("values".equals(field)) {
                if (values != null) {
                    throw recipeError("duplicate operation values");
                }
                values = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    if (values.size() >= 16) {
                        throw recipeError("operation value count");
                    }
                    values.add(toFiniteFloat(reader.nextDouble()));
                }
                reader.endArray();
            } else if ("integers".equals(field)) {
                if (integers != null) {
                    throw recipeError("duplicate operation integers");
                }
                integers = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    if (integers.size() >= 8) {
                        throw recipeError("operation integer count");
                    }
                    integers.add(reader.nextInt());
                }
                reader.endArray();
            } else {
                throw recipeError("unsupported operation field: " + field);
            }
        }
        reader.endObject();

        // Glow uses fixed parameters: the recipe may not supply values or a scale reference, and
        // gets values [1, 6, 0.4] with reference 2048.
        if ("cpm35_glow".equals(typeName)) {
            if (values != null || !Float.isNaN(scaleReference)) {
                throw recipeError(
                        "C35 glow must use the canonical parameters");
            }
            values = new ArrayList<>(Arrays.asList(1f, 6f, 0.4f));
            scaleReference = 2048f;
        } else if ("cpm35_timestamp".equals(typeName)
                || "s67_frame".equals(typeName)
                || "puli_portrait".equals(typeName)) {
            if (values == null) {
                values = new ArrayList<>();
            }
        } else if ("135sr_pattern".equals(typeName) && values == null) {
            values = new ArrayList<>();
        }
        EffectType op = parseOperationType(typeName);
        // Forced before the flag checks further down, which accept requiresBorder for these three
        // types. The S Classic contract also requires it.
        if (op == EffectType.SCLASSIC_FRAME
                || op == EffectType.M67_FRAME
                || op == EffectType.SR135_PATTERN) {
            // These frames always count as bordered.
            requiresBorder = true;
        }
        // Reference-scaled stages must give a scale_reference. Radius-scaled stages may give one.
        // All others must not. Whenever it is given it must be positive. For example,
        // gaussian_blur without a reference passes, while masked_blur without one fails.
        boolean referenceScale = op == EffectType.MASKED_BLUR
                || op == EffectType.MASKED_BLUR_BRIGHTNESS
                || op == EffectType.MAPPED_MASKED_BLUR
                || op == EffectType.RADIAL_MASKED_BLUR
                || op == EffectType.C35_GLOW
                || op == EffectType.GLOW
                || op == EffectType.HALATION
                || op == EffectType.SPRITE_DUST
                || op == EffectType.ABERRATION;
        boolean radiusScale = op == EffectType.GAUSSIAN_BLUR
                || op == EffectType.VIGNETTE
                || op == EffectType.CONTEXT_VIGNETTE;
        if (( referenceScale && Float.isNaN(scaleReference))
                || ( !referenceScale && !radiusScale
                && !Float.isNaN(scaleReference))
                || !Float.isNaN(scaleReference) && scaleReference <= 0f) {
            throw recipeError("GPU preview scale contract: " + typeName);
        }
        // scale_limit is allowed only on these stages, only together with a scale reference, and
        // only when positive.
        boolean limitScale = op == EffectType.GAUSSIAN_BLUR
                || op == EffectType.VIGNETTE
                || op == EffectType.CONTEXT_VIGNETTE
                || op == EffectType.GLOW
                || op == EffectType.ABERRATION;
        if (!Float.isNaN(scaleLimit)
                && ( !limitScale || Float.isNaN(scaleReference)
                || scaleLimit <= 0f)) {
            throw recipeError(
                    "GPU preview scale-limit contract: " + typeName);
        }
        if (fallback != null && !"keep_input".equals(fallback)) {
            throw recipeError("unsupported GPU preview failure policy");
        }
        // A sampler is accepted only as "yuci" and only on LUT or masked-LUT stages.
        if (sampler != null
                && (!"yuci".equals(sampler)
                || (op != EffectType.LUT && op != EffectType.MASKED_LUT_BLEND))) {
            throw recipeError("unsupported GPU preview sampler");
        }
        if (colorSpace != null && !"device_rgb".equals(colorSpace)
                && !"implicit_working_space".equals(colorSpace)
                && !"srgb".equals(colorSpace)) {
            throw recipeError("unsupported GPU preview color space");
        }
        int expectedValues;
        boolean requiresAsset;
        // Value count and asset requirement by the stage's position in EffectType.
        switch (op.ordinal()) {
            // Cases are ordinals, so inserting or reordering EffectType constants silently
            // changes which contract applies. Ordinals not listed here are rejected by the default
            // branch.
            case 0, 1, 36, 80, 82 -> {
                expectedValues = 1;
                requiresAsset = true;
            }
            case 3 -> {
                expectedValues = 1;
                requiresAsset = asset != null;
            }
            case 29, 30, 32, 33, 55, 63, 64, 70, 87, 91 -> {
                expectedValues = 2;
                requiresAsset = false;
            }
            case 31, 35, 40, 41, 58, 59, 60, 62, 77, 84, 86, 89 -> {
                expectedValues = 1;
                requiresAsset = false;
            }
            // Adaptive temperature/tint takes either no values or exactly two.
            case 34 -> {
                if (values == null) {
                    values = new ArrayList<>();
                }
                if (values.size() != 0 && values.size() != 2) {
                    throw recipeError(
                            "GPU adaptive temperature/tint value contract");
                }
                expectedValues = values.size();
                requiresAsset = false;
            }
            case 37, 43, 46 -> {
                expectedValues = 2;
                requiresAsset = true;
            }
            case 38 -> {
                expectedValues = 6;
                requiresAsset = true;
            }
            case 39, 71, 79 -> {
                expectedValues = 5;
                requiresAsset = false;
            }
            case 42, 45, 56, 57, 67 -> {
                expectedValues = 0;
                requiresAsset = true;
            }
            case 44 -> {
                expectedValues = 3;
                requiresAsset = true;
            }
            case 47 -> {
                expectedValues = 8;
                requiresAsset = false;
            }
            case 48, 49, 51, 52, 66, 68, 83, 85, 88, 90 -> {
                expectedValues = 0;
                requiresAsset = false;
            }
            case 50, 73, 78 -> {
                expectedValues = 3;
                requiresAsset = false;
            }
            // A direct asset is required only when no asset sequence is given.
            case 53 -> {
                expectedValues = 4;
                requiresAsset = assetSequence == null || assetSequence.isEmpty();
            }
            case 54 -> {
                expectedValues = 12;
                requiresAsset = false;
            }
            case 61 -> {
                if (values == null) {
                    values = new ArrayList<>();
                }
                expectedValues = 0;
                requiresAsset = false;
            }
            // Needs an even count of at least four values, for example 4 or 6, never 5.
            case 65 -> {
                if (values == null || values.size() < 4
                        || values.size() % 2 != 0) {
                    throw recipeError(
                            "GPU adaptive blue fade value contract");
                }
                expectedValues = values.size();
                requiresAsset = false;
            }
            case 69, 76, 81 -> {
                expectedValues = 4;
                requiresAsset = false;
            }
            case 72 -> {
                expectedValues = 8;
                requiresAsset = true;
            }
            // Halation takes exactly 4 or 6 values.
            case 74 -> {
                if (values == null
                        || values.size() != 4 && values.size() != 6) {
                    throw recipeError("GPU halation value contract");
                }
                expectedValues = values.size();
                requiresAsset = false;
            }
            default -> throw recipeError("unsupported GPU preview operation");
        }
        // Stages that expect no values may omit the field.
        if (values == null && expectedValues == 0) {
            values = new ArrayList<>();
        }
        // The value count must match exactly, and having a non-empty asset must match whether the
        // stage requires one.
        if (values == null || values.size() != expectedValues
                || requiresAsset != (asset != null && !asset.isEmpty())) {
            throw recipeError("GPU preview operation contract: " + typeName);
        }
        // A Hald grid takes either one direct asset or a sequence, never both and never neither.
        if (op == EffectType.HALD_GRID
                && (asset == null) == (assetSequence == null || assetSequence.isEmpty())) {
            throw recipeError(
                    "GPU Hald must provide exactly one asset source");
        }

        int minIntegers;
        int maxIntegers;
        if (op == EffectType.RANDOM_EXPOSURE
                || op == EffectType.SPIN_BLUR) {
            minIntegers = 1;
            maxIntegers = 1;
        } else if (op == EffectType.ABERRATION) {
            minIntegers = 0;
            maxIntegers = 0;
        } else if (op == EffectType.SPRITE_DUST) {
            minIntegers = 3;
            maxIntegers = 4;
        } else if (op == EffectType.TAPE90_RGB_SHIFT) {
            minIntegers = 3;
            maxIntegers = 3;
        } else if (op == EffectType.TAPE90_RANDOM_GRAIN) {
            minIntegers = 2;
            maxIntegers = 2;
        } else if (op == EffectType.BLEND_ASSET_SEQUENCE) {
            minIntegers = 2;
            maxIntegers = 3;
        } else if (op == EffectType.INSTANT_FRAME
                || op == EffectType.SCLASSIC_FRAME) {
            minIntegers = 3;
            maxIntegers = 3;
        } else if (op == EffectType.K88_PERFORATION) {
            minIntegers = 1;
            maxIntegers = 1;
        } else if (op == EffectType.OldFilm_FRAME) {
            minIntegers = 2;
            maxIntegers = 3;
        } else if (op == EffectType.HALD_GRID) {
            minIntegers = 0;
            maxIntegers = 0;
        } else if (op == EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                || op == EffectType.FISHEYE_F_FRAME
                || op == EffectType.BLEND_ASSET_RANDOM_CENTERED_SCALE
                || op == EffectType.SR135_PATTERN) {
            minIntegers = 1;
            maxIntegers = 1;
        } else if (op == EffectType.MSLIDE_FRAME) {
            minIntegers = 3;
            maxIntegers = 3;
        } else {
            minIntegers = 0;
            maxIntegers = 0;
        }
        if (integers == null && minIntegers == 0) {
            integers = new ArrayList<>();
        }
        // Besides the count range, random exposure needs a positive first integer, spin blur needs
        // 1..32, and the adaptive-value stage needs 0 or 1. Those reads are safe because each of
        // these stages requires at least one integer.
        if (integers == null || integers.size() < minIntegers
                || integers.size() > maxIntegers
                || (op == EffectType.RANDOM_EXPOSURE
                && integers.get(0) <= 0)
                || (op == EffectType.SPIN_BLUR
                && (integers.get(0) < 1 || integers.get(0) > 32))
                || (op == EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                && integers.get(0) != 0 && integers.get(0) != 1)) {
            throw recipeError(
                    "GPU preview integer contract: " + typeName);
        }
        // count_by_option_mode applies only to sprite dust with four integers and cannot be
        // combined with random_count.
        if (optionModeCount
                && (op != EffectType.SPRITE_DUST || randomCount
                || integers.size() != 4)) {
            throw recipeError(
                    "GPU option-mode sprite count contract: " + typeName);
        }
        if (assetSequence == null) {
            assetSequence = new ArrayList<>();
        }
        // -1 means "at least one asset". For SR135, phase 0 needs 4 assets and any other phase
        // needs 1. An old-film frame needs 3 only without a direct asset. A Hald grid with a
        // direct asset needs none.
        int expectedSequenceSize;
        if (op == EffectType.SPRITE_DUST) {
            expectedSequenceSize = 0;
        } else if (op == EffectType.DVRetro_FRAME_BLEND) {
            expectedSequenceSize = 2;
        } else if (op == EffectType.DVRetro_TIMESTAMP) {
            expectedSequenceSize = 3;
        } else if (op == EffectType.TAPE90_RANDOM_GRAIN) {
            expectedSequenceSize = 40;
        } else if (op == EffectType.BLEND_ASSET_SEQUENCE
                || op == EffectType.INSTANT_FRAME) {
            expectedSequenceSize = -1;
        } else if (op == EffectType.SCLASSIC_FRAME) {
            expectedSequenceSize = 8;
        } else if (op == EffectType.RANDOM_FRAME) {
            expectedSequenceSize = -1;
        } else if (op == EffectType.OldFilm_FRAME) {
            expectedSequenceSize = asset == null ? 3 : 0;
        } else if (op == EffectType.HALD_GRID) {
            expectedSequenceSize = asset == null ? -1 : 0;
        } else if (op == EffectType.PORTRAIT_LIGHT) {
            expectedSequenceSize = 4;
        } else if (op == EffectType.FISHEYE_F_FRAME) {
            expectedSequenceSize = 2;
        } else if (op == EffectType.N135_FRAME_CUT) {
            expectedSequenceSize = 3;
        } else if (op == EffectType.MASKED_LUT_BLEND) {
            expectedSequenceSize = 2;
        } else if (op == EffectType.MSLIDE_FRAME) {
            expectedSequenceSize = 14;
        } else if (op == EffectType.M67_FRAME) {
            expectedSequenceSize = 8;
        } else if (op == EffectType.SR135_PATTERN) {
            expectedSequenceSize = integers.get(0) != 0 ? 1 : 4;
        } else {
            expectedSequenceSize = 0;
        }
        // crop_before_scale is accepted only on the blend-asset family.
        if (cropBeforeScale && op != EffectType.BLEND_ASSET
                && op != EffectType.BLEND_ASSET_ADAPTIVE_BRIGHTNESS
                && op != EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                && op != EffectType.BLEND_ASSET_STRETCH
                && op != EffectType.BLEND_ASSET_SEQUENCE) {
            throw recipeError(
                    "GPU crop-before-scale operation contract");
        }
        if ((expectedSequenceSize >= 0
                && assetSequence.size() != expectedSequenceSize)
                || (expectedSequenceSize < 0 && assetSequence.isEmpty())) {
            throw recipeError(
                    "GPU preview asset sequence contract: " + typeName);
        }
        // "dhalf_frame" gets geometry 3, and blend_asset with "grf_origin_cover" gets 2. Random
        // frames must name one of their two geometries but keep 1. Any other stage must not give a
        // geometry.
        int resolvedGeometry = "dhalf_frame".equals(typeName)
                ? 3
                : 1;
        if (op == EffectType.RANDOM_FRAME) {
            if (!"grf_inner_dynamic_canvas".equals(geometry)
                    && !"grf_outer_orientation_stretch".equals(geometry)) {
                throw recipeError("GPU random-frame geometry contract");
            }
        } else if (op == EffectType.BLEND_ASSET
                && "grf_origin_cover".equals(geometry)) {
            resolvedGeometry = 2;
        } else if (geometry != null) {
            throw recipeError("unexpected GPU preview geometry");
        }
        if (floorCenterCropAfterScale
                && op != EffectType.BLEND_ASSET
                && op != EffectType.BLEND_ASSET_ADAPTIVE_BRIGHTNESS
                && op != EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                && op != EffectType.BLEND_ASSET_SEQUENCE) {
            throw recipeError(
                    "unexpected floor-centered GPU asset crop");
        }
        // The average channel defaults to "value". Only the adaptive-value stage may also use
        // "blue", which becomes the final averageBlue flag.
        if (average == null) {
            average = "value";
        }
        if ((op != EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                && !"value".equals(average))
                || (op == EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                && !"value".equals(average)
                && !"blue".equals(average))) {
            throw recipeError("unexpected GPU average channel");
        }
        // Each flag is accepted only on the stages that use it, so a flag placed on the wrong
        // stage fails instead of being ignored.
        if ((grainSequence && op != EffectType.BLEND_ASSET_SEQUENCE)
                || (requiresGrain
                && op != EffectType.BLEND_ASSET_SEQUENCE
                && op != EffectType.BLEND_ASSET)
                || (requiresBorder
                && op != EffectType.INSTANT_FRAME
                && op != EffectType.SCLASSIC_FRAME
                && op != EffectType.K88_FRAME
                && op != EffectType.M67_FRAME
                && op != EffectType.SR135_PATTERN
                && op != EffectType.OldFilm_FRAME)
                || (requiresPerforation
                && op != EffectType.K88_PERFORATION)
                || (requiresHalation
                && op != EffectType.HALATION)
                || (randomAxisFlips
                && op != EffectType.BLEND_ASSET_SEQUENCE)
                || (usesLightLeakSetting
                && op != EffectType.BLEND_ASSET_SEQUENCE)
                || (useSharedRandom
                && op != EffectType.BLEND_ASSET_SEQUENCE)) {
            throw recipeError(
                    "GPU preview operation flag contract: " + typeName);
        }

        int resolvedBlend;
        // Blending stages default to source-over (2), or 1 for glow. Named modes map to 2..7.
        // Random frames must be source-over. Opacity, already finite through toFiniteFloat, must
        // lie in 0..1. Other stages may not set blend or opacity and get 2.
        if (op == EffectType.BLEND_ASSET
                || op == EffectType.BLEND_ASSET_ADAPTIVE_BRIGHTNESS
                || op == EffectType.BLEND_ASSET_ADAPTIVE_VALUE
                || op == EffectType.BLEND_ASSET_STRETCH
                || op == EffectType.FQStreet_LOWLIGHT_GRAIN
                || op == EffectType.BLEND_ASSET_SEQUENCE
                || op == EffectType.K88_FRAME
                || op == EffectType.K88_PERFORATION
                || op == EffectType.RANDOM_FRAME
                || op == EffectType.TAPE90_RANDOM_GRAIN
                || op == EffectType.GLOW
                || op == EffectType.OldFilm_FRAME
                || op == EffectType.BLEND_ASSET_RANDOM_CENTERED_SCALE
                || op == EffectType.N135_FRAME_CUT
                || op == EffectType.N135_FRAME_HOLE) {
            if (blend == null) {
                resolvedBlend = op == EffectType.GLOW
                        ? 1
                        : 2;
            } else {
                resolvedBlend = switch (blend) {
                    case "source_over" -> 2;
                    case "screen" -> 3;
                    case "multiply" -> 4;
                    case "soft_light" -> 5;
                    case "overlay" -> 6;
                    case "lighten" -> 7;
                    default -> throw recipeError(
                            "unsupported GPU preview blend mode");
                };
            }
            if (op == EffectType.RANDOM_FRAME
                    && resolvedBlend != 2) {
                throw recipeError(
                        "unsupported GPU random-frame blend mode");
            }
            if (opacity < 0f || opacity > 1f) {
                throw recipeError("GPU preview blend opacity");
            }
        } else if (blend != null || opacity != 1f) {
            throw recipeError("unexpected GPU preview blend fields");
        } else {
            resolvedBlend = 2;
        }

        float[] runtimeValues = new float[values.size()];
        for (int i = 0; i < runtimeValues.length; i++) {
            runtimeValues[i] = values.get(i);
        }
        int[] runtimeIntegers = new int[integers.size()];
        for (int i = 0; i < runtimeIntegers.length; i++) {
            runtimeIntegers[i] = integers.get(i);
        }
        // Repacks Hald metadata into the runtime arrays: values become [values[0], default EV,
        // strength, EV nodes…, white-balance nodes…] and integers become [33, EV count, WB count].
        // A dynamic grid with 3 EV and 2 WB nodes needs a six-asset sequence and yields 8 values.
        // A static grid has no nodes and a default EV of 9 when none is given.
        if (op == EffectType.HALD_GRID) {
            boolean dynamic = asset == null;
            if (hald0Default != 33
                    || hald3Strength < 0f || hald3Strength > 1f) {
                throw recipeError("GPU Hald metadata contract");
            }
            if (dynamic) {
                if (hald2Nodes == null || hald2Nodes.size() < 2
                        || hald1Nodes == null || hald1Nodes.size() < 2
                        || assetSequence.size()
                        != hald2Nodes.size() * hald1Nodes.size()
                        || !isStrictlyIncreasing(hald2Nodes)
                        || !isStrictlyIncreasing(hald1Nodes)
                        || !Float.isFinite(hald2Default)) {
                    throw recipeError("GPU dynamic Hald grid contract");
                }
            } else {
                hald2Nodes = new ArrayList<>();
                hald1Nodes = new ArrayList<>();
                if (!Float.isFinite(hald2Default)) {
                    hald2Default = 9f;
                }
            }
            float[] haldValues = new float[3 + hald2Nodes.size()
                    + hald1Nodes.size()];
            haldValues[0] = runtimeValues[0];
            haldValues[1] = hald2Default;
            haldValues[2] = hald3Strength;
            int write = 3;
            for (float value : hald2Nodes) {
                haldValues[write++] = value;
            }
            for (float value : hald1Nodes) {
                haldValues[write++] = value;
            }
            runtimeValues = haldValues;
            runtimeIntegers = new int[] {
                    hald0Default, hald2Nodes.size(), hald1Nodes.size()
            };
        }
        // K88 stages need an asset, no values and opacity in 0..1. The frame needs no integers,
        // multiply (4), a border and no perforation. The perforation needs one integer, 0 or 1,
        // with screen (3) for 0 and multiply (4) for 1.
        if (op == EffectType.K88_FRAME
                || op == EffectType.K88_PERFORATION) {
            if (asset == null || asset.isEmpty()
                    || runtimeValues.length != 0
                    || !Float.isFinite(opacity)
                    || opacity < 0f || opacity > 1f) {
                throw recipeError(
                        "K88 operation field contract");
            }
            if (op == EffectType.K88_FRAME) {
                if (runtimeIntegers.length != 0
                        || resolvedBlend != 4
                        || !requiresBorder
                        || requiresPerforation) {
                    throw recipeError(
                            "K88 frame operation contract");
                }
            } else {
                if (runtimeIntegers.length != 1) {
                    throw recipeError(
                            "K88 perforation operation contract");
                }
                int perforationVariant = runtimeIntegers[0];
                if ((perforationVariant != 0 && perforationVariant != 1)
                        || requiresBorder || !requiresPerforation) {
                    throw recipeError(
                            "K88 perforation operation contract");
                }
                if (resolvedBlend != (perforationVariant == 0 ? 3 : 4)) {
                    throw recipeError(
                            "K88 perforation blend contract");
                }
            }
        }
        if (op == EffectType.OldFilm_FRAME) {
            if (runtimeValues.length != 4
                    || !requiresBorder
                    || opacity != 1f
                    || runtimeValues[0] < 0f
                    || runtimeValues[1] <= 0f
                    || runtimeValues[2] <= 0f
                    || runtimeValues[3] <= 0f) {
                throw recipeError(
                        "OldFilm frame operation field contract");
            }
            // Two layouts are accepted. The bottom frame has integers [0, 60], a direct asset and
            // multiply. The top frame has integers [non-zero, 60, 4], no direct asset, three
            // sequence assets and screen.
            boolean bottom = runtimeIntegers.length == 2
                    && runtimeIntegers[0] == 0
                    && runtimeIntegers[1] == 60;
            boolean top = runtimeIntegers.length == 3
                    && runtimeIntegers[0] != 0
                    && runtimeIntegers[1] == 60
                    && runtimeIntegers[2] == 4;
            if (bottom) {
                if (asset == null || asset.isEmpty()
                        || !assetSequence.isEmpty()
                        || resolvedBlend != 4) {
                    throw recipeError(
                            "OldFilm bottom frame operation contract");
                }
            } else if (!(top && asset == null && assetSequence.size() == 3
                    && resolvedBlend == 3)) {
                throw recipeError(
                        "OldFilm top frame operation contract");
            }
        }
        if (op == EffectType.SCLASSIC_FRAME) {
            // S Classic needs 8 assets, no direct asset, two values (the first at least 1, the
            // second non-negative), and integers [suit 0..3, 1, crop 0 or 1]. It uses source-over
            // at full opacity with the border flag set.
            if (asset != null || assetSequence.size() != 8
                    || runtimeValues.length != 2
                    || runtimeValues[0] < 1f || runtimeValues[1] < 0f
                    || runtimeIntegers.length != 3
                    || runtimeIntegers[0] < 0 || runtimeIntegers[0] > 3
                    || runtimeIntegers[1] != 1
                    || (runtimeIntegers[2] != 0 && runtimeIntegers[2] != 1)
                    || resolvedBlend != 2
                    || opacity != 1f || !requiresBorder) {
                throw recipeError(
                        "S Classic frame operation contract");
            }
        }
        // Runs the final checks that apply only to the FQS stages.
        validateOperation(op, asset, runtimeValues, resolvedBlend, opacity);

        return new RecipeOperation(op, asset,
                assetSequence.toArray(new String[0]), runtimeValues,
                runtimeIntegers, scaleReference, scaleLimit,
                resolvedBlend, opacity, randomCount, grainSequence,
                requiresGrain, requiresBorder, requiresPerforation,
                matchOrientation,
                randomAxisFlips, usesLightLeakSetting,
                cropBeforeScale, useSharedRandom, resolvedGeometry,
                floorCenterCropAfterScale,
                "blue".equals(average));
    }

    /**
     * Returns rather than throws, so call sites write "throw recipeError(...)", including inside
     * switch expressions.
     */
    public static IOException recipeError(String detail) {
        return new IOException("Invalid GPU preview recipe " + detail);
    }

    /**
     * Applies the last contracts for the two FQS stages and returns without checking anything for
     * other stages. Aberration takes no asset and five values: the first non-negative, the third
     * between 1 and 32, the fourth and fifth positive. It must use source-over at full opacity.
     * Lowlight grain needs an asset, one value, lighten (7) and opacity in 0..1.
     */
    public static void validateOperation(
            EffectType op, String asset, float[] values,
            int blendMode, float opacity
    ) throws IOException {
        if (op == EffectType.FQStreet_ABERRATION) {
            boolean valid =
                    asset == null && values.length == 5
                            && !(values[0] < 0.0f)
                            && !(values[2] < 1.0f) && !(values[2] > 32.0f)
                            && Math.round(values[2]) >= 1
                            && !(values[3] <= 0.0f) && !(values[4] <= 0.0f)
                            && blendMode == 2
                            && opacity == 1.0f;
            if (!valid) {
                throw recipeError(
                        "FQStreet aberration operation contract");
            }
            return;
        }
        if (op == EffectType.FQStreet_LOWLIGHT_GRAIN) {
            boolean valid =
                    asset != null && !asset.isEmpty()
                            && values.length == 1
                            && blendMode == 7
                            && Float.isFinite(opacity)
                            && !(opacity < 0.0f) && !(opacity > 1.0f);
            if (!valid) {
                throw recipeError(
                        "FQStreet lowlight-grain operation contract");
            }
        }
    }

    /**
     * Maps catalogue names to stages. Several names share one stage: "dhalf_frame" and
     * "blend_asset_stretch" both give BLEND_ASSET_STRETCH, and readOperation tells them apart by
     * name through geometry 3.
     */
    public static EffectType parseOperationType(String name)
            throws IOException {
        // A missing name falls through to the unsupported-operation error.
        return switch (name == null ? "" : name) {
            case "lut" -> EffectType.LUT;
            case "color_cube" -> EffectType.COLOR_CUBE;
            case "hald_grid" -> EffectType.HALD_GRID;
            case "vignette" -> EffectType.VIGNETTE;
            case "context_vignette" -> EffectType.CONTEXT_VIGNETTE;
            case "exposure" -> EffectType.EXPOSURE;
            case "highlight_shadow" -> EffectType.HIGHLIGHT_SHADOW;
            case "temperature_tint" -> EffectType.TEMPERATURE_TINT;
            case "adaptive_temperature_tint"
                    -> EffectType.ADAPTIVE_TEMPERATURE_TINT;
            case "vibrance" -> EffectType.VIBRANCE;
            case "masked_blur" -> EffectType.MASKED_BLUR;
            case "masked_blur_brightness" -> EffectType.MASKED_BLUR_BRIGHTNESS;
            case "mapped_masked_blur" -> EffectType.MAPPED_MASKED_BLUR;
            case "radial_masked_blur" -> EffectType.RADIAL_MASKED_BLUR;
            case "radial_correction" -> EffectType.RADIAL_CORRECTION;
            case "masked_lut_blend" -> EffectType.MASKED_LUT_BLEND;
            case "blend_asset" -> EffectType.BLEND_ASSET;
            case "blend_asset_adaptive_brightness"
                    -> EffectType.BLEND_ASSET_ADAPTIVE_BRIGHTNESS;
            case "blend_asset_adaptive_value"
                    -> EffectType.BLEND_ASSET_ADAPTIVE_VALUE;
            case "blend_asset_stretch" -> EffectType.BLEND_ASSET_STRETCH;
            case "blend_asset_random_centered_scale"
                    -> EffectType.BLEND_ASSET_RANDOM_CENTERED_SCALE;
            case "dslide_frame" -> EffectType.MSLIDE_FRAME;
            case "s67_frame" -> EffectType.M67_FRAME;
            case "135sr_pattern" -> EffectType.SR135_PATTERN;
            case "cpm35_glow" -> EffectType.C35_GLOW;
            case "cpm35_timestamp" -> EffectType.C35_TIMESTAMP;
            case "puli_portrait" -> EffectType.PORTRAIT_LIGHT;
            case "dhalf_frame" -> EffectType.BLEND_ASSET_STRETCH;
            case "ofm_frame" -> EffectType.OldFilm_FRAME;
            case "instant_frame" -> EffectType.INSTANT_FRAME;
            case "sclassic_frame" -> EffectType.SCLASSIC_FRAME;
            case "kv88_frame" -> EffectType.K88_FRAME;
            case "kv88_perforation" -> EffectType.K88_PERFORATION;
            case "rotate" -> EffectType.ROTATE;
            case "random_exposure" -> EffectType.RANDOM_EXPOSURE;
            case "gaussian_blur" -> EffectType.GAUSSIAN_BLUR;
            case "adaptive_hue_rgb_curve"
                    -> EffectType.ADAPTIVE_HUE_RGB_TONE_CURVE;
            case "sclassic_lowlight_curve"
                    -> EffectType.MONO_CLASSIC_LOWLIGHT_RGB_TONE_CURVE;
            case "adaptive_blue_lowlight_curve"
                    -> EffectType.ADAPTIVE_BLUE_LOWLIGHT_CURVE;
            case "adaptive_blue_lowlight_rgb_tone_curve"
                    -> EffectType.ADAPTIVE_BLUE_LOWLIGHT_RGB_TONE_CURVE;
            case "adaptive_blue_fade"
                    -> EffectType.ADAPTIVE_BLUE_FADE;
            case "135ne_frame_cut" -> EffectType.N135_FRAME_CUT;
            case "135ne_frame_hole" -> EffectType.N135_FRAME_HOLE;
            case "135ne_crop" -> EffectType.N135_CROP;
            case "prism" -> EffectType.PRISM;
            case "fisheye" -> EffectType.FISHEYE;
            case "fisheye_f_frame" -> EffectType.FISHEYE_F_FRAME;
            case "star_lens" -> EffectType.STAR_LENS;
            case "glow" -> EffectType.GLOW;
            case "halation" -> EffectType.HALATION;
            case "centered_scale_mode" -> EffectType.CENTERED_SCALE_MODE;
            case "spin_blur" -> EffectType.SPIN_BLUR;
            case "aberration" -> EffectType.ABERRATION;
            case "fqs_aberration" -> EffectType.FQStreet_ABERRATION;
            case "fqs_lowlight_grain"
                    -> EffectType.FQStreet_LOWLIGHT_GRAIN;
            case "random_frame" -> EffectType.RANDOM_FRAME;
            case "sprite_dust" -> EffectType.SPRITE_DUST;
            case "blend_asset_sequence" -> EffectType.BLEND_ASSET_SEQUENCE;
            case "vhs_border" -> EffectType.TAPE90_BORDER;
            case "vhs_timestamp" -> EffectType.TAPE90_TIMESTAMP;
            case "vhs_rgb_shift" -> EffectType.TAPE90_RGB_SHIFT;
            case "unsharp_mask" -> EffectType.UNSHARP_MASK;
            case "vhs_random_grain" -> EffectType.TAPE90_RANDOM_GRAIN;
            case "dcr_frame_blend" -> EffectType.DVRetro_FRAME_BLEND;
            case "dcr_timestamp" -> EffectType.DVRetro_TIMESTAMP;
            case "jitter" -> EffectType.JITTER;
            default -> throw recipeError(
                    "unsupported GPU preview operation: " + name);
        };
    }

    /**
     * Needs a non-empty list of finite values, each strictly greater than the one before. For
     * example, [-2, 0, 3] is true, while [0, 0] and [] are false.
     */
    public static boolean isStrictlyIncreasing(ArrayList<Float> values) {
        if (values.isEmpty() || !Float.isFinite(values.get(0))) {
            return false;
        }
        float previous = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            float value = values.get(i);
            if (!Float.isFinite(value) || value <= previous) {
                return false;
            }
            previous = value;
        }
        return true;
    }

    /**
     * Standard 32-bit FNV offset basis and prime, used by fnvHash.
     */
    private static final int FNV_OFFSET_BASIS = 0x811C9DC5;
    private static final int FNV_PRIME = 0x01000193;

    /**
     * 32-bit FNV-1a over the string's UTF-16 chars; int multiplication wraps modulo 2^32. The
     * empty string returns the offset basis unchanged. A result of zero is replaced by a fixed
     * non-zero constant, so callers never get 0. Callers mask the result with 0xffff_ffffL to use
     * it as unsigned.
     */
    public static int fnvHash(String value) {
        int hash = FNV_OFFSET_BASIS;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= FNV_PRIME;
        }
        return hash == 0 ? 0x9E3779B9 : hash;
    }

}
