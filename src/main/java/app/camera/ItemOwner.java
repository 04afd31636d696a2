package app.camera;

/**
 * One operation of a GPU render plan (FilmRecipe.layers), as RecipePreviewBuilder resolves it from
 * a recipe operation: the stage, its float and integer parameters, the primary texture index and
 * the indices of its asset-sequence textures, scale contract, blend mode and opacity, the
 * operation's flags, and whether it was injected at run time (accessories, double exposure).
 */
public final class ItemOwner {
    public final EffectType stage;
    public final float[] floatParams;
    public final int[] intParams;
    /** Index of the primary texture in the plan's texture list, or -1. */
    public final int textureIndex;
    /** Indices of the asset-sequence textures. */
    public final int[] auxIntParams;
    /** scale_reference (NaN when absent). */
    public final float referenceSize;
    /** scale_limit (NaN when absent). */
    public final float scale;
    public final int blendMode;
    public final float opacity;
    // Operation flags, in RecipeOperation's order: random count, DCR grain sequence, requires
    // grain, requires border, requires perforation, match orientation, random axis flips, uses the
    // light-leak setting, crop before scale, shared random.
    public final boolean mirrored;
    public final boolean flipped;
    public final boolean inverted;
    public final boolean clamped;
    public final boolean premultiplied;
    public final boolean linear;
    public final boolean tiled;
    public final boolean randomized;
    public final boolean animated;
    public final boolean masked;
    /** Length of the asset sequence. */
    public final int rotation;
    /** Sequence assets whose loading is deferred. */
    public final String[] stringParams;
    public final boolean runtimeInjected;
    /** Geometry mode: 1 plain, 2 origin cover, 3 half-frame stretch. */
    public final int seed;
    /** Floor-center crop after scale. */
    public final boolean previewOnly;
    /** Average-blue adaptive sampling. */
    public final boolean exportOnly;

    public ItemOwner(EffectType stage, float[] floatParams, int[] intParams, int textureIndex, int[] auxIntParams,
                     float referenceSize, float scale, int blendMode, float opacity,
                     boolean mirrored, boolean flipped, boolean inverted, boolean clamped, boolean premultiplied,
                     boolean linear, boolean tiled, boolean randomized, boolean animated, boolean masked,
                     int rotation, String[] stringParams, boolean runtimeInjected, int seed,
                     boolean previewOnly, boolean exportOnly) {
        this.stage = stage;
        this.floatParams = floatParams;
        this.intParams = intParams;
        this.textureIndex = textureIndex;
        this.auxIntParams = auxIntParams;
        this.referenceSize = referenceSize;
        this.scale = scale;
        this.blendMode = blendMode;
        this.opacity = opacity;
        this.mirrored = mirrored;
        this.flipped = flipped;
        this.inverted = inverted;
        this.clamped = clamped;
        this.premultiplied = premultiplied;
        this.linear = linear;
        this.tiled = tiled;
        this.randomized = randomized;
        this.animated = animated;
        this.masked = masked;
        this.rotation = rotation;
        this.stringParams = stringParams;
        this.runtimeInjected = runtimeInjected;
        this.seed = seed;
        this.previewOnly = previewOnly;
        this.exportOnly = exportOnly;
    }

    /** An operation with no scale limit, full opacity and no flags. */
    public ItemOwner(EffectType stage, float[] floatParams, int[] intParams, int textureIndex, int[] auxIntParams,
                     float referenceSize, int blendMode, boolean runtimeInjected) {
        this(stage, floatParams, intParams, textureIndex, auxIntParams, referenceSize, Float.NaN, blendMode, 1f,
                false, false, false, false, false, false, false, false, false, false,
                0, new String[0], runtimeInjected, 1, false, false);
    }

    /** An operation with values and at most one texture, blend 2 and opacity 1. */
    public ItemOwner(EffectType stage, float[] floatParams, int textureIndex) {
        this(stage, floatParams, new int[0], textureIndex, new int[0], Float.NaN, Float.NaN, 2, 1f,
                false, false, false, false, false, false, false, false, false, false,
                0, new String[0], false, 1, false, false);
    }

    /** The same operation marked as injected at run time (an accessory put ahead of the recipe). */
    public ItemOwner toSecondary() {
        return new ItemOwner(stage, floatParams, intParams, textureIndex, auxIntParams, referenceSize, scale,
                blendMode, opacity, mirrored, flipped, inverted, clamped, premultiplied, linear, tiled,
                randomized, animated, masked, rotation, stringParams, true, seed, previewOnly, exportOnly);
    }
}
