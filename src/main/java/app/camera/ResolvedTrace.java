/*
 * Immutable snapshot of a resolved recipe trace. It holds the recipe id, the input stage, an
 * output target, five values taken from PipelineSettings and copies of both stage lists. findStage
 * looks up a stage by name.
 */
package app.camera;

import util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public final class ResolvedTrace {
    public final String recipeId;
    public final I1.t_2 inputStage;
    public final MergeRange outputTarget;
    public final double rate;
    public final boolean enabled;
    public final Double threshold;
    public final String label;
    public final String tag;
    public final List stages;
    public final List resolvedStages;

    public ResolvedTrace(String recipeId,
            I1.t_2 inputStage,
            I1.t_2 outputStage,
            MergeRange outputTarget, PipelineSettings settings,
            ArrayList stages,
            ArrayList resolvedStages) {
        this.recipeId = recipeId;
        this.inputStage = inputStage.a();
        outputStage.a();
        this.outputTarget = outputTarget;
        this.rate = settings.sceneEV;
        this.enabled = settings.flashFired;
        this.threshold = settings.colorTemperature;
        this.label = settings.border;
        this.tag = settings.dateFormat;
        this.stages = ListUtil.copyList(stages);
        // resolvedStages must hold exactly 29 entries, or the constructor throws
        // IllegalArgumentException and no trace is created.
        if (resolvedStages.size() != 29) {
            throw new IllegalArgumentException(
                    "Reference resolved trace must contain 29 stages");
        }
        this.resolvedStages = ListUtil.copyList(resolvedStages);
    }

    /**
     * Scans in list order and returns the first descriptor whose name equals the argument, or null
     * if none does.
     */
    public final ItemDescriptor findStage(String name) {
        for (ItemDescriptor descriptor : (List<ItemDescriptor>) stages) {
            if (descriptor.name.equals(name)) {
                return descriptor;
            }
        }
        return null;
    }

}
