/*
 * Draws a small preview tile for one collage template. The id is looked up once in the
 * constructor; if no template is found, the tile shows a placeholder icon and a "random" label
 * instead. Otherwise it draws a page rectangle with the template's aspect ratio, tinted by its
 * style. Cells from CollageTemplates.layoutCells, given in 0–1 page units, are placed inside that
 * page and drawn with each cell's shape. Freeform templates add rotation and frames, and poster
 * templates add two line bars. The selected, seed and interactive fields are set from outside;
 * selected changes the background, and seed is passed to layoutCells.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ExportUtils.CoordMapper;
import app.strings.StringResources;

public final class CollageTemplateView extends View {
    public final Paint paint;
    public final CompactPanelView scale;
    public final String templateName;
    public boolean interactive;
    public TemplateInfo template;
    public int seed;
    public boolean selected;
    public final Bitmap placeholder;

    public CollageTemplateView(CompactPanelView panel, Context context, String templateId) {
        super(context);
        this.paint = new Paint(1);
        this.interactive = true;
        this.scale = panel;
        this.templateName = templateId;
        TemplateInfo info = CollageTemplates.findTemplateById(templateId);
        this.template = info;
        // The placeholder bitmap is loaded only when the id has no template; otherwise it stays
        // null.
        this.placeholder = info == null ? StudioIconPaths.loadIcon(context, "collageRandomTemplate") : null;
        setMinimumWidth(panel.dpToPx(54.0f));
        setMinimumHeight(panel.dpToPx(54.0f));
        setWillNotDraw(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF background = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.selected ? 872415231 : 251658239);
        CompactPanelView panel = this.scale;
        canvas.drawRoundRect(background, panel.dpToPx(7.0f), panel.dpToPx(7.0f), paint);
        if (this.template == null) {
            Bitmap bitmap = this.placeholder;
            if (bitmap != null) {
                paint.setColor(-1);
                paint.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
                // The icon box is 18dp square, spanning from 17dp above the vertical centre to 1dp
                // below it, so it sits above the label.
                canvas.drawBitmap(bitmap, null, new RectF((getWidth() / 2.0f) - panel.dpToPx(9.0f), (getHeight() / 2.0f) - panel.dpToPx(17.0f), (getWidth() / 2.0f) + panel.dpToPx(9.0f), (getHeight() / 2.0f) + panel.dpToPx(1.0f)), paint);
                paint.setColorFilter(null);
            }
            String label = StringResources.getString(getContext(), "image_studio.random");
            int width = getWidth();
            int height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(panel.dpToPx(10.0f));
            float maxTextWidth = width - panel.dpToPx(6.0f);
            // Shrinks the text by the overflow ratio. For example, a label measuring 60px at size
            // 30 with 48px available drops to size 24.
            if (paint.measureText(label) > maxTextWidth) {
                paint.setTextSize((paint.getTextSize() * maxTextWidth) / paint.measureText(label));
            }
            // The baseline is 15dp below the centre minus the descent, so the text's lowest point
            // lands there.
            canvas.drawText(label, width / 2.0f, ((height / 2.0f) + panel.dpToPx(15.0f)) - paint.descent(), paint);
            return;
        }
        int availableHeight = getHeight() - panel.dpToPx(10.0f);
        // The page side is at most 40dp and fits the view less 10dp. For a 54dp view, 44dp fits,
        // so 40dp is used.
        float previewSize = Math.min(panel.dpToPx(40.0f), Math.min(getWidth() - panel.dpToPx(10.0f), availableHeight));
        int[] pageSize = CollageTemplates.pageSizeFor(this.template);
        // If there is no page size, the page is treated as square. At aspect 2, the page is size
        // wide by size/2 tall; at 0.5, it is size/2 wide by size tall.
        float aspect = pageSize == null ? 1.0f : (float) pageSize[0] / pageSize[1];
        float pageWidth = previewSize * Math.min(1.0f, aspect);
        float pageHeight = previewSize / Math.max(1.0f, aspect);
        RectF page = new RectF((getWidth() - pageWidth) * 0.5f, (getHeight() - pageHeight) * 0.5f, (getWidth() + pageWidth) * 0.5f, (getHeight() + pageHeight) * 0.5f);
        String theme = this.template.style;
        // Unknown or null styles fall back to the last colour.
        paint.setColor("japanese".equals(theme) ? -3875887 : "retroFilm".equals(theme) ? -15461356 : "magazine".equals(theme) ? -2082775 : "travel".equals(theme) ? -7028012 : "food".equals(theme) ? -1653612 : "festival".equals(theme) ? -3727575 : -1315861);
        canvas.drawRect(page, paint);
        ArrayList layoutCells = CollageTemplates.layoutCells(this.template, this.seed, null);
        TemplateInfo templateInfo = this.template;
        // longStitch and smartGrid use the full page; other modes keep a 2.5% margin on each side.
        double margin = ("longStitch".equals(templateInfo.mode) || "smartGrid".equals(templateInfo.mode)) ? 0.0d : 0.025d;
        // Each cell gives up half the spacing on every side, so two neighbours end up one full
        // spacing apart.
        double spacing = CollageTemplates.spacingFor(this.template) / 2.0d;
        double contentScale = Math.max(0.02d, 1.0d - (2.0d * margin));
        int[] cellColors = {-4559263, -11371899, -7369626};
        for (int i = 0; i < layoutCells.size(); i++) {
            NormalizedRect normalizedRect = (NormalizedRect) layoutCells.get(i);
            // Worked example: left 0.5, width 0.5, margin 0.025 and spacing 0.01 give contentScale
            // 0.95, a left of 0.51 and a width of 0.455. That leaves 0.035 on the right, the
            // margin plus half a spacing.
            double cellLeft = normalizedRect.left * contentScale + margin + spacing;
            double cellTop = normalizedRect.top * contentScale + margin + spacing;
            // The 0.01 floor keeps width and height positive when the spacing exceeds a small
            // cell.
            double cellWidth = Math.max(0.01d, (contentScale * normalizedRect.width) - (spacing * 2.0d));
            double cellHeight = Math.max(0.01d, (contentScale * normalizedRect.height) - (spacing * 2.0d));
            RectF cell = new RectF(CoordMapper.mapX((float) cellLeft, page.left, page), CoordMapper.mapY((float) cellTop, page.top, page), CoordMapper.mapX((float) (cellLeft + cellWidth), page.left, page), CoordMapper.mapY((float) (cellTop + cellHeight), page.top, page));
            // The 1dp inset keeps a visible gap between neighbouring cells.
            cell.inset(panel.dpToPx(1.0f), panel.dpToPx(1.0f));
            // Cells that the inset collapsed to nothing are skipped.
            if (!(cell.width() <= 0.0f) && !(cell.height() <= 0.0f)) {
                // The save is restored at the end of each cell, so a freeform rotation never
                // carries over to the next cell.
                int save = canvas.save();
                if ("freeform".equals(this.template.mode)) {
                    int direction = i % 2 != 0 ? -1 : 1;
                    // Even and odd cells tilt in opposite directions by (variant % 5) + 2 degrees,
                    // so by 2 to 6 degrees. For example, variant 7 gives +4 on cell 0 and -4 on
                    // cell 1.
                    canvas.rotate((direction * ((this.template.variant % 5) + 2)), cell.centerX(), cell.centerY());
                    // Variants 0-3 draw a photo-print style frame around the cell
                    int frameStyle = this.template.variant % 5;
                    if (frameStyle < 4) {
                        // Style 2 has a dark frame with wider sides (7.5% of width, 5.5% of
                        // height); styles 0, 1 and 3 have a light frame of 3.5%, 4.5% and 1.5% of
                        // the cell's shorter side. Style 1 also takes four more borders off the
                        // bottom.
                        paint.setColor(frameStyle == 2 ? -16777216 : -1);
                        canvas.drawRect(cell, paint);
                        float border = Math.min(cell.width(), cell.height()) * (frameStyle == 1 ? 0.045f : frameStyle == 3 ? 0.015f : 0.035f);
                        float insetX = (frameStyle == 2 ? cell.width() * 0.075f : border);
                        float insetY = (frameStyle == 2 ? cell.height() * 0.055f : border);
                        cell.inset(insetX, insetY);
                        if (frameStyle == 1) {
                            cell.bottom -= 4.0f * border;
                        }
                    }
                }
                // The three fill colours repeat in order by cell index.
                paint.setColor(cellColors[i % cellColors.length]);
                String shape = CollageTemplates.shapeFor(this.template, i);
                Path path = new Path();
                if ("circle".equals(shape)) {
                    path.addOval(cell, Path.Direction.CW);
                } else if ("roundedRectangle".equals(shape)) {
                    path.addRoundRect(cell, Math.min(cell.width(), cell.height()) * 0.12f, Math.min(cell.width(), cell.height()) * 0.12f, Path.Direction.CW);
                } else {
                    List points = CollageTemplates.shapePoints(this.template.variant, i, shape);
                    // Only polygon or irregular shapes with at least three points are drawn as
                    // paths; any other shape name falls back to a rectangle.
                    if (!"polygon".equals(shape) && !"irregular".equals(shape) || points.size() < 3) {
                        path.addRect(cell, Path.Direction.CW);
                    } else {
                        for (int p = 0; p < points.size(); p++) {
                            double[] point = (double[]) points.get(p);
                            float mapX = CoordMapper.mapX((float) point[0], cell.left, cell);
                            float mapY = CoordMapper.mapY((float) point[1], cell.top, cell);
                            if (p == 0) {
                                path.moveTo(mapX, mapY);
                            } else {
                                path.lineTo(mapX, mapY);
                            }
                        }
                        path.close();
                    }
                }
                canvas.drawPath(path, paint);
                canvas.restoreToCount(save);
            }
        }
        if ("poster".equals(this.template.mode)) {
            // Even variants put the bars at 4.5% of the page height and odd variants at 90%.
            float lineTop = page.top + (page.height() * (this.template.variant % 2 != 0 ? 0.9f : 0.045f));
            int lineColor = "retroFilm".equals(this.template.style) ? -1 : -16777216;
            paint.setColor(lineColor);
            canvas.drawRect(CoordMapper.mapX(0.08f, page.left, page), lineTop, CoordMapper.mapX(0.6f, page.left, page), lineTop + panel.dpToPx(2.0f), paint);
            // The second bar keeps the line colour's RGB at alpha 153. It is 1dp tall, starts 5dp
            // below the top of the first bar and is shorter (8%–38% of the page width against
            // 8%–60%).
            paint.setColor(Color.argb(153, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
            canvas.drawRect(CoordMapper.mapX(0.08f, page.left, page), lineTop + panel.dpToPx(5.0f), CoordMapper.mapX(0.38f, page.left, page), lineTop + panel.dpToPx(6.0f), paint);
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        CompactPanelView panel = this.scale;
        // Asks for 54dp on each side, and resolveSize lets an exact or smaller parent spec
        // override that.
        setMeasuredDimension(View.resolveSize(panel.dpToPx(54.0f), widthSpec), View.resolveSize(panel.dpToPx(54.0f), heightSpec));
    }
}
