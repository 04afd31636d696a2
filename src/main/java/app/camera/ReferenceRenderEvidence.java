/*
 * Immutable record of one reference render: settings, size, counts, pipeline details copied from a
 * ReferencePipelineEvidence, and exactly 29 per-stage entries. The constructor checks the stage
 * count first, copies every value, then walks the stored stages to verify the declared invocation
 * and resource totals against the per-stage sums; any failed check throws
 * IllegalArgumentException, so no instance is returned with inconsistent counts.
 */
package app.camera;

import java.util.ArrayList;
import java.util.List;

public final class ReferenceRenderEvidence {
    /**
     * Always 2 for instances built by this constructor.
     */
    public final int kind;

    public final String referenceId;

    /**
     * Always true here, since every check that could fail throws instead.
     */
    public final boolean complete;

    public final double exposure;

    public final double contrast;

    public final boolean flag;

    public final String vibranceName;

    public final String vignetteName;

    public final String chromaticName;

    public final String fringeName;

    public final String grainName;

    public final int width;

    public final int height;

    public final int lutSize;

    public final int channels;

    public final int invocationCount;

    public final int cachedInvocations;

    public final int resourceCount;

    public final int pipelineStage;

    public final int pipelineLevel;

    public final boolean useCache;

    public final int pipelineMode;

    public final boolean strict;

    public final String outputName;

    public final boolean previewOnly;

    public final String previewName;

    public final String alternateName;

    public final boolean alternateFlag;

    public final String extraName;

    public final String extraTag;

    public final String extraKey;

    public final String extraLabel;

    /**
     * Stage evidence in order, as stored by util.CoordinateMapper.copyList; the count check runs
     * on the argument, the null and sum checks on this stored list.
     */
    public final List stages;

    public ReferenceRenderEvidence(
            String referenceId,
            double exposure,
            double contrast,
            boolean flag,
            String vibranceName,
            String vignetteName,
            String chromaticName,
            String fringeName,
            String grainName,
            int width,
            int height,
            int lutSize,
            int channels,
            int invocationCount,
            int cachedInvocations,
            int resourceCount,
            String outputName,
            boolean previewOnly,
            String previewName,
            String alternateName,
            boolean alternateFlag,
            String extraName,
            String extraTag,
            String extraKey,
            String extraLabel,
            ArrayList stages,
            ReferencePipelineEvidence pipeline) {
        // Runs before any field is set; a null stages list fails here with NullPointerException.
        if (stages.size() != 29) {
            throw new IllegalArgumentException("Reference render evidence requires 29 stages");
        }

        kind = 2;
        this.referenceId = referenceId;
        complete = true;
        this.exposure = exposure;
        this.contrast = contrast;
        this.flag = flag;
        this.vibranceName = vibranceName;
        this.vignetteName = vignetteName;
        this.chromaticName = chromaticName;
        this.fringeName = fringeName;
        this.grainName = grainName;
        this.width = width;
        this.height = height;
        this.lutSize = lutSize;
        this.channels = channels;
        this.invocationCount = invocationCount;
        this.cachedInvocations = cachedInvocations;
        this.resourceCount = resourceCount;
        // A null pipeline fails here with NullPointerException after the earlier fields are set.
        this.pipelineStage = pipeline.stage;
        pipelineLevel = pipeline.level;
        useCache = pipeline.useCache;
        pipelineMode = pipeline.mode;
        strict = pipeline.strict;
        this.outputName = outputName;
        this.previewOnly = previewOnly;
        this.previewName = previewName;
        this.alternateName = alternateName;
        this.alternateFlag = alternateFlag;
        this.extraName = extraName;
        this.extraTag = extraTag;
        this.extraKey = extraKey;
        this.extraLabel = extraLabel;
        this.stages = util.CoordinateMapper.copyList(stages);
        // The declared totals must match the sum over all stages.
        int invocations = 0;
        int resources = 0;
        for (ReferenceStageEvidence stage : (List<ReferenceStageEvidence>) this.stages) {
            if (stage == null) {
                throw new IllegalArgumentException("Null Reference stage evidence");
            }
            // invocationCount is checked against the sum of resourceUseCount, resourceCount
            // against the sum of resourceReadCount.
            invocations += stage.resourceUseCount;
            resources += stage.resourceReadCount;
        }

        // cachedInvocations must lie in 0..resourceCount: 29 stages each with 1 use and 2 reads
        // need invocationCount 29 and resourceCount 58, and allow 0 to 58 cached.
        if (invocationCount != invocations
                || resourceCount != resources
                || cachedInvocations < 0
                || cachedInvocations > resourceCount) {
            throw new IllegalArgumentException(
                    "Invalid Reference invocation resource counts");
        }
    }
}
