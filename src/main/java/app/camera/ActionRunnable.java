/*
 * Carries one small action to run later, chosen when it is built. The storage-settings constructor
 * sets navigationView and callback and leaves kind at -1. The other two constructors leave
 * navigationView null, and run() takes that null as the signal to call runKind(). runKind()
 * switches on kind and casts target and payload to the types each case expects, so a wrong pairing
 * throws ClassCastException. Several cases hand follow-up work to another thread or handler: case
 * 18 posts a kind 19 instance through view.post, case 0 uses runOnUiThread, case 2 uses
 * FeedbackClient.mainHandler, and case 10 uses the camera handler.
 */
package app.camera;

import android.content.Context;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import app.activation.Telemetry;
import app.billing.CatalogResult;
import purchase.CaptureResult2;
import app.camera.core.WorkflowHolder;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MigrationActivity;
import com.mm.camera.ProActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Runnable posted back to the UI thread. Built for the storage settings, actions 0 to 2 clear the
 * busy state and show one message pair, action 3 requests the dialog and then shows the message,
 * and any other value only requests the dialog. Built with a kind, it runs one of several posted
 * actions; {@code kind} selects the action and {@code target}/{@code payload} carry its arguments.
 */
public final class ActionRunnable implements Runnable {
    // Selects which of the merged actions run() performs.
    public final int action;
    /**
     * Non-null only when built by the storage-settings constructor. run() uses a null here to
     * choose runKind() instead of the action switch.
     */
    public final NavigationStackView navigationView;
    public final StorageSettingsView callback;

    /**
     * Kind becomes -1 and target and payload become null only so the final fields are set; this
     * path never reads them. navigationView must be non-null: a null one sends run() into
     * runKind() with kind -1, whose default branch casts the null target and fails.
     */
    public ActionRunnable(NavigationStackView navigationView, StorageSettingsView callback, int action) {
        this.action = action;
        this.navigationView = navigationView;
        this.callback = callback;
        this.kind = -1;
        this.target = null;
        this.payload = null;
    }

    @Override
    public final void run() {
        // Built by the kind/target/payload constructors: their actions run instead.
        if (navigationView == null) {
            runKind();
            return;
        }
        switch (this.action) {
            case 0:
                NavigationStackView view = this.navigationView;
                this.callback.setBusy(false);
                Context context = view.activity;
                view.showMessage(context.getString(2131690808), context.getString(2131690853));
                return;
            case 1:
                view = this.navigationView;
                this.callback.setBusy(false);
                context = view.activity;
                view.showMessage(context.getString(2131690808), context.getString(2131690853));
                return;
            case 2:
                view = this.navigationView;
                this.callback.setBusy(false);
                context = view.activity;
                view.showMessage(context.getString(2131690808), context.getString(2131690853));
                return;
            // Unlike actions 0 to 2, the busy state is left as it is here. The dialog is requested
            // first and the same message pair is shown after it.
            case 3:
                StorageSettingsView storageView = this.callback;
                NavigationStackView view2 = this.navigationView;
                view2.showDialogWhenReady(storageView);
                Context context2 = view2.activity;
                view2.showMessage(context2.getString(2131690808), context2.getString(2131690853));
                return;
            default:
                this.navigationView.showDialogWhenReady(this.callback);
                return;
        }
    }

    /**
     * Chooses the runKind() branch. It is -1 for the storage-settings constructor and 9 for the
     * bitmap constructor; otherwise the caller supplies it. Any value outside 0 to 28 reaches the
     * default migration-failure branch.
     */
    public final int kind;
    /**
     * Receiver of the action. Its runtime type must match the cast in the case that kind selects.
     */
    public final Object target;
    /**
     * Argument of the action: a result, a callback, a bitmap, a latch and so on, depending on
     * kind.
     */
    public final Object payload;

    /**
     * action is 0 and navigationView is null, so run() always sends instances built here to
     * runKind().
     */
    public ActionRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.action = 0;
        this.navigationView = null;
        this.callback = null;
    }

    /**
     * Builds a kind 9 task that recycles the bitmap when run. Case 9 reads only the payload, so
     * the listener stored as target plays no part in it.
     */
    public ActionRunnable(TextureListener listener, Bitmap bitmap, long timestamp) {
        this.kind = 9;
        this.target = listener;
        this.payload = bitmap;
        this.action = 0;
        this.navigationView = null;
        this.callback = null;
    }

    /**
     * Runs the action on whatever thread this runnable was posted to. Each case does its own casts
     * and ends with return, so no case falls through into the next.
     */
    public final void runKind() {
        switch (kind) {
            case 0: {
                PhotoPreviewRenderer renderer = (PhotoPreviewRenderer) target;
                ProActivity activity = renderer.activity;
                // Fallback catalog built from nulls and the value 3. It is kept when the install
                // id is missing or the fetch throws, so the posted callback always receives a
                // non-null catalog.
                CatalogResult catalog = new CatalogResult((EnumMap) null, (EnumSet) null, 3);
                try {
                    String installId = ((Telemetry) renderer.pipeline).getInstallIdOrNull();
                    if (installId != null) {
                        catalog = PhotoPreviewRenderer.buildPlatformOptions(SampleDiskCache.INSTANCE.fetchConfig(activity, installId));
                    } else {
                        Log.w("MMDomesticCatalog", "Domestic commerce catalog unavailable: install_id_missing");
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Only short machine-readable codes are logged; anything else is replaced by the exception type.
                    Log.w("MMDomesticCatalog",
                            "Domestic commerce catalog unavailable: "
                            .concat(message == null || !message.matches("[a-z0-9_]{1,64}")
                            ? e.getClass().getSimpleName() : message));
                }
                // The renderer, the completion callback from the payload and the catalog go to the
                // UI thread together in one posted task tagged 11.
                activity.runOnUiThread(new androidx.emoji2.text.j_2(renderer, (CompletionCallback) payload, catalog, 11));
                return;
            }
            case 1: {
                FeedbackActivity activity = (FeedbackActivity) target;
                JSONObject thread = (JSONObject) payload;
                // optLong yields 0 when "id" is absent. The replies are reset before the detail
                // opens so the new thread starts with no messages.
                activity.threadId = thread.optLong("id");
                activity.threadDetail = thread;
                activity.replies.clear();
                activity.openDetail();
                return;
            }
            case 2: {
                JsonTask job = (JsonTask) target;
                Object result = null;
                Exception error;
                // Runs the job on the current thread and keeps exactly one outcome. On success
                // error is null; on an Exception result stays null. Errors are not caught and
                // propagate.
                try {
                    result = job.runTask();
                    error = null;
                } catch (Exception e) {
                    error = e;
                }
                // Both values go to the main handler together, so the error callback runs on that
                // handler's thread, not on the one that ran the job.
                FeedbackClient.mainHandler.post(
                        new androidx.emoji2.text.j_2((ErrorCallback) payload, result, error, 13));
                return;
            }
            case 3: {
                LayoutSnapshot snapshot = (LayoutSnapshot) payload;
                StorageSettingsView view = (StorageSettingsView) target;
                // LoadTask posts this kind after computeStorageUsage succeeds. The snapshot is
                // stored first and then the busy state is cleared.
                view.stats = snapshot;
                view.setBusy(false);
                return;
            }
            case 4: {
                EncryptedFrameCache page = (EncryptedFrameCache) payload;
                NavigationStackView view = (NavigationStackView) target;
                LibraryMigration controller = view.secondaryPrefs;
                try {
                    // If the export or the share-intent creation throws, nothing from this attempt
                    // is posted and SettingsRunnable with 2 is posted instead.
                    PromptState report = controller.exportDiagnostics();
                    Intent intent = controller.createShareIntent(report);
                    // Success and failure are both routed through postToUiThread with the same
                    // page token.
                    view.postToUiThread(page, new androidx.emoji2.text.j_2(view, report, intent, 16));
                } catch (Exception e) {
                    view.postToUiThread(page, new SettingsRunnable(view, 2));
                }
                return;
            }
            case 5: {
                NavigationStackView view = (NavigationStackView) target;
                FeatureContour contour = (FeatureContour) payload;
                LibraryMigration controller = view.secondaryPrefs;
                // Locking the controller makes the check-then-remove on its shared state map one
                // step for any other code that locks the same object.
                synchronized (controller) {
                    // Only drop the pending entry if it still belongs to this confirmation.
                    if ((FeatureContour) ((HashMap) controller.state).get(contour.key) == contour) {
                        ((HashMap) controller.state).remove(contour.key);
                    }
                }
                // The confirmation view is removed whether or not the pending entry was still
                // present.
                view.removeViewAnimated(view.findViewWithTag("settings.confirmation"), null);
                return;
            }
            case 6: {
                // Same as case 3, but the snapshot is unwrapped from the deletion result's host field.
                LayoutSnapshot snapshot = (LayoutSnapshot) ((MediaExporter) payload).host;
                StorageSettingsView view = (StorageSettingsView) target;
                view.stats = snapshot;
                view.setBusy(false);
                return;
            }
            case 7: {
                ActionRunnable action = (ActionRunnable) payload;
                ((ConfirmationOverlay) target).runOnce(action);
                return;
            }
            case 8: {
                SettingsTask task = (SettingsTask) payload;
                ((ConfirmationOverlay) target).runOnce(task);
                return;
            }
            case 9: {
                Bitmap bitmap = (Bitmap) payload;
                // The isRecycled check lets this task run without error after the bitmap has
                // already been recycled elsewhere.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }
            case 10: {
                GpuPreviewRenderer renderer = (GpuPreviewRenderer) target;
                TextureListener listener = (TextureListener) payload;
                // The encoder surface is read from the renderer when the task runs, then passed to
                // EditTask with the listener's recording state.
                Surface surface = renderer.encoderSurface;
                // The camera session of the recording starts on the camera thread.
                Handler handler = listener.controller.cameraHandler;
                if (handler != null) {
                    FilteredRecorder sink = listener.recorder;
                    GpuPreviewRenderer owner = listener.renderer;
                    VideoMode encoder = listener.videoMode;
                    OverlayState format = listener.controls;
                    WorkflowHolder config = listener.actionHandlers;
                    int frameIndex = listener.streamIndex;
                    ParamsSnapshot callback = listener.lockParams;
                    // Handler.post returns false when its looper is quitting, so only an accepted
                    // post ends the case here.
                    if (handler.post(new EditTask(listener, sink, null, owner, encoder, format, surface,
                            config, frameIndex, callback))) {
                        return;
                    }
                }
                // The camera thread is gone or refused the task; the recording is dropped directly.
                listener.controller.abortRecording(listener.recorder, null);
                return;
            }
            // Cases 11 to 13 report failures with fixed messages. Cases 11 and 13 go through the
            // listener's fail(), and case 12 goes through the renderer's callback.
            case 11:
                ((TextureListener) target).fail("Unable to prepare the GPU video surfaces", (Throwable) payload);
                return;
            case 12:
                ((GpuPreviewRenderer) target).callback.onError(
                        "Unable to render the GPU camera preview", (Exception) payload);
                return;
            case 13:
                ((TextureListener) target).fail("Unable to render the GPU video frame", (Exception) payload);
                return;
            // The latch is counted down only after stopRecording returns, so a waiting thread
            // resumes after the stop has run. If stopRecording throws, the latch is never
            // released.
            case 14:
                ((GpuPreviewRenderer) target).stopRecording();
                ((CountDownLatch) payload).countDown();
                return;
            case 15: {
                GpuPreviewRenderer renderer = (GpuPreviewRenderer) target;
                // The exposure is stored even when there are no base settings. The settings are
                // rebuilt with it only when they already exist.
                CaptureExposure exposure = renderer.exposure = (CaptureExposure) payload;
                FilmFilterSettings session = renderer.baseSettings;
                if (session != null) {
                    renderer.baseSettings = session.withCaptureRuntime(exposure);
                }
                return;
            }
            case 16: {
                ImageDetailActivity activity = (ImageDetailActivity) target;
                Uri uri = (Uri) payload;
                // Skipped once the activity is destroyed, so no chooser is started from a finished
                // activity and its controls are left alone.
                if (!activity.destroyed) {
                    activity.controlsView.setPending(false);
                    // Shares the uri as a stream extra with the custom package MIME type, through
                    // a system chooser.
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("application/vnd.mmcam.package");
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.addFlags(1);
                    Fingerprints.prepareExternalLaunch(activity);
                    activity.startActivity(Intent.createChooser(intent, activity.getString(2131690882)));
                }
                return;
            }
            case 17: {
                ImageDetailActivity activity = (ImageDetailActivity) target;
                MediaItem4 item = (MediaItem4) payload;
                if (!activity.destroyed) {
                    // The item replaces the entry at currentIndex in items, and libraryChanged
                    // records that the list was altered.
                    activity.currentItem = item;
                    activity.items.set(activity.currentIndex, item);
                    activity.libraryChanged = true;
                    activity.controlsView.setOverlayShown(false);
                    activity.pager.setEnabled(true);
                    activity.updateOverlayInfo();
                    Toast.makeText(activity, 2131689605, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 18: {
                LoadingDotsView view = (LoadingDotsView) target;
                Activity activity = (Activity) payload;
                ResourceBitmapLoader loader = new ResourceBitmapLoader(activity);
                ArrayList names = new ArrayList<>();
                CameraModel[] filters = CameraMediaUtils.cameraProfiles;
                // Fixed counts of 38 photo cameras, then 13 video cameras (their picker icons). Each
                // array must hold at least that many entries, or the loop throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 38; i++) {
                    names.add(CameraMediaUtils.getCameraIconPath(filters[i].id));
                }
                ExtendedRecipe[] frames = CameraMediaUtils.cameraPresets;
                for (int i = 0; i < 13; i++) {
                    names.add(CameraMediaUtils.getCameraIconPath(frames[i].id));
                }
                ArrayList thumbnails = new ArrayList<>();
                for (Object entry : names) {
                    String name = (String) entry;
                    // Stops early when the view detaches. The thumbnails decoded so far are still
                    // posted below.
                    if (view.detached) {
                        break;
                    }
                    Context context = loader.context;
                    String path = ResourceBitmapLoader.toCachePath(name);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so the sample size can be chosen
                    // before any pixels are allocated.
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = null;
                    try {
                        try (InputStream stream = ProtectedResources.openResource(context, path)) {
                            BitmapFactory.decodeStream(stream, null, options);
                        }
                        if (options.outWidth > 0 && options.outHeight > 0) {
                            // Largest power-of-two subsampling that keeps the long side at 160px or more.
                            options.inSampleSize = 1;
                            while (true) {
                                // Example: 1000x600 has a long side of 1000. Dividing by 2 gives
                                // 500 and by 4 gives 250, both at least 160; dividing by 8 gives
                                // 125, below 160, so inSampleSize stays 4.
                                int max = Math.max(options.outWidth, options.outHeight);
                                int nextSampleSize = options.inSampleSize * 2;
                                if (max / nextSampleSize < 160) {
                                    break;
                                }
                                options.inSampleSize = nextSampleSize;
                            }
                            options.inJustDecodeBounds = false;
                            options.inScaled = false;
                            try (InputStream stream = ProtectedResources.openResource(context, path)) {
                                Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
                                if (decoded != null) {
                                    // The scale never exceeds 1, so the result is at most 160px on
                                    // its long side and is never enlarged. Example: a 250x150
                                    // decode scales by 0.64 to 160x96. Math.max(1, ...) keeps each
                                    // side at least one pixel.
                                    float scale = Math.min(1.0F,
                                            (float) 160 / Math.max(decoded.getWidth(), decoded.getHeight()));
                                    bitmap = Bitmap.createScaledBitmap(decoded,
                                            Math.max(1, Math.round(decoded.getWidth() * scale)),
                                            Math.max(1, Math.round(decoded.getHeight() * scale)), true);
                                    // createScaledBitmap can return the source itself when the
                                    // size is unchanged, so the decoded bitmap is recycled only
                                    // when a new one was made.
                                    if (bitmap != decoded) {
                                        decoded.recycle();
                                    }
                                }
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // A missing or undecodable icon is skipped and the remaining names are
                        // still processed. Zero-size bounds also leave bitmap null.
                        bitmap = null;
                    }
                    if (bitmap != null) {
                        thumbnails.add(bitmap);
                    }
                }
                // The list goes back through view.post as a kind 19 task, which adds the bitmaps
                // only if the view is still attached at that point.
                view.post(new ActionRunnable(19, view, thumbnails));
                return;
            }
            case 19: {
                LoadingDotsView view = (LoadingDotsView) target;
                ArrayList thumbnails = (ArrayList) payload;
                if (!view.detached) {
                    view.bitmaps.addAll(thumbnails);
                    view.invalidate();
                }
                return;
            }
            // The benefits dialog is dismissed before the follow-up task runs.
            case 20:
                ((ProBenefitsDialog) target).dismiss();
                ((ActionTask3) payload).run();
                return;
            case 21: {
                ConfirmDialog dialog = (ConfirmDialog) target;
                // handled makes the payload run at most once, and only while the dialog is still
                // showing.
                if (!dialog.handled && dialog.isShowing()) {
                    dialog.handled = true;
                    dialog.dismiss();
                    ((androidx.emoji2.text.j_2) payload).run();
                }
                return;
            }
            case 22: {
                ProMessageView view = (ProMessageView) target;
                // dismissed stops a second run, and the OK button is disabled before the task
                // starts; case 25 uses the same guard.
                if (!view.dismissed) {
                    view.dismissed = true;
                    view.okButton.setEnabled(false);
                    ((ProActivityTask) payload).run();
                }
                return;
            }
            case 23: {
                ProSceneView view = (ProSceneView) target;
                CaptureResult2 purchase = view.session;
                purchase.plan = (BillingPeriod) payload;
                // A session in phase 4 goes back to phase 1 once a plan is set. Other phases keep
                // their value.
                if (purchase.phase == 4) {
                    purchase.phase = 1;
                }
                view.busy = false;
                view.rebuildContent();
                return;
            }
            case 24: {
                ProSceneView view = (ProSceneView) target;
                view.paymentMethod = (PaymentChannel) payload;
                view.busy = false;
                view.rebuildContent();
                return;
            }
            case 25: {
                ProMessageView view = (ProMessageView) target;
                if (!view.dismissed) {
                    view.dismissed = true;
                    view.okButton.setEnabled(false);
                    ((ProActivityTask) payload).run();
                }
                return;
            }
            case 26:
                // The enabled flag is checked when the task runs, not when it was posted; case 27
                // behaves the same way.
                if (((CameraAssistSettings) target).enabled) {
                    ((Runnable) payload).run();
                }
                return;
            case 27:
                if (((CameraAssistSettings) target).enabled) {
                    ((Runnable) payload).run();
                }
                return;
            case 28: {
                MediaPreviewLayout layout = (MediaPreviewLayout) target;
                // Start playback only if this page is still attached and currently shown.
                if (layout.prepared && layout == layout.host.pages[1]) {
                    MediaItem4 item = (MediaItem4) payload;
                    File file = item.videoFile;
                    Uri uri;
                    // A local video file is used first. The secondary uri is used only when the
                    // file is null or not a regular file.
                    if (file != null && file.isFile()) {
                        uri = Uri.fromFile(file);
                    } else {
                        uri = item.secondaryUri;
                    }
                    // With no usable uri no video view is created, and the page keeps its current
                    // children.
                    if (uri != null) {
                        (layout.videoView = new VideoView(layout.getContext())).setVisibility(View.VISIBLE);
                        // The view starts fully transparent. Its listeners are attached before
                        // setVideoURI starts loading.
                        layout.videoView.setAlpha(0.0F);
                        layout.videoView.setOnClickListener(new ViewAction(10, layout));
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        layout.addView(layout.videoView, params);
                        // addView placed the video on top, so the play button is raised back above it.
                        layout.playButton.bringToFront();
                        layout.updateButtonLayout();
                        layout.videoView.setOnPreparedListener(new PlaybackPreparedListener(layout, 0));
                        layout.videoView.setOnErrorListener(new MediaErrorListener(layout, 0));
                        layout.videoView.setOnCompletionListener(new PlaybackListener(layout, 0));
                        layout.videoView.setVideoURI(uri);
                    }
                }
                return;
            }
            default: {
                // Any kind not handled above, including -1, is treated as a migration failure:
                // keep-screen-on is cleared and the exception's message is shown.
                MigrationActivity activity = (MigrationActivity) target;
                activity.setKeepScreenOn(false);
                activity.progressView.showFailure(((Exception) payload).getMessage());
                return;
            }
        }
    }
}
