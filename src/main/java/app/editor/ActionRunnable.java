/*
 * Bundles a kind number, a target and a payload into one Runnable, so many small deferred UI and
 * background actions share a single class. run() switches on kind to decide how target and payload
 * are cast and used. Many kinds first check a destroyed, busy, locked, active or enabled flag on
 * the target, so an action that arrives late does nothing. Other kinds forward a value to a
 * listener held by the target, update editor state, set an activity result or build and queue a
 * telemetry batch. Kinds 7 and 27 run a Runnable held in the payload after their own work, which
 * lets actions be chained.
 */
package app.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.activation.TrackedEvent;
import app.activation.Telemetry;
import app.camera.CameraMediaUtils;
import app.camera.ClickActionListener;
import app.camera.PublishResult;
import app.camera.ImageLoadCallback;
import app.camera.MultiCallback;
import app.strings.StringResources;
import app.transform.Transformer;
import util.MessageBuilder;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CollageEditorView2;
import com.mm.camera.editor.CollageChangeListener;
import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageView;
import com.mm.camera.editor.ImageStudioOutputActivity;
import com.mm.camera.editor.ImageStudioPrivacyActivity;
import com.mm.camera.editor.ImageStudioStripView;
import com.mm.camera.editor.PhotoEditorActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 28 have their own case, and any other value falls
     * through to the telemetry batch upload in the default branch.
     */
    public final int kind;
    /**
     * The object the action works on; its runtime type must match what the selected kind casts it
     * to, or run() throws ClassCastException.
     */
    public final Object target;
    /**
     * Kind-specific argument such as an id string, an exception, a Context, a follow-up Runnable
     * or a list of events; kinds 17, 20, 26 and 27 handle a null payload, and the other kinds
     * dereference it.
     */
    public final Object payload;

    /**
     * Stores the three values unchanged without validation, so a mismatched kind and target only
     * fails later, when run() casts them.
     */
    public ActionRunnable(int what, Object target, Object payload) {
        this.kind = what;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 uses this as the outcome of the cutout commit, and kind 2 uses it as the value
        // written into the systemCopyFailures extra.
        boolean success = true;
        switch (this.kind) {
            case 0:
                CutoutEditorController controller = (CutoutEditorController) this.target;
                String replacementId = (String) this.payload;
                // Once the controller is inactive nothing happens at all, not even the
                // cutoutCommitted event.
                if (controller.active) {
                    ImageLoadCallback guard = controller.stateListener;
                    ImageStudioActivity activity = (ImageStudioActivity) guard.host;
                    StickerConfig config = activity.currentLayer;
                    boolean current = false;
                    // The commit only applies if this id answers the latest cutout request, the
                    // history entry is unchanged, a layer is selected and the activity is alive;
                    // otherwise the result is stale and is reported as a failure.
                    if (guard.requestId == activity.cutoutRequest
                            && activity.activeEntry == (StudioHistoryEntry) guard.holder
                            && config != null && !activity.destroyed) {
                        current = true;
                    }
                    if (current) {
                        StickerConfig replacement = CompactStateBridge.buildCompactState(config.panel, config.secondary, replacementId, config.selectedLayerID);
                        // When swapping only the source id yields an equal document, the layer
                        // already uses this id, so the cache, editor view and change queue are
                        // left untouched, yet the commit still counts as a success.
                        if (!replacement.document.equals(config.document)) {
                            // The activity's layer is replaced first, then the recipe cache and
                            // visible editor are updated, and only then is the edit committed and
                            // the change enqueued with the previous config as its before-state.
                            activity.currentLayer = replacement;
                            activity.updateRecipeCache(replacement);
                            CollageEditorView cutoutEditor = activity.editorView;
                            if (cutoutEditor != null) {
                                cutoutEditor.applyEditResult(replacement);
                            }
                            activity.commitEdit(replacement, false, false);
                            activity.enqueueChange(config, replacement, false);
                        }
                    } else {
                        success = false;
                    }
                    if (success) {
                        // currentSourceId advances only on success, so a stale result leaves the
                        // controller on its previous source.
                        controller.currentSourceId = replacementId;
                    }
                    // Runs whether or not the commit succeeded, leaving the controller not ready
                    // and the editor view's cropping disabled.
                    controller.ready = false;
                    CollageEditorView view = controller.editorView;
                    if (view != null) {
                        view.cropEnabled = false;
                    }
                    // Reports the outcome to the web side under the cutoutCommitted event; the
                    // string literal is the failure message passed along with it.
                    controller.postJsEvent("cutoutCommitted", success, "\u8499\u7248\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
                break;
            case 1:
                ImageStudioOutputActivity exportActivity = (ImageStudioOutputActivity) this.target;
                ExportOptions options = (ExportOptions) this.payload;
                try {
                    // The chosen settings are stored where SaveImageTask loads them from: in the
                    // batch project when the screen has one (with the current wall-clock time),
                    // otherwise as the project's output settings.
                    OutputBatchProject progress = exportActivity.batch;
                    if (progress != null) {
                        // The field takes the result of withSettings before the save, so the
                        // screen keeps the same project object it has just persisted.
                        OutputBatchProject next = exportActivity.batch = progress.withSettings(options, System.currentTimeMillis());
                        exportActivity.batchStore.saveBatchProject(next);
                    } else {
                        exportActivity.store.saveOutputSettings(exportActivity.projectId, exportActivity.sourceSha256, exportActivity.quickAction, options);
                    }
                } catch (IOException e) {
                    // Only IOException is caught; it is not rethrown but handed to SaveImageTask
                    // kind 1 through the activity's handler.
                    exportActivity.handler.post(new SaveImageTask(exportActivity, 1));
                }
                break;
            case 2:
                // Skipped after destruction, so setResult and finish are never called on a dead
                // screen.
                if (!((ImageStudioOutputActivity) this.target).destroyed) {
                    // A PublishResult without a warning counts as zero system copy failures, and
                    // one with a warning counts as one. Example: a null warning sets success to
                    // false, so the extra becomes 0.
                    if (((PublishResult) this.payload).warning == null) {
                        success = false;
                    }
                    ((ImageStudioOutputActivity) this.target).setResult(-1, new Intent().putExtra("imageStudio.output.exportedCount", 1).putExtra("imageStudio.output.systemCopyFailures", success ? 1 : 0));
                    ((ImageStudioOutputActivity) this.target).finish();
                }
                break;
            case 3:
                ImageStudioOutputActivity activity = (ImageStudioOutputActivity) this.target;
                if (!activity.destroyed) {
                    // Clears the busy hint before the failure text is shown.
                    activity.outputPreview.showHint(null, false);
                    Throwable error = (Exception) this.payload;
                    String message = error.getMessage();
                    String size;
                    OutputFailure failure;
                    // Maps the error to one of three OutputFailure categories: 1 for a size
                    // overflow whose message carries dimensions, 2 for a cancellation and 3 for
                    // anything else. Example: the message OUTPUT_TOO_LARGE: 4000x3000 loses its
                    // 17-character prefix, trims to 4000x3000, matches the pattern and becomes
                    // 4000×3000 as the detail.
                    if (message != null && message.startsWith("OUTPUT_TOO_LARGE:")
                            && (size = message.substring(17).trim()).matches("[0-9]+[xX][0-9]+")) {
                        failure = new OutputFailure(1, 0, size.replace('x', '\u00d7').replace('X', '\u00d7'));
                    } else if (!(error instanceof CancellationException) && !(error instanceof InterruptedException)
                            && (message == null || !message.toLowerCase(Locale.ROOT).contains("cancel"))) {
                        failure = new OutputFailure(3, 0, null);
                    } else {
                        failure = new OutputFailure(2, 0, null);
                    }
                    // The category goes through MessageBuilder.ordinal. Ordinal 0 picks the
                    // formatted string that receives the size detail, ordinal 1 picks a second
                    // string, and any other ordinal picks a third.
                    int ordinal = MessageBuilder.ordinal(failure.category);
                    String text = ordinal != 0 ? ordinal != 1 ? activity.getString(2131689972) : activity.getString(2131689965)
                            : activity.getString(2131689979, failure.detail);
                    activity.outputPreview.showMessage(text);
                }
                break;
            case 4:
                EditText field = (EditText) this.target;
                // Focus is requested before the keyboard is shown because showSoftInput acts on
                // the focused view; flag 1 is InputMethodManager.SHOW_IMPLICIT.
                field.requestFocus();
                InputMethodManager manager = (InputMethodManager) ((Context) this.payload).getSystemService("input_method");
                // getSystemService can return null; the field then keeps focus, but no keyboard is
                // requested.
                if (manager != null) {
                    manager.showSoftInput(field, 1);
                }
                break;
            case 5:
                ImageStudioPrivacyActivity privacyActivity = (ImageStudioPrivacyActivity) this.target;
                String source = (String) this.payload;
                try {
                    // Opens a privacy workspace from the source string and stores it; any
                    // exception, including one thrown while opening, is handed to PrivacyTask kind
                    // 1 on the main handler.
                    privacyActivity.projectStore.savePrivacyProject(ImageStudioProject.openPrivacyWorkspace(source));
                } catch (Exception e) {
                    privacyActivity.mainHandler.post(new PrivacyTask(privacyActivity, 1));
                }
                break;
            case 6:
                ImageStudioPrivacyActivity cancelledActivity = (ImageStudioPrivacyActivity) this.target;
                if (!cancelledActivity.destroyed) {
                    // Clears the busy state, then picks one of two toast strings depending on
                    // whether the message is exactly EXPORT_CANCELLED; a null message picks the
                    // second.
                    cancelledActivity.privacyPanel.setBusy(null, false);
                    cancelledActivity.privacyPanel.showToast(cancelledActivity.getString("EXPORT_CANCELLED".equals(((Exception) this.payload).getMessage()) ? 2131690011
                            : 2131690013));
                }
                break;
            case 7:
                PrivacyStudioPanel panel = (PrivacyStudioPanel) this.target;
                // The popup is dismissed before the payload Runnable runs, so the follow-up action
                // sees it closed.
                panel.popup.dismiss();
                ((Runnable) this.payload).run();
                break;
            case 8:
                TextAssetsPanel assetsPanel = (TextAssetsPanel) this.target;
                // getClass() throws NullPointerException for a null panel before any other step
                // runs; kinds 9, 10, 12 and 21 use the same check.
                assetsPanel.getClass();
                EditText inputField = (EditText) this.payload;
                inputField.requestFocus();
                // Same keyboard sequence as kind 4, but the Context comes from the panel rather
                // than from the payload.
                InputMethodManager inputManager = (InputMethodManager) assetsPanel.getContext().getSystemService("input_method");
                if (inputManager != null) {
                    inputManager.showSoftInput(inputField, 1);
                }
                break;
            case 9:
                TextAssetsPanel layerPanel = (TextAssetsPanel) this.target;
                layerPanel.getClass();
                // Writes the chosen GraphicItem's id to layer.contentIdentifier, wrapped by
                // CompactValue.ofOption with tag 1.
                layerPanel.dispatchChange("layer.contentIdentifier", CompactValue.ofOption(1, ((GraphicItem) this.payload).id), true);
                break;
            case 10:
                TextStylePanel stylePanel = (TextStylePanel) this.target;
                stylePanel.getClass();
                // Underline is flipped relative to the TextStyle captured in the payload, not to
                // the panel's live style.
                stylePanel.dispatchStyleValue("underline", CompactValue.toggleOf(!((TextStyle) this.payload).underline));
                break;
            case 11:
                Toolbox toolbox = (Toolbox) ((MultiSourceDelegate) this.target).target;
                // The pending tool launches only while the toolbox is inactive and has a listener;
                // otherwise the ProjectInfo is dropped.
                if (!toolbox.active && toolbox.listener != null) {
                    toolbox.listener.activity.launchPendingTool((ProjectInfo) this.payload);
                }
                break;
            case 12:
                CollageEditorView editor = (CollageEditorView) this.target;
                editor.getClass();
                // Records the new selected layer id as a workspace edit, then refreshes bottomBar2
                // so it shows the new selection.
                editor.notifyEdit("workspace.selectedLayerID", CompactValue.ofOption(1, (String) this.payload), true);
                editor.bottomBar2.refresh();
                break;
            case 13:
                CollageEditorView mainEditor = (CollageEditorView) this.target;
                // Applies the background only if the payload params are still the editor's current
                // object and there is no collage source, lock or busy state. Because the check
                // compares identity, replacing the params cancels this queued apply.
                if (mainEditor.backgroundParams == ((StickerConfig) this.payload) && mainEditor.collageSource == null && !mainEditor.isLocked && !mainEditor.isBusy) {
                    mainEditor.notifyEdit("background.actions", CompactValue.ofOption(6, "apply"), true);
                }
                break;
            case 14:
                studio.ActiveDialog sampler = (studio.ActiveDialog) this.payload;
                CollageEditorView editorView = (CollageEditorView) this.target;
                // If the sampler dialog is still bound to the selection, an eyedropper overlay is
                // built from its snapshot and a cancel pill is added. Otherwise, if that dialog is
                // still the active one, the sampler is cleared.
                if (editorView.isSelectionBound(sampler)) {
                    editorView.eyedropperView = new ColorSamplerView(editorView.getContext(), (Bitmap) sampler.snapshot);
                    // The bitmap is recycled only after the ColorSamplerView has been created from
                    // it; moving this step earlier would pass a recycled bitmap to the view.
                    Bitmap snapshot = (Bitmap) sampler.snapshot;
                    if (snapshot != null) {
                        snapshot.recycle();
                        sampler.snapshot = null;
                    }
                    ColorSamplerView samplerView = editorView.eyedropperView;
                    samplerView.showBitmap = true;
                    // The sample listener (MultiCallback kind 12) and the cancel click
                    // (ClickActionListener kind 24) both carry this editor and sampler.
                    samplerView.listener = new MultiCallback(12, editorView, sampler);
                    editorView.addView(samplerView);
                    editorView.hintView = new TextView(editorView.getContext());
                    editorView.hintView.setTag("imageStudio.text.style.sampler.cancel");
                    editorView.hintView.setText(StringResources.get(editorView.getContext(), "common.cancel"));
                    editorView.hintView.setTextColor(-1);
                    editorView.hintView.setTextSize(14.0f);
                    editorView.hintView.setGravity(Gravity.CENTER);
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(-1090519040);
                    bg.setCornerRadius(editorView.dpToPx(22.0f));
                    editorView.hintView.setBackground(bg);
                    editorView.hintView.setOnClickListener(new ClickActionListener(24, editorView, sampler));
                    editorView.addView(editorView.hintView);
                    // Overlays are positioned, then layout and redraw are requested so the new
                    // children appear at once.
                    editorView.layoutOverlays();
                    editorView.requestLayout();
                    editorView.invalidate();
                } else if (editorView.activeDialog == sampler) {
                    editorView.clearSampler();
                }
                break;
            case 15:
                CollageEditorView mainView = (CollageEditorView) this.target;
                // Every panel field that refers to the removed view is cleared by identity, and
                // several fields can be cleared if they share that view.
                if (mainView.currentLayer == ((View) this.payload)) {
                    mainView.currentLayer = null;
                }
                if (mainView.activePanel == ((View) this.payload)) {
                    mainView.activePanel = null;
                }
                if (mainView.colorPanel == ((View) this.payload)) {
                    mainView.colorPanel = null;
                }
                if (mainView.textAssetsPanel == ((View) this.payload)) {
                    mainView.textAssetsPanel = null;
                }
                if (mainView.effectPanel == ((View) this.payload)) {
                    mainView.effectPanel = null;
                }
                if (mainView.overlayPanel == ((View) this.payload)) {
                    mainView.overlayPanel = null;
                }
                if (mainView.editSession == ((View) this.payload)) {
                    mainView.editSession = null;
                    break;
                }
                break;
            case 16:
                MultiCallback stripListener = ((ImageStudioStripView) this.target).listener;
                if (stripListener != null) {
                    String identifier = ((TemplateInfo) this.payload).id;
                    // The template id reaches onTextSelected only when the strip has a listener,
                    // the editor is unlocked, the collage view is not loading and its callbacks
                    // exist.
                    if (!((CollageEditorView2) stripListener.target).locked) {
                        CollageChangeListener callbacks = ((ImageStudioCollageView) ((EditorEventAdapter) stripListener.payload).target).callbacks;
                        if (!((ImageStudioCollageView) ((EditorEventAdapter) stripListener.payload).target).loading && callbacks != null) {
                            callbacks.onTextSelected(identifier);
                        }
                    }
                }
                break;
            case 17:
                EditorView designView = (EditorView) this.target;
                if (!designView.busy) {
                    GraphicItem graphic = (GraphicItem) this.payload;
                    if (graphic != null && designView.design != null) {
                        Layer layer = designView.findSelectedLayer();
                        // The graphic replaces the selected layer's graphic id only when both have
                        // the same kind; the editor is then notified with the design that
                        // replaceLayer returns.
                        if (layer != null && graphic.kind.equals(layer.kind)) {
                            designView.notifyDesignChanged(designView.design.replaceLayer(layer.withGraphicId(graphic.id)));
                        }
                    }
                }
                break;
            case 18:
                EditorView catalogView = (EditorView) this.target;
                Layer selected = catalogView.findSelectedLayer();
                if (selected != null) {
                    List items = GraphicShapes.itemsForKind((String) this.payload);
                    // A card's child index is its item index plus one, so the first item maps to
                    // child 1, which is also the fallback when nothing matches. Example: a match
                    // at item 2 scrolls to child 3.
                    int selection = 1;
                    int index = 0;
                    while (index < items.size()) {
                        if (((GraphicItem) items.get(index)).id.equals(selected.contentIdentifier)) {
                            selection = index + 1;
                            break;
                        }
                        index++;
                    }
                    View card = catalogView.catalogContainer.getChildAt(selection);
                    if (card != null) {
                        // Scrolls so the card's left edge sits 12 dp from the start, clamped at 0
                        // so cards near the start never ask for a negative scroll.
                        catalogView.catalogScroll.smoothScrollTo(Math.max(0, card.getLeft() - catalogView.dp(12.0f)), 0);
                    }
                }
                break;
            case 19:
                PhotoEditorActivity photoActivity = (PhotoEditorActivity) this.target;
                EditorState stateCopy = (EditorState) this.payload;
                // The failure is shown only if this render's sequence is still the latest one, so
                // a failure from an older render is ignored once a newer render has started.
                if (!photoActivity.destroyed && stateCopy.sequence == photoActivity.renderSequence) {
                    photoActivity.editorView.clearOverlay();
                    photoActivity.editorView.setFailureState(photoActivity.getString(2131689652), photoActivity.getString(2131689651));
                }
                break;
            case 20:
                PhotoEditorActivity photoEditorResult = (PhotoEditorActivity) this.target;
                Uri savedUri = (Uri) this.payload;
                if (!photoEditorResult.destroyed) {
                    photoEditorResult.editorView.setStatus(null, false);
                    Intent result = new Intent();
                    result.setData(savedUri);
                    if (savedUri != null) {
                        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, letting the caller read
                        // the saved item; it is added only when there is a Uri.
                        result.addFlags(1);
                    }
                    // -1 is Activity.RESULT_OK, set before the screen decides whether to close.
                    photoEditorResult.setResult(-1, result);
                    String quickAction = photoEditorResult.getIntent().getStringExtra("com.mm.camera.editor.route.QUICK_ACTION");
                    // For the cropRotate and photoColor quick actions, the screen shows a toast
                    // and closes at once. Any other route stays open and shows the saved message
                    // inline for 2000 ms.
                    if ("cropRotate".equals(quickAction) || "photoColor".equals(quickAction)) {
                        Toast.makeText(photoEditorResult, photoEditorResult.isVideo ? 2131689657 : 2131689656, Toast.LENGTH_SHORT).show();
                        photoEditorResult.finish();
                    } else {
                        PhotoEditorView messageView = photoEditorResult.editorView;
                        String savedMessage = messageView.transientMessage = photoEditorResult.getString(photoEditorResult.isVideo ? 2131689657 : 2131689656);
                        // The hide deadline uses uptimeMillis, the clock that postDelayed
                        // schedules against, so the delayed ModeAction fires at that deadline.
                        messageView.statusHideElapsedMs = SystemClock.uptimeMillis() + 2000L;
                        // The same text is also announced to accessibility services.
                        messageView.announceForAccessibility(savedMessage);
                        messageView.invalidate();
                        messageView.postDelayed(new ModeAction(messageView, 22), 2000L);
                        photoEditorResult.scheduleRender(false, false);
                    }
                }
                break;
            case 21:
                PhotoFilterRail rail = (PhotoFilterRail) this.target;
                rail.getClass();
                String recipe = ((FilterEntry) this.payload).id;
                // The filter id goes to the owner's listener, reached through the rail's
                // callbacks; with no listener the tap is ignored.
                EditorCallback filterCallback = rail.callbacks.owner.listener;
                if (filterCallback != null) {
                    filterCallback.onFilterSelected(recipe);
                }
                break;
            case 22:
                EditorSelectionListener topStrip = (EditorSelectionListener) this.target;
                EditorCallback parent = topStrip.panel.listener;
                if (parent != null) {
                    // Reports the payload id as toggled on; nothing is sent if the panel has no
                    // listener.
                    parent.onToggled((String) this.payload, true);
                }
                break;
            case 23:
                TransformActionBar segmented = (TransformActionBar) this.target;
                // The value is forwarded only while the bar is enabled and has callbacks.
                if (segmented.enabled && segmented.callbacks != null) {
                    segmented.callbacks.onValueChanged((String) this.payload);
                }
                break;
            case 24:
                ParameterRail parameterRail = (ParameterRail) this.target;
                // Same rule as kind 23: the value is forwarded only while the rail is enabled and
                // the rightButton receiver is set.
                if (parameterRail.enabled && parameterRail.rightButton != null) {
                    parameterRail.rightButton.onValueChanged((String) this.payload);
                }
                break;
            case 25:
                PortraitPresetStrip presetStrip = (PortraitPresetStrip) this.target;
                String group = presetStrip.presetGroup;
                EditorCallback presetCallback = presetStrip.listener.owner.listener;
                if (presetCallback != null) {
                    // Pairs the strip's current preset group with the chosen preset id.
                    presetCallback.onPresetSelected(group, (String) this.payload);
                }
                break;
            case 26:
                EditorCallback photoCallback = ((PhotoEditorView) this.target).listener;
                // A null payload skips onSaved even when a listener exists.
                if (photoCallback != null && this.payload != null) {
                    photoCallback.onSaved((String) this.payload);
                    break;
                }
                break;
            case 27:
                PhotoEditorView submenuView = (PhotoEditorView) this.target;
                // Each recognised detail mode sets the section and parameter that the main panel
                // returns to, and records them in selectionMemory under the current module.
                if ("stickerLibrary".equals(submenuView.panelMode)) {
                    submenuView.section = "stickerMaterial";
                    submenuView.parameter = "stickerIntensity";
                    submenuView.exportedParameter = "stickerIntensity";
                    submenuView.selectionMemory.record(submenuView.module, "stickerMaterial", "stickerIntensity");
                }
                if ("makeupFineAdjustments".equals(submenuView.panelMode)) {
                    submenuView.section = "presets";
                    // skinTone gets its own intensity parameter; any other module in this mode
                    // uses makeup.intensity.
                    submenuView.parameter = "skinTone".equals(submenuView.module) ? "skinTone.intensity" : "makeup.intensity";
                    submenuView.exportedParameter = submenuView.parameter;
                    submenuView.selectionMemory.record(submenuView.module, submenuView.section, submenuView.parameter);
                    submenuView.updateControls();
                }
                if ("curves".equals(submenuView.panelMode)) {
                    submenuView.section = "curveChannels";
                    // Curves changes only the section and keeps the current parameter.
                    submenuView.selectionMemory.record(submenuView.module, "curveChannels", submenuView.parameter);
                }
                if ("hsl".equals(submenuView.panelMode)) {
                    submenuView.section = "hslChannels";
                    submenuView.parameter = "hslTarget";
                    submenuView.exportedParameter = "hslTarget";
                    submenuView.selectionMemory.record(submenuView.module, "hslChannels", "hslTarget");
                }
                // Leaves the detail mode whatever it was: mode and revision are cleared and
                // progress is set to 1.0, then controls and panels are rebuilt before layout and
                // redraw.
                submenuView.panelMode = null;
                submenuView.panelRevision = null;
                submenuView.detailProgress = 1.0f;
                submenuView.updateControls();
                submenuView.rebuildPanels();
                submenuView.requestLayout();
                submenuView.invalidate();
                // An optional chained ActionRunnable runs last, after the panel is back in its
                // main state.
                ActionRunnable followUp = (ActionRunnable) this.payload;
                if (followUp != null) {
                    followUp.run();
                    break;
                }
                break;
            case 28:
                // Each Transformer in the target list gets the same bitmap, in list order; an
                // empty list does nothing.
                for (Object transformer : (List) this.target) {
                    ((Transformer) transformer).apply((Bitmap) this.payload);
                }
                break;
            default:
                // Any kind outside 0 to 28 is treated as a flush of the TrackedEvent list in the
                // payload.
                Telemetry telemetry = (Telemetry) this.target;
                // Without accepted consent nothing is serialised, queued or sent.
                if (CameraMediaUtils.isConsentAccepted(telemetry.context)) {
                    JSONArray eventArray = new JSONArray();
                    ArrayList eventIds = new ArrayList();
                    ArrayList events = (ArrayList) this.payload;
                    for (Object actionEvent : events) {
                        TrackedEvent item = (TrackedEvent) actionEvent;
                        // Events with a blank or missing name are skipped and contribute no id.
                        String name = Telemetry.nonBlankOrNull(item.eventName);
                        if (name == null) {
                            continue;
                        }
                        // An event without a payload string gets a random UUID as its id.
                        String eventId = item.payload != null ? item.payload : UUID.randomUUID().toString();
                        eventIds.add(eventId);
                        JSONObject eventJson = new JSONObject();
                        Telemetry.putSafely(eventJson, "event_id", eventId);
                        Telemetry.putSafely(eventJson, "name", name);
                        // A positive timestampMillis is stored as a number; otherwise the current
                        // time is written as an ISO-8601 UTC string with milliseconds, so
                        // occurred_at can hold either type.
                        Telemetry.putSafely(eventJson, "occurred_at", item.timestampMillis > 0 ? item.timestampMillis : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(new Date()));
                        Telemetry.putSafely(eventJson, "properties", new JSONObject(item.properties));
                        eventArray.put(eventJson);
                    }
                    // If every event was skipped, nothing is queued or sent.
                    if (eventArray.length() != 0) {
                        JSONObject batch = telemetry.buildAppInfo();
                        Telemetry.putSafely(batch, "events", eventArray);
                        // Ids are lower-cased, sorted and joined with newlines before hashing, so
                        // the same set of ids always yields the same hash whatever the event order
                        // or letter case. Example: ids B and a become a, newline, b.
                        ArrayList idList = new ArrayList();
                        for (Object eventId : eventIds) {
                            String safeId = Telemetry.nonBlankOrNull((String) eventId);
                            if (safeId != null) {
                                idList.add(safeId.toLowerCase(Locale.ROOT));
                            }
                        }
                        Collections.sort(idList);
                        StringBuilder idBuilder = new StringBuilder();
                        for (Object id : idList) {
                            if (idBuilder.length() > 0) {
                                idBuilder.append('\n');
                            }
                            idBuilder.append((String) id);
                        }
                        String idHash;
                        try {
                            // SHA-256 of the joined ids, written out as 64 lowercase hex digits.
                            byte[] hash = MessageDigest.getInstance("SHA-256")
                                    .digest(idBuilder.toString().getBytes(StandardCharsets.UTF_8));
                            StringBuilder hexBuilder = new StringBuilder(hash.length * 2);
                            for (byte hashByte : hash) {
                                // Masking with 0xff maps the signed byte to 0 to 255, so %02x
                                // prints exactly two digits instead of a sign-extended value.
                                hexBuilder.append(String.format(Locale.ROOT, "%02x", hashByte & 0xff));
                            }
                            idHash = hexBuilder.toString();
                        } catch (NoSuchAlgorithmException e) {
                            // Every Java platform must provide SHA-256, so a missing algorithm is
                            // treated as a fatal state error.
                            throw new IllegalStateException("SHA-256 is unavailable", e);
                        }
                        // The same hash is passed for both key arguments, and the queue is drained
                        // right after the batch is enqueued.
                        telemetry.enqueue("api/v1/client/events/batch", batch, idHash, idHash, false);
                        telemetry.drainQueue(false);
                    }
                }
                break;
        }
    }
}
