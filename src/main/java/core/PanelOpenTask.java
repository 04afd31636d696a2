package core;

import com.mm.camera.editor.ImageStudioActivity;

import java.io.File;

import app.editor.PanelCatalog;
import app.editor.RouteRegistry;
import app.editor.StudioHistoryEntry;
import app.editor.UnifiedProject;
import launch.WorkspaceRoute;

/**
 * Opens a tool's panel for the studio hub (ImageStudioActivity.openTool). The project is read on
 * singleThreadExecutor; the panel then opens on the main thread, or failPanelOpen rolls the
 * pending edit back. Only the latest panel request is acted on.
 */
public final class PanelOpenTask implements Runnable {
    public final ImageStudioActivity activity;
    public final StudioHistoryEntry entry;
    public final String action;
    public final WorkspaceRoute route;
    public final String targetPanel;
    public final File directory;
    public final int request;
    public final boolean delivering;
    public final boolean opened;

    public PanelOpenTask(ImageStudioActivity activity, StudioHistoryEntry entry, String action, WorkspaceRoute route,
            String targetPanel, File directory, int request) {
        this(activity, entry, action, route, targetPanel, directory, request, false, false);
    }

    private PanelOpenTask(ImageStudioActivity activity, StudioHistoryEntry entry, String action, WorkspaceRoute route,
            String targetPanel, File directory, int request, boolean delivering, boolean opened) {
        this.activity = activity;
        this.entry = entry;
        this.action = action;
        this.route = route;
        this.targetPanel = targetPanel;
        this.directory = directory;
        this.request = request;
        this.delivering = delivering;
        this.opened = opened;
    }

    @Override
    public void run() {
        if (!delivering) {
            boolean ok;
            try {
                // The route must be valid and the unified project readable before the panel opens.
                ok = route.payload == null || RouteRegistry.isValidRoute(route.payload);
                new UnifiedProject(directory, entry.projectId, entry.sourceSha256).loadBackendState();
            } catch (RuntimeException e) {
                ok = false;
            }
            activity.mainHandler.post(new PanelOpenTask(activity, entry, action, route, targetPanel, directory, request,
                    true, ok));
            return;
        }
        if (activity.destroyed || activity.activeEntry != entry) {
            return;
        }
        if (!opened) {
            activity.failPanelOpen(request);
            return;
        }
        if (request != activity.panelRequestId) {
            return;
        }
        activity.loadingPanel = false;
        activity.openPanel(PanelCatalog.parentPanel(action), PanelCatalog.toOptionKey(action), null);
    }
}
