/*
 * A static table for the global settings list: a standalone support row plus ordered groups of
 * rows. Each row has a key, a toolbar style and an action type. The outer list and every inner
 * group are read-only to callers, so adding, removing or reordering rows means editing this
 * declaration.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class SettingsCatalog {

    /**
     * Declared outside groups, so code that walks groups does not meet this row.
     */
    public static final GlobalSettingsRow supportItem = new GlobalSettingsRow(
        "settings.support",
        ToolbarStyle.NAVIGATION,
        ActionType.STACK_ROUTE);
    /**
     * Six groups in declaration order, holding 2, 2, 12, 5, 3 and 2 rows. Every TOGGLE row pairs
     * with PERSISTED_TOGGLE. NAVIGATION rows route to a stack, an activity or a system action, and
     * PLAIN rows may route to an activity, start an async export or run a system action. The outer
     * list is copied into an ArrayList before wrapping, so it no longer depends on the temporary
     * array behind Arrays.asList.
     */
    public static final List groups = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
        immutableList(
            new GlobalSettingsRow("settings.pro", ToolbarStyle.NAVIGATION, ActionType.ACTIVITY_ROUTE),
            new GlobalSettingsRow("settings.pro.restore", ToolbarStyle.PLAIN, ActionType.ACTIVITY_ROUTE)),
        immutableList(
            new GlobalSettingsRow("settings.language", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.permissions", ToolbarStyle.NAVIGATION, ActionType.ACTIVITY_ROUTE)),
        immutableList(
            new GlobalSettingsRow("settings.export", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.latestPhotoOrder", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.original", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.location", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.mirror", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.manualSliders", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.videoFocusMode", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.grid", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.level", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.haptics", ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE),
            new GlobalSettingsRow("settings.timestamp", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.preserve", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE)),
        immutableList(
            new GlobalSettingsRow("settings.labs", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.creator", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.migration", ToolbarStyle.NAVIGATION, ActionType.ACTIVITY_ROUTE),
            new GlobalSettingsRow("settings.storage", ToolbarStyle.NAVIGATION, ActionType.STACK_ROUTE),
            new GlobalSettingsRow("settings.diagnostics", ToolbarStyle.PLAIN, ActionType.ASYNC_EXPORT)),
        immutableList(
            new GlobalSettingsRow("settings.share", ToolbarStyle.PLAIN, ActionType.SYSTEM_ACTION),
            new GlobalSettingsRow("settings.feedback", ToolbarStyle.PLAIN, ActionType.SYSTEM_ACTION),
            new GlobalSettingsRow("settings.review", ToolbarStyle.PLAIN, ActionType.SYSTEM_ACTION)),
        immutableList(
            new GlobalSettingsRow("settings.privacy", ToolbarStyle.NAVIGATION, ActionType.SYSTEM_ACTION),
            new GlobalSettingsRow("settings.terms", ToolbarStyle.NAVIGATION, ActionType.SYSTEM_ACTION)))));

    /**
     * Wraps the varargs array directly, so the list is fixed-size and unmodifiable through this
     * view but still backed by the array passed in.
     */
    public static List immutableList(GlobalSettingsRow... entries) {
        return Collections.unmodifiableList(Arrays.asList(entries));
    }
}
