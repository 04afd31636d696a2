/*
 * Carries out the privacy editor's callbacks against the activity's project session and privacy
 * panel. The editing handlers onDismiss, onSelect, onText and onAction return early when there is
 * no session or the panel overlay is visible. Otherwise each one changes the session, stores the
 * new selected id, and reloads the panel with the region list, the selection and the undo/redo
 * flags. All of them except onAction then queue ActionRunnable action 5 with the document JSON on
 * the background executor. Runtime and I/O failures end in a toast. onSave starts an export,
 * onLock raises the cancel flag, and onApply and onRevert step the history.
 */
package app.editor;

import com.mm.camera.editor.ImageStudioPrivacyActivity;

import java.io.IOException;
import java.util.List;

public final class PrivacyActivityCallbacks implements EditorCallbacks {
    public final ImageStudioPrivacyActivity activity;

    public PrivacyActivityCallbacks(ImageStudioPrivacyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClose() {
        activity.finish();
    }

    @Override
    public final void onDismiss() {
        ImageStudioPrivacyActivity activity = this.activity;
        if (activity.projectSession == null
                || activity.privacyPanel.overlayVisible) {
            return;
        }
        try {
            ImageStudioProject projectSession = activity.projectSession;
            // The selected region is fetched and added again as a new region. The id that
            // addPrivacyRegion returns becomes the selection that the panel is reloaded with.
            PrivacyMask region = projectSession.getPrivacyRegion(activity.selectedItemId);
            activity.selectedItemId = projectSession.addPrivacyRegion(region, System.currentTimeMillis(), false);
            activity.privacyPanel.loadState(
                    projectSession.getPrivacyRegions(),
                    activity.selectedItemId,
                    projectSession.document.canUndo(),
                    projectSession.document.canRedo());

            // The JSON is read after the change, so the queued ActionRunnable gets the edited
            // document.
            String renderSignature = projectSession.document.toJson();
            activity.backgroundExecutor.execute(new ActionRunnable(5, activity, renderSignature));
        } catch (RuntimeException | IOException error) {
            activity.privacyPanel.showToast(activity.getString(2131690021));
        }
    }

    @Override
    public final void onSelect(String regionId, PrivacyMask updatedRegion) {
        ImageStudioPrivacyActivity activity = this.activity;
        if (activity.projectSession == null
                || activity.privacyPanel.overlayVisible) {
            return;
        }
        try {
            ImageStudioProject projectSession = activity.projectSession;
            // When updatePrivacyRegion returns false, the selection, the panel and the render
            // queue are all left untouched.
            if (projectSession.updatePrivacyRegion(regionId, updatedRegion, System.currentTimeMillis())) {
                activity.selectedItemId = regionId;
                activity.privacyPanel.loadState(
                        projectSession.getPrivacyRegions(),
                        activity.selectedItemId,
                        projectSession.document.canUndo(),
                        projectSession.document.canRedo());

                String renderSignature = projectSession.document.toJson();
                activity.backgroundExecutor.execute(new ActionRunnable(5, activity, renderSignature));
            }
        } catch (RuntimeException | IOException error) {
            activity.privacyPanel.showToast(activity.getString(2131690021));
        }
    }

    @Override
    public final void onText(String updatedText) {
        ImageStudioPrivacyActivity activity = this.activity;
        if (activity.projectSession == null
                || activity.privacyPanel.overlayVisible) {
            return;
        }
        try {
            long timestamp = System.currentTimeMillis();

            ImageStudioProject projectSession = activity.projectSession;
            // The string passed to onText is used as the id of the region to remove, and the
            // timestamp is passed before it.
            projectSession.removePrivacyRegion(timestamp, updatedText);

            List<Region2> regions = projectSession.getPrivacyRegions();
            // After the removal, the last region in the list becomes the selection. An empty list
            // makes get(-1) throw IndexOutOfBoundsException, which the catch turns into the toast.
            activity.selectedItemId = regions.get(regions.size() - 1).regionId;

            activity.privacyPanel.loadState(
                    projectSession.getPrivacyRegions(),
                    activity.selectedItemId,
                    projectSession.document.canUndo(),
                    projectSession.document.canRedo());

            String renderSignature = projectSession.document.toJson();
            activity.backgroundExecutor.execute(new ActionRunnable(5, activity, renderSignature));
        } catch (RuntimeException | IOException error) {
            activity.privacyPanel.showToast(activity.getString(2131690021));
        }
    }

    @Override
    public final void onApply() {
        // Apply undoes and revert redoes, as the studio toolbar's undo and redo buttons call them.
        ImageStudioPrivacyActivity.applyHistoryStep(activity, true);
    }

    @Override
    public final void onRevert() {
        ImageStudioPrivacyActivity.applyHistoryStep(activity, false);
    }

    @Override
    public final void onSave() {
        ImageStudioPrivacyActivity activity = this.activity;
        if (activity.projectSession == null
                || activity.privacyPanel.overlayVisible) {
            return;
        }
        // The JSON and the region list are captured before the panel turns busy. cancelRequested
        // is cleared first, so a cancel left over from an earlier export does not stop this one.
        String renderSignature = activity.projectSession.document.toJson();
        List regions = activity.projectSession.getPrivacyRegions();
        activity.cancelRequested.set(false);
        activity.privacyPanel.setBusy(activity.getString(2131690016), true);

        // StudioTaskRunner action 25 runs on the background executor with the captured JSON and
        // regions.
        StudioTaskRunner exportTask = new StudioTaskRunner(activity, renderSignature, regions, 25);
        activity.backgroundExecutor.execute(exportTask);
    }

    @Override
    public final void onLock() {
        // This only sets the shared cancel flag that onSave clears; nothing here stops work
        // directly.
        activity.cancelRequested.set(true);
    }

    @Override
    public final void onAction(String selectedItemId) {
        ImageStudioPrivacyActivity activity = this.activity;
        if (activity.projectSession == null
                || activity.privacyPanel.overlayVisible) {
            return;
        }
        try {
            // The lookup's result is discarded. The lookup runs before the selection is assigned,
            // so if it throws, selectedItemId keeps its old value and a different toast string is
            // shown. Unlike the other handlers, onAction queues no render.
            activity.projectSession.getPrivacyRegion(selectedItemId);
            activity.selectedItemId = selectedItemId;
            activity.privacyPanel.loadState(
                    activity.projectSession.getPrivacyRegions(),
                    activity.selectedItemId,
                    activity.projectSession.document.canUndo(),
                    activity.projectSession.document.canRedo());
        } catch (RuntimeException | IOException error) {
            activity.privacyPanel.showToast(activity.getString(2131690018));
        }
    }
}
