/*
 * Builds one readable message for a failed GPU final-photo render; a null or empty reason, stage
 * or detail becomes a placeholder word, while recipeId is printed as given, even when it is null.
 */
package app.camera;

import java.io.IOException;

public final class GpuRenderException extends IOException {
    public GpuRenderException(String recipeId, String message, String detail, String logs) {
        super(
                "Strict GPU final-photo render failed: recipe="
                        + recipeId
                        + " reason="
                        + (message == null || message.isEmpty() ? "unknown_gpu_failure" : message)
                        + " stage="
                        + (detail == null || detail.isEmpty() ? "unknown" : detail)
                        + " detail="
                        + (logs == null || logs.isEmpty() ? "unknown" : logs)
        );
    }
}
