/*
 * Routes callbacks from editor panels, sliders, pickers and sheets to a CollageEditorView,
 * implementing several listener interfaces in one class. Most value callbacks wrap the input in a
 * CompactValue and pass it to editor.notifyEdit. The integer mode picks which branch runs in
 * onItemSelected, onApply and onDismiss. The opacity path shares editor state with onReset and
 * onClear. currentRegion holds the document as it was before an edit, so a reset can restore it
 * and a commit can tell whether anything really changed.
 */
package app.editor;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import app.input.AnimatorUpdateDispatcher;
import app.camera.ViewTaskRunnable;
import callbacks.SliderRow;
import com.mm.camera.editor.CollageEditorView;
import imageStudioButton.AnimatorEndListener;

public final class EditorActionHandler implements ResultCallback, StudioTag,
        StyleListener, EditListener, StudioActions {
   /**
    * Mode values 9, 10 and 11 select specific branches. Any other value, such as the 1 given to
    * the colour sheet's handler, takes the default branches.
    */
   public final int mode;
   public final CollageEditorView editor;

   public void showError(String message) {
      editor.showToast(message);
   }

   @Override
   public void onValueChanged(double value, boolean committed) {
      CollageEditorView ed = editor;
      Layer base = ed.getSelectedElement();
      if (base != null && !base.isLocked) {
         // The first change of a gesture snapshots the document, so later steps compare against
         // and reset to the pre-gesture state.
         if (ed.currentRegion == null) {
            ed.currentRegion = ed.activeDocument;
         }
         Bitmap previewBitmap = ed.previewBitmap;
         // The background is marked dirty only when a preview bitmap exists to be redrawn.
         if (previewBitmap != null) {
            ed.backgroundDirty = true;
         }

         Layer opacitySelection = base.withOpacity(value);
         ed.activeDocument = ed.activeDocument.replaceBaseLayer(opacitySelection);
         // If the value ends where it started, the document equals the snapshot, so a commit is
         // reported without a real change (last argument false).
         boolean noRealChange = ed.currentRegion.equals(ed.activeDocument);
         StudioCallbacks editListener = ed.editListener;
         if (editListener != null) {
            editListener.applyEdit(
                    ed.activeDocument,
                    base.layerId,
                    committed,
                    committed && !noRealChange
            );
         }

         // Dropping the snapshot after a commit makes the next gesture take a fresh one.
         if (committed) {
            ed.currentRegion = null;
         }

         ed.updateDoneIndicator();
         ed.invalidate();
      }
   }

   @Override
   public void onReset() {
      CollageEditorView ed = editor;
      ed.backgroundDirty = false;
      DesignLayers beforeEditState = ed.currentRegion;
      if (beforeEditState != null) {
         ed.activeDocument = beforeEditState;
         ed.currentRegion = null;
         StudioCallbacks editListener = ed.editListener;
         if (editListener != null) {
            editListener.applyEdit(ed.activeDocument, ed.selectedLayerId, true, false);
         }

         ed.updateDoneIndicator();
         ed.invalidate();
      }
   }

   @Override
   public void onSetting(String key, String value) {
      // Settings are forwarded as option values and committed at once.
      CompactValue v = CompactValue.ofOption(1, value);
      this.editor.notifyEdit(key, v, true);
   }

   @Override
   public void cancel() {
      editor.applyPendingState();
   }

   @Override
   public void deliver(String id, CompactValue value, boolean commit) {
      editor.notifyEdit(id, value, commit);
   }

   @Override
   public void onItemSelected(String panelIdentifier) {
      CollageEditorView handler = editor;
      // Mode picks the panel family: 10 switches tools, 9 chooses a panel or layout, 11 opens the
      // adjust colour sheet, and any other mode opens text stickers.
      switch (mode) {


         case 10: {
            handler.setActiveTool(panelIdentifier);
            return;
         }

         // Selecting a panel first leaves any layout editing and clears the layout selection, so
         // controls do not keep acting on the old layout.
         case 9: {
            handler.textPanelActive = "text".equals(panelIdentifier);
            handler.layoutEditing = false;
            handler.layoutDragging = false;
            handler.layoutSelection.index = -1;
            handler.refreshLayoutControls();
            // Panels that are not layout kinds open directly and drop any pending layout.
            if (!PanelCatalog.containsAny(panelIdentifier, "smartGrid", "freeform", "poster", "longStitch")) {
               handler.pendingLayout = null;
               handler.setCurrentPanel(panelIdentifier);
               return;
            }

            String current = panelIdentifier;
            // Switching to a different layout mode records the current canvas size. For example,
            // 1080×1350 bounds become {1080.0, 1350.0}. Empty bounds keep the previous values.
            if (!current.equals(handler.layoutMode)) {
               RectF safeArea = handler.canvasBounds;
               if (!safeArea.isEmpty()) {
                  handler.matrixValues = new double[] {
                          safeArea.width(),
                          safeArea.height()
                  };
               }
            }

            // Layout kinds all open the shared "layout" panel, which reads the requested kind from
            // pendingLayout.
            handler.pendingLayout = panelIdentifier;
            handler.setCurrentPanel("layout");
            return;
         }

         case 11: {
            // The adjust panel's selection is cleared first. The sheet then opens only with the
            // "adjust" tool active, background params present, no panel already open and the
            // editor unlocked.
            handler.adjustPanel.setSelectedIdentifier(null);
            CollageEditorView host = handler;
            if (!"adjust".equals(host.activeTool)) {
               return;
            }

            if (host.backgroundParams == null) {
               return;
            }

            if (host.activePanel != null) {
               return;
            }

            if (host.isLocked) {
               return;
            }

            // The sheet gets its own handler with mode 1, so its item, apply and dismiss callbacks
            // take the default branches.
            ColorSheetView rows = new ColorSheetView(host.getContext(), new EditorActionHandler(host, 1));
            rows.bindState(host.backgroundParams);
            host.cropView = rows;
            host.activePanel = rows;
            // State is snapshotted before the sheet is shown, so its edits can later be applied or
            // discarded against it.
            host.snapshotState();
            host.showPanel(rows, true, false);
            return;
         }
         default: {
            handler.stickerPanel.setSelectedIdentifier(null);
            CollageEditorView panel = handler;
            // The "studioShapes" identifier opens the sticker sheet in its shapes variant; any
            // other identifier opens the plain variant.
            panel.openTextStickers("studioShapes".equals(panelIdentifier));
            return;
         }
      }
   }

   @Override
   public void onOptionChosen(String actionId, String optionId) {
      if ("ui.cutout.tool".equals(actionId)) {
         CommandConsumer listener = editor.layerPanel;
         if (listener != null) {
            listener.accept(optionId);
         }

      } else if ("ui.brush.color".equals(actionId)) {
         CollageEditorView colorAction = editor;
         // The brush colour picker opens only when no sheet is already held in currentLayer and
         // the current tool is brushMask.
         if (colorAction.currentLayer == null && "brushMask".equals(colorAction.currentTool)) {
            colorAction.removeOverlayLayout();
            // The picker callback receives a one-element array seeded with the brush choice's
            // current mode, along with the choice itself.
            int[] selectedColor = new int[1];
            ChoiceState brushChoice = colorAction.bottomBar2.getChoice("brushMask");
            selectedColor[0] = brushChoice.mode;
            SliderRow callback = new SliderRow(colorAction, selectedColor, brushChoice, 18, false);
            MoreSheetView picker = ColorPickerView.createSheet(colorAction.getContext(), brushChoice.mode, callback);
            colorAction.currentLayer = picker;
            colorAction.activePanel = picker;
            colorAction.showPanel(picker, true, false);
         }
      } else {
         if ("ui.selectionMask.mode".equals(actionId)) {
            editor.requestLayout();
            // The layout request comes first, and the posted task runs after it on the view's
            // message queue.
            editor.post(new ViewTaskRunnable(17, this));
            editor.invalidate();
            return;
         }

         if ("text.contentEditor".equals(actionId)) {
            editor.showInlineTextEditor();
         } else if ("background.gradientColors".equals(actionId)) {
            editor.isPreviewing = false;
            // Only "secondary" targets the secondary colour. Any other option, including null,
            // edits the primary one.
            String key = "secondary".equals(optionId) ? "background.secondaryColor" : "background.primaryColor";
            editor.gradientColorKey = key;
            CollageEditorView.showColorPicker(editor);
         } else {
            if ("collage.colorEditor".equals(actionId) || "collage.textureEditor".equals(actionId)) {
               editor.gradientColorKey = null;
               boolean textureMode = "collage.textureEditor".equals(actionId);
               // isPreviewing tells the colour and texture editors apart: true for texture, false
               // for colour.
               editor.isPreviewing = textureMode;
               if (!"sample".equals(optionId)) {
                  CollageEditorView.showColorPicker(editor);
                  return;
               }

               // Asking to sample while an eyedropper is already showing removes it, so the option
               // toggles sampling.
               if (editor.eyedropperView != null) {
                  editor.clearSampler();
                  return;
               }

               // For background tool types, sampling needs a selected layer; without one, a toast
               // is shown and nothing else happens.
               if (MaskTools.BACKGROUND_TYPES.contains(editor.currentTool)) {
                  StickerConfig params = editor.backgroundParams;
                  if (params == null || params.selectedLayerID == null) {
                     editor.showToast(editor.getContext().getString(2131690086));
                     return;
                  }
               }

               Bitmap sampledBitmap = editor.previewBitmap3;
               // Sampling needs a live preview bitmap. If it is null or recycled, the request does
               // nothing.
               if (sampledBitmap != null && !sampledBitmap.isRecycled()) {
                  Integer baseColor = null;
                  String sampledTarget;
                  if (textureMode) {
                     sampledTarget = "collage.textureColor";
                  } else {
                     sampledTarget = "collage.backgroundColor";
                  }

                  StickerConfig params = editor.backgroundParams;
                  if (params != null) {
                     // The current colour for the sampled key is passed to the callback as its
                     // base and stays null when there are no params or no entry.
                     baseColor = (Integer) params.colors.get(sampledTarget);
                  }

                  editor.clearSelection();
                  ColorSamplerView sampler = new ColorSamplerView(editor.getContext(), editor.previewBitmap3);
                  editor.eyedropperView = sampler;
                  sampler.listener = new ColorPickCallback(editor, baseColor, textureMode, sampledTarget);
                  editor.addView(sampler);
                  CompactPanelView bar = editor.bottomBar2;
                  bar.eyedropperEnabled = true;
                  // The eyedropper button is found by its tag and detached only if present, so a
                  // bar without it is left as is.
                  ImageView eyeButton = (ImageView)bar.findViewWithTag("imageStudio.collage.eyedropper");
                  if (eyeButton != null) {
                     bar.detachEyedropper(eyeButton);
                  }

                  editor.layoutOverlays();
                  editor.requestLayout();
               }

               return;
            }

            editor.notifyEdit(actionId, CompactValue.ofOption(6, optionId), true);
         }

      }
   }

   @Override
   public boolean isIgnored() {
      return true;
   }

   @Override
   public void onRemove(String id) {
      StudioCallbacks listener = editor.editListener;
      if (listener != null) {
         listener.stageSelection(editor.activeTool, editor.currentTool, id);
      }
   }

   @Override
   public void onStringChanged(String id, String choiceId) {
      CompactValue choiceValue = CompactValue.textOf(choiceId);
      editor.notifyEdit(id, choiceValue, true);
   }

   @Override
   public void onValueChanged(String id, double value, boolean committed) {
      CompactValue numberValue = CompactValue.numberOf(value);
      editor.notifyEdit(id, numberValue, committed);
   }

   @Override
   public void onIndexChanged(int color, String id) {
      // Both background ids edit the same key. customBackgroundSelected remembers which one the
      // user picked.
      if ("collage.backgroundColor".equals(id) || "collage.customBackgroundColor".equals(id)) {
         editor.customBackgroundSelected = "collage.customBackgroundColor".equals(id);
         CollageEditorView backgroundEditor = editor;
         StickerConfig state = backgroundEditor.backgroundParams;
         Integer currentColor = null;
         if (state != null) {
            currentColor = (Integer) state.colors.get("collage.backgroundColor");
         }

         // keep the current alpha, take the new RGB
         if (currentColor != null) {
            // For example, a current 0x80FF0000 and a new 0xFF00FF00 give 0x8000FF00. With no
            // current colour, the new colour keeps its own alpha.
            color = color & 16777215 | -16777216 & currentColor;
         }

         editor.notifyEdit(
                 "collage.customBackgroundColor".equals(id) ? "collage.backgroundColor" : id,
                 CompactValue.colorOf(color),
                 true
         );
      } else {
         CompactValue colorValue = CompactValue.colorOf(color);
         editor.notifyEdit(id, colorValue, true);
      }
   }

   @Override
   public void onToggle(String id, boolean value) {
      CompactValue boolValue = CompactValue.toggleOf(value);
      editor.notifyEdit(id, boolValue, true);
   }

   @Override
   public void onClear() {
      editor.currentRegion = editor.activeDocument;
   }

   @Override
   public void report(String id) {
      StudioCallbacks listener = editor.editListener;
      if (listener != null) {
         listener.stageSelection(editor.activeTool, editor.currentTool, id);
      }
   }

   @Override
   public void onApply() {
      switch (mode) {
         case 10:
            editor.openSection();
         default:
            return;

         case 9:
      }
   }

   @Override
   public void onSelect(String eventKey) {
      StudioCallbacks listener = editor.editListener;
      if (listener != null) {
         listener.commitStaged(eventKey);
      }
   }

   @Override
   public void finish() {
      editor.discardEdits();
   }

   private final void placeholderOne() {

   }

   private final void placeholderTwo() {

   }

   private final void placeholderThree() {

   }

   private final void placeholderFour() {

   }

   private final void placeholderFive() {

   }

   private final void placeholderSix() {

   }

   @Override
   public void onDismiss() {
      switch (mode) {
         case 10: {
            CollageEditorView workspace = editor;
            workspace.saveScrollPosition();
            WorkspaceSession active = workspace.activeLayerTool;
            if (active != null) {
               active.detailPresented = false;
               active.touch();
            }

            // Any running fade is cancelled and unset before a new one starts, so two animators
            // never drive cornerRadius at once.
            ValueAnimator old = workspace.fadeAnimator;
            if (old != null) {
               workspace.fadeAnimator = null;
               old.cancel();
            }

            float target = 0.0F;
            if (CollageEditorView.areAnimationsEnabled()) {
               // A radius already within 0.001 of the target, or disabled animations, snaps
               // straight to 0 and relayouts.
               if (Math.abs(workspace.cornerRadius - target) < 0.001F) {
                  workspace.cornerRadius = target;
                  workspace.updateControlVisibility();
                  workspace.requestLayout();
                  workspace.invalidate();
               } else {
                  ValueAnimator animator = ValueAnimator.ofFloat(workspace.cornerRadius, target);
                  workspace.fadeAnimator = animator;
                  // The duration grows with distance, at 200 ms per unit, with a floor of 1 ms.
                  // For example, a radius of 0.5 gives 100 ms.
                  animator.setDuration(Math.max(1L, Math.round(Math.abs(workspace.cornerRadius - target) * 200.0F)));
                  // These control points give the standard ease-in-out cubic curve.
                  animator.setInterpolator(new PathInterpolator(0.42F, 0.0F, 0.58F, 1.0F));
                  animator.addUpdateListener(new AnimatorUpdateDispatcher(11, workspace));
                  animator.addListener(new AnimatorEndListener(9, workspace, animator));
                  workspace.updateControlVisibility();
                  animator.start();
               }
            } else {
               workspace.cornerRadius = target;
               workspace.updateControlVisibility();
               workspace.requestLayout();
               workspace.invalidate();
            }

            return;
         }
         default:
            return;

         case 9:
      }
   }

   public EditorActionHandler(CollageEditorView editor, int mode) {
      this.mode = mode;
      this.editor = editor;
   }
}
