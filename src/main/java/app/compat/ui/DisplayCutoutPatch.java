/*
 * Holds two shared fields that different constructors fill for different jobs. As a cutout patch,
 * payload keeps a Bitmap that applyPatch creates on a full-frame first call. Later calls update it
 * with RGBA sub-rectangles, and each call returns an immutable copy. As a direction heuristic,
 * payload holds a TextDirectionAlgorithm, disabled holds the default direction, and isRtl decides
 * from the first strong character. The remaining constructors fill the fields from editor records
 * or layer bundles.
 */
package app.compat.ui;

import android.graphics.Bitmap;

import java.util.Map;

import app.editor.ImageStudioProject;
import app.editor.StickerConfig;
import app.camera.state.LayerStateBundle;

public final class DisplayCutoutPatch {
    
    /**
     * In patch mode, true makes applyPatch return null. In heuristic mode, it is the answer isRtl
     * gives when no strong character decides.
     */
    public boolean disabled;
    public Object payload;

    public DisplayCutoutPatch() {
        this((Object) null, false);
    }

    public DisplayCutoutPatch(StickerConfig record1, StickerConfig record2) {
        // payload is the second record, and disabled is true when the two documents differ.
        // record1.document must not be null.
        this((Object) record2, !record1.document.equals(record2.document));
    }

    public DisplayCutoutPatch(LayerStateBundle bundle) {
        // payload becomes the layer found by layerId in the project opened from the bundle's
        // document. disabled is true only when layer.kind is "text".
        this.payload = ImageStudioProject.openRecipeProject(bundle.document).readLayerState().findLayer(bundle.layerId);
        Map layerPayload = (Map) bundle.strings;
        this.disabled = "text".equals(layerPayload.get("layer.kind"));
        Boolean t = Boolean.valueOf(true);
        Map textPayload = (Map) bundle.toggles;
        boolean _strokeEnabled = t.equals(textPayload.get("textStyle.strokeEnabled"));
        Map textConfigPayload = (Map) bundle.values;
        Double _strokeWidth = (Double) textConfigPayload.get("textStyle.strokeWidth");
        Map textSettingsPayload = (Map) bundle.colors;
        Integer _strokeColor = (Integer) textSettingsPayload.get("textStyle.strokeColor");
        boolean _shadowEnabled = t.equals(textPayload.get("textStyle.shadowEnabled"));
        Double _shadowRadius = (Double) textConfigPayload.get("textStyle.shadowRadius");
        Integer _shadowColor = (Integer) textSettingsPayload.get("textStyle.shadowColor");
        Double _lineSpacing = (Double) textConfigPayload.get("textStyle.lineSpacing");
        String _alignment = (String) layerPayload.get("textStyle.alignment");

    }

    public DisplayCutoutPatch(Object payload, boolean disabled) {
        this.disabled = disabled;
        this.payload = payload;
    }

    public DisplayCutoutPatch(TextDirectionAlgorithm algorithm, boolean defaultIsRtl) {
        this.payload = algorithm;
        this.disabled = defaultIsRtl;
    }

    public DisplayCutoutPatch(int ignored) {
    }

    /**
     * Synchronized because each call reads and may replace the shared bitmap in payload. payload
     * must be null or a Bitmap here.
     */
    public synchronized Bitmap applyPatch(int patchWidth, int patchHeight, int dstX, int dstY, int cutoutWidth, int cutoutHeight, byte[] rgbaData) {
        if (this.disabled) {
            return null;
        }
        // The patch must be 1 to 1024 per side, the cutout must lie fully inside it, and rgbaData
        // must hold 4 bytes per pixel. For example, a 2x3 cutout needs 24 bytes.
        if (patchWidth < 1 || patchHeight < 1 || patchWidth > 1024 || patchHeight > 1024 || dstX < 0 || dstY < 0 || cutoutWidth < 1 || cutoutHeight < 1 || dstX + cutoutWidth > patchWidth || dstY + cutoutHeight > patchHeight || rgbaData.length != cutoutWidth * 4 * cutoutHeight) {
            throw new IllegalArgumentException("Invalid cutout display patch");
        }
        // A missing bitmap or a size change needs a new bitmap, and only a full-frame update can
        // fill it, so a partial update then fails.
        if (this.payload == null || ((Bitmap) this.payload).getWidth() != patchWidth || ((Bitmap) this.payload).getHeight() != patchHeight) {
            if (dstX != 0 || dstY != 0 || cutoutWidth != patchWidth || cutoutHeight != patchHeight) {
                throw new IllegalArgumentException("Initial cutout display must be complete");
            }
            Bitmap bitmap = (Bitmap) this.payload;
            if (bitmap != null) {
                // Frees the old bitmap's pixels before the reference is replaced.
                bitmap.recycle();
            }                
            this.payload = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);
        }
        int numberOfPixels = cutoutWidth * cutoutHeight;
        int[] pixels = new int[numberOfPixels];
        int offset = 0;
        // RGBA bytes to packed ARGB pixels
        for (int pixel = 0; pixel < numberOfPixels; pixel++) {
            // Bytes R, G, B, A become 0xAARRGGBB. For example, hex 10 20 30 FF gives 0xFF102030.
            pixels[pixel] = (rgbaData[offset + 3] & 255) << 24 | (rgbaData[offset] & 255) << 16 | (rgbaData[offset + 1] & 255) << 8 | (rgbaData[offset + 2] & 255);
            offset += 4;
        }
        ((Bitmap) this.payload).setPixels(pixels, 0, cutoutWidth, dstX, dstY, cutoutWidth, cutoutHeight);
        // Returns an immutable copy, so later patches do not change bitmaps already handed out.
        return ((Bitmap) this.payload).copy(Bitmap.Config.ARGB_8888, false);
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public boolean isRtl(int length, CharSequence charSequence) {
        // length must lie between 0 and the sequence length.
        if (charSequence == null || length < 0 || charSequence.length() - length < 0) {
            throw new IllegalArgumentException();
        }
        TextDirectionAlgorithm algorithm = (TextDirectionAlgorithm) this.payload;
        // Without an algorithm, the default held in disabled decides.
        if (algorithm == null) {
            return isDisabled();
        }
        // 0: right-to-left, 1: left-to-right, 2: no strong direction found yet
        byte hasRtl = 2;
        int index = 0;
        // The first strong character decides: L, LRE or LRO mean left-to-right, and R, AL, RLE or
        // RLO mean right-to-left. Other classes are skipped. Example: "12 ab" skips the digits and
        // the space, then 'a' gives false.
        while (index < length && hasRtl == 2) {
            char c = charSequence.charAt(index);
            byte directionality = Character.getDirectionality(c);
            DisplayCutoutPatch ltr = TextDirectionHeuristics.LTR;
            if (directionality != 0) {
                if (directionality != 1 && directionality != 2) {
                    if (directionality != 14 && directionality != 15) {
                        if (directionality == 16 || directionality == 17) {
                            hasRtl = 0;
                        } else {
                            hasRtl = 2;
                        }
                        index++;
                    } else {
                        hasRtl = 1;
                        index++;
                    }
                } else {
                    hasRtl = 0;
                    index++;
                }
            } else {
                hasRtl = 1;
                index++;
            }
        }
        if (hasRtl == 0) {
            return true;
        }
        // When no strong character is found in the range, including when length is 0, the default
        // is returned.
        if (hasRtl != 1) {
            return isDisabled();
        }
        return false;
    }
}
