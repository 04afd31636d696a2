/*
 * Performs one of two jobs, chosen by the constructor used. Kind 0 checks whether the controller
 * can still start recording with the given recorder and renderer, then either starts recording or
 * stops the recorder. Kind 1 builds the compact panel state for an image studio panel from the
 * selected history entry. It hands that state, or the exception that stopped it, to a
 * PanelLoadTask posted on the activity's main handler. The untyped fields are shared slots whose
 * meaning depends on kind.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.view.Surface;

import app.editor.MaskTools;
import app.editor.PanelCatalog;
import app.editor.PanelLoadTask;
import app.editor.StudioHistoryEntry;
import app.editor.StickerConfig;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;

public final class EditTask implements Runnable {
    public final int kind;
    /**
     * Each slot is cast back in run(). For kind 0, key is the recorder, request the renderer and
     * mode the video mode. For kind 1, key is the effect key, request the history entry and mode
     * the panel key.
     */
    public final Object key;
    public final Object request;
    public final Object mode;

    public final Object label;
    public final Object extra;
    public final Object values;
    public final int index;
    public final Object callback;
    public final Object target;

    /**
     * Sets kind 0 and spreads the arguments over the shared slots in the order run() reads them
     * back.
     */
    public EditTask(
            TextureListener callback,
            FilteredRecorder recorder,
            RenderSlot started,
            GpuPreviewRenderer renderer,
            VideoMode videoMode,

            OverlayState overlays,
            Surface preview,
            WorkflowHolder modes,
            int width,

            ParamsSnapshot applied) {
        this.kind = 0;
        this.target = callback;
        this.key = recorder;
        this.request = renderer;
        this.mode = videoMode;
        this.label = overlays;
        this.extra = preview;
        this.values = modes;
        this.index = width;
        this.callback = applied;
    }

    @Override
    public final void run() {
        switch(kind) {
        case 0: {
                TextureListener errorCallback = (TextureListener) target;
                FilteredRecorder outputFilter = (FilteredRecorder) key;
                GpuPreviewRenderer output = (GpuPreviewRenderer) request;
                VideoMode options = (VideoMode) mode;

                OverlayState overlays = (OverlayState) label;
                Surface preview = (Surface) extra;
                WorkflowHolder modes = (WorkflowHolder) values;
                int width = index;

                ParamsSnapshot params = (ParamsSnapshot) callback;
                CameraController controller = errorCallback.controller;
                // Recording starts only when all of these hold: the recorder is still allowed,
                // denoise is set, the controller is not already active, a camera device is open
                // and the controller still uses this same renderer. Otherwise the recorder is
                // stopped.
                if (controller.canRecord(outputFilter, null) && controller.denoise && !controller.active && controller.cameraDevice != null && controller.renderer == output) {
                    controller.startRecording(options, outputFilter, 
                    		overlays,
                            preview, modes, width,
                            params, null);
                    return;
                }
                outputFilter.stopRecording();
                return;
        }
        case 1: {
            String autoEffect = (String)key;
            StudioHistoryEntry photo = (StudioHistoryEntry)request;
            String databaseKey = (String)mode;
            double[] values = (double[])this.values;
            final ImageStudioActivity stage = (ImageStudioActivity)target;
            StickerConfig baseConfig;
            Exception error;
            // Builds the panel state; the result or the failure is handed to the main thread.
            try {
                String toolbarAction = (String) label;
                String preselect = (String) extra;
                // This is checked on the effect key before the panel key is tested, so this branch
                // wins even when the panel key is adjust.
                if ("outputPerspective".equals(autoEffect)) {
                    // A layout-template quick action uses the layout draft for that action; any
                    // other action uses the text draft with stickersFrames.
                    boolean layoutTemplate = PanelCatalog.isLayoutTemplate(photo.quickAction);
                    String styleGroup = layoutTemplate
                            ? "layout" : "text";
                    String styleMode = layoutTemplate
                            ? photo.quickAction : "stickersFrames";
                    String styles = stage.buildCompactDraft(
                            photo, styleGroup, styleMode, null);
                    baseConfig = CompactStateBridge.buildCompactState(
                            databaseKey, autoEffect, styles, toolbarAction);
                } else if ("adjust".equals(databaseKey)) {
                    String autoEffects = stage.buildCompactDraft(
                            photo, databaseKey, preselect, null);
                    // The adjust panel pairs its own draft with either the layout draft or the
                    // text/stickers draft, depending on the quick action.
                    if (PanelCatalog.isLayoutTemplate(photo.quickAction)) {
                        String design = stage.buildCompactDraft(
                                photo, "layout", photo.quickAction,
                                null);
                        baseConfig = CompactStateBridge.buildCollageAdjustState(
                                autoEffect, autoEffects, design, toolbarAction);
                    } else {
                        String styles = stage.buildCompactDraft(
                                photo, "text", "stickersFrames", null);
                        baseConfig = CompactStateBridge.buildDesignAdjustState(
                            autoEffect, autoEffects, styles, toolbarAction);
                    }
                } else {
                    // Custom keys, background types and the cutout use the shared text/stickers draft.
                    boolean styleAutoEffect = CompactStateBridge.isCollageBackgroundKey(autoEffect)
                            || MaskTools.BACKGROUND_TYPES.contains(autoEffect)
                            || "backgroundCutout".equals(autoEffect);
                    String completeValues = styleAutoEffect
                            ? stage.buildCompactDraft(photo, "text",
                            "stickersFrames", null)
                            : stage.buildCompactDraft(photo, databaseKey, preselect, values);
                    // Style keys go straight to DESIGN, while other panel keys are mapped through
                    // panelToBackend. The toolbar action is passed on only when the result is
                    // DESIGN.
                    String targetBrand = styleAutoEffect
                            ? "DESIGN"
                            : ImageStudioActivity.panelToBackend(databaseKey);
                    baseConfig = CompactStateBridge.buildCompactState(
                            databaseKey, autoEffect, completeValues,
                            "DESIGN".equals(targetBrand) ? toolbarAction : null);
                }
                error = null;
            } catch (Exception e) {
                baseConfig = null;
                error = e;
            }
            // index and callback carry the slot number and the editor view through to the
            // main-thread task.
            stage.mainHandler.post(new PanelLoadTask(stage, index, photo, 
            		(CollageEditorView) this.callback, 
            		error, baseConfig, databaseKey, autoEffect));
            return;
        }
        }
    }

    /**
     * Sets kind 1. label and extra hold the toolbar action and the preselect value, and values
     * holds the double array given to buildCompactDraft in the default branch.
     */
    public EditTask(
            ImageStudioActivity activity,
            String brandHint, 
            StudioHistoryEntry photo,
            String targetSlot,
            String toolbarAction,
            
            String preselect, 
            double[] values,
            int slot, 
            CollageEditorView view) {
        kind = 1;
        this.target = activity;
        this.key = brandHint;
        this.request = photo;
        this.mode = targetSlot;
        this.label = toolbarAction;
        
        this.extra = preselect;
        this.values = values;
        this.index = slot;
        this.callback = view;
    }
}
