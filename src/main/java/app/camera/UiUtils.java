package app.camera;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.editor.ImageOps;

/**
 * Hit tests and menu icons of the anchor menu (AnchorMenuView). A menu icon is either an asset
 * path ("UIAssets/...png") or the name of a symbol that ImageOps.drawSymbol draws
 * ("slash.circle"); symbol names hold no '/'.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /** True when (x, y) lies inside rect (left and top edges included); a null rect holds nothing. */
    public static boolean contains(float x, float y, RectSpec rect) {
        return rect != null && x >= rect.left && x < rect.right && y >= rect.top && y < rect.bottom;
    }

    public static boolean isSymbolIcon(String iconPath) {
        return iconPath != null && !iconPath.isEmpty() && iconPath.indexOf('/') < 0;
    }

    /** The symbol name an icon path stands for. */
    public static String symbolId(String iconPath) {
        return iconPath.trim();
    }

    /** Draws the symbol centred in bounds, sized to its width. */
    public static boolean drawSymbol(Canvas canvas, Paint paint, RectF bounds, String symbol, float density) {
        return ImageOps.drawSymbol(canvas, symbol, bounds.centerX(), bounds.centerY(), bounds.width(), density, paint);
    }
}
