/*
 * Builds a fixed, seeded timeline of numbered steps for 1 to 12 assets, plus one click-sound cue
 * per asset. For each asset it adds a run of kind-2 steps whose length is jittered by xorshift32
 * draws from the seed, then single steps of kinds 0, 1, 3 and 4, then kind-5 steps; the first
 * asset is also preceded by 24 kind-5 steps. A second pass restarts the generator from the same
 * seed and picks a sound for each asset's first kind-2 step. The same arguments therefore always
 * give the same steps and cues.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SlideStoryPlan {
    public static final int[] CUE_DURATIONS = {30, 60, 90, 120, 150};
    public static final float[] JITTER_RATIOS = {.10f, .15f, .20f, .25f, .30f};
    public static final String[] CLICK_SOUNDS = {"sound_slidep_click", "sound_slidep_click2", "sound_slidep_click3"};
    public final int assetCount;
    public final int intensityIndex;
    public final int spacingIndex;
    public final long seed;
    public final List<PlanStep> steps;
    public final List cues;

    public SlideStoryPlan(int assetCount, int intensityIndex, int spacingIndex, long seed) {
        if (assetCount < 1 || assetCount > 12)
              throw new IllegalArgumentException("Slide Story selection must contain 1...12 assets");
        this.assetCount = assetCount;
        // Intensity and spacing indices outside 0..4 fall back to 2 and are stored that way.
        this.intensityIndex = intensityIndex >= 0 && intensityIndex < 5 ? intensityIndex : 2;
        this.spacingIndex = spacingIndex >= 0 && spacingIndex < 5 ? spacingIndex : 2;
        if (seed < 0 || seed > 0xffff_ffffL)
              throw new IllegalArgumentException("Random seed must fit UInt32");
        this.seed = seed;
        ArrayList<PlanStep> planned = new ArrayList<>();
        // A zero seed starts at 1, because xorshift would stay at zero forever; seeds above 2^31
        // keep their bits when cast to int.
        int state = seed == 0 ? 1 : (int) seed;
        for (int group = 0; group < assetCount; group++) {
              if (group == 0) addSteps(planned, group, 5, 24);
              int base = CUE_DURATIONS[this.intensityIndex];
              int maxDelta = ExportUtils.CoordinateMapper.jitterValue(base,
                  JITTER_RATIOS[this.spacingIndex], 0);
              // The delta range runs from half of maxDelta, rounded, up to maxDelta; e.g. a
              // maxDelta of 18 gives deltas 9 through 18, a range of 10.
              int minimum = Math.round(maxDelta * .50f);
              int range = Math.max(1, maxDelta - minimum + 1);
              int delta;
              if (range <= 1) delta = 0;
              else {
                  // Unbiased value in [0, range) from xorshift32 output by rejection sampling.
                  long upper = 1L << 32, threshold = (upper - range) % range;
                  while (true) {
                        if (state == 0) state = 0x9e3779b9;
                        state ^= state << 13;
                        state ^= state >>> 17;
                        state ^= state << 5;
                        long unsigned = state & 0xffff_ffffL, product = unsigned * range;
                        if ((product & 0xffff_ffffL) >= threshold) {
                              delta = (int) (product >>> 32);
                              break;
                        }
                  }
              }
              delta += minimum;
            if (state == 0) state = 0x9e3779b9;
              state ^= state << 13;
              state ^= state >>> 17;
              state ^= state << 5;
              // One more draw picks the sign from its lowest bit, and the step count is floored at
              // 1, so every asset gets at least one kind-2 step.
              int direction = (state & 1) == 0 ? -1 : 1;
              addSteps(planned, group, 2, Math.max(1, base + direction * delta));
              addSteps(planned, group, 0, 1);
              addSteps(planned, group, 1, 1);
              addSteps(planned, group, 3, 1);
              addSteps(planned, group, 4, 1);
              // The last asset ends with 10 kind-5 steps and each other asset with 20.
              addSteps(planned, group, 5, group + 1 == assetCount ? 10 : 20);
        }
        this.steps = Collections.unmodifiableList(planned);
        ArrayList<TaggedValue> audioCues = new ArrayList<>();
        // Restarting from the seed makes the sound picks independent of how many draws the step
        // loop used.
        state = seed == 0 ? 1 : (int) seed;
        int lastAsset = -1;
        // One click sound per asset, placed on its first step of kind 2.
        for (PlanStep candidate : this.steps) {
              if (candidate.kind != 2 || candidate.assetIndex == lastAsset) continue;
            if (state == 0) state = 0x9e3779b9;
              state ^= state << 13;
              state ^= state >>> 17;
              state ^= state << 5;
              // The cue stores the step's position in the full list and picks one of the three
              // sounds using the unsigned state mod 3.
              audioCues.add(new TaggedValue(candidate.index, CLICK_SOUNDS[
                  (int) (Integer.toUnsignedLong(state) % CLICK_SOUNDS.length)]));
              lastAsset = candidate.assetIndex;
        }
        // Each asset has at least one kind-2 step, so this expects exactly one cue per asset.
        if (audioCues.size() != assetCount)
              throw new IllegalStateException("Slide Story click plan has no cue for every asset");
        this.cues = Collections.unmodifiableList(audioCues);
    }

    /**
     * Each new step's index is the list size before it is added, so indices run 0, 1, 2… across
     * every asset.
     */
    public static void addSteps(ArrayList<PlanStep> output, int asset, int kind, int count) {
        for (int step = 0; step < count; step++)
              output.add(new PlanStep(output.size(), asset, kind));
    }
}
