package app.editor;

import android.graphics.Color;

import java.util.Arrays;

import app.editor.EffectSettings;
import app.editor.NullStyleValue;

/**
 * Immutable text style. An unset bold, italic or background color stays null, numeric fields
 * default to 0.0, and alignment defaults to "top".
 */
public final class TextStyle {
    public final Integer backgroundColor;
    public final Boolean bold;
    public final Boolean italic;
    public final boolean underline;
    public final double letterSpacing;
    public final double curve;
    public final double curveOffset;
    public final double shadowDistance;
    public final double shadowAngle;
    public final String verticalAlignment;

    public TextStyle(EffectSettings style) {
        if (style == null) {
            style = new EffectSettings();
        }
        this.backgroundColor = ImageStudioProject.getOptionalColor(style, "backgroundColor");
        // Bold and italic have three states: a missing key or a NullStyleValue gives null, so the
        // value stays unset rather than false. Underline has no unset state and defaults to false.
        Boolean boldValue = style.properties.containsKey("bold") ? (style.get("bold") instanceof NullStyleValue ? null : style.get("bold").asBoolean()) : null;
        this.bold = boldValue;
        Boolean italicValue = style.properties.containsKey("italic") ? (style.get("italic") instanceof NullStyleValue ? null : style.get("italic").asBoolean()) : null;
        this.italic = italicValue;
        boolean underlined = style.properties.containsKey("underline") && !(style.get("underline") instanceof NullStyleValue) && style.get("underline").asBoolean();
        this.underline = underlined;
        this.letterSpacing = TextStyle.readRange(style, "letterSpacing", 0.0, 40.0);
        this.curve = TextStyle.readRange(style, "curve", -1.0, 1.0);
        this.curveOffset = TextStyle.readRange(style, "curveOffset", -1.0, 1.0);
        this.shadowDistance = TextStyle.readRange(style, "shadowDistance", 0.0, 100.0);
        this.shadowAngle = TextStyle.readRange(style, "shadowAngle", -180.0, 180.0);
        String alignment = ImageStudioProject.getOptionalString(style, "verticalAlignment");
        String alignmentOrDefault = alignment != null ? alignment : "top";
        // Any alignment other than top, center or bottom falls back to "top".
        this.verticalAlignment = Arrays.asList("top", "center", "bottom").contains(alignmentOrDefault) ? alignmentOrDefault : "top";
    }

    /**
     * A missing or null key yields 0.0 without clamping. Every range used here contains 0, so that
     * default is always in range.
     */
    public static double readRange(EffectSettings style, String key, double min, double max) {
        if (!style.properties.containsKey(key) || style.get(key) instanceof NullStyleValue) {
            return 0.0;
        }
        return ImageStudioProject.clampFiniteValue(style.get(key).asDouble(), min, max);
    }

    /**
     * Null fields are left out, so an unset bold, italic or background round-trips as unset. All
     * other fields are always written.
     */
    public EffectSettings toBundle() {
        EffectSettings settings = new EffectSettings();
        Integer color = this.backgroundColor;
        if (color != null) {
            settings.putValue(ImageStudioProject.colorFromArgb(color.intValue()), "backgroundColor");
        }
        Boolean bold = this.bold;
        if (bold != null) {
            settings.putBoolean("bold", bold);
        }
        Boolean italic = this.italic;
        if (italic != null) {
            settings.putBoolean("italic", italic);
        }
        settings.putBoolean("underline", this.underline);
        settings.putNumber("letterSpacing", this.letterSpacing);
        settings.putString("verticalAlignment", this.verticalAlignment);
        settings.putNumber("curve", this.curve);
        settings.putNumber("curveOffset", this.curveOffset);
        settings.putNumber("shadowDistance", this.shadowDistance);
        settings.putNumber("shadowAngle", this.shadowAngle);
        return settings;
    }

    /**
     * Edits go through the bundle and the constructor, so the changed value is clamped and checked
     * like loaded data.
     */
    public TextStyle withChange(String id, CompactValue value) {
        EffectSettings settings = this.toBundle();
        if ("backgroundColor".equals(id)) {
            settings.putValue(ImageStudioProject.colorFromArgb(value.asColor()), id);
        } else if ("backgroundEnabled".equals(id)) {
            // Enabling the background sets it to black, replacing any existing color.
            if (value.asToggle()) {
                settings.putValue(ImageStudioProject.colorFromArgb(Color.BLACK), "backgroundColor");
            } else {
                settings.remove("backgroundColor");
            }
        } else if (Arrays.asList("bold", "italic", "underline").contains(id)) {
            settings.putBoolean(id, value.asToggle());
        } else if ("verticalAlignment".equals(id)) {
            value.requireType(1);
            settings.putString(id, value.text);
        } else {
            settings.putNumber(id, value.asNumber());
        }
        return new TextStyle(settings);
    }

    @Override
    public boolean equals(Object value) {
        // Equality compares the bundle form, and hashCode hashes the same bundle's properties.
        return value instanceof TextStyle && this.toBundle().equals(((TextStyle)value).toBundle());
    }

    @Override
    public int hashCode() {
        return this.toBundle().properties.hashCode();
    }
}
