/*
 * An immutable text style parsed from a style map, with every value normalized. Numbers are
 * clamped to fixed ranges, alignment is limited to top, center or bottom, and bold and italic keep
 * three states. toBundle writes the style back to a map, and withChange edits that map and parses
 * it again, so every change passes through the same normalization. Equality compares the bundled
 * maps, so two styles that normalize the same are equal.
 */
package app.editor;

import android.graphics.Color;

import java.util.Arrays;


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

    public TextStyle(I1.t_2 style) {
        if (style == null) {
            style = new I1.t_2();
        }
        // An absent background colour stays null, and toBundle then leaves the key out.
        this.backgroundColor = ImageStudioProject.getOptionalColor(style, "backgroundColor");
        // Bold and italic have three states: a missing key or a JSON null gives null, so the
        // value stays unset rather than false. Underline has no unset state and defaults to false.
        Boolean boldValue = style.a.containsKey("bold") ? (style.q("bold") instanceof I1.s_2 ? null : style.q("bold").c()) : null;
        this.bold = boldValue;
        Boolean italicValue = style.a.containsKey("italic") ? (style.q("italic") instanceof I1.s_2 ? null : style.q("italic").c()) : null;
        this.italic = italicValue;
        boolean underlined = style.a.containsKey("underline") && !(style.q("underline") instanceof I1.s_2) && style.q("underline").c();
        this.underline = underlined;
        // The bounds are 0 to 40 for spacing, -1 to 1 for curve and offset, 0 to 100 for shadow
        // distance, and -180 to 180 for the angle.
        this.letterSpacing = TextStyle.readRange(style, "letterSpacing", 0.0, 40.0);
        this.curve = TextStyle.readRange(style, "curve", -1.0, 1.0);
        this.curveOffset = TextStyle.readRange(style, "curveOffset", -1.0, 1.0);
        this.shadowDistance = TextStyle.readRange(style, "shadowDistance", 0.0, 100.0);
        this.shadowAngle = TextStyle.readRange(style, "shadowAngle", -180.0, 180.0);
        String alignment = ImageStudioProject.getOptionalString(style, "verticalAlignment");
        String alignmentOrDefault = alignment != null ? alignment : "top";
        // Any unrecognized alignment, not only a missing one, falls back to top.
        this.verticalAlignment = Arrays.asList("top", "center", "bottom").contains(alignmentOrDefault) ? alignmentOrDefault : "top";
    }

    public static double readRange(I1.t_2 style, String key, double min, double max) {
        // A missing key and a JSON null both return 0.0 without consulting the bounds; every range
        // used here contains zero.
        if (!style.a.containsKey(key) || style.q(key) instanceof I1.s_2) {
            return 0.0;
        }
        return ImageStudioProject.clampFinite(style.q(key).d(), min, max);
    }

    public I1.t_2 toBundle() {
        I1.t_2 settings = new I1.t_2();
        Integer color = this.backgroundColor;
        // Unset values are omitted rather than written as null, so reparsing the bundle restores
        // null.
        if (color != null) {
            settings.l(ImageStudioProject.argbToColor(color.intValue()), "backgroundColor");
        }
        Boolean bold = this.bold;
        if (bold != null) {
            settings.m("bold", bold);
        }
        Boolean italic = this.italic;
        if (italic != null) {
            settings.m("italic", italic);
        }
        // Underline and the numeric fields are always written, so a round trip fills in their
        // false or 0.0 defaults explicitly.
        settings.m("underline", this.underline);
        settings.n("letterSpacing", this.letterSpacing);
        settings.o("verticalAlignment", this.verticalAlignment);
        settings.n("curve", this.curve);
        settings.n("curveOffset", this.curveOffset);
        settings.n("shadowDistance", this.shadowDistance);
        settings.n("shadowAngle", this.shadowAngle);
        return settings;
    }

    public TextStyle withChange(String id, CompactValue value) {
        I1.t_2 settings = this.toBundle();
        if ("backgroundColor".equals(id)) {
            settings.l(ImageStudioProject.argbToColor(value.asColor()), id);
        } else if ("backgroundEnabled".equals(id)) {
            // Enabling a background sets it to opaque black; disabling removes the key, so the
            // parsed colour becomes null.
            if (value.asToggle()) {
                settings.l(ImageStudioProject.argbToColor(Color.BLACK), "backgroundColor");
            } else {
                settings.t("backgroundColor");
            }
        } else if (Arrays.asList("bold", "italic", "underline").contains(id)) {
            settings.m(id, value.asToggle());
        } else if ("verticalAlignment".equals(id)) {
            // The value's type is checked before its text is read. An unsupported alignment string
            // still falls back to top when the constructor reparses it.
            value.requireType(1);
            settings.o(id, value.text);
        } else {
            settings.n(id, value.asNumber());
        }
        return new TextStyle(settings);
    }

    @Override
    public boolean equals(Object value) {
        // Compares the normalized bundles rather than individual fields.
        return value instanceof TextStyle && this.toBundle().equals(((TextStyle)value).toBundle());
    }

    @Override
    public int hashCode() {
        return this.toBundle().a.hashCode();
    }
}
