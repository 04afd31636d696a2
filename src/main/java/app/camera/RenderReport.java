/*
 * Holds the fixed measurements of one photo render: the backend used, fallback reason, recipe id,
 * sizes, stage and GPU timings, JPEG quality, and optional reference evidence and recipe timing.
 * toJsonObject turns these into a nested keyed result. It writes the top-level fields, then a
 * referenceEvidence block with one entry per stage and per stage resource. Last comes a timing
 * block that can contain a recipe132 section with external-stage and per-phase reports. The
 * constructor stores its arguments as given, except that jpegQuality first goes through
 * PhotoPipeline.validateJpegQuality.
 */
package app.camera;

import app.migration.CropTiming;

public final class RenderReport {
    public final String backend;
    public final String fallbackReason;
    public final String recipeId;
    public final int inputWidth;
    public final int inputHeight;
    public final int outputWidth;
    public final int outputHeight;
    public final long decodeNanos;
    public final long prepareNanos;
    public final long renderNanos;
    public final long encodeNanos;
    public final long totalNanos;
    public final long gpuUploadNanos;
    public final long gpuInputStatisticsNanos;
    public final long gpuShaderNanos;
    public final long gpuReadbackNanos;
    public final long gpuReadbackIssueNanos;
    public final long gpuReadbackTransferNanos;
    public final long gpuPboMapWaitNanos;
    public final String gpuReadbackBackend;
    public final long gpuBitmapCopyNanos;
    public final boolean gpuPipelineCacheHit;
    public final int jpegQuality;
    public final ReferenceRenderEvidence evidence;
    public final FilterLayerSet recipeTiming;

    /**
     * Most timings are positional longs of the same type, so callers must pass them in the
     * declared order: decode, prepare, render, encode and total, then the GPU values. A swap would
     * not be caught at compile time.
     */
    public RenderReport(String backend, String fallbackReason, String recipeId, int inputWidth, int inputHeight, int outputWidth, int outputHeight, long decodeNanos, long prepareNanos, long renderNanos, long encodeNanos, long totalNanos, long gpuUploadNanos, long gpuInputStatisticsNanos, long gpuShaderNanos, long gpuReadbackNanos, long gpuReadbackIssueNanos, long gpuReadbackTransferNanos, long gpuPboMapWaitNanos, String gpuReadbackBackend, long gpuBitmapCopyNanos, boolean gpuPipelineCacheHit, int jpegQuality, ReferenceRenderEvidence evidence, FilterLayerSet recipeTiming) {
        this.backend = backend;
        this.fallbackReason = fallbackReason;
        this.recipeId = recipeId;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.decodeNanos = decodeNanos;
        this.prepareNanos = prepareNanos;
        this.renderNanos = renderNanos;
        this.encodeNanos = encodeNanos;
        this.totalNanos = totalNanos;
        this.gpuUploadNanos = gpuUploadNanos;
        this.gpuInputStatisticsNanos = gpuInputStatisticsNanos;
        this.gpuShaderNanos = gpuShaderNanos;
        this.gpuReadbackNanos = gpuReadbackNanos;
        this.gpuReadbackIssueNanos = gpuReadbackIssueNanos;
        this.gpuReadbackTransferNanos = gpuReadbackTransferNanos;
        this.gpuPboMapWaitNanos = gpuPboMapWaitNanos;
        this.gpuReadbackBackend = gpuReadbackBackend;
        this.gpuBitmapCopyNanos = gpuBitmapCopyNanos;
        this.gpuPipelineCacheHit = gpuPipelineCacheHit;
        // Validation runs before jpegQuality is stored; if it throws, no report is created.
        PhotoPipeline.validateJpegQuality(jpegQuality);
        this.jpegQuality = jpegQuality;
        this.evidence = evidence;
        this.recipeTiming = recipeTiming;
    }

    /**
     * An exact match on backend: "gpu-offscreen" gives gpu_filtercore, and any other value,
     * including null, gives cpu_filtercore, because equals is called on the literal.
     */
    public String filterCoreName() {
        return "gpu-offscreen".equals(backend) ? "gpu_filtercore" : "cpu_filtercore";
    }

    /**
     * Builds a new result on every call from the final fields, so repeated calls produce equal
     * content.
     */
    public I1.t_2 toJsonObject() {
        I1.t_2 result = new I1.t_2();

        // requestedBackend is always written as gpu-offscreen while appliedBackend is the recorded
        // backend, so any other backend shows up as a difference between the two keys.
        result.putString("requestedBackend", "gpu-offscreen");
        result.putString("appliedBackend", backend);
        // A null fallbackReason is stored through put with I1.s_2.INSTANCE rather than through
        // putString; a non-null reason is stored as given.
        if (fallbackReason == null) result.put(I1.s_2.INSTANCE, "fallbackReason");
        else result.putString("fallbackReason", fallbackReason);
        result.putString("recipeIdentifier", recipeId);
        result.putNumber("inputWidth", inputWidth);
        result.putNumber("inputHeight", inputHeight);
        result.putNumber("outputWidth", outputWidth);
        result.putNumber("outputHeight", outputHeight);
        result.putNumber("jpegQuality", jpegQuality);
        ReferenceRenderEvidence evidence = this.evidence;
        // The whole referenceEvidence block is left out when no evidence was attached.
        if (evidence != null) {
            I1.t_2 item = new I1.t_2();
            // schemaVersion comes from evidence.kind. The recipeIdentifier inside this block comes
            // from evidence.referenceId, not from the top-level recipeId.
            item.putNumber("schemaVersion", evidence.kind);
            item.putString("recipeIdentifier", evidence.referenceId);
            item.putBoolean("typedGraphUsed", evidence.complete);
            // Several keys in this block, including legacyFallback, borderApplied, dateRequested
            // and dateYearOverride, are written as constants rather than read from evidence.
            item.putBoolean("legacyFallback", false);
            item.putNumber("sceneEV", evidence.exposure);
            item.putNumber("whiteBalanceKelvin", evidence.contrast);
            item.putBoolean("flashFired", evidence.flag);
            item.putString("sourceHistogramFingerprint", evidence.vibranceName);
            item.putString("postLUTHistogramFingerprint", evidence.vignetteName);
            item.putString("graphFingerprint", evidence.chromaticName);
            item.putString("runtimeFingerprint", evidence.fringeName);
            item.putString("traceFingerprint", evidence.grainName);
            item.putNumber("materializedStageCount", evidence.width);
            item.putNumber("gpuExecutedStageCount", evidence.height);
            item.putNumber("gpuExecutedOperationCount", evidence.lutSize);
            item.putNumber("externalExecutedStageCount", evidence.channels);
            item.putNumber("typedResourceUseCount", evidence.invocationCount);
            item.putNumber("typedTextureLoadCount", evidence.cachedInvocations);
            item.putNumber("typedResourceReadCount", evidence.resourceCount);
            item.putNumber("mainLUTPipelineCompileCount", evidence.pipelineStage);
            item.putNumber("mainLUTTextureUploadCount", evidence.pipelineLevel);
            item.putBoolean("mainLUTPipelineCacheHit", evidence.useCache);
            item.putNumber("finalPipelineCompileCount", evidence.pipelineMode);
            item.putBoolean("finalPipelineCacheHit", evidence.strict);
            item.putString("borderSelection", evidence.outputName);
            item.putBoolean("borderRequested", evidence.previewOnly);
            item.putBoolean("borderApplied", false);
            item.putString("borderPlacement", evidence.previewName);
            item.putString("borderBlocker", evidence.alternateName);
            item.putBoolean("dateRequested", false);
            item.putBoolean("dateApplied", evidence.alternateFlag);
            item.putString("datePlacement", evidence.extraName);
            item.putString("dateFormat", evidence.extraTag);
            item.putNumber("dateYearOverride", 0);
            item.putString("dateText", evidence.extraKey);
            String dateBlocker = evidence.extraLabel;
            // A null dateBlocker is written as an empty string, so the key always holds a string.
            item.putString("dateBlocker", dateBlocker == null ? "" : dateBlocker);
            I1.p_2 stagesJson = new I1.p_2();
            // Stages are written in list order, and an empty list yields an empty stages entry.
            // The cast requires evidence.stages to hold ReferenceStageEvidence items; any other
            // element type fails when that element is read in the loop.
            for (ReferenceStageEvidence stageEvidence : (java.util.List<ReferenceStageEvidence>) evidence.stages) {
                I1.t_2 stageJson = new I1.t_2();
                stageJson.putNumber("order", stageEvidence.order);
                stageJson.putString("semanticStage", stageEvidence.semanticStage);
                stageJson.putString("disposition", stageEvidence.disposition);
                stageJson.putString("operationType", stageEvidence.operationType);
                stageJson.putBoolean("materialized", stageEvidence.materialized);
                stageJson.putString("executionBackend", stageEvidence.executionBackend);
                stageJson.putBoolean("executed", stageEvidence.executed);
                String blocker = stageEvidence.blocker;
                // A null blocker becomes the empty string, matching dateBlocker above.
                stageJson.putString("blocker", blocker == null ? "" : blocker);
                stageJson.putNumber("compiledOperationCount", stageEvidence.compiledOperationCount);
                stageJson.putNumber("resourceUseCount", stageEvidence.resourceUseCount);
                stageJson.putNumber("resourceReadCount", stageEvidence.resourceReadCount);
                I1.p_2 assetsJson = new I1.p_2();
                // Each resource becomes one entry, in iteration order; a stage without resources
                // still gets an empty resources list.
                for (ResourceEvidence asset : stageEvidence.resources) {
                    I1.t_2 assetJson = new I1.t_2();
                    assetJson.putString("logicalName", asset.identity);
                    assetJson.putString("resourcePath", asset.path);
                    assetJson.putString("resourceTreeVersion", asset.assetVersion);
                    assetJson.putString("format", asset.cacheKey);
                    assetJson.putBoolean("used", asset.verified);
                    assetJson.putBoolean("verified", asset.cacheable);
                    assetJson.putBoolean("read", asset.read);
                    assetJson.putBoolean("cacheReused", asset.reused);
                    assetsJson.add(assetJson);
                }
                // put takes the value first and the key second, the reverse of the putString and
                // putNumber calls.
                stageJson.put(assetsJson, "resources");
                stagesJson.add(stageJson);
            }
            item.put(stagesJson, "stages");
            result.put(item, "referenceEvidence");
        }

        // Timing values are written unconditionally, zeros included, so every report carries the
        // same timing keys; only recipe132 is optional.
        I1.t_2 timingJson = new I1.t_2();
        timingJson.putNumber("decodeNanos", decodeNanos);
        timingJson.putNumber("prepareNanos", prepareNanos);
        timingJson.putNumber("renderNanos", renderNanos);
        timingJson.putNumber("encodeNanos", encodeNanos);
        timingJson.putNumber("totalNanos", totalNanos);
        timingJson.putNumber("gpuUploadNanos", gpuUploadNanos);
        timingJson.putNumber("gpuInputStatisticsNanos", gpuInputStatisticsNanos);
        timingJson.putNumber("gpuShaderNanos", gpuShaderNanos);
        timingJson.putNumber("gpuReadbackNanos", gpuReadbackNanos);
        timingJson.putNumber("gpuReadbackIssueNanos", gpuReadbackIssueNanos);
        timingJson.putNumber("gpuReadbackTransferNanos", gpuReadbackTransferNanos);
        timingJson.putNumber("gpuPboMapWaitNanos", gpuPboMapWaitNanos);
        timingJson.putString("gpuReadbackBackend", gpuReadbackBackend);
        timingJson.putNumber("gpuBitmapCopyNanos", gpuBitmapCopyNanos);
        timingJson.putBoolean("gpuPipelineCacheHit", gpuPipelineCacheHit);
        FilterLayerSet recipe = this.recipeTiming;
        // recipe132 appears only when recipeTiming is set. Inside it, externalStages needs a base,
        // and each phase entry needs its layer.
        if (recipe != null) {
            I1.t_2 recipeJson = new I1.t_2();
            PromptState preLut = recipe.base;
            if (preLut != null) {
                I1.t_2 externalJson = new I1.t_2();
                // base.primary, when present, is read as a RenderStats and reported under
                // rawOutput.
                RenderStats raw = (RenderStats) preLut.primary;
                if (raw != null) {
                    externalJson.put(raw.toReport(), "rawOutput");
                }
                // A non-null base must carry a CropTiming with a non-null input. Only rawOutput and
                // the crop output are optional.
                CropTiming crop = (CropTiming) preLut.secondary;
                I1.t_2 cropJson = new I1.t_2();
                // For a present base, phaseAInput and transformNanos are always written; the crop
                // output is added only when crop.output is set.
                cropJson.put(((RenderStats) crop.input).toReport(), "phaseAInput");
                cropJson.putNumber("transformNanos", crop.elapsedNanos);
                RenderStats output = (RenderStats) crop.output;
                if (output != null) {
                    cropJson.put(output.toReport(), "output");
                }
                externalJson.put(cropJson, "crop");
                recipeJson.put(externalJson, "externalStages");
            }
            // phaseA, phaseB and phaseC are each written only for a non-null layer, so a partial
            // recipe yields only some of the phase keys.
            PipelineStats layerA = recipe.layerA;
            if (layerA != null) recipeJson.put(layerA.toReport(), "phaseA");
            PipelineStats layerB = recipe.layerB;
            if (layerB != null) recipeJson.put(layerB.toReport(), "phaseB");
            PipelineStats layerC = recipe.layerC;
            if (layerC != null) recipeJson.put(layerC.toReport(), "phaseC");
            // The histogram timings come from startOffset and endOffset and are written whether or
            // not any phase layer is present.
            recipeJson.putNumber("sourceHistogramNanos", recipe.startOffset);
            recipeJson.putNumber("postLutHistogramNanos", recipe.endOffset);
            timingJson.put(recipeJson, "recipe132");
        }
        // The timing block is attached last, after the optional referenceEvidence block.
        result.put(timingJson, "timing");
        return result;
    }
}
