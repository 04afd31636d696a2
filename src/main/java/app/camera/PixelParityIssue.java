package app.camera;

/**
 * One layer of a GPU plan whose pixel parity with the reference renderer is not proven: the
 * layer's index, its stage, why it is flagged and the validation it still needs.
 */
public final class PixelParityIssue {
    public final int channel;
    public final EffectType metric;
    public final String output;
    public final String detail;

    public PixelParityIssue(int channel, EffectType metric, String output, String detail) {
        this.channel = channel;
        this.metric = metric;
        this.output = output;
        this.detail = detail;
    }
}
