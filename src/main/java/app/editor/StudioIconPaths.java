/*
 * Maps editor tool keys to icon image paths under the toolbox asset folder and decodes those
 * images into bitmaps on demand. resolveIconPath tries these in order: a color-preset prefix, a
 * table of fixed keys, eight adjustment names, and last the beauty parameter lists, keyed by the
 * part after the first dot. Anything unmatched yields null. loadIcon resolves a key, then serves
 * the bitmap from a shared cache keyed by path, or opens and decodes the asset and caches it.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.camera.ProtectedResources;

public abstract class StudioIconPaths {
    /**
     * Maps resolved paths to decoded bitmaps and is guarded by loadIcon being static synchronized.
     * Nothing in this class removes entries, so each icon stays cached for the life of the class.
     */
    public static final HashMap iconCache = new HashMap();
    /**
     * Indexed by the numeric suffix of body parameter keys. It has 21 entries, so valid indices
     * run 0 to 20.
     */
    public static final String[] bodyShapeKeys = {"slimBody", "slimAbdomen", "slimWaist", "hourglassWaist", "curves", "slimFullBody", "hipLift", "fullerHips", "fullerBust", "longLegs", "swanNeck", "slimShoulders", "squareShoulders", "leftUpperArm", "leftForearm", "rightUpperArm", "rightForearm", "leftThigh", "leftCalf", "rightThigh", "rightCalf"};

    public static String resolveIconPath(String str) {
        // Needed because switching on a null String throws.
        if (str == null) {
            return null;
        }
        if (str.startsWith("studioColor.")) {
            // 12 is the length of the "studioColor." prefix, so "studioColor.X" yields "X".
            String substring = str.substring(12);
            // "origin" and names outside the preset list fall through to the switches below. There
            // a dotted key that matches no beauty list ends as null.
            if (EditSession.filterPresetNames().contains(substring) && !"origin".equals(substring)) {
                return Messages.ShapeFactory.concat("ColorAdjustment/", substring, ".png");
            }
        }
        // Fixed keys. Several aliases share one icon, such as backgroundColor and
        // collageBackgroundColor, and some paths repeat across keys, like Common/reset.png.
        switch (str) {
            case "studioCutout.smart":
                return "Cutout/smart_cutout.png";
            case "studioCutout.brush":
                return "Cutout/brush.png";
            case "studioCutout.eraser":
                return "Cutout/eraser.png";
            case "studioCutout.reset":
                return "Common/reset.png";
            case "studioSelectionMask.rectangle":
                return "Cutout/rectangle_selection.png";
            case "studioSelectionMask.brush":
                return "Cutout/paint.png";
            case "studioSelectionMask.size":
                return "Cutout/brush.png";
            case "studioSelectionMask.strength":
                return "Cutout/blur.png";
            case "studioSelectionMask.reset":
                return "Common/reset.png";
            case "studioHandleDuplicate":
                return "Common/add_one.png";
            case "studioHandleDelete":
                return "Common/toolbox_close.png";
            case "studioHandleForward":
                return "Common/bring_to_front.png";
            case "studioHandleRotate":
                return "Common/rotate.png";
            case "studioColorParameters":
                return "ColorFineTune/hsl_parameters.png";
            case "studioColorOriginal":
                return "Common/close.png";
            case "studioOutputApplyAll":
                return "Common/apply_all.png";
            case "personCutout":
                return "toolbox_person_cutout.png";
            case "brushMask":
                return "toolbox_brush_mask.png";
            case "blurMask":
                return "toolbox_blur_mask.png";
            case "objectRemoval":
                return "toolbox_object_removal.png";
            case "mosaicMask":
                return "toolbox_mosaic_mask.png";
            case "backgroundColor":
            case "collageBackgroundColor":
                return "toolbox_background_color.png";
            case "backgroundUpload":
            case "collageBackgroundUpload":
                return "toolbox_collage_add_background.png";
            case "backgroundTexture":
            case "collageBackgroundImage":
                return "Collage/texture.png";
            case "backgroundGradient":
                return "Cutout/gradient.png";
            case "petProductCutout":
            case "transparentBackground":
                return "toolbox_transparent_background.png";
            case "blurredBackground":
                return "toolbox_blurred_background.png";
            case "stickerLibrary":
                return "Stickers/material_library.png";
            case "studioShapes":
                return "Stickers/shapes.png";
            case "hslParameters":
                return "ColorFineTune/hsl_parameters.png";
            case "hslChannels":
                return "ColorFineTune/hsl_channels.png";
            case "hslEyedropper":
                return "ColorFineTune/eyedropper.png";
            case "curveChannels":
                return "ColorFineTune/curve_channels.png";
            case "curveActions":
                return "ColorFineTune/curve_actions.png";
            case "outputSize":
                return "toolbox_resize.png";
            case "outputFormat":
                return "toolbox_format_conversion.png";
            case "outputPerspective":
                return "toolbox_perspective.png";
            case "fineAdjustments":
                return "ColorFineTune/fine_tune.png";
            case "studioEnhancement.lowLight":
                return "Enhancement/toolbox_low_light.png";
            case "studioEnhancement.colorCorrection":
                return "Enhancement/color.png";
            case "studioEnhancement.dehaze":
                return "Enhancement/toolbox_dehaze.png";
            case "studioEnhancement.backlight":
                return "Enhancement/toolbox_backlight.png";
            case "studioEnhancement.hdr":
                return "Enhancement/toolbox_hdr_detail.png";
            case "studioEnhancement.denoise":
                return "Enhancement/denoise.png";
            case "studioEnhancement.clarity":
                return "Enhancement/clarity.png";
            case "textContent":
                return "Text/content.png";
            case "textEdit":
                return "Text/pen.png";
            case "textStyle":
                return "Text/style.png";
            case "textFont":
                return "Text/font.png";
            case "textBold":
                return "Text/bold.png";
            case "textItalic":
                return "Text/italic.png";
            case "textUnderline":
                return "Text/underline.png";
            case "textAlignLeft":
                return "Text/align_left.png";
            case "textAlignCenter":
                return "Text/align_center.png";
            case "textAlignRight":
                return "Text/align_right.png";
            case "textAlignTop":
                return "Text/align_top.png";
            case "textAlignMiddle":
                return "Text/align_middle.png";
            case "textAlignBottom":
                return "Text/align_bottom.png";
            case "textStickers":
                return "toolbox_stickers_frames.png";
            case "layoutTemplate":
                return "Collage/template.png";
            case "collageRandomTemplate":
                return "Collage/random.png";
            case "collagePhotoColor":
                return "Collage/color.png";
            case "collagePhotoRotate":
                return "CropRotate/rotate_right.png";
            case "collagePhotoFlipH":
                return "CropRotate/flip_vertical.png";
            case "collagePhotoFlipV":
                return "CropRotate/flip_horizontal.png";
            case "collagePhotoReplace":
                return "toolbox_collage_add_background.png";
            case "collagePhotoEnhance":
                return "Collage/enhance.png";
            case "longVertical":
                return "Collage/vertical.png";
            case "longHorizontal":
                return "Collage/horizontal.png";
            case "longSpacing":
                return "Collage/spacing.png";
        }
        switch (str) {
            case "brightness":
            case "exposure":
            case "contrast":
            case "highlights":
            case "shadows":
            case "saturation":
            case "temperature":
            case "hue":
                // These adjustment names use the key itself as the file name, so "contrast" builds
                // from "ColorAdjustment/", "contrast" and ".png".
                return Messages.ShapeFactory.concat("ColorAdjustment/", str, ".png");
            default:
                // 46 is the '.' character, so a key with no dot cannot match a beauty parameter
                // and returns null.
                int indexOf = str.indexOf(46);
                if (indexOf < 0) {
                    return null;
                }
                // The suffix after the first dot names the file, while the lists are matched
                // against the whole key. Skin is checked first, then skin detail, face shape and
                // body, and the first list that contains the key wins.
                String substring2 = str.substring(indexOf + 1);
                if (BeautyPresets.skinParams.contains(str)) {
                    return Messages.ShapeFactory.concat("Skin/", substring2, ".png");
                }
                if (BeautyPresets.skinDetailParams.contains(str)) {
                    return Messages.ShapeFactory.concat("SkinDetail/", substring2, ".png");
                }
                if (BeautyPresets.shapeParams.contains(str)) {
                    return Messages.ShapeFactory.concat("FaceShape/", substring2, ".png");
                }
                if (BeautyPresets.bodyParams.contains(str)) {
                    // Body keys end in an index into bodyShapeKeys.
                    try {
                        // A body key with suffix 2 gives bodyShapeKeys[2], "slimWaist", so
                        // "Body/slimWaist.png". A negative, too large or non-numeric suffix
                        // returns null.
                        int parseInt = Integer.parseInt(substring2);
                        String[] strArr = bodyShapeKeys;
                        if (parseInt >= 0 && parseInt < strArr.length) {
                            return "Body/" + strArr[parseInt] + ".png";
                        }
                    } catch (NumberFormatException unused) {
                    }
                }
                // Reached for a dotted key in no beauty list or a body key with a bad index.
                return null;
        }
    }

    public static synchronized Bitmap loadIcon(Context context, String str) {
        // Resolving first means keys that share a path also share one cached bitmap.
        String resolveIconPath = resolveIconPath(str);
        if (resolveIconPath == null) {
            return null;
        }
        HashMap hashMap = iconCache;
        Bitmap bitmap = (Bitmap) hashMap.get(resolveIconPath);
        // Every caller gets the same cached Bitmap instance.
        if (bitmap != null) {
            return bitmap;
        }
        try {
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream openResource = ProtectedResources.openResource(context, "CCDCamera/Resources/UIAssets/ImageStudioToolbox/" + resolveIconPath)) {
                bitmap = BitmapFactory.decodeStream(openResource);
                // A null decode is not cached, so the next call tries the asset again.
                if (bitmap != null) {
                    hashMap.put(resolveIconPath, bitmap);
                }
            }
            return bitmap;
        } catch (IOException | RuntimeException unused) {
            return null;
        }
    }
}
