/*
 * Reports a fixed failure code with its token to the renderer's callback: action 0 gives
 * "gles3_context_unavailable" and any other action gives "recipe_install_failed".
 */
package app.camera;

public final class ErrorReportRunnable implements Runnable {

    public final int action;
    public final GpuPreviewRenderer owner;
    public final long token;

    public ErrorReportRunnable(GpuPreviewRenderer owner, long token, int action) {
        this.action = action;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0 -> owner.callback.onFailure(token, "gles3_context_unavailable");
            default -> owner.callback.onFailure(token, "recipe_install_failed");
        }
    }
}
