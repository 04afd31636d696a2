package app.editor;

/**
 * One entry of a studio document's sourceAssets: the stored photo file of an imported source,
 * as ImageStudioProject.getSourceAssets reads it back.
 */
public final class DesignPage {
    public final String id;
    public final String sha256;
    public final String fileName;
    public final int width;
    public final int height;
    /** The name the photo had when it was picked; the stored file name when none was recorded. */
    public final String displayName;

    public DesignPage(String id, String sha256, String fileName, int width, int height, String displayName) {
        this.id = id;
        this.sha256 = sha256;
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.displayName = displayName != null ? displayName : fileName;
    }
}
