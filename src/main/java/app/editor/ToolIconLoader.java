/*
 * Loads tool icons from protected asset files and keeps the decoded bitmaps in a shared static
 * cache keyed by asset name. loadIcon maps a tool id to an asset name and delegates to
 * loadIconFromAssets. That method returns a cached bitmap, or opens the PNG, decodes it and caches
 * it when decoding succeeds. Both methods are synchronized on the class, so calls made through
 * them touch the cache one at a time.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.camera.ProtectedResources;

public abstract class ToolIconLoader {

    /**
     * Nothing in this class removes entries, so every decoded icon stays cached.
     */
    public static final HashMap iconCache = new HashMap();

    public static synchronized Bitmap loadIcon(Context context, String id) {

        // Maps tool ids to asset file names; ids without a mapping load no icon.
        id = switch (id) {
            case "geometryCorrection"     -> "straighten";
            case "horizontalCorrection"   -> "perspective_horizontal";
            case "verticalCorrection"     -> "perspective_vertical";
            case "stretchCorrection"      -> "perspective_stretch";
            case "geometryReset"          -> "reset";
            case "flipHorizontal"         -> "flip_horizontal";
            case "flipVertical"           -> "flip_vertical";
            case "rotateCounterclockwise" -> "rotate_left";
            case "rotate"                 -> "rotate_right";
            case "geometryAspect"         -> "aspect_ratio";
            // The results are asset file names, not tool ids: geometryTransform loads rotate,
            // while the rotate id loads rotate_right.
            case "geometryTransform"      -> "rotate";
            // The null case keeps a null id from throwing in the switch. Both null and unknown ids
            // give null, which loadIconFromAssets returns at once.
            case null, default            -> null;
        };

        return loadIconFromAssets(context, id);
    }

    public static synchronized Bitmap loadIconFromAssets(Context context, String iconName) {
        if (iconName == null) {
            return null;
        }
        Bitmap cachedIcon = (Bitmap) ToolIconLoader.iconCache.get(iconName);
        Bitmap bitmap;
        String folderPath;
        if (cachedIcon != null) {
            return cachedIcon;
        }

        try {
            // Only original, undo, redo and reset are read from the Common folder; every other
            // name comes from CropRotate. For example, reset resolves to .../Common/reset.png and
            // straighten to .../CropRotate/straighten.png.
            if (!"original".equals(iconName) && !"undo".equals(iconName) && !"redo".equals(iconName) && !"reset".equals(iconName)) {
                folderPath = "CCDCamera/Resources/UIAssets/ImageStudioToolbox/CropRotate/";
            } else {
                folderPath = "CCDCamera/Resources/UIAssets/ImageStudioToolbox/Common/";
            }

            String fullPath = folderPath + iconName + ".png";
            try (InputStream inputStream = ProtectedResources.openResource(context, fullPath)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                // A failed decode is not cached, so a later call reads the file again.
                if (bitmap != null) {
                    ToolIconLoader.iconCache.put(iconName, bitmap);
                }
            }
            // try-with-resources has closed the stream by the time the bitmap is returned.
            return bitmap;
        } catch (IOException | RuntimeException ignored) {
            // Missing or unreadable icons yield null.
        }

        return null;
    }
}
