/*
 * Value object for the settings that decide how text is measured and broken into lines: paint,
 * direction heuristic, break strategy and hyphenation frequency. It can be copied from platform
 * PrecomputedText.Params or built from parts. When built from parts on API 29+, it also builds
 * platform Params from the same values. equals and hashCode compare the paint by its
 * layout-relevant attributes rather than by identity, so two separately made paints with the same
 * settings match.
 */
package app.compat.ui;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {

    /**
     * The second constructor stores the paint as given, so later changes to that paint alter what
     * equals, hashCode and toString see.
     */
    public final TextPaint paint;
    /**
     * Compared by reference in equals.
     */
    public final TextDirectionHeuristic direction;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.direction = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    public TextLayoutParams(
            TextPaint textPaint,
            TextDirectionHeuristic textDirection,
            int breakStrategy,
            int hyphenationFrequency
    ) {
        // On API 29+ the values also pass through PrecomputedText.Params.Builder, but the built
        // Params are not kept.
        if (Build.VERSION.SDK_INT >= 29) {
            PlatformHelper.buildParams(
                    PlatformHelper
                            .createParamsBuilder(textPaint)
                            .setBreakStrategy(breakStrategy)
                            .setHyphenationFrequency(hyphenationFrequency)
                            .setTextDirection(textDirection)
            );
        }
        this.paint = textPaint;
        this.direction = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams textLayoutParams = (TextLayoutParams) other;
        // Floats are compared with ==. Font feature settings use TextUtils.equals, so two nulls
        // count as equal, and the typeface is compared null-safely. direction is compared by
        // reference, so distinct heuristic objects never match.
        return this.breakStrategy == textLayoutParams.breakStrategy
                && this.hyphenationFrequency == textLayoutParams.hyphenationFrequency
                && this.paint.getTextSize() == textLayoutParams.paint.getTextSize()
                && this.paint.getTextScaleX() == textLayoutParams.paint.getTextScaleX()
                && this.paint.getTextSkewX() == textLayoutParams.paint.getTextSkewX()
                && this.paint.getLetterSpacing() == textLayoutParams.paint.getLetterSpacing()
                && TextUtils.equals(this.paint.getFontFeatureSettings(), textLayoutParams.paint.getFontFeatureSettings())
                && this.paint.getFlags() == textLayoutParams.paint.getFlags()
                && this.paint.isElegantTextHeight() == textLayoutParams.paint.isElegantTextHeight()
                && this.paint.getTextLocales().equals(textLayoutParams.paint.getTextLocales())
                && (this.paint.getTypeface() == null ? textLayoutParams.paint.getTypeface() == null : this.paint.getTypeface().equals(textLayoutParams.paint.getTypeface()))
                && this.direction == textLayoutParams.direction;
    }

    @Override
    public final int hashCode() {
        // Hashes a subset of what equals compares, leaving out font feature settings, so equal
        // instances still get equal hashes.
        return Objects.hash(Float.valueOf(this.paint.getTextSize()), Float.valueOf(this.paint.getTextScaleX()), Float.valueOf(this.paint.getTextSkewX()), Float.valueOf(this.paint.getLetterSpacing()), Integer.valueOf(this.paint.getFlags()), this.paint.getTextLocales(), this.paint.getTypeface(), Boolean.valueOf(this.paint.isElegantTextHeight()), this.direction, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds one brace-enclosed, comma-separated name=value list: the paint attributes first,
        // then direction, break strategy and hyphenation frequency.
        sb.append("{");
        StringBuilder sb2 = new StringBuilder();
        sb2.append("textSize=");
        sb2.append(this.paint.getTextSize());
        sb.append(sb2.toString());
        sb.append(", textScaleX=" + this.paint.getTextScaleX());
        sb.append(", textSkewX=" + this.paint.getTextSkewX());
        int i = Build.VERSION.SDK_INT;
        StringBuilder sb3 = new StringBuilder();
        sb3.append(", letterSpacing=");
        sb3.append(this.paint.getLetterSpacing());
        sb.append(sb3.toString());
        sb.append(", elegantTextHeight=" + this.paint.isElegantTextHeight());
        StringBuilder sb4 = new StringBuilder();
        sb4.append(", textLocale=");
        sb4.append(this.paint.getTextLocales());
        sb.append(sb4.toString());
        StringBuilder sb6 = new StringBuilder();
        sb6.append(", typeface=");
        sb6.append(this.paint.getTypeface());
        sb.append(sb6.toString());
        // Variation settings are added only on API 26+, where Paint.getFontVariationSettings
        // exists.
        if (i >= 26) {
            StringBuilder sb7 = new StringBuilder();
            sb7.append(", variationSettings=");
            sb7.append(this.paint.getFontVariationSettings());
            sb.append(sb7.toString());
        }
        StringBuilder sb8 = new StringBuilder();
        sb8.append(", textDir=");
        sb8.append(this.direction);
        sb.append(sb8.toString());
        StringBuilder sb9 = new StringBuilder();
        sb9.append(", breakStrategy=");
        sb9.append(this.breakStrategy);
        sb.append(sb9.toString());
        StringBuilder sb10 = new StringBuilder();
        sb10.append(", hyphenationFrequency=");
        sb10.append(this.hyphenationFrequency);
        sb.append(sb10.toString());
        sb.append("}");
        return sb.toString();
    }
}
