package launch;

import app.editor.EditorRoute;

/**
 * Where an editor route opens (ImageOps.resolveEditorLaunch): the workspace kind (1 photo editor,
 * 2 layout, 3 cutout/background, 4 mask, 5 text, 6 enhance, 7 output), the route itself and, for
 * photo routes, the tool selected first.
 */
public final class WorkspaceRoute {
    public final EditorRoute payload;
    public final int kind;
    public final String initialTool;

    public WorkspaceRoute(EditorRoute payload, int kind, String initialTool) {
        this.payload = payload;
        this.kind = kind;
        this.initialTool = initialTool;
    }
}
