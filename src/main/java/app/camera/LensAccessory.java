package app.camera;

import app.camera.core.WorkflowHolder;
import com.mm.camera.filtercore.MMFilterCore;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable lens accessory selection: kind, variant and intensity.
 *
 * <p>Kinds map to the integer values passed to MMFilterCore. Intensity is used
 * only by the flash_color accessory.
 */
public final class LensAccessory {
    // Key of the empty accessory.
    static final String NONE = "none";

    public final String kind;
    // Null when the kind has no variants.
    public final String variant;
    // Clamped to 0-100.
    public final int intensity;

    public LensAccessory(String kind, String variant, int intensity) {
        // An unknown or null kind is stored as none, so kindId() always finds a listed kind.
        this.kind = isKnownKind(kind) ? kind : NONE;
        List<FilterItem> options = variantsOf(this.kind);
        // Unknown kinds fall back to none; unknown variants to the first one.
        boolean listed = false;
        if (variant != null) {
            for (FilterItem item : options) {
                if (variant.equals(item.id)) {
                    listed = true;
                    break;
                }
            }
        }
        // Kinds without variants always get a null variant, whatever was passed in. An unlisted
        // variant becomes the first one in the list.
        if (options.isEmpty()) this.variant = null;
        else if (listed)
            this.variant = variant;
        else this.variant = options.get(0).id;
        // For example, 150 -> 100 and -5 -> 0.
        this.intensity = Math.max(0, Math.min(100, intensity));
    }

    /** @return a receipt that accepts the given accessory unchanged. */
    public static WorkflowHolder receiptFor(LensAccessory accessory) {
        // The receipt has no reason because the accessory is accepted exactly as it is.
        return new WorkflowHolder(accessory.kind, accessory.variant, accessory, null);
    }

    /** @return the empty accessory at full intensity. */
    public static LensAccessory none() {
        return new LensAccessory(NONE, null, 100);
    }

    /**
     * The insertion order is kept. fisheye_w and nd have no entry in VARIANTS, so they have no
     * variants.
     */
    public static final Map<String, Integer> KIND_IDS;
    static {
        Map<String, Integer> ids = new LinkedHashMap<>();
        ids.put(NONE, 0); ids.put("fisheye_w", 1); ids.put("fisheye_f", 2);
        ids.put("star", 3); ids.put("prism", 4); ids.put("flash_color", 5);
        ids.put("nd", 6);
        KIND_IDS = Collections.unmodifiableMap(ids);
    }

    public static final Map<String, List<FilterItem>> VARIANTS;
    static {
        Map<String, List<FilterItem>> variants = new LinkedHashMap<>();
        variants.put("fisheye_f", Collections.unmodifiableList(Arrays.asList(
                new FilterItem("0", 2131690570,
                        "UIAssets/Lenses/Fisheye/mode_fisheyef1.png"),
                new FilterItem("1", 2131690571,
                        "UIAssets/Lenses/Fisheye/mode_fisheyef2.png"))));
        int[] starLabels = { 2131690583, 2131690584, 2131690585, 2131690586,
                2131690587, 2131690588, 2131690589 };
        // Star asset files are numbered in a different order than the variants.
        int[] starOrdinals = { 1, 2, 4, 3, 5, 6, 7 };
        List<FilterItem> stars = new ArrayList<>();
        // Variant ids run 0-6 in order, while file numbers follow starOrdinals. For example,
        // variant "2" uses item_star_4.png.
        for (int i = 0; i < starLabels.length; i++) {
            stars.add(new FilterItem(Integer.toString(i),
                    starLabels[i], "UIAssets/Lenses/Variants/Star/item_star_"
                    + starOrdinals[i] + ".png"));
        }
        variants.put("star", Collections.unmodifiableList(stars));
        int[] prismLabels = { 2131690578, 2131690579, 2131690580, 2131690581, 2131690582 };
        // Prism variants "0"-"4" use files item_prism_1.png through item_prism_5.png.
        variants.put("prism", buildVariants(prismLabels.length, prismLabels,
                "UIAssets/Lenses/Variants/Prism/item_prism_"));
        int[] flashLabels = { 2131690575, 2131690577, 2131690573, 2131690572,
                2131690574, 2131690576 };
        variants.put("flash_color", buildVariants(flashLabels.length, flashLabels,
                "UIAssets/Lenses/Variants/FlashColor/item_flashc_"));
        VARIANTS = Collections.unmodifiableMap(variants);
    }

    /**
     * Build an immutable variant list from a one-based PNG sequence. Variant ids
     * are zero-based.
     */
    public static List<FilterItem> buildVariants(int count, int[] labels,
            String prefix) {
        List<FilterItem> items = new ArrayList<>();
        // count must not be larger than labels.length. Entry i gets id i and file number i + 1, so
        // entry 0 is prefix + "1.png".
        for (int i = 0; i < count; i++) {
            items.add(new FilterItem(Integer.toString(i),
                    labels[i], prefix + (i + 1) + ".png"));
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Resolves a requested kind and variant against the camera's supported lens
     * types. The receipt carries the request, the accepted accessory and a reason
     * when the request was not taken as given.
     */
    public static WorkflowHolder resolve(String kind, String variant, int intensity,
            List<LensType> supportedLenzTypes) {
        // Null or blank kinds become none. Other kinds are not trimmed, so " star" counts as
        // unknown.
        String requestedKind = kind == null || kind.trim().length() == 0 ? NONE : kind;
        java.util.Set<String> supported = new java.util.LinkedHashSet<>();
        // none is always available, even when the camera reports no lens types.
        supported.add(NONE);
        if (supportedLenzTypes != null) {
            for (LensType lensType : supportedLenzTypes) {
                if (lensType != null) supported.add(lensType.key);
            }
        }
        // An unknown kind is checked before availability, which gives it a different reason.
        if (!isKnownKind(requestedKind)) {
            LensAccessory defaultLenz = none();
            return new WorkflowHolder(requestedKind, variant, defaultLenz,
                    "filter_core_accessory_unsupported");
        }
        if (!supported.contains(requestedKind)) {
            LensAccessory defaultLenz = none();
            return new WorkflowHolder(requestedKind, variant, defaultLenz,
                    "accessory_not_available_for_camera");
        }
        List<FilterItem> choices = variantsOf(requestedKind);
        // A variant is never used here. A reason is returned only if a non-blank variant was
        // actually supplied.
        if (choices.isEmpty()) {
            LensAccessory accepted = new LensAccessory(requestedKind, null, intensity);
            String reason = variant == null || variant.trim().length() == 0
                    ? null : "accessory_variant_not_used";
            return new WorkflowHolder(requestedKind, variant, accepted, reason);
        }
        String resolvedVariant = choices.get(0).id;
        if (variant != null) {
            for (FilterItem item : choices) {
                if (variant.equals(item.id)) {
                    resolvedVariant = variant;
                    break;
                }
            }
        }
        LensAccessory accepted = new LensAccessory(requestedKind, resolvedVariant, intensity);
        // Only an exact match of a listed id gives no reason. A null variant is reported as
        // defaulted.
        String reason = resolvedVariant.equals(variant)
                ? null : "accessory_variant_defaulted";
        return new WorkflowHolder(requestedKind, variant, accepted, reason);
    }

    /** @return whether a persisted/requested key is a known accessory kind. */
    public static boolean isKnownKind(String kind) {
        return kind != null && KIND_IDS.containsKey(kind);
    }

    /** @return immutable variant catalogue, empty for kinds without variants. */
    public static List<FilterItem> variantsOf(String kind) {
        List<FilterItem> items = VARIANTS.get(kind);
        return items == null ? Collections.<FilterItem>emptyList() : items;
    }

    /** Publish this accessory into the frame context. */
    public final void applyTo(MMFilterCore.FrameContextV2 frame) {
        frame.accessoryKind = kindId();
        frame.accessoryVariant = variantId();
    }

    /** @return whether an accessory other than none is selected. */
    public final boolean isActive() { return !NONE.equals(kind); }

    /** @return the numeric accessory kind; unknowns map to none. */
    public final int kindId() {
        Integer id = KIND_IDS.get(kind);
        return id == null ? 0 : id;
    }

    /** @return the variant as a number; 0 when absent or not numeric. */
    public final int variantId() {
        if (variant == null) return 0;
        // All listed variant ids are numeric, so 0 is returned only for a missing or unlisted
        // value.
        try { return Integer.parseInt(variant); } catch (NumberFormatException ignored) { return 0; }
    }

    /** @return intensity as 0-1 for flash_color, otherwise 1. */
    public final float flashStrength() {
        // For example, an intensity of 75 gives 0.75.
        return "flash_color".equals(kind) ? intensity / 100f : 1f;
    }

}
