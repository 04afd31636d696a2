package app.camera;

import com.mm.camera.vision.MMNativeFaceLandmarks;
import com.mm.camera.vision.MMNativePoseLandmarks;

import app.portrait.FaceResult;
import app.portrait.PoseResult;
import app.portrait.ClickAdapter;
import app.portrait.ValidationException;

import java.util.function.ToDoubleFunction;

public final class DoubleExtractor implements ToDoubleFunction {
    public final int selector;

    public DoubleExtractor(int selector) {
        this.selector = selector;
    }

    @Override
    public final double applyAsDouble(Object holder) {
        // Selectors 0 to 2 and 10 to 11 read the same fields.
        switch (this.selector) {
            case 0:
                return ((ClampedPoint) holder).x;
            case 1:
                return ((ClampedPoint) holder).x;
            case 2:
                return ((ClampedPoint) holder).x;
            case 3:
                return ((DoublePoint2) holder).x;
            case 4:
                return ((DoublePair) holder).first;
            case 5:
                return ((Measurement2) holder).value;
            case 6:
                return ((Measurement) holder).value;
            case 7:
                return ((IndexedValue) holder).value;
            case 8:
                return ((DoublePoint) holder).x;
            case 9:
                return ((double[]) holder)[0];
            case 10:
                return ((ControlPoint) holder).input;
            case 11:
                return ((ControlPoint) holder).input;
            case 12:
                return ((MapEntry) holder).key;
            case 13:
                return MMNativeFaceLandmarks.boundsArea((FaceResult) holder);
            case 14:
                return MMNativePoseLandmarks.boundsArea((PoseResult) holder);
            // Any selector outside 0 to 14, negatives included, ends up here.
            default: {
                // Negated area, so larger regions sort first.
                ValidationException size = ((ClickAdapter) holder).region;
                // The cast applies to width, so the product is computed in double. Example: 30 by
                // 20 gives -600.
                return -(double) size.width * size.height;
            }
        }
    }
}
