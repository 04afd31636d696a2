package app.editor;

/**
 * What the platform's image encoders can do (ImageOps.detectEncoderSupport): JPEG, PNG with alpha,
 * lossy WebP, WebP with alpha, and Display P3 output.
 */
public final class EncoderSupport {
    public final boolean jpeg;
    public final boolean pngWithAlpha;
    public final boolean webpLossy;
    public final boolean webpWithAlpha;
    public final boolean displayP3;
    // The output sheet names the WebP and Display P3 flags as supported formats.
    public final boolean webpSupported;
    public final boolean displayP3Supported;

    public EncoderSupport(boolean jpeg, boolean pngWithAlpha, boolean webpLossy, boolean webpWithAlpha,
            boolean displayP3) {
        this.jpeg = jpeg;
        this.pngWithAlpha = pngWithAlpha;
        this.webpLossy = webpLossy;
        this.webpWithAlpha = webpWithAlpha;
        this.displayP3 = displayP3;
        this.webpSupported = webpLossy;
        this.displayP3Supported = displayP3;
    }
}
