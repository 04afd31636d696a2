package app.editor;

/**
 * A photo picked for a design, already copied into the project's store: what
 * ImageStudioProject.addDesignSources records as a source asset and places as an image layer.
 */
public final class DesignSource {
    public final String sha256;
    public final String fileName;
    public final String uniformTypeIdentifier;
    public final int pixelWidth;
    public final int pixelHeight;
    public final String originalFileName;
    /** Crop focal point, as fractions of the photo. */
    public final double focalX;
    public final double focalY;

    public DesignSource(String sha256, String fileName, String uniformTypeIdentifier, int pixelWidth,
            int pixelHeight, String originalFileName, double focalX, double focalY) {
        this.sha256 = sha256;
        this.fileName = fileName;
        this.uniformTypeIdentifier = uniformTypeIdentifier;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.originalFileName = originalFileName;
        this.focalX = focalX;
        this.focalY = focalY;
    }
}
