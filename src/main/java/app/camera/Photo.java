package app.camera;

/**
 * One G-HALF shutter JPEG: its bytes, stored size and EXIF orientation (1..8). The display size is
 * the stored size turned upright, so orientations 5 to 8 (a quarter turn) swap width and height.
 */
public final class Photo {
    public final byte[] bytes;
    public final int width;
    public final int height;
    public final int orientation;
    public final int displayWidth;
    public final int displayHeight;

    public Photo(byte[] bytes, int width, int height, int orientation) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        boolean quarterTurn = orientation >= 5 && orientation <= 8;
        this.displayWidth = quarterTurn ? height : width;
        this.displayHeight = quarterTurn ? width : height;
    }
}
