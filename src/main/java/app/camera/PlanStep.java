package app.camera;

/** One output frame of a Slide Story plan: its frame index, the photo it shows and its kind (0-5). */
public final class PlanStep {
    public final int index;
    public final int assetIndex;
    public final int kind;

    public PlanStep(int index, int assetIndex, int kind) {
        this.index = index;
        this.assetIndex = assetIndex;
        this.kind = kind;
    }
}
