/*
 * Defines the toolbox as a fixed, ordered catalog of seven categories. Each category is a
 * ToolDescriptor built from an id, three integers and its ProjectInfo tools. Each tool carries a
 * title resource, a second integer, an id, a kind string such as "photoEditor", "collage" or
 * "enhancement", a symbol name and an icon path. findItem scans this catalog by id, and
 * photoEditorItem is the shorthand used while building it.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract with only static members, so it is used without instances.
 */
public abstract class ToolboxCatalog {

    /**
     * Built once at class initialization and wrapped as unmodifiable. The 32 tool ids are all
     * distinct, so findItem's first-match rule never hides one. The four enhance ids plus
     * "perspective" and "shadowCleanup" are exactly EnhancementActions.basicActions.
     * "objectRemoval" is the only tool with a non-zero second integer, and "shadowCleanup" is the
     * only one with a null icon.
     */
    public static final List categories = Collections.unmodifiableList(Arrays.asList(
            new ToolDescriptor("quickEdit", 2131690084, 2131690085, -363684,
                    photoEditorItem("cropRotate", 2131690116, "crop.rotate", "toolbox_crop_rotate.png"),
                    photoEditorItem("photoColor", 2131690137, "slider.horizontal.3", "toolbox_photo_color.png"),
                    new ProjectInfo(2131690149, 0, "textDesign", "textPoster",
                            "character.cursor.ibeam", "toolbox_text_design.png"),
                    new ProjectInfo(2131690147, 0, "stickersFrames", "textPoster",
                            "photo.artframe", "toolbox_stickers_frames.png")),
            new ToolDescriptor("portrait", 2131690080, 2131690081, -1023596,
                    photoEditorItem("oneKeyBeauty", 2131690133, "wand.and.stars", "toolbox_one_key_beauty.png"),
                    photoEditorItem("skinSmoothing", 2131690144, "face.smiling", "toolbox_skin_smoothing.png"),
                    photoEditorItem("faceReshape", 2131690120, "face.dashed", "toolbox_face_reshape.png"),
                    photoEditorItem("facialRefine", 2131690121, "eye", "toolbox_facial_refine.png"),
                    photoEditorItem("refinedMakeup", 2131690139, "paintbrush.pointed", "toolbox_refined_makeup.png"),
                    photoEditorItem("skinToneAdjustment", 2131690145,
                            "circle.hexagongrid.fill", "toolbox_skin_tone_adjustment.png"),
                    photoEditorItem("bodyReshape", 2131690111, "figure.stand", "toolbox_body_reshape.png"),
                    photoEditorItem("skinDetail", 2131690143, "sparkles", "toolbox_skin_detail.png")),
            new ToolDescriptor("collage", 2131690074, 2131690075, -677049,
                    new ProjectInfo(2131690146, 0, "smartGrid", "collage",
                            "square.grid.3x3", "toolbox_smart_grid.png"),
                    new ProjectInfo(2131690123, 0, "freeformCollage", "collage",
                            "square.3.layers.3d", "toolbox_freeform_collage.png"),
                    new ProjectInfo(2131690138, 0, "posterTemplates", "collage",
                            "rectangle.portrait.on.rectangle.portrait", "toolbox_poster_templates.png"),
                    new ProjectInfo(2131690127, 0, "longStitch", "collage",
                            "rectangle.portrait.and.arrow.forward", "toolbox_long_stitch.png")),
            new ToolDescriptor("background", 2131690072, 2131690073, -11548762,
                    new ProjectInfo(2131690134, 0, "personCutout", "cutout",
                            "person.crop.rectangle", "toolbox_person_cutout.png"),
                    new ProjectInfo(2131690136, 0, "petProductCutout", "cutout",
                            "square.dashed", "toolbox_transparent_background.png"),
                    new ProjectInfo(2131690107, 0, "backgroundColor", "cutout",
                            "paintpalette", "toolbox_background_color.png"),
                    new ProjectInfo(2131690110, 0, "blurredBackground", "cutout",
                            "drop.halffull", "toolbox_blurred_background.png")),
            new ToolDescriptor("privacy", 2131690082, 2131690083, -694654,
                    new ProjectInfo(2131690131, 2131690126, "objectRemoval", "objectRemoval",
                            "eraser.line.dashed", "toolbox_object_removal.png"),
                    new ProjectInfo(2131690130, 0, "mosaicMask", "privacyMask",
                            "square.grid.3x3.fill", "toolbox_mosaic_mask.png"),
                    new ProjectInfo(2131690109, 0, "blurMask", "privacyMask",
                            "eye.slash", "toolbox_blur_mask.png"),
                    new ProjectInfo(2131690112, 0, "brushMask", "privacyMask",
                            "scribble.variable", "toolbox_brush_mask.png")),
            new ToolDescriptor("enhance", 2131690076, 2131690077, -10574086,
                    new ProjectInfo(2131690118, 0, "dehaze", "enhancement",
                            "sun.haze", "Enhancement/toolbox_dehaze.png"),
                    new ProjectInfo(2131690128, 0, "lowLight", "enhancement",
                            "moon.stars", "Enhancement/toolbox_low_light.png"),
                    new ProjectInfo(2131690108, 0, "backlight", "enhancement",
                            "sun.max", "Enhancement/toolbox_backlight.png"),
                    new ProjectInfo(2131690124, 0, "hdr", "enhancement",
                            "circle.lefthalf.filled", "Enhancement/toolbox_hdr_detail.png")),
            new ToolDescriptor("output", 2131690078, 2131690079, -5206793,
                    new ProjectInfo(2131690135, 0, "perspective", "document",
                            "viewfinder.rectangular", "toolbox_perspective.png"),
                    new ProjectInfo(2131690142, 0, "shadowCleanup", "document",
                            "sun.min", null),
                    new ProjectInfo(2131690141, 0, "resize", "formatSize",
                            "arrow.up.left.and.arrow.down.right", "toolbox_resize.png"),
                    new ProjectInfo(2131690122, 0, "formatConversion", "formatSize",
                            "arrow.triangle.2.circlepath", "toolbox_format_conversion.png"))));

    /**
     * Fills in 0 as the second integer and "photoEditor" as the kind, putting the title resource
     * first and the id third, as the direct ProjectInfo calls in the catalog do.
     */
    public static ProjectInfo photoEditorItem(String id, int titleRes, String symbol, String icon) {
        return new ProjectInfo(titleRes, 0, id, "photoEditor", symbol, icon);
    }

    /**
     * Searches categories in catalog order and the items within each in order, returning the first
     * tool whose id equals itemId, or null.
     */
    public static ProjectInfo findItem(final String itemId) {
        // A null id returns null straight away; without this guard, itemId.equals would throw.
        if (itemId == null) {
            return null;
        }
        Iterator categoryIterator = categories.iterator();
        while (categoryIterator.hasNext()) {
            // Each category's items are cast to a List of ProjectInfo, so a category holding
            // anything else fails here with ClassCastException.
            Iterator<ProjectInfo> itemIterator = ((List<ProjectInfo>) ((ToolDescriptor) categoryIterator.next()).items)
                    .iterator();
            while (itemIterator.hasNext()) {
                final ProjectInfo item = itemIterator.next();
                if (itemId.equals(item.id)) {
                    return item;
                }
            }
        }
        // An id such as "clarity", which is an enhancement action but not a toolbox tool, ends
        // here with null.
        return null;
    }

}
