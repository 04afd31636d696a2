/*
 * Loads, renders and releases the bitmaps behind a design edit, one job per instance, with the job
 * chosen by the mode code given at construction. Mode 0 checks the source photo against the
 * history entry's hash, builds the project and decodes the source bitmap, then posts the result to
 * the renderer's handler. If any step fails it posts a mode 3 task instead. Mode 2 drains the
 * renderer's single pending request slot until it is empty or the renderer is released. Mode 1
 * recycles every held bitmap and resets the renderer's source fields. All modes read and write
 * fields of the shared DesignRenderer2, so the handler thread and the render thread see the same
 * state.
 */
package app.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import app.camera.TaskDispatcher;

import com.mm.camera.editor.CompositeRenderer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DesignRenderTask implements Runnable {
    public final DesignRenderer2 renderer;
    /**
     * 0 loads the source, 1 releases bitmaps, 2 runs the render loop, and any other value reports
     * a load failure.
     */
    public final int mode;

    public DesignRenderTask(DesignRenderer2 renderer, int mode) {
        this.mode = mode;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Loads the source photo and builds the design project
                DesignRenderer2 renderer = this.renderer;
                final Handler handler = renderer.handler;
                final StudioHistoryEntry entry = renderer.entry;
                final Context context = renderer.context;
                Bitmap bitmap = null;
                Bitmap preview = null;
                try {
                    // Re-reads the photo at the recorded path; a different hash means the file
                    // changed since the entry was saved, and the thrown IOException sends control
                    // to the failure path below.
                    final EditorSource source = EditorSource.createPhoto(context, entry.sourcePath, null, entry.projectId);
                    if (!entry.sourceSha256.equals(source.hash)) {
                        throw new IOException("Design source hash changed");
                    }
                    final ProjectStore factory = renderer.projectFactory;
                    final String launchSource = entry.launchSource;
                    final String quickAction = renderer.quickAction;
                    final String sourcePath = entry.sourcePath;
                    final String hash = entry.sourceSha256;
                    final int width = source.getScaledWidth();
                    final int height = source.getScaledHeight();
                    final long timestamp = System.currentTimeMillis();
                    // The project title comes from a string resource, so it follows the device
                    // locale.
                    final String title = context.getString(2131689826);
                    final ImageStudioProject project = factory.ensureDesignProject(entry.projectId, launchSource, quickAction, sourcePath, hash, width, height, timestamp, title);
                    // A cached bitmap is used once and then detached from the renderer, so a later
                    // release in mode 1 cannot recycle the bitmap that is about to become the
                    // source.
                    final Bitmap cached = renderer.cachedBitmap;
                    renderer.cachedBitmap = null;
                    if (cached != null) {
                        bitmap = cached;
                    } else {
                        // Decodes a preview capped by 1600, then rotates it by the source's
                        // rotation. When rotation yields a new bitmap the unrotated preview is no
                        // longer needed and is recycled at once; when it returns the same object,
                        // that object becomes the source.
                        preview = source.createPreview(context, 1600);
                        bitmap = PrivacyRenderer.orientBitmap(source.rotation, preview);
                        if (bitmap != preview) {
                            preview.recycle();
                        }
                    }
                    final List sourceAssets = project.getSourceAssets();
                    // The first source asset supplies the source file name, so a project without
                    // assets cannot be rendered.
                    if (sourceAssets.isEmpty()) {
                        throw new IOException("Design project has no source assets");
                    }
                    renderer.assets = sourceAssets;
                    renderer.sourceName = ((DesignPage) sourceAssets.get(0)).fileName;
                    // Records the longest edge, for example 1600 for a 1600x1200 bitmap.
                    renderer.sourceSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                    renderer.sourceBitmap = bitmap;
                    // Returning here skips the cleanup below, because the bitmap now belongs to
                    // the renderer as sourceBitmap.
                    handler.post(new StudioTaskRunner(renderer, project, bitmap, 15));
                    return;
                } catch (Exception exception) {
                }
                // A bitmap already installed as sourceBitmap is kept; only one decoded but not yet
                // handed over is freed.
                if (bitmap != null && bitmap != renderer.sourceBitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // The isRecycled check avoids a second recycle when the preview was already freed
                // after rotation, or when it was itself the bitmap freed just above.
                if (preview != null && !preview.isRecycled()) {
                    preview.recycle();
                }
                // Reports the failure through the default branch on the handler thread.
                handler.post(new DesignRenderTask(renderer, 3));
                return;
            }
            case 1: {
                // Releases all bitmaps held by the renderer
                DesignRenderer2 renderer = this.renderer;
                // Clears each reference right after recycling it, so nothing later reads a
                // recycled bitmap through the renderer.
                DesignRenderer2.recycleBitmap(renderer.sourceBitmap);
                renderer.sourceBitmap = null;
                DesignRenderer2.recycleBitmap(renderer.cachedBitmap);
                renderer.cachedBitmap = null;
                final LinkedHashMap map = renderer.bitmapCache;
                final Iterator iterator = map.values().iterator();
                while (iterator.hasNext()) {
                    DesignRenderer2.recycleBitmap((Bitmap) iterator.next());
                }
                map.clear();
                // An empty list rather than null lets later readers of assets iterate without a
                // null check.
                renderer.assets = Collections.emptyList();
                renderer.sourceName = null;
                renderer.sourceSize = 0;
                return;
            }
            case 2: {
                // Renders pending requests until none remain
                DesignRenderer2 renderer = this.renderer;
                try {
                    // getAndSet(null) takes whatever request is in the slot and empties it in one
                    // atomic step, so a request set while one is rendering is picked up on the
                    // next pass.
                    while (!renderer.released) {
                        final RequestToken request = (RequestToken) renderer.pending.getAndSet(null);
                        if (request == null) {
                            break;
                        }
                        // Marks the request in progress; the finally block below clears it.
                        renderer.active = request;
                        try {
                            Bitmap bitmap;
                            try {
                                final Activity context = renderer.context;
                                final Bitmap sourceBitmap = renderer.sourceBitmap;
                                final DesignLayers state = request.callback;
                                final String sourceName = renderer.sourceName;
                                final MultiSourceDelegate bitmapResolver = new MultiSourceDelegate(1, renderer);
                                final AtomicBoolean cancelled = request.cancelled;
                                // These checks throw on a bad source bitmap, a missing layer state
                                // or a cancelled request. The outer catch turns any such throw
                                // into a failure report with nothing to recycle.
                                DesignRenderer.requireValidBitmap(sourceBitmap);
                                if (state == null) {
                                    throw new NullPointerException("state");
                                }
                                DesignRenderer.checkCancelled(cancelled);
                                // Composes at the source bitmap's own width and height; the
                                // MultiSourceDelegate with code 1 serves as the bitmap resolver.
                                bitmap = DesignRenderer.composeFullResolution(context, sourceBitmap, state, sourceName, bitmapResolver, cancelled, sourceBitmap.getWidth(), sourceBitmap.getHeight(), null);
                                try {
                                    final Activity context2 = renderer.context;
                                    final StudioHistoryEntry entry = renderer.entry;
                                    final File filesDir = renderer.context.getFilesDir();
                                    final String s = "MMCameraLibrary/Local/image-studio";
                                    final File file = new File(filesDir, s);
                                    final String mediaKind = "DESIGN";
                                    final AtomicBoolean cancelled2 = request.cancelled;
                                    // Turns the composed stage into the final output under the
                                    // image-studio folder in app files, passing the same cancel
                                    // flag.
                                    final Bitmap output = CompositeRenderer.renderFromStage(context2, entry, file, mediaKind, bitmap, cancelled2);
                                    try {
                                        final Handler handler = renderer.handler;
                                        // On success the output goes to the handler and continue
                                        // skips the recycle and failure steps, so ownership passes
                                        // to the posted task.
                                        final StudioTaskRunner runnable = new StudioTaskRunner(renderer, request, output, 14);
                                        handler.post(runnable);
                                        continue;
                                    } catch (Exception exception) {
                                    }
                                    // If posting fails, the output is the bitmap to recycle.
                                    bitmap = output;
                                } catch (Exception exception) {
                                }
                            } catch (Exception exception) {
                                bitmap = null;
                            }
                            DesignRenderer2.recycleBitmap(bitmap);
                            // A cancelled request fails quietly; only live requests get a failure
                            // callback.
                            if (!request.cancelled.get()) {
                                final Handler handler2 = renderer.handler;
                                final TaskDispatcher runnable2 = new TaskDispatcher(25, renderer, request);
                                handler2.post(runnable2);
                            }
                        } finally {
                            // Clears active only if it still points at this request, so a newer
                            // assignment is not wiped out.
                            if (renderer.active == request) {
                                renderer.active = null;
                            }
                        }
                    }
                } finally {
                    // busy is cleared before pending is checked again. A request that arrives
                    // after the loop saw an empty slot, but before busy dropped, would otherwise
                    // wait with no thread to render it.
                    renderer.busy.set(false);
                    if (!renderer.released && renderer.pending.get() != null) {
                        renderer.startNext();
                    }
                }
                return;
            }
            default: {
                // Reports that the design could not be loaded
                DesignRenderer2 renderer = this.renderer;
                // After release the view is not touched.
                if (!renderer.released) {
                    EditorView screen = renderer.workspaceView;
                    // Clears the busy indicator before showing the failure message from a string
                    // resource.
                    screen.setBusy(null, false);
                    screen.showMessage(renderer.context.getString(2131689840));
                }
                return;
            }
        }
    }
}
