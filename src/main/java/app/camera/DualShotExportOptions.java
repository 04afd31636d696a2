package app.camera;

/** Export choices of a G-HALF dual shot and where it goes. */
public final class DualShotExportOptions {
    public final boolean exportToPhotos;
    public final boolean keepOriginalPhoto;
    public final boolean saveLocation;
    public final String destination;

    public DualShotExportOptions(boolean exportToPhotos, boolean keepOriginalPhoto, boolean saveLocation, String destination) {
        this.exportToPhotos = exportToPhotos;
        this.keepOriginalPhoto = keepOriginalPhoto;
        this.saveLocation = saveLocation;
        this.destination = destination;
    }
}
