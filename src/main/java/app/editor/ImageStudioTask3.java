/*
 * Dispatches toolbar actions for the enhancement workspace held in the filter handler's state.
 * Kinds 0, 1, 2, 6 and any other unlisted kind forward to the workspace listener's onClose,
 * onRevert, onApply, onSave and onCancel. Kind 3 starts an automatic enhancement on whatever
 * target the listener wraps. Kinds 4 and 5 replace the perspective part of the workspace's
 * enhancement chain, then refresh the view and report the new chain. When the workspace has no
 * listener, the listener-based kinds do nothing.
 */
package app.editor;

import app.camera.filter.ImageFilterHandler;
import app.input.ActionRouter;
import com.mm.camera.editor.ImageStudioEnhancementActivity;

/**
 * Runs one editor toolbar action chosen by kind. Every branch casts owner.state to
 * EnhancementWorkspaceView, so that field must hold one or the cast throws.
 */
public final class ImageStudioTask3 implements Runnable {
   public final int kind;
   public final ImageFilterHandler owner;

   public ImageStudioTask3(ImageFilterHandler owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         EditorEventAdapter closeListener = ((EnhancementWorkspaceView)this.owner.state).listener;
         if(closeListener != null) {
            closeListener.onClose();
         }
         break;
      case 1:
         EditorEventAdapter redoListener = ((EnhancementWorkspaceView)this.owner.state).listener;
         if(redoListener != null) {
            redoListener.onRevert();
            return;
         }
         break;
      case 2:
         EditorEventAdapter undoListener = ((EnhancementWorkspaceView)this.owner.state).listener;
         if(undoListener != null) {
            undoListener.onApply();
            return;
         }
         break;
      case 3:
         EditorEventAdapter enhanceListener = ((EnhancementWorkspaceView)this.owner.state).listener;
         if(enhanceListener != null) {
            // The listener's own kind decides how its target is cast: kind 2 means an
            // ImageStudioEnhancementActivity, and any other kind means an EnhancementController. A
            // target of the other type throws ClassCastException.
            switch(enhanceListener.kind) {
            case 2:
               ImageStudioEnhancementActivity activity = (ImageStudioEnhancementActivity)enhanceListener.target;
               // The enhancement starts only when a project and a source bitmap exist and no
               // overlay is showing, so a repeat tap while the overlay is up is ignored.
               // pendingState is cleared and stateCounter is bumped before EnhancementTask action
               // 4 is queued.
               if(activity.project != null && activity.sourceBitmap != null && !activity.workspace.overlayVisible) {
                  activity.pendingState.set(null);
                  ++activity.stateCounter;
                  activity.workspace.setOverlayMessage(activity.getString(2131690003), true);
                  EnhancementTask task = new EnhancementTask(activity, 4);
                  activity.executor.execute(task);
               }
               break;
            default:
               EnhancementController controller = (EnhancementController)enhanceListener.target;
               // The controller path uses the same guard: a project and a preview image must be
               // set and the view's overlay must be hidden. EnhanceTask action 1 then runs on the
               // controller's worker.
               if(controller.project != null && controller.previewImage != null) {
                  EnhancementWorkspaceView workspace = controller.view;
                  if(!workspace.overlayVisible) {
                     workspace.setOverlayMessage(controller.activity.getString(2131690003), true);
                     EnhanceTask enhanceTask = new EnhanceTask(controller, 1);
                     controller.worker.execute(enhanceTask);
                     return;
                  }
               }
            }
         }
         break;
      case 4:
         EnhancementWorkspaceView manualView = (EnhancementWorkspaceView)this.owner.state;
         // Kinds 4 and 5 need a hidden overlay, a chain and a perspective setting; if any is
         // missing, the tap does nothing.
         if(!manualView.overlayVisible && manualView.state != null && manualView.getPerspectiveSetting() != null) {
            try {
               EnhancementChain chain = manualView.state;
               ManualFlagApplier applier = new ManualFlagApplier(true);
               chain.getClass();
               manualView.state = chain.replacePerspective(applier);
               manualView.refreshControls();
               // Bounds are recomputed before requestLayout and invalidate, so the redraw uses the
               // new perspective. The reset branch below does the same.
               manualView.updateImageBounds(manualView.getWidth(), manualView.getHeight());
               manualView.requestLayout();
               manualView.invalidate();
               EditorEventAdapter manualListener = manualView.listener;
               if(manualListener != null) {
                  manualListener.notifyResult(manualView.state, true);
               }
            } catch (IllegalArgumentException e) {
               manualView.showHint(manualView.getContext().getString(2131690005));
               return;
            }
         }
         break;
      case 5:
         EnhancementWorkspaceView resetView = (EnhancementWorkspaceView)this.owner.state;
         if(!resetView.overlayVisible && resetView.state != null && resetView.getPerspectiveSetting() != null) {
            try {
               // Reset passes ActionRouter(15) as the perspective replacement, then follows the
               // same refresh, bounds, layout and notify steps as kind 4.
               resetView.state = resetView.state.replacePerspective(new ActionRouter(15));
               resetView.refreshControls();
               resetView.updateImageBounds(resetView.getWidth(), resetView.getHeight());
               resetView.requestLayout();
               resetView.invalidate();
               EditorEventAdapter resetListener = resetView.listener;
               if(resetListener != null) {
                  resetListener.notifyResult(resetView.state, true);
                  return;
               }
            } catch (IllegalArgumentException e) {
               resetView.showHint(resetView.getContext().getString(2131690005));
               return;
            }
         }
         break;
      case 6:
         EditorEventAdapter saveListener = ((EnhancementWorkspaceView)this.owner.state).listener;
         if(saveListener != null) {
            saveListener.onSave();
            return;
         }
         break;
      default:
         // Every kind outside 0 to 6 falls through to here and calls onCancel.
         EditorEventAdapter cancelListener = ((EnhancementWorkspaceView)this.owner.state).listener;
         if(cancelListener != null) {
            cancelListener.onCancel();
         }
      }

   }
}
