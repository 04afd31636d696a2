package app.camera;

/** Where one shutter photo ended up in a G-HALF composition: the photo and its drawn size. */
public final class PhotoPlacement {
    public final Photo photo;
    public final double width;
    public final int height;

    public PhotoPlacement(Photo photo, double width, int height) {
        this.photo = photo;
        this.width = width;
        this.height = height;
    }
}
