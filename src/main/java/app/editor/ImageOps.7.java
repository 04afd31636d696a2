package app.editor;

/**
 * Static drawing helpers; the class is abstract, so it is used through its static members rather
 * than instantiated directly.
 */
public abstract class ImageOps {
    public static final String[][] stringTable;

    // ---------- SF-style symbol drawing ----------
    /** Draws an SF-style symbol by name centered at (cx, cy); returns false for an unknown name. */
    public static boolean drawSymbol(android.graphics.Canvas c, String name, float cx, float cy, float size,
            float stroke, android.graphics.Paint p) {
        // Every symbol is laid out in a square of side size centred on (cx, cy). For example, size
        // 24 at (12, 12) gives l = t = 0 and r = b = 24.
        float h = size * 0.5f;
        float l = cx - h, t = cy - h, r = cx + h, b = cy + h;
        // A Java switch on a String throws NullPointerException for a null name, and matching is
        // exact and case-sensitive. Several names share one drawer, and every case returns, so
        // none falls through.
        switch (name) {
            // The stroke argument is only read by the dashed symbols; all other geometry scales
            // from size or the square's width.
            case "chart.xyaxis.line": drawChartAxes(c, p, l, t, r, b); return true;
            case "selection.pin.in.out": drawDashedSquare(c, p, l, t, r, b, stroke); return true;
            case "square.dashed": drawDashedSquare(c, p, l, t, r, b, stroke); return true;
            case "sparkles": drawPlusIcon(c, p, l, t, r, b); return true;
            case "photo": drawCheckIcon2(c, p, l, t, r, b); return true;
            case "square.on.square": drawLayeredRects(c, p, l, t, r, b); return true;
            case "square.3.layers.3d": drawLayeredRects(c, p, l, t, r, b); return true;
            case "square.stack.3d.up": drawLayeredRects(c, p, l, t, r, b); return true;
            case "slider.horizontal.3": drawHandleLines(c, p, l, t, r, b); return true;
            case "sun.max": drawSunburst(c, p, cx, cy, size, 0.25f); return true;
            case "sun.min": drawSunburst(c, p, cx, cy, size, 0.19f); return true;
            case "paintbrush": drawCheckIcon(c, p, l, t, r, b); return true;
            case "paintbrush.pointed": drawCheckIcon(c, p, l, t, r, b); return true;
            case "paintpalette": {
                // The oval is inset top and bottom so the palette is wider than tall. With w =
                // 100, ov = 8 and the oval is 100 by 84.
                float w = r - l, ov = 0.08f * w;
                c.drawOval(new android.graphics.RectF(l, t + ov, r, b - ov), p);
                // The paint dots are filled, then the style is set to STROKE rather than to
                // whatever the caller passed in, so the paint leaves this case stroked.
                p.setStyle(android.graphics.Paint.Style.FILL);
                float dr = 0.055f * w;
                c.drawCircle(l + 0.32f * w, t + 0.35f * w, dr, p);
                c.drawCircle(l + 0.53f * w, t + 0.23f * w, dr, p);
                c.drawCircle(l + 0.70f * w, t + 0.40f * w, dr, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                c.drawCircle(r - 0.22f * w, b - 0.28f * w, 0.12f * w, p);
                return true;
            }
            case "eye": drawEyeIcon(c, p, l, t, r, b, false); return true;
            case "eye.slash": drawEyeIcon(c, p, l, t, r, b, true); return true;
            case "eyedropper": drawStarburst(c, p, l, t, r, b, false); return true;
            case "eyedropper.halffull": drawStarburst(c, p, l, t, r, b, true); return true;
            case "slash.circle": {
                c.drawCircle(cx, cy, size * 0.43f, p);
                float ins = size * 0.2f;
                c.drawLine(l + ins, b - ins, r - ins, t + ins, p);
                return true;
            }
            case "plusminus.circle": {
                c.drawCircle(cx, cy, size * 0.43f, p);
                float arm = size * 0.27f, py = cy - size * 0.12f, gap = size * 0.03f;
                // plus sign in the upper left, minus sign in the lower right
                c.drawLine(cx - arm, py, cx - gap, py, p);
                // The vertical bar sits at the horizontal bar's midpoint. Both meet at (cx - 0.15
                // size, cy - 0.12 size): the bar spans cx - 0.27 size to cx - 0.03 size, and the
                // post spans cy - 0.24 size to cy.
                float px = cx - 0.15f * size;
                c.drawLine(px, cy - size * 0.24f, px, cy, p);
                float my = cy + size * 0.14f;
                c.drawLine(cx + gap, my, cx + arm, my, p);
                return true;
            }
            case "eraser.line.dashed": {
                float w = r - l;
                android.graphics.Path q = new android.graphics.Path();
                q.moveTo(l + 0.12f * w, b - 0.24f * w);     // tip
                q.lineTo(r - 0.22f * w, t + 0.06f * w);     // top flat
                q.lineTo(r, t + 0.28f * w);                  // right side
                q.lineTo(l + 0.34f * w, b - 0.02f * w);      // slant back to bottom
                q.close();
                c.drawPath(q, p);
                // Dash and gap lengths follow the stroke width, so stroke 2 gives 6 px dashes with
                // 6 px gaps.
                p.setPathEffect(new android.graphics.DashPathEffect(new float[]{3 * stroke, 3 * stroke}, 0));
                c.drawLine(l, b, r - w * 0.10f, b, p);
                // The effect is cleared so later draws with the same shared paint come out solid.
                p.setPathEffect(null);
                return true;
            }
            case "scribble.variable": {
                android.graphics.Path q = new android.graphics.Path();
                float w = r - l, mid = t + (b - t) * 0.63f;
                q.moveTo(l, mid);
                q.cubicTo(l + w * 0.12f, t, l + w * 0.28f, b, l + w * 0.43f, t + (b - t) * 0.42f);
                q.cubicTo(l + w * 0.58f, t, l + w * 0.62f, b, l + w * 0.76f, t + (b - t) * 0.38f);
                q.cubicTo(l + w * 0.86f, t + (b - t) * 0.12f, r, t + (b - t) * 0.35f, r, b - (b - t) * 0.12f);
                c.drawPath(q, p); return true;
            }
            case "circle.hexagongrid.fill": {
                // The dots are filled; STROKE is set again after the loop.
                p.setStyle(android.graphics.Paint.Style.FILL);
                float rad = size * 0.24f, dot = 0.075f * size;
                c.drawCircle(cx, cy, dot, p);
                // Six dots at 60° steps on a ring of radius 0.24 size around the centre dot. With
                // size 40, the ring radius is 9.6 and each dot's radius is 3.
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3.0;
                    c.drawCircle(cx + (float) Math.cos(a) * rad, cy + (float) Math.sin(a) * rad, dot, p);
                }
                p.setStyle(android.graphics.Paint.Style.STROKE);
                return true;
            }
            case "circle.grid.2x2": drawCircleTriad(c, p, cx, cy, size); return true;
            case "heart.text.square": {
                float rr = size * 0.10f;
                c.drawRoundRect(l, t, r, b, rr, rr, p);
                float im = size * 0.20f, vt = size * 0.12f;
                drawChevron(c, p, l + im, t + vt, r - im, b - vt, false);
                return true;
            }
            case "rectangle.portrait.on.rectangle.portrait": {
                float w = r - l, off = 0.32f * w, off2 = 0.2f * w, off3 = 0.04f * w, rr = 0.06f * w;
                android.graphics.RectF back = new android.graphics.RectF(l + off, t, r - off3, b - off2);
                c.drawRoundRect(back, rr, rr, p);
                android.graphics.RectF front = new android.graphics.RectF(l + off3, t + off2, r - off, b);
                c.drawRoundRect(front, rr, rr, p);
                return true;
            }
            case "text.align.left": drawTextLines(c, p, l, t, r, b, -1); return true;
            case "text.align.center": drawTextLines(c, p, l, t, r, b, 0); return true;
            case "text.align.right": drawTextLines(c, p, l, t, r, b, 1); return true;
            case "textformat": drawChevron(c, p, l, t, r, b, false); return true;
            case "character": drawChevron(c, p, l, t, r, b, true); return true;
            case "square.grid.3x3": drawGridIcon(c, p, l, t, r, false); return true;
            case "square.grid.3x3.fill": drawGridIcon(c, p, l, t, r, true); return true;
            case "square.grid.2x2": {
                // Two cells plus one gap span the width. With w = 100, sp = 12 and cell = 44.
                float w = r - l, sp = 0.12f * w, cell = (w - sp) / 2f;
                for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
                    float cl = l + j * (cell + sp), ct = t + i * (cell + sp);
                    android.graphics.RectF rc = new android.graphics.RectF(cl, ct, cl + cell, ct + cell);
                    float rr = 0.12f * cell;
                    c.drawRoundRect(rc, rr, rr, p);
                }
                return true;
            }
            case "rectangle.3.group": drawRoundedColumns(c, p, l, t, r, b); return true;
            case "square.and.arrow.up": drawArrowShape(c, p, l, t, r, b); return true;
            case "photo.stack": drawImageIcon(c, p, l, t, r, b); return true;
            case "photo.artframe": drawImageIcon(c, p, l, t, r, b); return true;
            case "plus": {
                float m = size * 0.34f;
                c.drawLine(cx - m, cy, cx + m, cy, p); c.drawLine(cx, cy - m, cx, cy + m, p); return true;
            }
            case "viewfinder.rectangular": {
                float w = r - l, arm = 0.30f * w;
                // L-brackets at the four corners.
                c.drawLine(l, t + arm, l, t, p); c.drawLine(l, t, l + arm, t, p);
                c.drawLine(r - arm, t, r, t, p); c.drawLine(r, t, r, t + arm, p);
                c.drawLine(l, b - arm, l, b, p); c.drawLine(l, b, l + arm, b, p);
                c.drawLine(r - arm, b, r, b, p); c.drawLine(r, b, r, b - arm, p);
                // inner rectangle in the centre.
                float s = 0.22f * w;
                c.drawRect(l + s, t + arm, r - s, b - arm, p);
                return true;
            }
            case "aspectratio": drawFrame(c, p, l, t, r, b); return true;
            case "character.cursor.ibeam": drawNotebookIcon(c, p, l, t, r, b); return true;
            case "text.cursor": drawNotebookIcon(c, p, l, t, r, b); return true;
            case "circle.lefthalf.filled": {
                float rr = size * 0.4f;
                c.drawCircle(cx, cy, rr, p);
                // Save before clipping so restoreToCount removes the clip. The full outline is
                // drawn first, unclipped, and only the left half is then filled.
                int sv = c.save();
                c.clipRect(cx - rr, cy - rr, cx, cy + rr);
                p.setStyle(android.graphics.Paint.Style.FILL); c.drawCircle(cx, cy, rr, p); p.setStyle(android.graphics.Paint.Style.STROKE);
                c.restoreToCount(sv);
                return true;
            }
            case "thermometer.medium": {
                float w = r - l, mid = (l + r) / 2f, tw = 0.11f * w, bulb = 0.19f * w;
                android.graphics.RectF tube = new android.graphics.RectF(mid - tw, t + 0.05f * w, mid + tw, b - 0.24f * w);
                c.drawRoundRect(tube, tw, tw, p);
                c.drawCircle(mid, b - 0.20f * w, bulb, p);
                c.drawLine(mid, t + 0.24f * w, mid, b - 0.20f * w, p);
                return true;
            }
            case "camera.filters": drawCircleTriad(c, p, cx, cy, size); return true;
            case "face.smiling": drawFaceIcon(c, p, cx, cy, size, false, true); return true;
            case "figure.stand": drawUserIcon(c, p, cx, cy, size); return true;
            case "moon.stars": {
                float w = r - l;
                android.graphics.RectF moon1 = new android.graphics.RectF(l + 0.05f * w, t + 0.08f * w, l + 0.68f * w, b - 0.05f * w);
                // useCenter false draws just the curve, without radii back to the oval's centre.
                // Angles are in degrees, clockwise from the 3 o'clock direction.
                c.drawArc(moon1, 65, 250, false, p);
                android.graphics.RectF moon2 = new android.graphics.RectF(l + 0.26f * w, t + 0.10f * w, l + 0.70f * w, b - 0.20f * w);
                c.drawArc(moon2, 95, 215, false, p);
                drawCrosshair(c, p, r - 0.18f * w, t + 0.18f * w, 0.09f * w);
                drawCrosshair(c, p, r - 0.08f * w, t + 0.46f * w, 0.05f * w);
                return true;
            }
            case "photo.badge.plus": {
                float w = r - l, inset = 0.12f * w;
                drawCheckIcon2(c, p, l, t + inset, r - inset, b);   // mountain/photo
                float bx = r - 0.18f * w, by = t + 0.18f * w, br = 0.17f * w;
                c.drawCircle(bx, by, br, p);
                float m = 0.08f * w;
                c.drawLine(bx - m, by, bx + m, by, p); c.drawLine(bx, by - m, bx, by + m, p);
                return true;
            }
            case "wand.and.stars": {
                float w = r - l, hd = 0.18f * w;
                // wand diagonal with handle bottom-left
                c.drawLine(l + hd, b - 0.12f * w, r - 0.22f * w, t + 0.28f * w, p);
                c.drawLine(l + 0.28f * w, b - 0.02f * w, r - 0.12f * w, t + 0.38f * w, p);
                // 4-point sparkle
                drawCrosshair(c, p, r - hd, t + 0.14f * w, 0.12f * w);
                // small sparkle
                drawCrosshair(c, p, l + hd, t + 0.30f * w, 0.08f * w);
                return true;
            }
            case "face.dashed": drawFaceIcon(c, p, cx, cy, size, true, false); return true;
            case "face.smiling.inverse": drawFaceIcon(c, p, cx, cy, size, false, true); return true;
            case "mouth": {
                android.graphics.Path m = new android.graphics.Path();
                m.moveTo(l, cy);
                float w = size * 0.30f, ha = size * 0.20f;
                m.cubicTo(l + w, t, cx, t + size * 0.35f, cx, t + size * 0.35f);
                m.cubicTo(cx, t + size * 0.35f, r - w, t, r, cy);
                m.cubicTo(r - ha, b, l + ha, b, l, cy);
                m.close();
                c.drawPath(m, p);
                c.drawLine(l, cy, r, cy, p);
                return true;
            }
            case "sun.haze": {
                float w = r - l, hcx = (l + r) * 0.5f, hcy = t + 0.34f * w, core = 0.17f * w;
                c.drawCircle(hcx, hcy, core, p);
                int rays = 8;
                for (int i = 0; i < rays; i++) {
                    // a = i·π/4 gives eight rays 45° apart. Each ray runs from 0.25 w to 0.34 w,
                    // outside the core circle of radius 0.17 w.
                    double a = i * Math.PI / (rays / 2.0);
                    float x1 = hcx + (float) Math.cos(a) * (0.25f * w), y1 = hcy + (float) Math.sin(a) * (0.25f * w);
                    float x2 = hcx + (float) Math.cos(a) * (0.34f * w), y2 = hcy + (float) Math.sin(a) * (0.34f * w);
                    c.drawLine(x1, y1, x2, y2, p);
                }
                c.drawLine(l + 0.08f * w, b - 0.25f * w, r - 0.08f * w, b - 0.25f * w, p);
                c.drawLine(l + 0.22f * w, b - 0.08f * w, r - 0.22f * w, b - 0.08f * w, p);
                return true;
            }
            case "rotate.right": drawCurveArrowIcon(c, p, l, t, r, b); return true;
            case "dial.medium": drawTagShape(c, p, l, t, r, b); return true;
            case "rotate.left": {
                // mirrored rotate.right
                int sv = c.save();
                // scale(-1, 1) about the centre mirrors the drawing left to right; restoring
                // afterwards keeps the mirror from affecting later draws.
                c.scale(-1f, 1f, (l + r) * 0.5f, (t + b) * 0.5f);
                drawCurveArrowIcon(c, p, l, t, r, b);
                c.restoreToCount(sv); return true;
            }
            case "arrow.counterclockwise": {
                int sv = c.save();
                c.scale(-1f, 1f, (l + r) * 0.5f, (t + b) * 0.5f);
                drawCurveArrowIcon(c, p, l, t, r, b);
                c.restoreToCount(sv); return true;
            }
            // h · 0.86 is 0.43 size, the same radius used by the circled symbols.
            case "move.3d": drawMoveIcon(c, p, cx, cy, h * 0.86f); return true;
            case "arrow.triangle.2.circlepath": {
                float w = r - l, ins = 0.08f * w, al = l + ins, ar = r - ins;
                android.graphics.RectF ring = new android.graphics.RectF(al, t + ins, ar, b - ins);
                // The arcs cover 205°–355° and 25°–175°, leaving 30° gaps at the right and left
                // where the arrow heads are drawn.
                c.drawArc(ring, 205, 150, false, p);
                c.drawArc(ring, 25, 150, false, p);
                // arrow heads at the right and left ends of the two arcs
                float ay = t + w * 0.49f, hx = 0.28f * w, hy = 0.42f * w;
                c.drawLine(ar, ay, r - hx, t + hy, p);
                float hx2 = 0.14f * w, hy2 = w * 0.29f;
                c.drawLine(ar, ay, r - hx2, t + hy2, p);
                float by = b - w * 0.49f;
                c.drawLine(al, by, l + hx, b - hy, p);
                c.drawLine(al, by, l + hx2, b - hy2, p);
                return true;
            }
            case "arrow.up.left.and.arrow.down.right": {
                float w = r - l, ins = 0.16f * w, x1 = l + ins, y1 = b - ins, x2 = r - ins, y2 = t + ins;
                c.drawLine(x1, y1, x2, y2, p);
                float hd = w * 0.42f;
                c.drawLine(x1, y1, x1, b - hd, p);
                c.drawLine(x1, y1, l + hd, y1, p);
                c.drawLine(x2, y2, x2, t + hd, p);
                c.drawLine(x2, y2, r - hd, y2, p);
                return true;
            }
            case "crop.rotate": {
                float w = r - l, fx = l + 0.12f * w, top = 0.22f * w, fy = b - 0.18f * w;
                // crop frame corners
                c.drawLine(fx, t + top, fx, fy, p);
                c.drawLine(fx, fy, r - top, fy, p);
                float sx = l + 0.34f * w, sd = 0.08f * w;
                c.drawLine(sx, t + sd, sx, b - 0.04f * w, p);
                float sy = t + 0.32f * w;
                c.drawLine(l + 0.02f * w, sy, r - 0.28f * w, sy, p);
                // rotation arrow in the top-right corner
                float ad = 0.42f * w;
                // The sweep runs from 205° through 440°, that is, round to 80° past the 3 o'clock
                // position.
                c.drawArc(new android.graphics.RectF(r - ad, t, r, t + ad), 205, 235, false, p);
                float tx = r - 0.01f * w, hd = 0.2f * w, ty = t + hd;
                c.drawLine(tx, ty, r - hd, t + 0.19f * w, p);
                c.drawLine(tx, ty, r - sd, t + w * 0.37f, p);
                return true;
            }
            case "trash": {
                float pad = size * 0.06f;
                c.drawLine(l + pad, t + size * 0.20f, r - pad, t + size * 0.20f, p);
                c.drawLine(l + size * 0.35f, t + size * 0.04f, r - size * 0.35f, t + size * 0.04f, p);
                c.drawRoundRect(l + size * 0.20f, t + size * 0.20f, r - size * 0.20f, b - size * 0.05f, size * 0.08f, size * 0.08f, p);
                return true;
            }
            case "drop.halffull": drawDropShape(c, p, l, t, r, b); return true;
            // The style is set to FILL before drawing, and the paint is still FILL when this case
            // returns.
            case "drop.fill": p.setStyle(android.graphics.Paint.Style.FILL); drawDropShape(c, p, l, t, r, b); return true;
            case "arrow.up.arrow.down": {
                float w = r - l, h2 = b - t, mid = (l + r) * 0.5f;
                float top = t + 0.08f * h2, bot = b - 0.08f * h2;
                c.drawLine(mid, top, mid, bot, p);
                // up head
                c.drawLine(mid, top, l + 0.28f * w, t + 0.28f * h2, p);
                c.drawLine(mid, top, r - 0.28f * w, t + 0.28f * h2, p);
                // down head
                c.drawLine(mid, bot, l + 0.28f * w, b - 0.28f * h2, p);
                c.drawLine(mid, bot, r - 0.28f * w, b - 0.28f * h2, p);
                return true;
            }
            case "arrow.left.and.right": {
                float mid = (t + b) * 0.5f, w = r - l;
                c.drawLine(l + 0.08f * w, mid, r - 0.08f * w, mid, p);
                c.drawLine(l + 0.08f * w, mid, l + 0.28f * w, t + 0.28f * (b - t), p);
                c.drawLine(l + 0.08f * w, mid, l + 0.28f * w, b - 0.28f * (b - t), p);
                c.drawLine(r - 0.08f * w, mid, r - 0.28f * w, t + 0.28f * (b - t), p);
                c.drawLine(r - 0.08f * w, mid, r - 0.28f * w, b - 0.28f * (b - t), p);
                return true;
            }
            case "list.bullet.rectangle": {
                for (int i = 0; i < 3; i++) {
                    // Rows fall at 0.18, 0.50 and 0.82 of size below the top.
                    float y = t + (0.18f + i * 0.32f) * size;
                    c.drawCircle(l + size * 0.10f, y, 0.025f * size, p);
                    c.drawLine(l + size * 0.32f, y, r - size * 0.05f, y, p);
                }
                return true;
            }
            case "person.crop.rectangle": {
                float w = r - l, a = 0.28f * w;
                c.drawLine(l, t + a, l, t, p); c.drawLine(l, t, l + a, t, p);
                c.drawLine(r - a, t, r, t, p); c.drawLine(r, t, r, t + a, p);
                c.drawLine(l, b - a, l, b, p); c.drawLine(l, b, l + a, b, p);
                c.drawLine(r - a, b, r, b, p); c.drawLine(r, b, r, b - a, p);
                // The figure is scaled to 0.72 of the width so it sits inside the corner brackets.
                drawUserIcon(c, p, (l + r) * 0.5f, (t + b) * 0.5f, w * 0.72f);
                return true;
            }
            case "rectangle.portrait.and.arrow.forward": {
                // portrait + forward arrow
                float w = r - l, rr = w * 0.06f;
                android.graphics.RectF fr = new android.graphics.RectF(l + rr, t, l + 0.54f * w, b);
                c.drawRoundRect(fr, rr, rr, p);
                float ay = (t + b) * 0.5f;
                c.drawLine(l + 0.66f * w, ay, r, ay, p);
                c.drawLine(r, ay, r - 0.16f * w, ay - 0.14f * w, p);
                c.drawLine(r, ay, r - 0.16f * w, ay + 0.14f * w, p);
                return true;
            }
            // An unknown name draws nothing and leaves the paint and canvas as they were.
            default: return false;
        }
    }


}
