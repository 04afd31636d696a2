package app.camera;

/**
 * The geometry of one G-HALF composition, in output pixels: the photos' height and widths, the x
 * of each photo and of the middle frame, the canvas size, the side border strips (x and width),
 * the photos' y, the canvas origin shift, the border texture crops, the top/bottom border gap and
 * the strip that the top and bottom borders span (width, left and top trim).
 */
public final class Layout {
    public final int targetHeight;
    public final double photo0Width;
    public final double photo1Width;
    public final double frameWidth;
    public final double photo0X;
    public final double photo1X;
    public final double frameX;
    public final int canvasWidth;
    public final int canvasHeight;
    public final double leftStripX;
    public final double photoY;
    public final double originX;
    public final double rightStripX;
    public final double leftStripWidth;
    public final double rightStripWidth;
    public final int leftCrop;
    public final int rightCrop;
    public final double halfGap;
    public final int stripSpan;
    public final int stripLeft;
    public final int stripTop;

    public Layout(int targetHeight, double photo0Width, double photo1Width, double frameWidth, double photo0X,
            double photo1X, double frameX, int canvasWidth, int canvasHeight, double leftStripX, double photoY,
            double originX, double rightStripX, double leftStripWidth, double rightStripWidth, int leftCrop,
            int rightCrop, double halfGap, int stripSpan, int stripLeft, int stripTop) {
        this.targetHeight = targetHeight;
        this.photo0Width = photo0Width;
        this.photo1Width = photo1Width;
        this.frameWidth = frameWidth;
        this.photo0X = photo0X;
        this.photo1X = photo1X;
        this.frameX = frameX;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.leftStripX = leftStripX;
        this.photoY = photoY;
        this.originX = originX;
        this.rightStripX = rightStripX;
        this.leftStripWidth = leftStripWidth;
        this.rightStripWidth = rightStripWidth;
        this.leftCrop = leftCrop;
        this.rightCrop = rightCrop;
        this.halfGap = halfGap;
        this.stripSpan = stripSpan;
        this.stripLeft = stripLeft;
        this.stripTop = stripTop;
    }
}
