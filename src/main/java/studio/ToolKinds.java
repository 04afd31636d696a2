package studio;

import app.editor.ProjectInfo;
import app.editor.ToolboxCatalog;

/** Questions about a toolbox tool, answered from ToolboxCatalog. */
public final class ToolKinds {
    private ToolKinds() {}

    /** Whether the quick action is one of the collage tools. */
    public static boolean isCollage(String quickAction) {
        ProjectInfo item = ToolboxCatalog.findItem(quickAction);
        return item != null && "collage".equals(item.category);
    }
}
