package app.camera;

/**
 * The random choices of one G-HALF composition: which presets (by index and value), whether the
 * middle frame and each side border are flipped, and where the crops of the side and top/bottom
 * border textures start (each 0..1).
 */
public final class ComposeSpec {
    public final int middleIndex;
    public final int leftIndex;
    public final int rightIndex;
    public final int bottomIndex;
    public final MiddlePreset middle;
    public final SidePreset left;
    public final SidePreset right;
    public final BottomPreset bottom;
    public final boolean flipFrame;
    public final boolean flipLeft;
    public final boolean flipRight;
    public final double leftCrop;
    public final double rightCrop;
    public final double topCrop;
    public final double bottomCrop;
    public final String frameResource;
    public final String leftBorder;
    public final String rightBorder;

    public ComposeSpec(int middleIndex, int leftIndex, int rightIndex, int bottomIndex, MiddlePreset middle,
            SidePreset left, SidePreset right, BottomPreset bottom, boolean flipFrame, boolean flipLeft,
            boolean flipRight, double leftCrop, double rightCrop, double topCrop, double bottomCrop) {
        this.middleIndex = middleIndex;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.bottomIndex = bottomIndex;
        this.middle = middle;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.flipFrame = flipFrame;
        this.flipLeft = flipLeft;
        this.flipRight = flipRight;
        this.leftCrop = leftCrop;
        this.rightCrop = rightCrop;
        this.topCrop = topCrop;
        this.bottomCrop = bottomCrop;
        this.frameResource = middle.resource;
        this.leftBorder = left.label;
        this.rightBorder = right.label;
    }
}
