/*
 * Holds one checked operation of a preview recipe as final fields: its effect type, its asset or
 * asset sequence, numeric and integer parameters, scaling, blend and opacity values, and flags for
 * what the operation needs and how it places its asset. The constructor only assigns, so any
 * validation has to happen before it is called.
 */
package app.camera;

/**
 * One operation of a GPU preview recipe (recipes.json or accessory_recipes.json) after
 * RecipePreviewBuilder.readOperation has checked it against its stage's contract.
 */
public final class RecipeOperation {
    public final EffectType type;
    public final String asset;
    public final String[] assetSequence;
    public final float[] values;
    public final int[] integers;
    public final float scaleReference;
    public final float scaleLimit;
    /**
     * blendMode and geometryMode are plain int codes with no range check here, so whatever value
     * the caller passes is kept.
     */
    public final int blendMode;
    public final float opacity;
    public final boolean randomCount;
    public final boolean dcrGrainSequence;
    public final boolean requiresGrain;
    public final boolean requiresBorder;
    public final boolean requiresPerforation;
    public final boolean matchOrientation;
    public final boolean randomAxisFlips;
    public final boolean usesLightLeakSetting;
    public final boolean cropBeforeScale;
    public final boolean useSharedRandom;
    public final int geometryMode;
    public final boolean floorCenterCropAfterScale;
    public final boolean averageBlue;

    /**
     * Takes all 22 values in field order. Ten of the boolean parameters sit next to each other,
     * from randomCount to useSharedRandom, so swapping two of them still compiles. Callers must
     * match this order exactly.
     */
    public RecipeOperation(EffectType type, String asset, String[] assetSequence, float[] values, int[] integers,
                           float scaleReference, float scaleLimit, int blendMode, float opacity,
                           boolean randomCount, boolean dcrGrainSequence, boolean requiresGrain,
                           boolean requiresBorder, boolean requiresPerforation, boolean matchOrientation,
                           boolean randomAxisFlips, boolean usesLightLeakSetting, boolean cropBeforeScale,
                           boolean useSharedRandom, int geometryMode, boolean floorCenterCropAfterScale,
                           boolean averageBlue) {
        this.type = type;
        this.asset = asset;
        // The arrays are stored by reference, not copied. A caller that edits them after
        // construction changes this operation too.
        this.assetSequence = assetSequence;
        this.values = values;
        this.integers = integers;
        this.scaleReference = scaleReference;
        this.scaleLimit = scaleLimit;
        this.blendMode = blendMode;
        this.opacity = opacity;
        this.randomCount = randomCount;
        this.dcrGrainSequence = dcrGrainSequence;
        this.requiresGrain = requiresGrain;
        this.requiresBorder = requiresBorder;
        this.requiresPerforation = requiresPerforation;
        this.matchOrientation = matchOrientation;
        this.randomAxisFlips = randomAxisFlips;
        this.usesLightLeakSetting = usesLightLeakSetting;
        this.cropBeforeScale = cropBeforeScale;
        this.useSharedRandom = useSharedRandom;
        this.geometryMode = geometryMode;
        this.floorCenterCropAfterScale = floorCenterCropAfterScale;
        this.averageBlue = averageBlue;
    }
}
