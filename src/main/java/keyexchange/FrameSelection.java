/*
 * Validates a recipe catalog stored as UTF-8 text in a buffer and, for the one supported recipe,
 * extracts fifteen frame asset names, a frame type and a border flag. Every shape mismatch in that
 * path surfaces as an IOException carrying the same contract prefix, built by contractError.
 * nextBoundedInt gives a seed-driven bounded index that depends only on its arguments.
 */
package keyexchange;


import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import app.editor.EditSession;


import util.CoordinateMapper;

/**
 * Frame selection for the "instc" recipe. The payload is an {@link AssetAliases}, an
 * {@link EditSession}, or a copy of the instant_frame asset names.
 */
public final class FrameSelection {

    // AssetAliases, EditSession or the copied instant_frame asset names; null when absent.
    public final Object payload;
    // Frame type selected by the recipe; -1 when built from AssetAliases.
    public final int frameType;
    /**
     * False when the recipe omits requires_border or when built from AssetAliases.
     */
    public final boolean requiresBorder;

    public FrameSelection(int frameType, boolean requiresBorder) {
        payload = null;
        this.frameType = frameType;
        this.requiresBorder = requiresBorder;
    }

    public FrameSelection(AssetAliases instantFrame) {
        payload = instantFrame;
        frameType = -1;
        requiresBorder = false;
    }

    public FrameSelection(int frameType, EditSession editSession, boolean requiresBorder) {
        payload = editSession;
        this.frameType = frameType;
        this.requiresBorder = requiresBorder;
    }

    public FrameSelection(int frameType, ArrayList<String> frameAssets, boolean requiresBorder) {
        payload = CoordinateMapper.copyOf(frameAssets);
        this.frameType = frameType;
        this.requiresBorder = requiresBorder;
    }

    /**
     * Returns null unless the recipe is "instc". Otherwise requires exactly one instant_frame
     * operation with no random operation before it, and returns its 15 frame assets, frame type
     * and border flag.
     */
    public static FrameSelection parseRecipe(ByteBuffer recipes, String recipeName) throws IOException {
        if (!"instc".equals(recipeName)) return null;
        // Reads from a duplicate rewound to zero, so the whole buffer up to its limit is parsed
        // while the caller's position stays unchanged.
        ByteBuffer duplicate = recipes.duplicate();
        duplicate.position(0);
        byte[] bytes = new byte[duplicate.remaining()];
        duplicate.get(bytes);

        I1.t_2 recipe;
        // Any runtime failure while parsing the text or walking to recipes and then the named
        // recipe is rethrown as an IOException with the shared contract prefix.
        try {
            recipe = w0.a_2.q(new String(bytes, StandardCharsets.UTF_8))
                .asObject()
                .getObject("recipes")
                .getObject(recipeName);
        } catch (RuntimeException ex) {
            throw new IOException("Inst C selective asset contract changed: malformed recipe catalog",
                ex);
        }
        if (recipe == null || !recipe.members.containsKey("operations")
            || !(recipe.get("operations") instanceof I1.p_2))
            throw contractError("missing operations");

        I1.t_2 instantFrame = null;
        // Only operations before instant_frame are screened for randomness; after it is found,
        // later operations are checked only for a second instant_frame.
        for (I1.q_2 value : recipe.getArray("operations").elements) {
            if (!(value instanceof I1.t_2)) throw contractError("non-object operation");
            I1.t_2 operation = value.asObject();
            if (!operation.members.containsKey("type")
                || !(operation.get("type") instanceof I1.v_2)
                || !(operation.get("type").asPrimitive().value instanceof String))
                throw contractError("operation type is missing");
            String type = operation.get("type").asString();

            if ("instant_frame".equals(type)) {
                if (instantFrame != null) throw contractError("multiple instant_frame operations");
                instantFrame = operation;
            } else if (instantFrame == null) {
                I1.p_2 integers = null;
                if (operation.members.containsKey("integers")
                    && operation.get("integers") instanceof I1.p_2)
                    integers = operation.getArray("integers");
                // blend_asset_sequence counts as random only when integers has at least two
                // entries and the second is 1; e.g. [0, 1] is rejected, while [0, 0] or a single
                // entry passes.
                if (type == null
                    || "random_exposure".equals(type)
                    || "random_frame".equals(type)
                    || "jitter".equals(type)
                    || "blend_asset_random_bag".equals(type)
                    || "dslide_frame".equals(type)
                    || "s67_frame".equals(type)
                    || "sprite_dust".equals(type)
                    || ("blend_asset_sequence".equals(type)
                        && integers != null
                        && integers.elements.size() > 1
                        && integers.get(1).asInt() == 1))
                    throw contractError("random operation precedes instant_frame: " + type);
            }
        }
        if (instantFrame == null) throw contractError("missing instant_frame operation");

        I1.p_2 rawAssets = requireArray(instantFrame, "asset_sequence");
        // With the pattern and duplicate check below, fifteen entries means each of
        // InstantC_frame_01.png through InstantC_frame_15.png appears exactly once, in the
        // recipe's own order.
        if (rawAssets.elements.size() != 15) throw contractError(
            "instant_frame asset count is " + rawAssets.elements.size());
        ArrayList<String> assets = new ArrayList<String>(rawAssets.elements.size());
        HashSet<String> seen = new HashSet<String>();
        for (I1.q_2 value : rawAssets.elements) {
            if (!(value instanceof I1.v_2)
                || !(value.asPrimitive().value instanceof String))
                throw contractError("instant_frame contains a non-string asset");
            String asset = value.asString();
            // Only two-digit numbers 01 to 15 match, so InstantC_frame_1.png or
            // InstantC_frame_16.png fail; seen.add returning false flags a repeat.
            if (!asset.matches("InstantC_frame_(0[1-9]|1[0-5])\\.png") || !seen.add(asset))
                throw contractError("unexpected instant_frame asset: " + asset);
            assets.add(asset);
        }

        I1.p_2 integers = requireArray(instantFrame, "integers");
        if (integers.elements.size() < 2 || !(integers.get(1) instanceof I1.v_2)
            || !(integers.get(1).asPrimitive().value instanceof Number))
            throw contractError("instant_frame frame type is missing");
        // Only index 1 of integers is read as the frame type; other entries are ignored.
        int frameType = integers.get(1).asInt();
        // Since assets.size() is fifteen here, 0 to 15 inclusive are accepted.
        if (frameType < 0 || frameType > assets.size())
            throw contractError("instant_frame frame type is out of range");
        boolean requiresBorder = instantFrame.members.containsKey("requires_border")
            && instantFrame.get("requires_border").asBoolean();
        return new FrameSelection(frameType, assets, requiresBorder);
    }

    /**
     * Throws the contract error when the key is missing or its value is not an array, so callers
     * use the result without further checks.
     */
    public static I1.p_2 requireArray(I1.t_2 object, String key) throws IOException {
        if (!object.members.containsKey(key) || !(object.get(key) instanceof I1.p_2))
            throw contractError("missing " + key);
        return object.getArray(key);
    }

    /**
     * Returns rather than throws, so each call site writes throw contractError(...) itself.
     */
    public static IOException contractError(String detail) {
        return new IOException("Inst C selective asset contract changed: " + detail);
    }

    /**
     * Returns a value in [0, bound) drawn from a xorshift32 stream started at {@code seed}. Two
     * outputs form a 64-bit sample that is multiplied by the bound; samples whose low 64 bits fall
     * below 2^64 mod bound are rejected so the result is unbiased.
     */
    public static int nextBoundedInt(int seed, int bound) throws IOException {
        // Only this local copy of the seed advances and none of it is kept, so the same seed and
        // bound always give the same result.
        int state = seed;
        if (bound <= 0) throw contractError("random upper bound is invalid");
        if (bound == 1) return 0;
        long limit = Integer.toUnsignedLong(bound);
        // Read as unsigned, -limit is 2^64 - bound, so this is 2^64 mod bound; for bound 15 it is
        // 1, so only a product whose low 64 bits are exactly 0 is redrawn.
        long threshold = Long.remainderUnsigned(-limit, limit);
        long low;
        long high;
        // Repeats while the product's low 64 bits, rebuilt from the low word of high and the low
        // word of low, fall below the threshold; since the threshold is under 2^32, high's low
        // word must be zero for a redraw.
        do {
            // Xorshift keeps a zero state at zero forever, so zero is replaced with a fixed
            // nonzero constant before each step.
            if (state == 0) state = 0x9e3779b9;
            state = state ^ (state << 13);
            state = state ^ (state >>> 17);
            state = state ^ (state << 5);
            long upperWord = Integer.toUnsignedLong(state);
            if (state == 0) state = 0x9e3779b9;
            state = state ^ (state << 13);
            state = state ^ (state >>> 17);
            state = state ^ (state << 5);
            // low is the second word times the bound; high adds the first word times the bound to
            // low's carry, giving bits 32 to 95 of the 96-bit product of sample and bound.
            low = Integer.toUnsignedLong(state) * limit;
            high = upperWord * limit + (low >>> 32);
        } while ((high & 0xffffffffL) == 0L
            && Long.compareUnsigned(low & 0xffffffffL, threshold) < 0);
        // The top 32 bits equal floor(sample * bound / 2^64), which is always below bound.
        return (int) (high >>> 32);
    }
}
