/*
 * Dispatches privacy-panel actions by kind against the PrivacyWorkspace held as the adapter's
 * target. Most kinds check that no overlay is showing and that the workspace has a listener, then
 * call one EditorCallbacks method. Kinds 1 and 2 step the selection back or forward. Kinds 5 to 8
 * pick an effect or a shape through the adapter. Kinds 9 and 10 build an edited region and hand it
 * to onSelect under the selected region id.
 */
package app.editor;

import java.util.ArrayList;

public final class PanelActionTask2 implements Runnable {

public final int kind;
public final EditorEventAdapter owner;

public PanelActionTask2(EditorEventAdapter owner, int kind) {
    this.kind = kind;
    this.owner = owner;
}

   public final void run() {
      switch(this.kind) {
      case 0:
         PrivacyWorkspace closingWorkspace = (PrivacyWorkspace)this.owner.target;
         if(!closingWorkspace.overlayVisible) {
            EditorCallbacks closeCallbacks = closingWorkspace.listener;
            if(closeCallbacks != null) {
               closeCallbacks.onClose();
               return;
            }
         }
         break;
      case 1:
         // The selection steps by -1 here and by +1 for kind 2; neither kind checks the overlay or
         // the listener in this class.
         PrivacyWorkspace.cycleSelection((PrivacyWorkspace)this.owner.target, -1);
         break;
      case 2:
         PrivacyWorkspace.cycleSelection((PrivacyWorkspace)this.owner.target, 1);
         return;
      case 3:
         PrivacyWorkspace dismissWorkspace = (PrivacyWorkspace)this.owner.target;
         if(!dismissWorkspace.overlayVisible) {
            EditorCallbacks dismissCallbacks = dismissWorkspace.listener;
            if(dismissCallbacks != null) {
               dismissCallbacks.onDismiss();
               return;
            }
         }
         break;
      case 4:
         PrivacyWorkspace textWorkspace = (PrivacyWorkspace)this.owner.target;
         if(!textWorkspace.overlayVisible) {
            String selectedId = textWorkspace.selectedRegionId;
            // The text action needs a selected region id, and that id is what onText receives.
            if(selectedId != null) {
               EditorCallbacks textCallbacks = textWorkspace.listener;
               if(textCallbacks != null) {
                  textCallbacks.onText(selectedId);
               }
            }
         }
         break;
      case 5:
         this.owner.selectEffect("mosaic");
         return;
      case 6:
         this.owner.selectEffect("blur");
         return;
      case 7:
         this.owner.selectShape("rectangle");
         return;
      case 8:
         this.owner.selectShape("brush");
         return;
      case 9:
         PrivacyWorkspace strokeWorkspace = (PrivacyWorkspace)this.owner.target;
         if(!strokeWorkspace.overlayVisible) {
            PrivacyMask region = strokeWorkspace.currentRegion;
            // A region with no strokes makes kind 9 do nothing, so the brush branch below always
            // has a last stroke to drop.
            if(region != null && !region.strokes.isEmpty()) {
               EditorCallbacks strokeCallbacks = strokeWorkspace.listener;
               if(strokeCallbacks != null) {
                  String regionId = strokeWorkspace.selectedRegionId;
                  PrivacyMask current = strokeWorkspace.currentRegion;
                  region = current;
                  // Brush regions drop their most recent stroke.
                  if("brush".equals(current.shape)) {
                     if(!current.strokes.isEmpty()) {
                        ArrayList strokes = ImageStudioProject.copyStrokes(current.strokes);
                        // The stroke is removed from the list returned by copyStrokes, not
                        // from current.strokes.
                        strokes.remove(strokes.size() - 1);
                        // The new PrivacyMask copies every other field from current, including the
                        // same redoStack, so only the stroke list differs. For example, strokes
                        // [a, b, c] become [a, b].
                        region = new PrivacyMask(current.effect, current.shape, current.x, current.y, current.width, current.height, current.rotation, current.strength, current.softness, current.brushWidth, strokes, current.redoStack);
                     }
                  }

                  // A non-brush shape reaches onSelect with the current region unchanged.
                  strokeCallbacks.onSelect(regionId, region);
               }
            }
         }
         break;
      case 10:
         PrivacyWorkspace clearWorkspace = (PrivacyWorkspace)this.owner.target;
         if(!clearWorkspace.overlayVisible) {
            PrivacyMask clearRegion = clearWorkspace.currentRegion;
            if(clearRegion != null && !clearRegion.strokes.isEmpty()) {
               EditorCallbacks clearCallbacks = clearWorkspace.listener;
               if(clearCallbacks != null) {
                  // clearStrokes on the current region supplies the replacement that onSelect
                  // receives under the selected id.
                  clearCallbacks.onSelect(clearWorkspace.selectedRegionId, clearWorkspace.currentRegion.clearStrokes());
               }
            }
         }
         break;
      case 11:
         PrivacyWorkspace saveWorkspace = (PrivacyWorkspace)this.owner.target;
         // Saving needs a current region as well as a hidden overlay.
         if(!saveWorkspace.overlayVisible && saveWorkspace.currentRegion != null) {
            EditorCallbacks saveCallbacks = saveWorkspace.listener;
            if(saveCallbacks != null) {
               saveCallbacks.onSave();
               return;
            }
         }
         break;
      case 12:
         PrivacyWorkspace busyWorkspace = (PrivacyWorkspace)this.owner.target;
         // Kind 12 is the only kind that requires the overlay to be visible; onLock is called only
         // while the workspace is busy.
         if(busyWorkspace.overlayVisible) {
            EditorCallbacks lockCallbacks = busyWorkspace.listener;
            if(lockCallbacks != null) {
               lockCallbacks.onLock();
               return;
            }
         }
         break;
      case 13:
         PrivacyWorkspace revertWorkspace = (PrivacyWorkspace)this.owner.target;
         // Revert is allowed only while canRedo is set.
         if(!revertWorkspace.overlayVisible && revertWorkspace.canRedo) {
            EditorCallbacks revertCallbacks = revertWorkspace.listener;
            if(revertCallbacks != null) {
               revertCallbacks.onRevert();
               return;
            }
         }
         break;
      default:
         // Every kind above 13 lands here, and apply is allowed only while canUndo is set.
         PrivacyWorkspace applyWorkspace = (PrivacyWorkspace)this.owner.target;
         if(!applyWorkspace.overlayVisible && applyWorkspace.canUndo) {
            EditorCallbacks applyCallbacks = applyWorkspace.listener;
            if(applyCallbacks != null) {
               applyCallbacks.onApply();
               return;
            }
         }
      }

   }
}
