/*
 * Runnable whose mode picks the job. Modes 0 and 1 apply a preview request to the controller, mode
 * 2 reports an empty render result, and any other mode builds a film recipe pipeline for the
 * request and posts the result back on the session handler. The build step first checks that the
 * token and the exposure settings still match the session, and it reads the double-exposure inputs
 * under the session lock.
 */
package app.camera;

import android.os.Handler;

import app.recipe.FilmRecipe;

import java.io.IOException;

public final class ProcessTask implements Runnable {
    public final int mode;
    public final CameraController owner;
    public final PreviewRequest request;
    public final long token;

    public ProcessTask(CameraController owner, PreviewRequest request, long token, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.request = request;
        this.token = token;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                owner.applyPreviewRequest(request, token);
                break;
            }
            case 1: {
                owner.applyPreviewRequest(request, token);
                break;
            }
            case 2: {
                owner.onRenderResult(request, null, token, null);
                break;
            }
            default: {
                BaseCameraSession session = owner;
                PreviewRequest configured = request;
                long timestamp = token;
                boolean state = false;
                synchronized (session) {
                    // The token and the exposure settings are checked together under the session
                    // lock. A stale token or mismatched settings drops the work, and nothing is
                    // posted.
                    if (token != session.timestamp || !configured.matches(session.exposureSettings)) {
                        state = true;
                    }
                }
                if (state) {
                    break;
                }
                Throwable error = null;
                FilmRecipe recipe = null;
                try {
                    String filterId = configured.recipeId;
                    // A null recipe id gives a passthrough recipe. Purpose 2 builds the viewfinder
                    // pipeline, and any other purpose builds the full recipe pipeline.
                    recipe = filterId == null
                            ? FilmRecipe.passthrough()
                            : configured.purpose == 2
                            ? session.sessionStore.createViewfinderPipeline(filterId, configured.options, configured.accessoryType, configured.accessoryVariant)
                            : session.sessionStore.createRecipePipeline(filterId, configured.options, configured.accessoryType, configured.accessoryVariant);
                    // Color-card intensity and highlight diffusion are applied on top of every
                    // case, the passthrough included.
                    recipe = recipe
                            .withColorCardIntensity(configured.accessoryType, configured.accessoryIntensity)
                            .withHighlightDiffusion(configured.highlightDiffusion);
                    PromptState queue;
                    int frames;
                    // Both values are read under one lock so they form a consistent pair.
                    synchronized (session) {
                        queue = owner.preparedPreview;
                        frames = owner.preparedScale;
                    }
                    // Double exposure is added only when a prepared preview exists and the scale
                    // is nonzero; with scale 0 the recipe stays as built.
                    if (queue != null && frames != 0) {
                        recipe = recipe.withDoubleExposure((GpuTexture) queue.primary, (GpuTexture) queue.secondary, frames);
                    }
                } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                    error = exception;
                }
                Handler handler = session.handler;
                // The result is posted only when a handler exists and active is false; otherwise
                // it is dropped.
                if (handler != null && !session.active) {
                    handler.post(new PhotoListLoader(session, configured, recipe, timestamp, error, 0));
                }
                break;
            }
        }
    }
}
