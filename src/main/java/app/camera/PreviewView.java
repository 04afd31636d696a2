/*
 * Draws one of six small previews, chosen by the mode fixed in the constructor: a fitted bitmap
 * (0), stacked rounded rectangles with corner squares (1), a glowing cell-grid figure with a
 * letter-spaced caption (2), a texture swatch (3), a colour or rainbow disc (4), and, for any
 * other mode, a layout template's slot outlines. The untyped fields paint, data and value hold
 * different objects per mode and are cast in onDraw, so each mode must be built by the constructor
 * that fills them to match.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import app.editor.CompactPanelView;
import app.editor.LabelInfo;
import app.editor.LayoutTemplate;
import app.editor.NormalizedRect;
import app.editor.TemplateRegistry;
import app.editor.VectorTextures;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.R;
import com.mm.camera.editor.FilterSheetLayout;

import java.util.ArrayList;
import java.util.Random;

/**
 * Small custom view whose drawing depends on the mode chosen by its constructor.
 */
public final class PreviewView extends View {

    /**
     * Mode 0. Paint flag 3 combines anti-aliasing with bitmap filtering, and accessibility
     * importance 2 hides the view from accessibility services.
     */
    public PreviewView(MMOnboardingActivity activity) {
        super(activity);
        this.mode = 0;
        this.data = new BitmapLoader(this, new ResourceBitmapLoader(getContext()));
        this.paint = new Paint(3);
        setImportantForAccessibility(2);
    }
    /**
     * paint holds a Paint, except after the general constructor, where it holds the owning
     * ViewGroup. data holds the BitmapLoader (0), a reused RectF (1), the caption Paint (2), the
     * payload (3 and default) or the gradient built in onSizeChanged (4). value holds the path for
     * loadBitmap (0), the ImagePagerView (1), the CameraOverlayView (2), an Integer colour or null
     * (4), or the passed string.
     */
    public final int mode; public final Object paint; public Object data; public Object value;


    /**
     * Mode 4: data stays null until onSizeChanged builds the gradient.
     */
    public PreviewView(Context context) {
        super(context);
        this.mode = 4;
        this.paint = new Paint(1);
    }

    /**
     * Mode 2 uses paint for the cells and data for the caption; flag 129 adds subpixel text to
     * anti-aliasing. Layer type 1 is a software layer, which the BlurMaskFilter glow passes need
     * because hardware-accelerated canvases ignore mask filters.
     */
    public PreviewView(CameraOverlayView overlayView, MainActivity mainActivity) {
        super(mainActivity);
        this.mode = 2;
        this.value = overlayView;
        this.paint = new Paint(1);
        this.data = new Paint(129);
        setWillNotDraw(false);
        setLayerType(1, null);
    }

    public PreviewView(ImagePagerView imagePagerView, ImageDetailActivity imageDetailActivity) {
        super(imageDetailActivity);
        this.mode = 1;
        this.value = imagePagerView;
        this.paint = new Paint(1);
        this.data = new RectF();
        setContentDescription(imageDetailActivity.getString(R.string.copy_label));
        setImportantForAccessibility(1);
    }

    /**
     * Used for mode 3 and the default mode. onDraw casts owner to CompactPanelView in mode 3 and
     * to FilterSheetLayout otherwise, so the owner must be of the matching type.
     */
    public PreviewView(ViewGroup owner, Context context, Object data, String value, int mode) {
        super(context);
        this.mode = mode;
        this.paint = owner;
        this.data = data;
        this.value = value;
    }

    /**
     * Rounds density-scaled dp to whole pixels: 14 dp at density 2.75 is 38.5, which rounds to 39.
     */
    public int dpToPx(int i) {
        return Math.round(i * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws two copies of a 14-column pattern starting at columns 0 and 17, spanning columns 0 to
     * 30 and rows 0 to 11, the 31 by 12 grid that onDraw sizes the pitch for. In each copy,
     * columns 0, 1, 12 and 13 run full height. The pairs 2-3 and 10-11, then 4-5 and 8-9, then 6-7
     * fill rows 2-3, 4-5 and 6-7, stepping toward the middle.
     */
    public void drawGlyphs(Canvas canvas, float f, float f2, float f3, float f4) {
        int[] iArr = {0, 17};
        for (int i = 0; i < 2; i++) {
            int i2 = iArr[i];
            for (int i3 = 0; i3 < 12; i3++) {
                drawCell(f, f2, f3, f4, i2, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 1, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 12, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 13, i3, canvas);
            }
            for (int i3 = 2; i3 <= 3; i3++) {
                drawCell(f, f2, f3, f4, i2 + 2, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 3, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 10, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 11, i3, canvas);
            }
            for (int i3 = 4; i3 <= 5; i3++) {
                drawCell(f, f2, f3, f4, i2 + 4, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 5, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 8, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 9, i3, canvas);
            }
            for (int i3 = 6; i3 <= 7; i3++) {
                drawCell(f, f2, f3, f4, i2 + 6, i3, canvas);
                drawCell(f, f2, f3, f4, i2 + 7, i3, canvas);
            }
        }
    }

    /**
     * Cell (i, i2) starts i and i2 pitches from the origin and is a square of side f4. onDraw
     * passes 0.82 of the pitch, which leaves gaps between cells.
     */
    public void drawCell(float f, float f2, float f3, float f4, int i, int i2, Canvas canvas) {
        float f5 = f + (i * f3);
        float f6 = f2 + (i2 * f3);
        canvas.drawRect(f5, f6, f5 + f4, f6 + f4, (Paint) this.paint);
    }

    @Override
    public void onDetachedFromWindow() {
        switch (this.mode) {
            case 0:
                ((BitmapLoader) this.data).release();
                super.onDetachedFromWindow();
                return;
            default:
                super.onDetachedFromWindow();
                return;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.mode) {
            case 0:
                Bitmap loadBitmap = this.value == null ? null : ((BitmapLoader) this.data).loadBitmap((String) this.value);
                if (loadBitmap != null) {
                    // Uniform fit-inside scale, then centred. A 600x300 bitmap in a 300x200 view
                    // uses min(0.5, 0.667) = 0.5, giving 300x150 drawn from y 25 to 175.
                    float min = Math.min((float) getWidth() / loadBitmap.getWidth(), (float) getHeight() / loadBitmap.getHeight());
                    float width = loadBitmap.getWidth() * min;
                    float height = loadBitmap.getHeight() * min;
                    canvas.drawBitmap(loadBitmap, null, new RectF((getWidth() - width) / 2.0f, (getHeight() - height) / 2.0f, (width + getWidth()) / 2.0f, (getHeight() + height) / 2.0f), (Paint) this.paint);
                    return;
                }
                return;
            case 1:
                super.onDraw(canvas);
                Paint paint = (Paint) this.paint;
                ImagePagerView imagePagerView = (ImagePagerView) this.value;
                // Layers, all reusing one RectF: a translucent black rounded background, then a
                // white rectangle inset 7 dp sideways and 9 dp vertically, then a black one inset
                // a further 4 dp and 2 dp, and finally four 2 dp black squares 1 dp inside the
                // white rectangle's corners.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(209, 0, 0, 0));
                RectF rectF = (RectF) this.data;
                rectF.set(0.0f, 0.0f, getWidth(), getHeight());
                canvas.drawRoundRect(rectF, ImagePagerView.dpToPx(imagePagerView, 6), ImagePagerView.dpToPx(imagePagerView, 6), paint);
                float dpToPx = ImagePagerView.dpToPx(imagePagerView, 7);
                float dpToPx2 = ImagePagerView.dpToPx(imagePagerView, 9);
                float width2 = getWidth() - ImagePagerView.dpToPx(imagePagerView, 7);
                float height2 = getHeight() - ImagePagerView.dpToPx(imagePagerView, 9);
                paint.setColor(-1);
                rectF.set(dpToPx, dpToPx2, width2, height2);
                canvas.drawRoundRect(rectF, ImagePagerView.dpToPx(imagePagerView, 2), ImagePagerView.dpToPx(imagePagerView, 2), paint);
                paint.setColor(-16777216);
                rectF.set(ImagePagerView.dpToPx(imagePagerView, 4) + dpToPx, ImagePagerView.dpToPx(imagePagerView, 2) + dpToPx2, width2 - ImagePagerView.dpToPx(imagePagerView, 4), height2 - ImagePagerView.dpToPx(imagePagerView, 2));
                canvas.drawRoundRect(rectF, ImagePagerView.dpToPx(imagePagerView, 1), ImagePagerView.dpToPx(imagePagerView, 1), paint);
                float dpToPx3 = ImagePagerView.dpToPx(imagePagerView, 2);
                canvas.drawRect(ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx, ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx2, ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx + dpToPx3, ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx2 + dpToPx3, paint);
                canvas.drawRect((width2 - ImagePagerView.dpToPx(imagePagerView, 1)) - dpToPx3, ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx2, width2 - ImagePagerView.dpToPx(imagePagerView, 1), dpToPx2 + ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx3, paint);
                canvas.drawRect(ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx, (height2 - ImagePagerView.dpToPx(imagePagerView, 1)) - dpToPx3, ImagePagerView.dpToPx(imagePagerView, 1) + dpToPx + dpToPx3, height2 - ImagePagerView.dpToPx(imagePagerView, 1), paint);
                canvas.drawRect((width2 - ImagePagerView.dpToPx(imagePagerView, 1)) - dpToPx3, (height2 - ImagePagerView.dpToPx(imagePagerView, 1)) - dpToPx3, width2 - ImagePagerView.dpToPx(imagePagerView, 1), height2 - ImagePagerView.dpToPx(imagePagerView, 1), paint);
                return;
            case 2:
                super.onDraw(canvas);
                float width3 = getWidth();
                float height3 = getHeight();
                if (width3 > 0.0f && height3 > 0.0f) {
                    CameraOverlayView cameraOverlayView = (CameraOverlayView) this.value;
                    float computeTextSize = cameraOverlayView.computeTextSize(cameraOverlayView.getWidth());
                    // computeTextSize yields a unit u. The figure is min(190u, 43% of width) wide
                    // and 0.42 of that tall. The next two lines clamp 6% and 3.5% of width into
                    // [18u, 26u] for the gap and into [10u, 15u] for the text size.
                    float min2 = Math.min(190.0f * computeTextSize, width3 * 0.43f);
                    float f = 0.42f * min2;
                    float min3 = Math.min(26.0f * computeTextSize, Math.max(computeTextSize * 18.0f, width3 * 0.06f));
                    float min4 = Math.min(15.0f * computeTextSize, Math.max(computeTextSize * 10.0f, width3 * 0.035f));
                    Paint paint2 = (Paint) this.data;
                    paint2.setTypeface(Typeface.create(Typeface.MONOSPACE, 0));
                    paint2.setTextSize(min4);
                    paint2.setColor(-773265703);
                    Paint.FontMetrics fontMetrics = paint2.getFontMetrics();
                    // Top edge chosen so that figure, gap and one text line together are centred
                    // vertically.
                    float f2 = (((height3 - f) - min3) - (fontMetrics.descent - fontMetrics.ascent)) * 0.5f;
                    RectF rectF2 = new RectF((width3 - min2) * 0.5f, f2, (width3 + min2) * 0.5f, f2 + f);
                    // The pitch fits the 31 by 12 grid in the box. The origin centres an extent of
                    // 30 pitches plus one cell across and 11 pitches plus one cell down.
                    float min5 = Math.min(rectF2.width() / 31.0f, rectF2.height() / 12.0f);
                    float f3 = min5 * 0.82f;
                    float centerX = rectF2.centerX() - ((f3 + (min5 * 30.0f)) * 0.5f);
                    float centerY = rectF2.centerY() - ((f3 + (min5 * 11.0f)) * 0.5f);
                    Paint paint3 = (Paint) this.paint;
                    paint3.setColor(-521607463);
                    // Three passes over the same cells build a glow: a wide blur at alpha 71, a
                    // narrower blur at 151, then unblurred cells at 224 once the filter is
                    // cleared.
                    paint3.setMaskFilter(new BlurMaskFilter(17.0f * computeTextSize, BlurMaskFilter.Blur.NORMAL));
                    paint3.setAlpha(71);
                    drawGlyphs(canvas, centerX, centerY, min5, f3);
                    paint3.setMaskFilter(new BlurMaskFilter(5.0f * computeTextSize, BlurMaskFilter.Blur.NORMAL));
                    paint3.setAlpha(151);
                    drawGlyphs(canvas, centerX, centerY, min5, f3);
                    paint3.setMaskFilter(null);
                    paint3.setAlpha(224);
                    drawGlyphs(canvas, centerX, centerY, min5, f3);
                    float min6 = Math.min(6.0f * computeTextSize, Math.max(computeTextSize * 3.0f, width3 * 0.014f));
                    // Ascent is negative, so subtracting it places the top of the text just below
                    // the gap.
                    float f4 = ((f2 + f) + min3) - fontMetrics.ascent;
                    String CAMERA_HINT = "SAMPLE CAMERA";
                    // Start x of the letter-spaced caption, centred horizontally.
                    float measureText = (width3 * 0.5f) - ((paint2.measureText(CAMERA_HINT) + (Math.max(0, 12) * min6)) * 0.5f);
                    // The 12 spacings used in centring match the 12 gaps between these 13
                    // characters; drawing letter by letter adds min6 after each advance.
                    for (int i = 0; i < CAMERA_HINT.length(); i++) {
                        String substring = CAMERA_HINT.substring(i, i + 1);
                        canvas.drawText(substring, measureText, f4, paint2);
                        measureText += paint2.measureText(substring) + min6;
                    }
                    return;
                }
                return;
            case 3:
                Paint paint4 = new Paint(1);
                // A fresh Paint is made per draw because paint holds the owner in this mode. The
                // fill is brighter when the view is selected.
                paint4.setColor(isSelected() ? 872415231 : 251658239);
                float width4 = getWidth();
                float height4 = getHeight();
                CompactPanelView CompactPanelView = (CompactPanelView) this.paint;
                canvas.drawRoundRect(0.0f, 0.0f, width4, height4, CompactPanelView.dpToPx(7.0f), CompactPanelView.dpToPx(7.0f), paint4);
                if (((LabelInfo) this.data) != null) {
                    // The label's texture is clipped to a centred 40 dp square. The fourth
                    // argument is the square's width over 500, so an 80 px square gives 0.16.
                    // restore removes the clip.
                    RectF rectF3 = new RectF((getWidth() / 2.0f) - CompactPanelView.dpToPx(20.0f), (getHeight() / 2.0f) - CompactPanelView.dpToPx(20.0f), (getWidth() / 2.0f) + CompactPanelView.dpToPx(20.0f), (getHeight() / 2.0f) + CompactPanelView.dpToPx(20.0f));
                    canvas.save();
                    canvas.clipRect(rectF3);
                    VectorTextures.drawTexture(canvas, (LabelInfo) this.data, rectF3, rectF3.width() / 500.0f, -1, 1.0f);
                    canvas.restore();
                    return;
                }
                // Without a label, value picks the pattern on a strip inset 5 dp and running 5 to
                // 49 dp from the top. film gets a dark strip with light marks; every other name
                // gets a light strip with dark marks.
                String str = (String) this.value;
                paint4.setColor("film".equals(str) ? -14935529 : -1186090);
                canvas.drawRoundRect(CompactPanelView.dpToPx(5.0f), CompactPanelView.dpToPx(5.0f), getWidth() - CompactPanelView.dpToPx(5.0f), CompactPanelView.dpToPx(49.0f), CompactPanelView.dpToPx(5.0f), CompactPanelView.dpToPx(5.0f), paint4);
                paint4.setColor("film".equals(str) ? 1728053247 : 570425344);
                paint4.setStrokeWidth(CompactPanelView.dpToPx(0.6f));
                if ("film".equals(str)) {
                    // The fixed seed places the same 100 specks on every redraw.
                    Random random = new Random(97L);
                    for (int i2 = 0; i2 < 100; i2++) {
                        canvas.drawCircle(random.nextFloat() * (getWidth() - CompactPanelView.dpToPx(10.0f)) + CompactPanelView.dpToPx(5.0f), random.nextFloat() * CompactPanelView.dpToPx(40.0f) + CompactPanelView.dpToPx(3.0f), CompactPanelView.dpToPx(0.5f), paint4);
                    }
                    return;
                } else if ("linen".equals(str)) {
                    // Vertical lines every 4 dp from x 8 dp and horizontal lines every 4 dp from y
                    // 6 dp, stepping in whole pixels.
                    for (int j = CompactPanelView.dpToPx(8.0f); j < getWidth() - CompactPanelView.dpToPx(5.0f); j = (int) (j + CompactPanelView.dpToPx(4.0f))) {
                        canvas.drawLine(j, CompactPanelView.dpToPx(3.0f), j, CompactPanelView.dpToPx(43.0f), paint4);
                    }
                    for (int j2 = CompactPanelView.dpToPx(6.0f); j2 < CompactPanelView.dpToPx(43.0f); j2 = (int) (j2 + CompactPanelView.dpToPx(4.0f))) {
                        canvas.drawLine(CompactPanelView.dpToPx(5.0f), j2, getWidth() - CompactPanelView.dpToPx(5.0f), j2, paint4);
                    }
                    return;
                } else {
                    // Any other name, null included, fills a 6 dp grid from (9 dp, 7 dp): dots
                    // draws 0.8 dp circles, and every other name draws 3 dp diagonal strokes.
                    int j3 = CompactPanelView.dpToPx(7.0f);
                    while (j3 < CompactPanelView.dpToPx(40.0f)) {
                        for (int j4 = CompactPanelView.dpToPx(9.0f); j4 < getWidth() - CompactPanelView.dpToPx(6.0f); j4 = (int) (j4 + CompactPanelView.dpToPx(6.0f))) {
                            if ("dots".equals(str)) {
                                canvas.drawCircle(j4, j3, CompactPanelView.dpToPx(0.8f), paint4);
                            } else {
                                canvas.drawLine(j4, j3, j4 + CompactPanelView.dpToPx(3.0f), j3 + CompactPanelView.dpToPx(3.0f), paint4);
                            }
                        }
                        j3 = (int) (j3 + CompactPanelView.dpToPx(6.0f));
                    }
                    return;
                }
            case 4:
                Paint paint5 = (Paint) this.paint;
                // A null value draws the rainbow shader with opaque white. Before the first
                // onSizeChanged that shader is still null, so the disc is plain white. A colour
                // clears the shader and adds a 1 dp outline.
                paint5.setShader(((Integer) this.value) == null ? (SweepGradient) this.data : null);
                paint5.setColor(((Integer) this.value) == null ? -1 : ((Integer) this.value).intValue());
                canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, dpToPx(14), paint5);
                if (((Integer) this.value) != null) {
                    paint5.setStyle(Paint.Style.STROKE);
                    paint5.setStrokeWidth(dpToPx(1));
                    paint5.setColor(-1711276033);
                    // Insetting the radius by half the stroke keeps the outline's outer edge on
                    // the 14 dp fill edge; FILL is restored below because the same Paint is
                    // reused.
                    canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, dpToPx(14) - (dpToPx(1) / 2.0f), paint5);
                    paint5.setStyle(Paint.Style.FILL);
                    return;
                }
                return;
            default:
                Paint paint6 = new Paint(3);
                paint6.setStyle(Paint.Style.STROKE);
                FilterSheetLayout FilterSheetLayout = (FilterSheetLayout) this.paint;
                paint6.setStrokeWidth(FilterSheetLayout.dpToPx(1.5f));
                LayoutTemplate layoutTemplate = (LayoutTemplate) this.data;
                boolean equals = layoutTemplate.layoutId.equals(FilterSheetLayout.pendingFilter);
                String str2 = (String) this.value;
                // The outline is highlighted only when this template is the pending one and its
                // ratio string is the selected one.
                paint6.setColor(equals && str2.equals(FilterSheetLayout.selectedFilter) ? -1 : -7829365);
                int[] ratioToSize = TemplateRegistry.ratioToSize(str2);
                // The frame fits ratioToSize's two values into a box at most 52 dp square and 12
                // dp narrower than the view. If it returns {3, 4} for a 52 by 52 px box, the scale
                // is min(17.33, 13) = 13, giving 39 by 52 px, centred.
                float min7 = Math.min(getWidth() - FilterSheetLayout.dpToPx(12.0f), FilterSheetLayout.dpToPx(52.0f));
                float dpToPx4 = FilterSheetLayout.dpToPx(52.0f);
                float min8 = Math.min(min7 / ratioToSize[0], dpToPx4 / ratioToSize[1]);
                float f5 = ratioToSize[0] * min8;
                float f6 = ratioToSize[1] * min8;
                float width5 = (getWidth() - f5) / 2.0f;
                float height5 = (getHeight() - f6) / 2.0f;
                ArrayList<NormalizedRect> arrayList = layoutTemplate.slots;
                // Each slot's left, top, width and height are scaled by the frame size and offset
                // by the frame origin, then stroked.
                for (NormalizedRect normalizedRect : arrayList) {
                    double d2 = normalizedRect.left;
                    double d3 = normalizedRect.top;
                    canvas.drawRect((((float) d2) * f5) + width5, (((float) d3) * f6) + height5, (((float) (d2 + normalizedRect.width)) * f5) + width5, (((float) (d3 + normalizedRect.height)) * f6) + height5, paint6);
                }
                return;
        }
    }

    @Override
    public void onSizeChanged(int i, int i2, int i3, int i4) {
        switch (this.mode) {
            case 4:
                super.onSizeChanged(i, i2, i3, i4);
                // The gradient is centred on the new size. Its first and last stops are the same
                // colour, so there is no seam where the sweep wraps.
                this.data = new SweepGradient(i / 2.0f, i2 / 2.0f, new int[]{-65536, -256, -16711936, -16711681, -16776961, -65281, -65536}, null);
                return;
            default:
                super.onSizeChanged(i, i2, i3, i4);
                return;
        }
    }
}
