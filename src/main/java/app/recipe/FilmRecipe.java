/*
 * Holds recipe data in seven untyped fields whose meaning depends on the constructor used: a
 * parsed handshake body, a layered preview recipe, a Reference external-stage expectation, a
 * double-exposure request, or a set of big-integer values. The preview builders and buildReport
 * work on the layered form, reading layers and textures as lists. Each builder either returns this
 * recipe or makes a new layer list and passes it through the seven-argument constructor. Three of
 * the four keep the catalog and texture source, so the constructor's catalog checks run again.
 * sameFields compares double-exposure descriptors only, and parseClientHello produces the
 * handshake form.
 */
package app.recipe;

import Messages.ShapeFactory;

import app.input.BitmapRecord;
import app.input.CallbackDispatcher;


import app.protocol.AlertException;
import app.protocol.ExtensionReader;
import app.protocol.ByteReader;
import app.protocol.ExtensionNames;
import protocol.DecodeContext;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import app.camera.AssetOpener;
import app.camera.CameraProfiles;
import app.camera.ConstantLookups;
import app.camera.CropGeometry;
import app.camera.FilmFilterSettings;
import app.camera.Fingerprints;
import app.camera.GpuTexture;
import app.camera.ItemOwner;
import app.camera.LensAccessory;
import app.camera.PixelParityIssue;
import app.camera.RecipeSpec;
import app.camera.EffectType;

import app.camera.core.WorkflowHolder;
import app.camera.state.CaptureProfile;


/**
 * Recipe descriptor and preview recipe builders. The fields hold different value types depending on
 * the constructor that created the instance.
 */
public final class FilmRecipe {

    /**
     * Typed as Object because each constructor stores different kinds here: Strings and lists for
     * layered recipes, byte arrays and a Hashtable for a parsed handshake, BitmapRecords and crop
     * data for the Reference form, Strings for double-exposure, BigIntegers for the pair form.
     * Methods cast them back, so calling one on an instance from another constructor can fail with
     * ClassCastException.
     */
    public final Object camera;
    public final Object layers;
    public final Object textures;
    /**
     * Holds -1 for a parsed handshake, 2 for the Reference form, the lens intensity for
     * double-exposure and the amount for the pair form. For layered recipes it is the given value
     * with 0 mapped to 1.
     */
    public final int version;
    public final Object accessory;
    public final Object typedCatalog;
    public final Object textureSource;

    /**
     * Stores the parsed handshake parts as given; the arrays and table are kept by reference, so
     * later changes to them show through.
     */
    public FilmRecipe(DecodeContext context, byte[] fixedBytes, byte[] prefixedBytes, byte[] extraBytes, int[] codes,
            Hashtable extensions, int marker) {
        this.camera = context;
        this.layers = fixedBytes;
        this.textures = prefixedBytes;
        this.accessory = extraBytes;
        this.typedCatalog = codes;
        this.textureSource = extensions;
        this.version = marker;
    }

    /**
     * Layered recipe with default version 1 and no accessory, catalog or texture source, so none
     * of the catalog checks apply.
     */
    public FilmRecipe(String camera, List layers, List textures) {
        this(camera, layers, textures, null, 1, null, null);
    }

    public FilmRecipe(
            String camera,
            List layers,
            List textures,
            AssetOpener accessory,
            int version,
            CameraProfiles graph,
            CallbackDispatcher textureSource) {
        this.camera = camera;
        // unmodifiableList gives a read-only view of the caller's list, so layers cannot be
        // changed through this recipe, but changes to the original list still show; a null list
        // throws NullPointerException here.
        this.layers = Collections.unmodifiableList(layers);
        this.textures = Collections.unmodifiableList(textures);
        this.accessory = accessory;
        // 0 falls back to 1; e.g. version 0 gives 1, version 3 stays 3, and negative values pass
        // unchanged.
        this.version = version != 0 ? version : 1;
        // When a catalog is given it must already hold a profile under this camera name, or
        // construction fails before the instance escapes.
        if (graph != null && !graph.profiles.containsKey(camera)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings(
                    "Typed Reference graph does not contain recipe: ",
                    camera));
        }
        this.typedCatalog = graph;
        // A texture source is accepted only together with a catalog; a null catalog with a
        // non-null source throws.
        if (graph == null && textureSource != null) {
            throw new IllegalArgumentException(
                    "Typed Reference texture source requires a typed catalog");
        }
        this.textureSource = textureSource;
    }

    /** Constructs the Reference external-stage recipe descriptor. */
    public FilmRecipe(
            CaptureProfile baseRecipeId,
            BitmapRecord expectedAfterFiveRuntimeSteps,
            BitmapRecord expectedFinal,
            String cropParameterFingerprint,
            CropGeometry cropGeometry) throws IOException {
        // The mid-run expectation is required up front; the final expectation is not checked for
        // null here and goes to validateImages along with it.
        if (expectedAfterFiveRuntimeSteps == null) throw new IOException("Reference external-stage expectation is incomplete");
        this.version = 2;
        this.camera = baseRecipeId;
        this.layers = expectedAfterFiveRuntimeSteps;
        this.textures = expectedFinal;
        // The result of requireFingerprint is stored, not the raw argument.
        this.accessory = Fingerprints.requireFingerprint(cropParameterFingerprint, "crop parameter fingerprint");
        if (cropGeometry == null) throw new IOException("Reference crop geometry is missing");
        // Geometry is checked against both expectations before it and its key are stored, so a
        // failing check leaves no instance.
        cropGeometry.validateImages(expectedAfterFiveRuntimeSteps, expectedFinal);
        this.typedCatalog = cropGeometry;
        this.textureSource = cropGeometry.geometryKey;
    }

    /** Describes a double-exposure request bound to a camera, recipe and aspect. */
    public FilmRecipe(String camera, String accessory, String variant, WorkflowHolder graph, FilmFilterSettings textureSource) {
        // Each part is checked before it is stored, so the first blank one names itself in the
        // error: camera, then recipe, then aspect, then the lens kind.
        requireNonBlank(camera, "camera");
        this.camera = camera;
        requireNonBlank(accessory, "recipe");
        this.layers = accessory;
        requireNonBlank(variant, "aspect");
        this.textures = variant;
        if (graph == null) throw new IllegalArgumentException("Double-exposure accessory is unavailable");
        // graph.editor must be a LensAccessory, or the cast throws ClassCastException.
        final LensAccessory lens = (LensAccessory) graph.editor;
        String kind = lens.kind;
        requireNonBlank(kind, "accessory");
        this.accessory = kind;
        String lensVariant = lens.variant;
        // A null lens variant becomes the empty string, so sameFields can compare it with
        // String.equals.
        this.typedCatalog = lensVariant == null ? "" : lensVariant;
        this.version = lens.intensity;
        if (textureSource == null) throw new IllegalArgumentException("Double-exposure recipe options are missing");
        // The options bundle is converted and copied, then two runtime keys are removed from the
        // result, so sameFields compares two requests without those runtime values.
        this.textureSource = textureSource.toBundle().copy();
        ((I1.t_2) this.textureSource).remove("captureRuntimeValues");
        ((I1.t_2) this.textureSource).remove("referenceDateRuntime");
    }

    /**
     * Both pairs are checked before any field is set, so a short array or one holding null throws
     * IllegalArgumentException; exposureTime, flags and amount then go to typedCatalog,
     * textureSource and version.
     */
    public FilmRecipe(BigInteger[] camera, BigInteger[] textures, BigInteger exposureTime, BigInteger flags, int amount) {
        checkPair(camera, "v1");
        checkPair(textures, "v2");

        this.camera = camera[0];
        this.layers = camera[1];
        this.textures = textures[0];
        this.accessory = textures[1];
        this.typedCatalog = exposureTime;
        this.textureSource = flags;
        this.version = amount;
    }

    /**
     * Accepts only a length-2 array with no null entries; e.g. {a} or {a, null} throw
     * IllegalArgumentException naming the parameter, and a null array throws NullPointerException
     * at value.length.
     */
    public static void checkPair(BigInteger[] value, String name) {
        if (value.length != 2 || value[0] == null || value[1] == null) {
            throw new IllegalArgumentException(ShapeFactory.concat(
                    "'",
                    name,
                    "' must consist of exactly 2 (non-null) values"));
        }
    }

    /**
     * The double is narrowed before the check, so values that overflow float also fail: 1e39
     * becomes Infinity and throws, as do NaN and the infinities, while 1e-50 narrows to 0 and
     * passes.
     */
    public static float toFiniteFloat(double value, String name) throws IOException {
        float narrowed = (float) value;
        if (!Float.isFinite(narrowed)) {
            throw new IOException("Non-finite Reference ".concat(name));
        }
        return narrowed;
    }

    /** Reads a ClientHello body, rejecting malformed lengths and repeated extensions. */
    public static FilmRecipe parseClientHello(ByteArrayInputStream input) throws IOException {
        // ByteArrayInputStream returns -1 at its end and keeps returning -1, so checking only the
        // second byte also catches an empty or one-byte stream.
        int first = input.read();
        int second = input.read();
        if (second < 0) {
            throw new EOFException();
        }
        DecodeContext context = DecodeContext.of(first, second);
        // Thirty-two fixed bytes follow, then a length-prefixed field read with 32 as its bound.
        byte[] fixedBytes = ByteReader.readBytes(32, input);
        byte[] prefixedBytes = ByteReader.readBoundedBytes(32, input);
        int codesLength = ByteReader.readUnsignedShort(input);
        // The code list length must be even, at least 2 and within the bytes still available; e.g.
        // 6 gives three codes, while 0, 5 or a length past the input raise alert 50 before any
        // code is read.
        if (codesLength < 2 || (codesLength & 1) != 0 || input.available() < codesLength) {
            throw new AlertException((short) 50, null, null);
        }
        int count = codesLength / 2;
        int[] codes = new int[count];
        for (int index = 0; index < count; index++) {
            codes[index] = ByteReader.readUnsignedShort(input);
        }
        // The unsigned byte list read next must contain the value 0, or alert 40 is raised.
        if (!org.bouncycastle.util.Arrays.contains(ByteReader.readUnsignedBytes(input), (short) 0)) {
            throw new AlertException((short) 40, null, null);
        }
        Hashtable extensions;
        // The extension block is optional: with no bytes left, extensions stay null, while a
        // present but empty block gives an empty table, so the two cases stay distinguishable.
        if (input.available() > 0) {
            byte[] extensionData = ByteReader.readBytes(ByteReader.readUnsignedShort(input), input);
            // requireEnd runs right after the block is read, so it applies to any bytes left
            // behind it.
            ExtensionReader.requireEnd(input);
            extensions = new Hashtable<>();
            if (extensionData.length > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(extensionData);
                // Each extension is a two-byte type and a two-byte-length body, stored by type;
                // put returns the earlier body for a repeated type, which raises alert 47, and
                // bodies are never null, so even empty ones are caught.
                int sawPreSharedKey = 0;
                int type;
                do {
                    type = ByteReader.readUnsignedShort(stream);
                    byte[] body = ByteReader.readBytes(ByteReader.readUnsignedShort(stream), stream);
                    if (extensions.put(type, body) != null) {
                        throw new AlertException((short) 47, "Repeated extension: " + ExtensionNames.describe(type), null);
                    }
                    // 41 is the pre_shared_key extension type
                    sawPreSharedKey |= 41 == type ? 1 : 0;
                } while (stream.available() > 0);
                // After the loop, type holds the last extension read, so a pre_shared_key anywhere
                // but last is rejected; e.g. types 0, 41, 43 fail, while 0, 43, 41 pass.
                if (sawPreSharedKey != 0 && 41 != type) {
                    throw new AlertException((short) 47, "'pre_shared_key' MUST be last in ClientHello", null);
                }
            }
        } else {
            extensions = null;
        }
        // No extra bytes are kept, and version -1 marks the handshake form.
        return new FilmRecipe(context, fixedBytes, prefixedBytes, null, codes, extensions, -1);
    }

    public static void checkMultipass(String camera, boolean boolIsReference) throws IOException {
        // Throws with the camera name appended when the flag is false; true returns silently.
        if (!boolIsReference) throw new IOException("Invalid Reference multipass ".concat(camera));
    }

    /** Rejects a missing or blank double-exposure part. */
    public static void requireNonBlank(String value, String name) {
        // trim makes whitespace-only values count as missing, so a value of two spaces is rejected
        // like null.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(ShapeFactory.concat("Double-exposure ", name, " is missing"));
        }
    }

    /** Builds a report of the layers whose rendering is not proven for this camera. */
    public RecipeSpec buildReport() {
        // Needs camera to be a String and layers a list of ItemOwner, as in the layered form; a
        // null camera matches no family, since the literals call equals and every prefix check
        // tests for null first.
        String cameraRtti = (String) camera;
        boolean boolIsInstant = "instc".equals(cameraRtti) || "instsq".equals(cameraRtti) || "instcsq".equals(cameraRtti);
        boolean boolIsGrf = cameraRtti != null && cameraRtti.startsWith("grf_");
        boolean boolIsCollage = "collage".equals(cameraRtti);
        boolean boolIsIr = "ir01".equals(cameraRtti) || "ir02".equals(cameraRtti);
        boolean boolIsCcdrFx3 = "ccdr_fx3".equals(cameraRtti);
        boolean boolIsCcdr = boolIsCcdrFx3 || "ccdr_fx3_2".equals(cameraRtti) || "ccdr_fx3_3".equals(cameraRtti);
        boolean boolIsDexp = cameraRtti != null && cameraRtti.startsWith("dexp_");
        boolean boolIsVfuns = "vfuns".equals(cameraRtti);
        boolean boolIsVclassic = "vclassic".equals(cameraRtti);
        boolean boolIsFxn = "fxn".equals(cameraRtti);
        boolean boolIsFnc = "fnc".equals(cameraRtti);
        boolean boolIsDclassic = "dclassic".equals(cameraRtti);
        boolean boolIsCt2f = "ct2f".equals(cameraRtti);
        boolean boolIsClassicu = "classicu".equals(cameraRtti);
        boolean boolIsOfm = cameraRtti != null && cameraRtti.startsWith("ofm_");
        // kv80 membership is an exact-name match done by isKv80Family.
        boolean boolIsKv80 = isKv80Family(cameraRtti);
        boolean boolIsKv88 = "kv88".equals(cameraRtti);
        boolean boolIsFqs = "fqs".equals(cameraRtti);
        boolean boolIsNt16 = "nt16_fnt16".equals(cameraRtti) || "nt16_100acr".equals(cameraRtti);
        boolean boolIsSclassic = cameraRtti != null && cameraRtti.startsWith("sclassic_");
        boolean boolIsPaf = "paf_ec100".equals(cameraRtti) || "paf_eb3000".equals(cameraRtti)
                || "pola_ec100".equals(cameraRtti) || "pola_eb3000".equals(cameraRtti);
        boolean boolIsDfuns = "dfuns".equals(cameraRtti);
        boolean boolIsDqs = "dqs".equals(cameraRtti);
        boolean boolIsGlow = "glow".equals(cameraRtti);
        boolean boolIsDhalf = cameraRtti != null && cameraRtti.startsWith("dhalf_");
        boolean boolIs135sr = "135sr".equals(cameraRtti);
        boolean boolIs135ne = "135ne".equals(cameraRtti);
        boolean boolIsDslide = "dslide".equals(cameraRtti);
        boolean boolIsS67 = "s67".equals(cameraRtti) || (cameraRtti != null && cameraRtti.startsWith("s67_"));
        boolean boolIsHoga = "hoga".equals(cameraRtti);
        boolean boolIsCpm35 = "cpm35".equals(cameraRtti);
        boolean boolIsPuli = "puli".equals(cameraRtti);
        boolean boolIsMm = cameraRtti != null && cameraRtti.startsWith("mm_");
        ArrayList<PixelParityIssue> issues = new ArrayList<>();
        for (int index = 0; index < ((List) layers).size(); index++) {
            ItemOwner node = (ItemOwner) ((List) layers).get(index);
            // Stages are classified by ordinal; the first 19 are always supported.
            int ordinal = node.stage.ordinal();
            EffectType stage = node.stage;
            String reason;
            if (ordinal <= 18) {
                reason = null;
            } else {
                String stateful = "stateful_or_random_node";
                String unsupported = "unsupported_recipe_or_node";
                boolean runtime = node.runtimeInjected;
                // sharedFamily covers a runtime-injected layer on any camera, a fixed set of
                // families for any stage, and kv88, ofm and kv80 only for BLEND_ASSET layers.
                boolean sharedFamily = runtime || boolIsMm || boolIsDclassic || boolIsCt2f || boolIsClassicu
                        || boolIsPaf || boolIsGrf || boolIsDexp || boolIsNt16 || boolIsSclassic || boolIsDfuns
                        || boolIsDqs || boolIs135sr || boolIsDslide || boolIsS67 || boolIsHoga || boolIsCpm35
                        || (boolIsKv88 && stage == EffectType.BLEND_ASSET)
                        || (boolIsOfm && stage == EffectType.BLEND_ASSET)
                        || (boolIsKv80 && stage == EffectType.BLEND_ASSET);
                boolean mmOrKv88Halation = boolIsMm || (boolIsKv88 && stage == EffectType.HALATION);
                // A null reason means the layer is supported. Ordinals 19 to 28, 75 and anything
                // above 91 fall to default and are unsupported; e.g. on "hoga", ordinal 37 gives
                // null and ordinal 47 gives unsupported_recipe_or_node, and ordinal 56 gives
                // stateful_or_random_node on any camera outside the kv80 family and kv88.
                reason = switch (ordinal) {
                    case 29, 31, 32, 33, 35, 44 -> null;
                    case 30, 64, 66, 67, 68 -> boolIs135ne ? null : unsupported;
                    case 34, 42, 43, 78 -> sharedFamily ? null : unsupported;
                    case 36 -> boolIsKv80 || boolIsOfm || boolIsPaf ? null : unsupported;
                    case 37 -> boolIsKv88 || boolIsHoga ? null : unsupported;
                    case 38 -> boolIsFxn || boolIsFnc ? null : unsupported;
                    case 39, 74, 87 -> mmOrKv88Halation ? null : unsupported;
                    case 40, 41, 46 -> boolIsHoga || (boolIs135sr && stage == EffectType.RADIAL_CORRECTION)
                            ? null : unsupported;
                    case 45 -> boolIsInstant || boolIsCollage || boolIsIr || boolIsCcdr || boolIsFqs || boolIs135ne
                            || boolIsDhalf || boolIs135sr || boolIsDslide || boolIsS67 ? null : unsupported;
                    case 47 -> boolIsDslide ? null : unsupported;
                    case 48 -> boolIsS67 ? null : unsupported;
                    case 49 -> boolIs135sr ? null : unsupported;
                    case 50, 51 -> boolIsCpm35 ? null : unsupported;
                    case 52 -> boolIsPuli ? null : unsupported;
                    case 53 -> boolIsOfm ? null : stateful;
                    case 54 -> boolIsInstant ? null : unsupported;
                    case 55, 62 -> boolIsSclassic ? null : unsupported;
                    case 56, 57 -> boolIsKv80 || boolIsKv88 ? null : stateful;
                    case 58 -> boolIsPaf ? null : unsupported;
                    case 59 -> boolIsVfuns ? null : stateful;
                    case 60 -> boolIsVfuns || boolIsVclassic || boolIs135ne || boolIsDexp || boolIsNt16
                            || boolIsSclassic || boolIsDfuns || boolIsDqs || boolIsDhalf || boolIsDslide
                            || boolIsInstant ? null : unsupported;
                    case 61 -> boolIsNt16 ? null : unsupported;
                    case 63 -> boolIsDfuns ? null : unsupported;
                    case 65 -> boolIsDqs ? null : unsupported;
                    case 69 -> boolIsVfuns || boolIsGlow || boolIsDfuns || boolIsHoga || runtime ? null : unsupported;
                    case 70, 71, 72 -> runtime ? null : unsupported;
                    case 73 -> boolIsCcdrFx3 || boolIsGlow ? null : unsupported;
                    case 76 -> boolIsVclassic ? null : unsupported;
                    case 77 -> boolIsIr || boolIsCcdr || boolIsClassicu || boolIsGrf || boolIsDexp || boolIs135sr
                            || boolIsS67 ? null : unsupported;
                    case 79, 80 -> boolIsFqs ? null : unsupported;
                    case 81 -> boolIsGrf ? null : stateful;
                    case 82 -> boolIsInstant || boolIsDclassic || boolIsCt2f || boolIsClassicu || boolIsVclassic
                            || boolIs135ne || boolIsGrf || boolIsSclassic || boolIsDslide || boolIsS67 || boolIsHoga
                            ? null : stateful;
                    case 83 -> boolIsDclassic || boolIsCt2f || boolIsVclassic || boolIsInstant || boolIsDexp
                            || boolIsNt16 ? null : stateful;
                    case 84, 85, 86, 88, 89, 90, 91 -> stateful;
                    default -> unsupported;
                };
            }
            if (reason == null) {
                continue;
            }
            // The validation tag depends only on the ordinal, not the camera, so a non-kv88 camera
            // failing ordinal 56 still gets the kv88 frame tag; unlisted ordinals get
            // pixel_parity_unproven.
            String requiredValidation = switch (stage.ordinal()) {
                case 34, 61 -> "average_rgb_temperature_matrix_parity_unproven";
                case 42 -> "asset_geometry_overlay_alpha_parity_unproven";
                case 43, 44 -> "average_rgb_hsv_lighten_parity_unproven";
                case 53 -> "ofm_frame_rng_geometry_pixel_parity_unproven";
                case 55 -> "sclassic_frame_rng_geometry_pixel_parity_unproven";
                case 56 -> "kv88_frame_rng_geometry_pixel_parity_unproven";
                case 57 -> "kv88_perforation_rng_geometry_pixel_parity_unproven";
                case 59, 81, 88, 89, 90, 91 -> "stateful_random_sequence_parity_unproven";
                case 60 -> "scaled_gaussian_edge_sampling_pixel_parity_unproven";
                case 71 -> "fisheye_f_recovered_frame_chain_required";
                case 78 -> "radial_kernel_pixel_parity_unproven";
                case 79 -> "fqs_reference_scaled_aberration_pixel_parity_unproven";
                case 80 -> "fqs_lowlight_curve_orientation_blend_parity_unproven";
                case 82 -> "cross_capture_dust_rng_state_unproven";
                case 83 -> "light_leak_rng_orientation_parity_unproven";
                default -> "pixel_parity_unproven";
            };
            // index is the layer's position in the list, so each issue can be traced back to its
            // layer.
            issues.add(new PixelParityIssue(index, stage, reason, requiredValidation));
        }
        // Only failing layers are reported; a recipe whose layers all pass gives an empty issue
        // list.
        return new RecipeSpec(cameraRtti, issues);
    }

    /** Field-wise equality for double-exposure descriptors. */
    public boolean sameFields(FilmRecipe other) {
        // Every field is cast to String and compared with equals on this side, which fits
        // instances from the double-exposure constructor, where they are all non-null Strings;
        // version compares the lens intensity, and the options bundle is compared after its
        // runtime keys were removed.
        return ((String) this.camera).equals((String) other.camera)
                && ((String) this.layers).equals((String) other.layers)
                && ((String) this.textures).equals((String) other.textures)
                && ((String) this.accessory).equals((String) other.accessory)
                && ((String) this.typedCatalog).equals((String) other.typedCatalog)
                && this.version == other.version
                && ((I1.t_2) this.textureSource).equals((I1.t_2) other.textureSource);
    }

    /** Whether the recipe belongs to the kv80 family. */
    public static boolean isKv80Family(String recipeName) {
        // Exact matches only: "kv80_19p" passes, while "kv80_other" or null return false.
        return "kv80".equals(recipeName)
                || "kv80_19p".equals(recipeName)
                || "kv80_19p2".equals(recipeName)
                || "kv80_19m".equals(recipeName)
                || "kv80_22m".equals(recipeName)
                || "kv80_07ff".equals(recipeName)
                || "kv80_kg200".equals(recipeName)
                ;
    }

    /** An empty recipe that leaves the preview unchanged. */
    public static FilmRecipe passthrough() {
        // Uses the three-argument constructor, so version is 1 and no catalog is involved; both
        // lists are the same immutable empty list.
        List<ItemOwner> none = Collections.emptyList();
        return new FilmRecipe(
                "mm.preview.passthrough",
                none,
                none);
    }

    /** Applies the color-card intensity to runtime LUT layers; only point 5 is affected. */
    public FilmRecipe withColorCardIntensity(int point, float intensity) {
        // Any point other than 5 returns this recipe untouched, without checking intensity.
        if (point != 5) return this;
        // NaN, negatives and values above 1 throw; 0 and 1 are allowed.
        if (!Float.isFinite(intensity) || intensity < 0f || intensity > 1f) {
            throw new IllegalArgumentException("Color card intensity must be within 0...1");
        }
        ArrayList<ItemOwner> out = new ArrayList<>(((List) layers).size());
        for (Object item : (List) layers) {
            ItemOwner state = (ItemOwner) item;
            // Only runtime-injected LUT layers change: at intensity 0 they are dropped, and above
            // 0 they are rebuilt with the first float replaced, e.g. params {1, 0.2} at 0.5 become
            // {0.5, 0.2}, and empty params become {0.5}.
            if (state.runtimeInjected && state.stage == EffectType.LUT) {
                if (intensity > 0f) {
                    // clone leaves the original layer's array unchanged, since the new layer gets
                    // its own.
                    float[] values = state.floatParams.length == 0 ? new float[1] : state.floatParams.clone();
                    values[0] = intensity;
                    out.add(new ItemOwner(state.stage, values, state.intParams, state.textureIndex,
                            state.auxIntParams, state.referenceSize, state.scale, state.blendMode, state.opacity,
                            state.mirrored, state.flipped, state.inverted, state.clamped, state.premultiplied,
                            state.linear, state.tiled, state.randomized, state.animated, state.masked,
                            state.rotation, state.stringParams, state.runtimeInjected, state.seed,
                            state.previewOnly, state.exportOnly));
                }
            } else {
                // Other layers are reused as they are.
                out.add(state);
            }
        }
        // The rebuilt recipe keeps camera, textures, accessory, version, catalog and source, so
        // the constructor repeats its catalog checks.
        return new FilmRecipe((String) camera, out, (List) textures, (AssetOpener) accessory, version,
                (CameraProfiles) typedCatalog, (CallbackDispatcher) textureSource);
    }

    /** Prepends a highlight-diffusion layer whose radius and alpha grow with the strength. */
    public FilmRecipe withHighlightDiffusion(float strength) {
        // The negated comparison also catches NaN, so NaN, zero, negatives and values up to 1e-6
        // all return this recipe unchanged.
        if (!(strength > 1e-6f)) return this;
        // After that only +Infinity and values above 1 remain to reject.
        if (!Float.isFinite(strength) || strength > 1f) {
            throw new IllegalArgumentException("Highlight diffusion strength must be within 0...1");
        }
        // Radius runs from 6 to 20 and alpha up to 0.82; e.g. strength 0.5 gives radius 13 and
        // alpha 0.41 in all three alpha slots.
        float alpha = strength * .82f;
        ItemOwner diffusion = new ItemOwner(EffectType.HIGHLIGHT_DIFFUSION,
                new float[]{6f + 14f * strength, alpha, alpha, alpha}, new int[0], -1,
                new int[0], 2048f, 3, false);
        ArrayList<ItemOwner> out = new ArrayList<>(((List) layers).size() + 1);
        // Prepending makes the diffusion layer come before every existing layer.
        out.add(diffusion);
        out.addAll((List) layers);
        return new FilmRecipe((String) camera, out, (List) textures, (AssetOpener) accessory, version,
                (CameraProfiles) typedCatalog, (CallbackDispatcher) textureSource);
    }

    public FilmRecipe withoutStreetLight(boolean disabled) {
        // Only an fqs recipe with the flag set is changed; otherwise this recipe is returned.
        if (!disabled || !"fqs".equals((String) camera)) return this;
        ArrayList<ItemOwner> out = new ArrayList<>(((List) layers).size());
        for (Object item : (List) layers) {
            ItemOwner state = (ItemOwner) item;
            // A layer is dropped only when it is a LUT whose in-range texture is named
            // FQStreet_Light.png; layers with a negative or out-of-range index are kept.
            if (state.stage != EffectType.LUT || state.textureIndex < 0
                    || state.textureIndex >= ((List) textures).size()
                    || !"FQStreet_Light.png".equals(((GpuTexture) ((List) textures).get(state.textureIndex)).name)) {
                out.add(state);
            }
        }
        // The texture list is kept whole, so the texture indices of the remaining layers stay
        // valid.
        return new FilmRecipe((String) camera, out, (List) textures, (AssetOpener) accessory, version,
                (CameraProfiles) typedCatalog, (CallbackDispatcher) textureSource);
    }

    /** Builds a preview recipe that blends two extra textures ahead of the existing layers. */
    public FilmRecipe withDoubleExposure(GpuTexture processed, GpuTexture raw, int mode) {
        // mode 0 throws; 2 picks blend 7, 3 picks 6, and any other value, such as 1 or -1, picks
        // 3.
        if (mode == 0) throw new IllegalArgumentException("Double-exposure preview textures are required");
        ArrayList<Object> out = new ArrayList<>((List) textures);
        // New textures are appended after the existing ones, so old layer indices stay valid; e.g.
        // with 4 textures, processed lands at 4 and raw at 5.
        int base = out.size();
        out.add(processed);
        out.add(raw);
        int blend = mode == 2 ? 7 : mode == 3 ? 6 : 3;
        // The blend layer reads the processed texture and a full-strength LUT layer reads the raw
        // one; both go before the existing layers.
        ItemOwner material = new ItemOwner(EffectType.BLEND_ASSET, new float[0], new int[0], base,
                new int[0], Float.NaN, blend, true);
        ItemOwner paste = new ItemOwner(EffectType.LUT, new float[]{1f}, base + 1);
        ArrayList<ItemOwner> nodes = new ArrayList<>(((List) layers).size() + 2);
        nodes.add(material);
        nodes.add(paste);
        nodes.addAll((List) layers);
        // The camera name gets a suffix, so the report no longer matches any family. The suffixed
        // name is not in a typed catalog, so the catalog and texture source are not carried over.
        return new FilmRecipe((String) camera + ".double_exposure_preview", nodes, out,
                (AssetOpener) accessory, version, null,
                null);
    }
}
