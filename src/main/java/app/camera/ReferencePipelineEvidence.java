/*
 * Holds a validated combination of pipeline-cache settings and rejects any invalid combination
 * with IllegalArgumentException. The static block builds the all-zero case at class load.
 */
package app.camera;

public final class ReferencePipelineEvidence {
	static {
		new ReferencePipelineEvidence(0, 0, false, 0, false);
	}

	public final int stage;
	public final int level;
	public final boolean useCache;
	public final int mode;
	public final boolean strict;

	public ReferencePipelineEvidence(int stage, int level, boolean useCache, int mode, boolean strict) {
		// stage and mode must be 0 or 1. Stage 0 requires level 0, stage 1 requires a positive
		// level, caching requires stage 0, and strict requires mode 0.
		if (stage < 0 || stage > 1 || level < 0 || mode < 0 || mode > 1 ||
			(useCache && stage != 0) ||
			(stage == 0 && level != 0) ||
			(stage == 1 && level == 0) ||
			(strict && mode != 0))
			throw new IllegalArgumentException("Invalid Reference pipeline-cache evidence");
		this.stage = stage;
		this.level = level;
		this.useCache = useCache;
		this.mode = mode;
		this.strict = strict;
	}
}
