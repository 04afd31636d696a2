/*
 * Checked record of one glyph placed in a reference date. The constructor throws IOException on a
 * negative index or on a negative or non-finite scale. It also throws on a non-positive or
 * non-finite aspect ratio, or when texture and source bounds are not both present or both absent.
 * It keeps only the character, texture and glyph bounds; the other arguments are only checked.
 */
package app.camera;

import java.io.IOException;

public final class PlacedGlyph {
    public final String glyphCharacter;
    public final GlyphReference texture;
    public final DoubleRect glyphBounds;

    public PlacedGlyph(final int glyphIndex, final String glyphCharacter,
                final GlyphReference texture, final DoubleRect sourceBounds,
                final DoubleRect inkBounds, final DoubleRect glyphBounds, final double aspectRatio,
                final double horizontalScale, final double verticalScale) throws IOException {
        if (glyphIndex < 0) {
            throw new IOException("Reference date glyph index is invalid");
        }
        Fingerprints.requireText(glyphCharacter, "placed glyph character");
        this.glyphCharacter = glyphCharacter;
        this.texture = texture;
        this.glyphBounds = glyphBounds;
        Fingerprints.requireFinite(aspectRatio, "placed glyph aspect ratio");
        Fingerprints.requireFinite(horizontalScale, "glyph horizontal scale");
        Fingerprints.requireFinite(verticalScale, "glyph vertical scale");
        if (aspectRatio <= 0.0 || horizontalScale < 0.0 || verticalScale < 0.0) {
            throw new IOException("Reference date glyph scale is invalid");
        }
        // A null texture marks a spacer, and a spacer also needs both scales to be exactly 0. For
        // example, a null texture with null bounds and scales 0 and 0 passes, while a null texture
        // with non-null bounds throws.
        if ((texture == null) != (sourceBounds == null)) {
            throw new IOException("Reference date glyph source identity is inconsistent");
        }
        if (texture == null) {
            if (horizontalScale != 0.0 || verticalScale != 0.0) {
                throw new IOException("Reference date spacer cannot have a texture scale");
            }
            return;
        }
    }

}
