/*
 * Runs one editor action on a CollageEditorView, chosen by an integer code fixed at construction,
 * so a single Runnable type can be posted for many UI actions. Each run reads the view's fields
 * afresh and keeps no state between runs. Several cases act only when a given button is enabled or
 * a given tool is active, and otherwise do nothing. Any code without its own case falls through to
 * the default, which closes the project.
 */
package app.editor;

import android.os.SystemClock;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import java.util.LinkedHashMap;

import app.camera.state.CaptureProfile;

public final class EditorActionTask implements Runnable {

    /**
     * Selects the case in run. Codes 0 to 13 have their own cases, and every other value, negative
     * ones included, takes the default branch.
     */
    public final int action;
    public final CollageEditorView target;

    public EditorActionTask(CollageEditorView target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        CollageEditorView b = target;
        switch (action) {
            case 0:
                // Cases 0 and 1 step the history (undo, redo) only when a listener exists and their
                // control is enabled; they differ only in the flag passed.
                if (b.editListener != null && b.applyButton.isEnabled()) {
                    ImageStudioActivity.stepHistory(b.editListener.activity, false);
                }
                return;
            case 1:
                if (b.editListener != null && b.overlayMask.isEnabled()) {
                    ImageStudioActivity.stepHistory(b.editListener.activity, true);
                }
                return;
            case 2:
                // Makes the selection active unless the view is closing.
                b.setSelectionActive(!b.isClosing);
                return;
            case 3:
                // Only while this button is enabled: hides the keyboard and saves the scroll
                // position, then asks any listener's activity to render.
                if (b.extraButtonB.isEnabled()) {
                    b.hideKeyboard();
                    b.saveScrollPosition();
                    StudioCallbacks callbacks = b.editListener;
                    if (callbacks != null) {
                        callbacks.activity.requestRender();
                    }
                }
                return;
            case 4:
                // Collapses both the action row and the cutout panel.
                b.actionRow.setExpanded(false);
                b.cutoutPanel.setExpanded(false);
                return;
            case 5:
                // Opens the inline editor only when the active tool is "text" and its current
                // sub-tool is "textContent".
                if ("text".equals(b.activeTool) && "textContent".equals(b.currentTool)) {
                    b.showInlineTextEditor();
                }
                return;
            case 6:
                // Restores the bottom bar's horizontal offset stored for this tool and sub-tool
                // pair.
                int inne = b.cacheStore.getIntValue(b.activeTool, b.currentTool);
                b.bottomBar2.scrollTo(inne, 0);

                return;
            case 7:
                b.openSection();
                return;
            case 8:
                b.actionRow.setExpanded(false);
                String a2 = b.activeTool;
                CaptureProfile cache = b.cacheStore;
                // Saved offset for the tool, from the live scroll state if there is one.
                WorkspaceSession state = (WorkspaceSession) cache.tokenBytes;
                int savedScroll;
                // Both sources are read by cast, so tokenBytes must be a WorkspaceSession or null,
                // and when it is null secondaryValue must be a LinkedHashMap. A missing entry
                // becomes 0 and a negative one is clamped, so a stored -40 restores as 0.
                if (state != null) {
                    Integer saved = (Integer) state.secondaryScrollByPanel.get(a2);
                    if (saved != null) {
                        savedScroll = Math.max(0, saved.intValue());
                    } else {
                        savedScroll = 0;
                    }
                } else {
                    Integer saved = (Integer) ((LinkedHashMap) cache.secondaryValue).get(a2);
                    if (saved != null) {
                        savedScroll = Math.max(0, saved.intValue());
                    } else {
                        savedScroll = 0;
                    }
                }
                b.cutoutPanel.pendingScroll = Math.max(0, savedScroll);
                // The pending offset is set before refresh so the refreshed panel can use it. The
                // bottom bar is then scrolled as in case 6.
                b.cutoutPanel.refresh();
                int containerScroll = cache.getIntValue(b.activeTool, b.currentTool);
                b.bottomBar2.scrollTo(containerScroll, 0);
                return;
            case 9:
                b.applyPendingState();
                return;
            case 10:
                b.discardEdits();
                return;
            case 11:
                // Redraws only once the uptime clock has reached lastUpdateTime; before that the
                // run does nothing.
                if (SystemClock.uptimeMillis() >= b.lastUpdateTime) {
                    b.invalidate();
                }
                return;
            case 12:
                Layer selected = b.getSelectedElement();
                // Nothing happens with no selection, a locked selection, or one that is already
                // fully opaque.
                if (selected == null || selected.isLocked || selected.opacity == 1.0d) {
                    return;
                }
                // The background is marked dirty only when a preview bitmap exists.
                if (b.previewBitmap != null) {
                    b.backgroundDirty = true;
                }
                // Replaces the document with one whose base layer is the selected layer at opacity
                // 1. It then reports the edit to any listener by the layer's id and repaints.
                b.activeDocument = b.activeDocument.replaceBaseLayer(selected.withOpacity(1.0d));
                StudioCallbacks callbacks2 = b.editListener;
                if (callbacks2 != null) {
                    callbacks2.applyEdit(b.activeDocument, selected.layerId, true, true);
                }
                b.updateDoneIndicator();
                b.invalidate();
                return;
            case 13:
                b.commitEditChanges();
                return;
            default:
                // The same keyboard and scroll steps as case 3, but with no enabled check, before
                // closing the project.
                b.hideKeyboard();
                b.saveScrollPosition();
                StudioCallbacks callbacks = b.editListener;
                if (callbacks != null) {
                    callbacks.activity.closeProject();
                }
                return;
        }
    }
}
