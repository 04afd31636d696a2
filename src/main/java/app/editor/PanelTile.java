/*
 * Builds one sheet tile at construction time: an icon bitmap drawn onto a rounded background,
 * above a small label showing panelId, with colours inverted when the tile is active. When the
 * category is the template identifier, the title is looked up as a collage template and its cell
 * layout is outlined inside a thumbnail shaped to the page's aspect ratio. Otherwise an icon key
 * is chosen from the category or from words in the title and drawn through ImageOps.
 */
package app.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class PanelTile extends LinearLayout {
    public final MoreSheetView theme;
    public final String panelId;
    public final TextView label;

    public PanelTile(MoreSheetView theme, Context context, String category, String title, String panelId, boolean active) {
        super(context);
        this.theme = theme;
        this.panelId = panelId;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setSelected(active);
        setForeground(theme.rippleBackground(Color.TRANSPARENT, 6));

        boolean template = "layout.templateIdentifier".equals(category);
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        Resources resources = getResources();
        // Template tiles draw a 54 dp bitmap into a 58 dp view, and other tiles draw 38 into 42;
        // with CENTER scaling the bitmap is not resized, which leaves 2 dp on each side.
        int size = theme.dp(template ? 54 : 38);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = active ? Color.BLACK : Color.WHITE;
        RectF bounds = new RectF(theme.dp(2), theme.dp(2), size - theme.dp(2), size - theme.dp(2));
        String iconKey;
        if (template) {
            TemplateInfo selected = CollageTemplates.findTemplateById(title);
            if (selected == null) {
                // An unknown template id still gets an icon, the generic layout glyph, instead of
                // an empty tile.
                ImageOps.drawIcon(canvas, "layout", bounds.centerX(), bounds.centerY(), theme.dp(20), color, getResources().getDisplayMetrics().density, paint);
            } else {
                // The preview shows at most four cells but never fewer than the template's
                // minimum: maxCells 9 with minCells 2 gives 4, maxCells 3 gives 3, and minCells 6
                // gives 6.
                int slotCount = Math.min(selected.maxCells, 4);
                ArrayList<NormalizedRect> cells = CollageTemplates.layoutCells(
                        selected, Math.max(selected.minCells, slotCount), null);
                int[] pageSize = CollageTemplates.pageSizeFor(selected);
                float ratio = pageSize == null ? 1f : pageSize[0] / (float) pageSize[1];
                // These are half-sizes, since the rect spans the centre plus and minus each one: a
                // 2:1 page gives 50 by 25 dp, a 1:2 page gives 25 by 50, and the long side always
                // fills the 50 dp inset bounds of the 54 dp bitmap.
                float thumbWidth = theme.dp(25) * Math.min(1f, ratio);
                float thumbHeight = theme.dp(25) / Math.max(1f, ratio);
                RectF thumb = new RectF(
                        bounds.centerX() - thumbWidth,
                        bounds.centerY() - thumbHeight,
                        bounds.centerX() + thumbWidth,
                        bounds.centerY() + thumbHeight
                );
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(theme.dp(1));
                paint.setColor(color);
                for (NormalizedRect cell : cells) {
                    // Cell rectangles are stored as left and top plus width and height, so the
                    // right and bottom edges are computed before mapping into the thumbnail.
                    RectF drawCell = new RectF(
                            ExportUtils.CoordMapper.mapX((float) cell.left, thumb.left, thumb),
                            ExportUtils.CoordMapper.mapY((float) cell.top, thumb.top, thumb),
                            ExportUtils.CoordMapper.mapX((float) (cell.left + cell.width), thumb.left, thumb),
                            ExportUtils.CoordMapper.mapY((float) (cell.top + cell.height), thumb.top, thumb));
                    canvas.drawRoundRect(drawCell, theme.dp(1.5f), theme.dp(1.5f), paint);
                }
                paint.setStyle(Paint.Style.FILL);
            }
        } else {
            // Layer tiles pick their glyph from panelId alone. For other tiles the title is tested
            // in order and the first keyword wins, case-sensitively except for photo;
            // "rotate_flip" gets geometryTransform, and an unmatched title uses the category
            // itself as the icon key. The title must be non-null here.
            if ("workspace.selectedLayerID".equals(category)) {
                iconKey = "text".equals(panelId) ? "text"
                        : "sticker".equals(panelId) ? "sticker"
                        : "shape".equals(panelId) ? "shape" : "layer";
            } else if (title.contains("rotate")) {
                iconKey = "geometryTransform";
            } else if (title.contains("flip") || title.contains("align")
                    || title.contains("distribute")) {
                iconKey = "layerPosition";
            } else if (title.contains("visibility")) {
                iconKey = "eye";
            } else if (title.contains("photo") || title.contains("Photo")) {
                iconKey = "background";
            } else if (title.contains("delete") || title.contains("reset")) {
                iconKey = "Actions";
            } else if (title.contains("lock")) {
                iconKey = "layer";
            } else {
                iconKey = category;
            }
            ImageOps.drawIcon(canvas, iconKey, bounds.centerX(), bounds.centerY(), theme.dp(19), color, density, paint);
        }
        icon.setImageDrawable(new BitmapDrawable(resources, bitmap));
        icon.setBackground(theme.roundedBackground(active ? Color.WHITE : MoreSheetView.FIELD_COLOR, 6));
        int iconSize = theme.dp(template ? 58 : 42);
        addView(icon, new LayoutParams(iconSize, theme.dp(template ? 58 : 42)));

        label = theme.createTextView(9, active ? Color.WHITE : MoreSheetView.TEXT_COLOR, panelId, active);
        label.setGravity(Gravity.CENTER);
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, theme.dp(template ? 28 : 20));
        labelParams.topMargin = theme.dp(template ? 2 : 0);
        addView(label, labelParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isClickable() && isEnabled();
    }
}
