package androidx.emoji2.text;

import app.camera.core.WorkflowHolder;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import app.camera.BillingController;
import app.camera.BillingPeriod;
import app.camera.CameraPermissionView;
import app.camera.EncoderConfig;
import app.camera.EncryptedFrameCache;
import app.camera.ErrorCallback;
import app.camera.ImageSaveTask;
import app.camera.LabsSceneRow;
import app.camera.LibraryMigration;
import app.camera.NavigationStackView;
import app.camera.PaymentChannel;
import app.camera.ProSceneView;
import app.camera.PurchaseResult;
import app.camera.RawDevelopCallback;
import app.camera.ResultCallback2;
import app.camera.ResultListener;
import app.camera.SampleDiskCache;

import com.alipay.sdk.app.PayTask;
import com.mm.camera.CameraCollageActivity;
import com.mm.camera.ProActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's merged small tasks: each kind is one continuation handed to a thread, handler or
 * button by its call site, with up to three captured values (a, b, c).
 */
public final class j_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;

    public j_2(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // The synchronized M3D capture result, delivered on the UI thread.
                ((com.mm.camera.MainActivity) a).onSynchronizedCapture(b, (app.camera.CaptureMetadata) c);
                return;
            case 2: {
                // A discarded recording leaves no file behind.
                File videoFile = (File) c;
                if (videoFile != null && videoFile.exists() && !videoFile.delete()) {
                    Log.w("MMVideo", "Unable to delete discarded recording");
                }
                ((com.mm.camera.MainActivity) a).onRecordingDiscarded((app.camera.CaptureConfig) b);
                return;
            }
            case 3: {
                CameraCollageActivity activity = (CameraCollageActivity) a;
                ArrayList bitmaps = (ArrayList) b;
                ArrayList scores = (ArrayList) c;
                // A destroyed activity never shows these layers, so they are freed here.
                if (activity.destroyed) {
                    CameraCollageActivity.recycleAll(bitmaps);
                    return;
                }
                // The new people replace the earlier ones, with their face boxes in the same order.
                CameraCollageActivity.recycleAll(activity.personBitmaps);
                activity.personBitmaps.clear();
                activity.personBitmaps.addAll(bitmaps);
                activity.weights.clear();
                activity.weights.addAll(scores);
                activity.refreshButtons();
                activity.setBusy(null, false);
                return;
            }
            case 4: {
                // The RAW save result goes to the controller on its own thread.
                ImageSaveTask task = (ImageSaveTask) a;
                task.camera.onImageSaved(task, (app.camera.NegativeResult) b, (Throwable) c);
                return;
            }
            case 5: {
                RawDevelopCallback callback = (RawDevelopCallback) a;
                callback.backend.onRawDeveloped(callback, (app.camera.DevelopedRawFrame) b, (Throwable) c);
                return;
            }
            case 6:
                try {
                    ((SampleDiskCache) a).writeEntry((String) b, (byte[]) c);
                } catch (IOException e) {
                    // The sample cache is best effort; a failed write only costs a later re-render.
                    Log.w("MMSampleCache", "Unable to write sample cache entry", e);
                }
                return;
            case 7:
                // Runs after activation: creates the order for the plan on the chosen channel.
                ((BillingController) a).createOrder((BillingPeriod) b, (PaymentChannel) c);
                return;
            case 8: {
                BillingController billing = (BillingController) a;
                String orderString = (String) c;
                Map<String, String> payResult;
                try {
                    payResult = new PayTask(billing.activity).payV2(orderString, true);
                } catch (RuntimeException e) {
                    billing.failPurchase(new PurchaseResult(BillingController.toPurchaseErrorCode(e)));
                    return;
                }
                String status = payResult == null ? null : payResult.get("resultStatus");
                if ("6001".equals(status)) {
                    // 6001: the user left the cashier.
                    billing.failPurchase(new PurchaseResult("purchase_cancelled"));
                } else if ("9000".equals(status) || "8000".equals(status) || "6004".equals(status)) {
                    // Success or a result still processing: the billing server decides, through
                    // the polling of the saved order.
                    billing.schedulePolling(billing.loadPendingOrder());
                } else {
                    billing.failPurchase(new PurchaseResult("purchase_failed"));
                }
                return;
            }
            case 9:
                ((ResultCallback2) b).onResult((EncoderConfig) c);
                return;
            case 10:
                ((ResultListener) b).onResult((PurchaseResult) c);
                return;
            case 11:
                // The catalog (or the fallback one) reaches the screen that asked for it.
                ((app.camera.CompletionCallback) b).onComplete(c);
                return;
            case 13:
                ((ErrorCallback) a).onFailure(b, (Exception) c);
                return;
            case 14:
                // Runs on the gallery's executor: deletes the selected items' negatives.
                ((com.mm.camera.GalleryActivity) a).deleteNegatives((List) b, (String) c);
                return;
            case 15: {
                // Work for a page runs only while its token is still valid.
                NavigationStackView view = (NavigationStackView) a;
                if (view.isTokenValid((EncryptedFrameCache) b)) {
                    ((Runnable) c).run();
                }
                return;
            }
            case 16: {
                NavigationStackView view = (NavigationStackView) a;
                // The report (b) is the screen's active export until the share sheet returns
                // (request 4204), which deletes it; the submitting state ends here.
                view.edgeSwipeHelper.setDiagnosticsEnabled(false);
                view.activity.diagnosticsExport = (app.camera.PromptState) b;
                try {
                    view.activity.startActivityForResult((Intent) c, 4204);
                } catch (ActivityNotFoundException e) {
                    Log.w("MMSettings", "No activity can share the diagnostics report", e);
                }
                return;
            }
            case 18:
                // The recipe install failed and no passthrough fallback took its place.
                ((app.camera.GpuPreviewRenderer) a).onRecipeInstallFailed(b, (Throwable) c);
                return;
            case 19: {
                LabsSceneRow row = (LabsSceneRow) a;
                ((LibraryMigration) b).toggleFlag("viewfinderRealtimeEffects");
                ((WorkflowHolder) c).notifyChanged();
                row.refresh();
                return;
            }
            case 21:
                // Runs on the import executor: imports the picked photo for the pending capture.
                ((com.mm.camera.MainActivity) a).importPickedPhoto((Uri) b, c);
                return;
            case 23:
                ((com.mm.camera.MainActivity) a).showDecodedImage((String) b, (Bitmap) c);
                return;
            case 26: {
                // Confirmed consent: the purchase starts for the plan and method the prompt was
                // shown for, unless either changed or a refresh runs meanwhile.
                ProActivity activity = (ProActivity) a;
                ProSceneView view = activity.proView;
                if (activity.purchaseState.phase == 2
                        || activity.purchaseState.plan != (BillingPeriod) b
                        || view.paymentMethod != (PaymentChannel) c) {
                    return;
                }
                view.consentChecked = true;
                activity.startPurchase(false, activity.purchaseState);
                return;
            }
            case 27: {
                // While the camera permission can only be granted in system settings, the button
                // opens them; otherwise it asks for the permission again.
                CameraPermissionView view = (CameraPermissionView) a;
                if (!view.suppressed && view.needsSettings) {
                    ((Runnable) c).run();
                } else {
                    ((Runnable) b).run();
                }
                return;
            }
            case 28:
                ((com.mm.camera.editor.ImageStudioActivity) a).onImportFailed(b, (Exception) c);
                return;
            case 29:
                ((com.mm.camera.editor.CollageEditorView) b).showEntry((app.editor.StudioHistoryEntry) c);
                return;
            default:
                throw new IllegalStateException("Unknown task kind " + kind);
        }
    }
}
