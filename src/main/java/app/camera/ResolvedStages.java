package app.camera;

import java.util.Collections;
import java.util.List;

/** Results of resolving typed Reference stages into render inputs. */
public final class ResolvedStages {
    private ResolvedStages() {
    }

    /**
     * A resolved tone-curve stage: kind 1 is the user tone curve, 2 the automatic tone curve, 3
     * the after-LUT tone curve with its output calibration matrices.
     */
    public static final class CatalogResult {
        public final int kind;
        public final List<ToneCurve> curves;
        public final List<MatrixValues> calibrationStages;

        public CatalogResult(int kind, List<ToneCurve> curves) {
            this(kind, curves, Collections.emptyList());
        }

        public CatalogResult(int kind, List<ToneCurve> curves, List<MatrixValues> calibrationStages) {
            this.kind = kind;
            this.curves = Collections.unmodifiableList(curves);
            this.calibrationStages = Collections.unmodifiableList(calibrationStages);
        }
    }
}
