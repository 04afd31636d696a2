/*
 * Holds an immutable description of an image background: kind, base RGBA colour, a second gradient
 * colour and angle, texture, optional asset id, blur, brightness and output format. The
 * constructor validates the kind, texture, asset id and format, and passes each number through
 * clampValue with its own range. Every with method builds a new instance through that same
 * constructor, so each copy gets the same normalization. Several with methods also force the kind.
 * equals compares numbers with approximatelyEqual.
 */
package app.editor;

public final class BackgroundConfig {

    /**
     * These are the six kind values the constructor accepts for backgroundKind; TRANSPARENT also
     * forces the output format to png.
     */
    public static final String TRANSPARENT = "transparent";
    public static final String SOLID = "solid";
    public static final String GRADIENT = "gradient";
    public static final String TEXTURE = "texture";
    public static final String PHOTO = "photo";
    public static final String BLURRED_PHOTO = "blurredPhoto";

    public final String backgroundKind;
    /**
     * Base colour channels, each given the range 0 to 1.
     */
    public final double red;
    public final double green;
    public final double blue;
    public final double alpha;
    public final double gradientRed;
    public final double gradientGreen;
    public final double gradientBlue;
    public final double gradientAlpha;
    /**
     * Given the range -360 to 360.
     */
    public final double gradientAngle;
    /**
     * Never null: a null argument becomes paper, and any value must be one of paper, linen, film
     * or dots.
     */
    public final String textureIdentifier;
    /**
     * May be null; only a non-null id is checked with requireSafeName.
     */
    public final String backgroundAssetId;
    public final double blurRadius;
    public final double brightness;
    /**
     * Either png or jpeg, and always png when the kind is transparent.
     */
    public final String outputFormat;

    public BackgroundConfig(String backgroundKind, double red, double green, double blue, double alpha,
                            double gradientRed, double gradientGreen, double gradientBlue, double gradientAlpha,
                            double gradientAngle, String textureIdentifier, String backgroundAssetId,
                            double blurRadius, double brightness, String outputFormat) {
        ImageStudioProject.requireMember(backgroundKind, "backgroundKind",
                new String[]{TRANSPARENT, SOLID, GRADIENT, TEXTURE, PHOTO, BLURRED_PHOTO});
        this.backgroundKind = backgroundKind;
        this.red = ImageStudioProject.clampValue(red, 0.0, 1.0);
        this.green = ImageStudioProject.clampValue(green, 0.0, 1.0);
        this.blue = ImageStudioProject.clampValue(blue, 0.0, 1.0);
        this.alpha = ImageStudioProject.clampValue(alpha, 0.0, 1.0);
        this.gradientRed = ImageStudioProject.clampValue(gradientRed, 0.0, 1.0);
        this.gradientGreen = ImageStudioProject.clampValue(gradientGreen, 0.0, 1.0);
        this.gradientBlue = ImageStudioProject.clampValue(gradientBlue, 0.0, 1.0);
        this.gradientAlpha = ImageStudioProject.clampValue(gradientAlpha, 0.0, 1.0);
        this.gradientAngle = ImageStudioProject.clampValue(gradientAngle, -360.0, 360.0);
        // Defaulting before the membership check lets callers pass null, so the with methods,
        // which pass the current texture back in, accept it.
        String texture = textureIdentifier == null ? "paper" : textureIdentifier;
        ImageStudioProject.requireMember(texture, "textureIdentifier", new String[]{"paper", "linen", "film", "dots"});
        this.textureIdentifier = texture;
        if (backgroundAssetId != null) {
            ImageStudioProject.requireSafeName(backgroundAssetId, "backgroundAssetId");
        }
        this.backgroundAssetId = backgroundAssetId;
        this.blurRadius = ImageStudioProject.clampValue(blurRadius, 0.0, 100.0);
        this.brightness = ImageStudioProject.clampValue(brightness, -1.0, 1.0);
        // The argument is checked even for a transparent kind, so jpeg passes here and is then
        // replaced by png on the next line.
        ImageStudioProject.requireMember(outputFormat, "outputFormat", new String[]{"png", "jpeg"});
        this.outputFormat = TRANSPARENT.equals(backgroundKind) ? "png" : outputFormat;
    }

    public BackgroundConfig withBackgroundKind(String value) {
        // Switching to gradient while the gradient RGB channels approximately equal the base ones
        // replaces them with 32% of the base colour, so the two colours differ. For example, base
        // (0.5, 0.25, 1.0) gives gradient (0.16, 0.08, 0.32). Alpha is not part of that test and
        // is kept. Any other switch keeps the gradient colour unchanged.
        boolean switchingToGradient = GRADIENT.equals(value);
        double resolvedGradientRed = switchingToGradient
                && ImageStudioProject.approximatelyEqual(red, gradientRed)
                && ImageStudioProject.approximatelyEqual(green, gradientGreen)
                && ImageStudioProject.approximatelyEqual(blue, gradientBlue)
                ? red * 0.32
                : gradientRed;
        double resolvedGradientGreen = switchingToGradient
                && ImageStudioProject.approximatelyEqual(red, gradientRed)
                && ImageStudioProject.approximatelyEqual(green, gradientGreen)
                && ImageStudioProject.approximatelyEqual(blue, gradientBlue)
                ? green * 0.32
                : gradientGreen;
        double resolvedGradientBlue = switchingToGradient
                && ImageStudioProject.approximatelyEqual(red, gradientRed)
                && ImageStudioProject.approximatelyEqual(green, gradientGreen)
                && ImageStudioProject.approximatelyEqual(blue, gradientBlue)
                ? blue * 0.32
                : gradientBlue;
        // Switching to transparent sets png here; the constructor applies the same rule.
        String resolvedFormat = TRANSPARENT.equals(value) ? "png" : outputFormat;
        return new BackgroundConfig(value, red, green, blue, alpha,
                resolvedGradientRed, resolvedGradientGreen, resolvedGradientBlue, gradientAlpha,
                gradientAngle, textureIdentifier, backgroundAssetId, blurRadius, brightness,
                resolvedFormat);
    }

    /**
     * Keeps the current kind, so the new colours are stored even when the kind is texture or
     * photo.
     */
    public BackgroundConfig withColors(double red,double green,double blue,double alpha){

        return new BackgroundConfig(
                backgroundKind,
                red,
                green,blue,
                alpha,
                gradientRed,gradientGreen,gradientBlue,gradientAlpha,
                gradientAngle,
                textureIdentifier,backgroundAssetId,blurRadius,brightness,outputFormat
        );
    }

    public BackgroundConfig withGradientColors(
            double gradientRed,
            double gradientGreen,
            double gradientBlue,
            double gradientAlpha
    ) {

        return new BackgroundConfig(
                backgroundKind,
                red,
                green,blue,
                alpha,
                gradientRed,gradientGreen,gradientBlue,gradientAlpha,
                gradientAngle,
                textureIdentifier,backgroundAssetId,blurRadius,brightness,outputFormat
        );
    }

    /**
     * Setting an angle also makes the kind gradient. Unlike withBackgroundKind, it keeps the
     * gradient colour even when that equals the base colour.
     */
    public BackgroundConfig withGradientAngle(double gradientAngle) {

        return new BackgroundConfig(
                GRADIENT,
                red,
                green,blue,
                alpha,
                gradientRed,gradientGreen,gradientBlue,gradientAlpha,
                gradientAngle,
                textureIdentifier,backgroundAssetId,blurRadius,brightness,outputFormat
        );
    }

    /**
     * Forces the texture kind; a null identifier becomes paper in the constructor.
     */
    public BackgroundConfig withTexture(String textureIdentifier) {


        return new BackgroundConfig(
                TEXTURE,
                red,
                green,blue,
                alpha,
                gradientRed,gradientGreen,gradientBlue,gradientAlpha,
                gradientAngle,
                textureIdentifier,backgroundAssetId,blurRadius,brightness,outputFormat
        );
    }
    /**
     * Forces the blurred photo kind and keeps the current backgroundAssetId, which may be null.
     */
    public BackgroundConfig withBlurredPhoto(double blurRadius) {

        return new BackgroundConfig(
                BLURRED_PHOTO,
                red,
                green,
                blue,
                alpha,
                gradientRed,
                gradientGreen,
                gradientBlue,
                gradientAlpha,
                gradientAngle,
                textureIdentifier,
                backgroundAssetId,
                blurRadius,
                brightness,
                outputFormat
        );
    }

    /**
     * Keeps the kind; the new value is given the range -1 to 1.
     */
    public BackgroundConfig withBrightness(double brightness) {

        return new BackgroundConfig(
                backgroundKind,
                red,
                green,
                blue,
                alpha,
                gradientRed,
                gradientGreen,
                gradientBlue,
                gradientAlpha,
                gradientAngle,
                textureIdentifier,
                backgroundAssetId,
                blurRadius,
                brightness,
                outputFormat
        );
    }

    /**
     * Numbers match within approximatelyEqual's tolerance and strings match exactly;
     * backgroundAssetId counts as equal when both are null. Any object that is not a
     * BackgroundConfig, null included, is unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BackgroundConfig)) return false;
        BackgroundConfig o = (BackgroundConfig) other;
        return backgroundKind.equals(o.backgroundKind)
                && ImageStudioProject.approximatelyEqual(red, o.red)
                && ImageStudioProject.approximatelyEqual(green, o.green)
                && ImageStudioProject.approximatelyEqual(blue, o.blue)
                && ImageStudioProject.approximatelyEqual(alpha, o.alpha)
                && ImageStudioProject.approximatelyEqual(gradientRed, o.gradientRed)
                && ImageStudioProject.approximatelyEqual(gradientGreen, o.gradientGreen)
                && ImageStudioProject.approximatelyEqual(gradientBlue, o.gradientBlue)
                && ImageStudioProject.approximatelyEqual(gradientAlpha, o.gradientAlpha)
                && ImageStudioProject.approximatelyEqual(gradientAngle, o.gradientAngle)
                && textureIdentifier.equals(o.textureIdentifier)
                && (backgroundAssetId == null ? o.backgroundAssetId == null : backgroundAssetId.equals(o.backgroundAssetId))
                && ImageStudioProject.approximatelyEqual(blurRadius, o.blurRadius)
                && ImageStudioProject.approximatelyEqual(brightness, o.brightness)
                && outputFormat.equals(o.outputFormat);
    }

    @Override
    public int hashCode() {
        // The hash combines kind and format only, since numbers compare with a tolerance. The
        // other fields affect equality only.
        int hash = backgroundKind.hashCode();
        hash = 31 * hash + outputFormat.hashCode();
        return hash;
    }
}
