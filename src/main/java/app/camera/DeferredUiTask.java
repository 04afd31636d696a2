/*
 * Runs one of four deferred jobs chosen by kind, reading its loosely typed fields by cast, so the
 * meaning of each field depends on the kind. Kind 0 posts a billing attempt and dispatches the
 * payment action it returns. Kinds 1 and 2 install a finished cutout result into an activity or a
 * presenter, and any other kind installs a photo editor render. The cutout and render branches
 * recycle the incoming bitmaps when the receiver is gone or the result is stale, so each bitmap
 * handed in is either adopted or released.
 */
package app.camera;

import android.graphics.Bitmap;

import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.PhotoEditorActivity;

import app.editor.BackgroundConfig;
import app.editor.EditorPage;
import app.editor.CutoutPresenter;
import app.editor.EditorState;
import app.editor.EditorTaskRunner;
import app.editor.ImageStudioProject;
import app.editor.PersonMask;
import app.editor.PhotoEditorView;
import app.editor.CutoutView;
import app.camera.state.CaptureProfile;

import java.util.UUID;

import org.json.JSONObject;

public final class DeferredUiTask implements Runnable {
    /**
     * Selects the branch in run; each branch casts the remaining fields to the types it expects.
     */
    public final int kind;
    public final Object owner;
    /**
     * Despite the field names, kind 0 keeps the route id here, the scheme config in bitmapA and
     * the attempt profile in bitmapB, and the default kind keeps its EditorState here.
     */
    public final Object text;
    public final Object bitmapA;
    public final Object bitmapB;
    public final Object first;
    public final Object second;

    /**
     * Typed form for cutout results, in which text carries the background key that becomes
     * lastBackgroundKey or backgroundKey.
     */
    public DeferredUiTask(Object owner, Bitmap bitmapA, Bitmap bitmapB, ImageStudioProject first, PersonMask second, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.bitmapA = bitmapA;
        this.bitmapB = bitmapB;
        this.first = first;
        this.second = second;
        this.text = text;
    }

    /**
     * Untyped form that stores the values in the same fields for any kind.
     */
    public DeferredUiTask(Object owner, Object text, Object bitmapA, Object bitmapB, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.bitmapA = bitmapA;
        this.bitmapB = bitmapB;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String routeId = (String) text;
                SchemeRouteConfig schemeConfig = (SchemeRouteConfig) bitmapA;
                CaptureProfile attempt = (CaptureProfile) bitmapB;
                BillingProduct product = (BillingProduct) first;
                BillingController billingController = (BillingController) owner;
                Exception error = null;
                try {
                    JSONObject body = billingController.buildClientInfo();
                    body.put("payment_mode", routeId);
                    // Each call appends a fresh random UUID to the key, so two attempts never
                    // share one.
                    JSONObject json = CameraMediaUtils.postBillingRequest(billingController.activity, BillingController.buildAttemptsUrl(schemeConfig.path, (String) attempt.primaryValue), body, "domestic-attempt-" + UUID.randomUUID());
                    CaptureProfile action = CaptureProfile.parsePaymentResponse((String) attempt.primaryValue, routeId, json);
                    String returnedMode = (String) action.tertiaryValue;
                    // The response is accepted only when the returned mode is both allowed by the
                    // scheme and equal to the requested route. For example, requesting route "a"
                    // and getting back "b" throws, even if "b" is allowed.
                    if (schemeConfig.allowedRoutes.contains(returnedMode) && routeId.equals(returnedMode)) {
                        // The pending order is saved before the action is dispatched.
                        billingController.savePendingOrder(action, product.productId, schemeConfig.scheme);
                        // The last argument is true only when the scheme resolves a route for the
                        // returned mode.
                        billingController.dispatchPaymentAction(action, product, schemeConfig, schemeConfig.resolveRoute(returnedMode) != null);
                    } else {
                        throw new IllegalStateException("billing_invalid_response");
                    }
                } catch (Exception e) {
                    error = e;
                }
                // An exception from the request, the parsing or the dispatch ends the purchase
                // through failPurchase.
                if (error != null) {
                    billingController.failPurchase(new PurchaseResult(BillingController.toPurchaseErrorCode((Exception) second)));
                }
                return;
            case 1:
                ImageStudioCutoutActivity cutoutActivity = (ImageStudioCutoutActivity) owner;
                // A destroyed activity recycles the incoming bitmaps instead of adopting them.
                // bitmapA is recycled without a null check, while bitmapB may be null.
                if (cutoutActivity.destroyed) {
                    Bitmap originalPreview = (Bitmap) bitmapA;
                    originalPreview.recycle();
                    Bitmap imageBitmap = (Bitmap) bitmapB;
                    if (imageBitmap != null) {
                        imageBitmap.recycle();
                    }
                } else {
                    // Adopts the session, bitmaps, mask and key before the panel reads undo and
                    // redo state from the project.
                    cutoutActivity.project = (ImageStudioProject) first;
                    cutoutActivity.sourceBitmap = (Bitmap) bitmapA;
                    PersonMask mask = cutoutActivity.backgroundSession = (PersonMask) second;
                    cutoutActivity.backgroundBitmap = (Bitmap) bitmapB;
                    cutoutActivity.lastBackgroundKey = (String) text;
                    CutoutView previewView = cutoutActivity.editorView;
                    BackgroundConfig state = cutoutActivity.project.readBackgroundState();
                    boolean canUndo = cutoutActivity.project.document.canUndo();
                    boolean canRedo = cutoutActivity.project.document.canRedo();
                    EditorPage panel = previewView.controlPanel;
                    // The panel is active only when the mask found a subject. With no subject, a
                    // message is flashed instead of publishing the background layer.
                    boolean hasSubject = panel.active = mask.hasSubject;
                    panel.setState(state, canUndo, canRedo);
                    // Clears any message that is showing before the result is applied.
                    previewView.showMessage(null, false);
                    if (!hasSubject) {
                        previewView.flashMessage(cutoutActivity.getString(2131689806));
                    } else {
                        cutoutActivity.publishLayer(cutoutActivity.project.readBackgroundState());
                    }
                }
                return;
            case 2:
                CutoutPresenter presenter2 = (CutoutPresenter) owner;
                // Same handling as the activity branch, applied to a presenter: a released
                // presenter recycles the bitmaps, and otherwise the result is adopted and rendered
                // only when the mask has a subject.
                if (presenter2.released) {
                    Bitmap originalPreview3 = (Bitmap) bitmapA;
                    originalPreview3.recycle();
                    Bitmap backgroundBitmap5 = (Bitmap) bitmapB;
                    if (backgroundBitmap5 != null) {
                        backgroundBitmap5.recycle();
                    }
                } else {
                    ImageStudioProject session = (ImageStudioProject) first;
                    presenter2.session = session;
                    presenter2.previewBitmap = (Bitmap) bitmapA;
                    PersonMask result = presenter2.result = (PersonMask) second;
                    presenter2.backgroundBitmap = (Bitmap) bitmapB;
                    presenter2.backgroundKey = (String) text;
                    BackgroundConfig backgroundState = session.readBackgroundState();
                    boolean canUndo = session.document.canUndo();
                    boolean canRedo2 = session.document.canRedo();
                    CutoutView view2 = presenter2.view;
                    EditorPage panel2 = view2.controlPanel;
                    boolean hasSubject2 = panel2.active = result.hasSubject;
                    panel2.setState(backgroundState, canUndo, canRedo2);
                    view2.showMessage(null, false);
                    if (!hasSubject2) {
                        view2.flashMessage(presenter2.activity.getString(2131689806));
                    } else {
                        presenter2.render(session.readBackgroundState());
                    }
                }
                return;
            default:
                PhotoEditorActivity editorActivity = (PhotoEditorActivity) owner;
                EditorState state3 = (EditorState) text;
                Bitmap editedResult = (Bitmap) bitmapA;
                Bitmap geometryResult = (Bitmap) bitmapB;
                Bitmap cachedGeometryInput = (Bitmap) first;
                Bitmap stickerInput = (Bitmap) second;
                // A destroyed activity or a stale generation recycles all four incoming bitmaps.
                // For example, a result for generation 7 that arrives after renderSequence has
                // moved on to 8 is dropped.
                if (editorActivity.destroyed) {
                    PhotoEditorActivity.recycleBitmap(editedResult);
                    PhotoEditorActivity.recycleBitmap(geometryResult);
                    PhotoEditorActivity.recycleBitmap(cachedGeometryInput);
                    PhotoEditorActivity.recycleBitmap(stickerInput);
                } else if (state3.generation != editorActivity.renderSequence) {
                    // A newer render was requested meanwhile; this result is stale
                    PhotoEditorActivity.recycleBitmap(editedResult);
                    PhotoEditorActivity.recycleBitmap(geometryResult);
                    PhotoEditorActivity.recycleBitmap(cachedGeometryInput);
                    PhotoEditorActivity.recycleBitmap(stickerInput);
                } else {
                    // The current bitmaps are captured before being overwritten, so they can be
                    // recycled once the view has been pointed at the new ones.
                    Bitmap retiredEdited = editorActivity.editedBitmap;
                    Bitmap retiredGeometry = editorActivity.geometryBitmap;
                    Bitmap retiredCachedGeometry = editorActivity.cachedGeometryBitmap;
                    Bitmap retiredSticker = editorActivity.stickerBitmap;
                    editorActivity.editedBitmap = editedResult;
                    // A null geometry result keeps the previous geometry bitmap in use.
                    if (geometryResult != null) {
                        editorActivity.geometryBitmap = geometryResult;
                    }
                    // When geometry is skipped, the cached bitmap, input and params stay as they
                    // were. The cached input is stored only if the state has geometry, and is null
                    // otherwise.
                    if (!state3.skipGeometry) {
                        editorActivity.cachedGeometryBitmap = cachedGeometryInput;
                        editorActivity.cachedGeometryInput = state3.hasGeometry ? state3.input : null;
                        editorActivity.cachedGeometryParams = state3.geometryParams;
                    }
                    // Sticker caching follows the same rule as geometry, governed by skipSticker
                    // and hasSticker.
                    if (!state3.skipSticker) {
                        editorActivity.stickerBitmap = stickerInput;
                        editorActivity.cachedStickerInput = state3.hasSticker ? state3.input : null;
                        editorActivity.cachedStickerParams = state3.stickerParams;
                    }
                    PhotoEditorView editorView = editorActivity.editorView;
                    // The view receives the cached geometry and sticker base before setImages
                    // installs the main images for this generation.
                    editorView.geometryImage = editorActivity.cachedGeometryBitmap;
                    editorView.invalidate();
                    PhotoEditorView editorView2 = editorActivity.editorView;
                    editorView2.stickerBaseImage = editorActivity.stickerBitmap;
                    editorView2.invalidate();
                    editorActivity.editorView.setImages(editorActivity.editedBitmap, editorActivity.geometryBitmap, state3.generation);
                    PhotoPreviewRenderer.logPerf("generation=" + state3.generation + " displayedMs=" + PhotoPreviewRenderer.elapsedMs(state3.displayedAt));
                    // When this generation matches lastRenderedSequence, the marker is cleared to
                    // 0 and one save task is posted, so a later render does not trigger a second
                    // save.
                    if (state3.generation == editorActivity.lastRenderedSequence) {
                        editorActivity.lastRenderedSequence = 0;
                        EditorTaskRunner saveTask = new EditorTaskRunner(editorActivity, 4);
                        editorActivity.pendingSaveTask = saveTask;
                        editorActivity.mainHandler.post(saveTask);
                    }
                    // Retired bitmaps are recycled only after the view holds the new ones. Each
                    // one is recycled only if its field was actually replaced, because an
                    // unreplaced bitmap is still in use.
                    PhotoEditorActivity.recycleBitmap(retiredEdited);
                    if (geometryResult != null) {
                        PhotoEditorActivity.recycleBitmap(retiredGeometry);
                    }
                    if (!state3.skipGeometry) {
                        PhotoEditorActivity.recycleBitmap(retiredCachedGeometry);
                    }
                    if (!state3.skipSticker) {
                        PhotoEditorActivity.recycleBitmap(retiredSticker);
                    }
                }
                return;
        }
    }
}
