package app.editor;

import com.mm.camera.editor.ImageStudioCollageProject;

import java.util.function.LongUnaryOperator;

/**
 * Lets seedStep be passed wherever a LongUnaryOperator is expected.
 */
public final class CollageIdOperator implements LongUnaryOperator {
    @Override
    public final long applyAsLong(long operand) {
        return ImageStudioCollageProject.seedStep(operand);
    }
}
