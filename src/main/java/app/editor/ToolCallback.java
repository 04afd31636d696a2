/*
 * Callback with one load notification and one selection notification, each carrying a string.
 */
package app.editor;

public interface ToolCallback {
    void onLoaded(String diagnosticName);
    void onSelected(String gpuSummary);
}
