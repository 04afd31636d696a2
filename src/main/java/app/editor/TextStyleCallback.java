package app.editor;

/**
 * The owner of a TextStylePanel. The panel and its controls hand every change on through the
 * concrete owner (the text layer's CaptureProfile), so the type itself declares nothing.
 */
public interface TextStyleCallback {
}
