package app.camera;

import android.view.View;

/**
 * One row of the global settings screen: its catalog key, label, drawing style and action kind,
 * the flag it toggles (toggle rows only) and the summary shown beside it (navigation rows only).
 * The row's button view is set by the scene right after the row is built.
 */
public final class SettingsRow {
    public final String key;
    public final int labelRes;
    public final ToolbarStyle rowType;
    public final ActionType actionType;
    public final String prefKey;
    public final StringSupplier summary;
    public View view;

    public SettingsRow(String key, int labelRes, ToolbarStyle rowType, ActionType actionType, String prefKey, StringSupplier summary) {
        this.key = key;
        this.labelRes = labelRes;
        this.rowType = rowType;
        this.actionType = actionType;
        this.prefKey = prefKey;
        this.summary = summary;
    }
}
