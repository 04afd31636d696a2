/*
 * Runnable with two jobs chosen by mode. Mode 0 only tells the renderer's host about a recipe and
 * generation. Any other mode publishes that pair onto the camera session and may queue one prewarm
 * task for it. Publishing happens only when the pair still matches the session's current timestamp
 * and focus mode, read under the session lock. Scheduling re-checks the session under the lock and
 * sets its focusing flag before handing a LifecycleTask to the session's frame executor, then
 * clears the flag if the executor throws.
 */
package app.camera;

import android.util.Log;

import java.util.concurrent.Executor;

import app.camera.PreviewHost;

    public final class PreviewPrewarmTask implements Runnable {
        public final GpuPreviewRenderer owner;
        public final String recipe;
        public final long generation;
        public final int mode;

        public PreviewPrewarmTask(
                final GpuPreviewRenderer owner,
                final String recipeId,
                final long generation,
                final int mode
        ) {
            this.mode = mode;
            this.owner = owner;
            this.recipe = recipeId;
            this.generation = generation;
        }

        @Override
        public void run() {
            switch (mode) {
                case 0:
                    final PreviewHost callback = owner.callback;
                    callback.notifyRecipe(
                            generation,
                            recipe
                    );
                    return;
                default:
                    final GpuPreviewRenderer owner0 = owner;
                    final String recipe0 = recipe;
                    final long generation0 = generation;
                    final PreviewHost host = owner0.callback;
                    final boolean published;
                    // The match test and the writes to imagePath and lastCaptureId happen under
                    // one lock, so no other thread can change timestamp or focusMode between them;
                    // a stale generation or a changed recipe leaves the session untouched.
                    synchronized ((BaseCameraSession) host.session) {
                        final BaseCameraSession session =
                                (BaseCameraSession) host.session;
                        final boolean match =
                                generation0
                                        == session.timestamp
                                        && recipe0.equals(
                                        session.focusMode
                                );
                        if (match) {
                            session.imagePath =
                                    recipe0;
                            session.lastCaptureId =
                                    generation0;
                        }
                        published = match;
                    }
                    if (!published) {
                        return;
                    }
                    final BaseCameraSession session =
                            (BaseCameraSession) host.session;
                    // Recipes that isKnownDeviceName rejects are published but never prewarmed.
                    if (
                            !ColorTools
                                    .isKnownDeviceName(
                                            recipe0
                                    )
                    ) {
                        return;
                    }
                    final Executor executor;
                    // Schedule at most one prewarm for the current recipe and generation.
                    synchronized (session) {
                        // The session lock was released for the name check, so the published pair
                        // is checked again here. The prewarm is skipped if active, focusing or
                        // videoRecording is set, or if a newer generation or recipe has replaced
                        // the pair.
                        if (
                                session.active
                                        || session.focusing
                                        || session.videoRecording
                                        || generation0 != session.timestamp
                                        || !recipe0.equals(
                                        session.imagePath
                                )
                                        || generation0
                                        != session.lastCaptureId
                        ) {
                            return;
                        }
                        // Setting focusing inside the same lock as the check is what keeps another
                        // task from scheduling a second prewarm while this one is pending.
                        session.focusing = true;
                        executor =
                                session.frameExecutor;
                    }
                    try {
                        executor.execute(
                                new LifecycleTask(
                                        session,
                                        recipe0,
                                        generation0,
                                        0
                                )
                        );
                    } catch (
                            final RuntimeException scheduleFailure
                    ) {
                        // If execute throws, the flag is cleared so a later run can try again, and
                        // the failure is logged with stage=schedule instead of being rethrown.
                        synchronized (session) {
                            session.focusing = false;
                        }
                        Log.w(
                                "MMPreviewLifecycle",
                                "event=reference_raw_prewarm recipe="
                                        + recipe0
                                        + " generation="
                                        + generation0
                                        + " result=failure durationMs=0.000 stage=schedule",
                                scheduleFailure
                        );
                    }
            }
        }
    }
