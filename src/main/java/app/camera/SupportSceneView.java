/*
 * Draws a settings panel with a support description, a rounded panel of contact rows, an
 * instant-help line and an optional note panel. The contact rows are for the qq and email values,
 * each shown only when its value is non-empty, and tapping a row copies its value. The
 * instant-help line appears only with the qq row. measureHeight, onLayout and onDraw walk the same
 * sections in the same order with the same spacing. measureHeight works in dp, while onLayout
 * stores pixel positions in titleY, subtitleY, contactBounds and detailBounds for onDraw to read.
 * A size change to one section has to be made in all three methods.
 */
package app.camera;

import com.mm.camera.R;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Toast;

import com.mm.camera.SettingsActivity;

public final class SupportSceneView extends CameraControlView {
    /**
     * All four colors are white at different alphas out of 255, and the divider color also fills
     * the copy pill.
     */
    public static final int PRIMARY_TEXT_COLOR = Color.argb(168, 255, 255, 255);
    public static final int SECONDARY_TEXT_COLOR = Color.argb(128, 255, 255, 255);
    public static final int DESCRIPTION_TEXT_COLOR = Color.argb(148, 255, 255, 255);
    public static final int DIVIDER_COLOR = Color.argb(26, 255, 255, 255);
    public final SupportContact contactInfo;
    public final PressableView qqItem;
    public final PressableView emailItem;
    /**
     * Spans every contact row together. It is empty when there are no rows, which makes onDraw
     * skip the panel.
     */
    public final RectF contactBounds = new RectF();
    /**
     * Empty when the note is empty, which makes onDraw skip the note panel.
     */
    public final RectF detailBounds = new RectF();
    /**
     * Pixel y positions for the description and instant-help text, assigned in onLayout.
     */
    public float titleY;
    public float subtitleY;

    public SupportSceneView(SettingsActivity context, SupportContact contactInfo) {
        super(context);
        this.contactInfo = contactInfo;
        this.setTag("settings.support.scene");
        // An empty value gets no row. The field stays null, and measure, layout and draw all check
        // it.
        if (contactInfo.qq.isEmpty()) {
            this.qqItem = null;
        } else {
            // The row's label combines the title, the value and the copy hint. Tapping it copies
            // the qq value and shows that value's toast.
            this.qqItem = this.addActionButton("settings.support.qq", this.getStringById(R.string.video_support_qq) + " " + contactInfo.qq + ", " + this.getStringById(R.string.video_support_copy_hint), () -> this.copyToClipboard(R.string.video_support_qq_copied, contactInfo.qq));
            this.qqItem.setSoundEffectsEnabled(false);
        }
        if (contactInfo.email.isEmpty()) {
            this.emailItem = null;
        } else {
            this.emailItem = this.addActionButton("settings.support.email", this.getStringById(R.string.video_support_email) + " " + contactInfo.email + ", " + this.getStringById(R.string.video_support_copy_hint), () -> this.copyToClipboard(R.string.video_support_email_copied, contactInfo.email));
            this.emailItem.setSoundEffectsEnabled(false);
        }
    }

    /**
     * Returns silently when there is no clipboard service or the value is empty. Otherwise the
     * value is copied under the copy label and a short toast confirms it.
     */
    public final void copyToClipboard(int toastRes, String value) {
        ClipboardManager manager = (ClipboardManager) this.getContext().getSystemService(ClipboardManager.class);
        if (manager == null || value.isEmpty()) {
            return;
        }
        manager.setPrimaryClip(ClipData.newPlainText(this.getStringById(R.string.video_support_copy_label), value));
        Toast.makeText(this.getContext(), toastRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws one row inside the bounds that onLayout gave its button: a press overlay, a hint pill,
     * a title line, the value line and an optional divider at the row's bottom.
     */
    public final void drawContactItem(Canvas canvas, PressableView action, int titleRes, String value, boolean divider) {
        RectF bounds = CameraControlView.getViewBounds(action);
        if (action.isPressed()) {
            this.drawPressOverlay(canvas, bounds, this.contactBounds);
        }
        String tapped = this.getStringById(R.string.video_support_copy_hint);
        Paint badgePaint = this.textPaint;
        badgePaint.setTextSize(this.dpToPx(13.0f));
        // The pill is as wide as the hint text at 13dp plus 28dp of padding, and 34dp tall around
        // the row's center. It grows rightward from the start inset in RTL and leftward otherwise.
        float pillWidth = badgePaint.measureText(tapped) + this.dpToPx(28.0f);
        float left = this.insetFromStart(bounds, 16.0f);
        RectF pill = this.isRtl()
            ? new RectF(left, bounds.centerY() - this.dpToPx(17.0f), left + pillWidth, bounds.centerY() + this.dpToPx(17.0f))
            : new RectF(left - pillWidth, bounds.centerY() - this.dpToPx(17.0f), left, bounds.centerY() + this.dpToPx(17.0f));
        this.drawRoundedPanel(7.0f, DIVIDER_COLOR, canvas, pill);
        this.drawText(pill.centerX(), this.centerTextY(pill, 13.0f), 13.0f, -1, canvas, Paint.Align.CENTER, tapped, true);
        // The text gets what is left of the row after a 20dp end inset, the pill and a 28dp gap.
        // For example, at density 1 a 320px row with a 90px pill leaves 320-20-90-28 = 182px.
        float textWidth = bounds.width() - this.dpToPx(20.0f) - pillWidth - this.dpToPx(28.0f);
        this.drawFittedText(canvas, this.getStringById(titleRes), this.insetFromEnd(bounds, 20.0f), bounds.top + this.dpToPx(30.0f), 13.0f, 10.0f, textWidth, DESCRIPTION_TEXT_COLOR, this.getTextAlign(), false);
        TextPaint valuePaint = new TextPaint(1);
        valuePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        valuePaint.setTextSize(this.dpToPx(12.0f));
        // The value is cut in the middle so both ends stay readable. The width is floored at 1 so
        // a cramped row never passes zero or a negative width.
        String ellipsized = TextUtils.ellipsize(value, valuePaint, Math.max(1.0f, textWidth), TextUtils.TruncateAt.MIDDLE).toString();
        this.drawFittedText(canvas, ellipsized, this.insetFromEnd(bounds, 20.0f), bounds.top + this.dpToPx(56.0f), 17.0f, 12.0f, textWidth, -1, this.getTextAlign(), true);
        if (divider) {
            this.drawDivider(canvas, bounds.left + this.dpToPx(20.0f), bounds.right - this.dpToPx(20.0f), bounds.bottom);
        }
    }

    /**
     * The scale is the view width in dp. The text wraps in that width minus 40dp of outer margin
     * and 40dp of panel padding, and the result is in dp: 60 plus 20 per line, so two lines give
     * 100.
     */
    public final float measureDetailHeight(float scale) {
        float width = this.dpToPx(Math.max(1.0f, scale - 40.0f - 40.0f));
        float lines = (float)this.measureLineCount(this.contactInfo.note, width, 14.0f);
        return 60.0f + lines * 20.0f;
    }

    @Override
    public final float measureHeight(float scale) {
        // Example with scale 360: 3 description lines give 24+66=90. Two rows add 24+152 for 266.
        // Two help lines add 10+38 for 314. A two-line note adds 24+100 for 438, and 40 at the
        // bottom makes 478dp.
        float contentWidth = this.dpToPx(Math.max(1.0f, scale - 40.0f));
        float height = 24.0f + (float)this.measureLineCount(this.getStringById(R.string.video_support_desc), contentWidth, 15.0f) * 22.0f;
        int actionCount = (this.qqItem != null ? 1 : 0) + (this.emailItem != null ? 1 : 0);
        if (actionCount > 0) {
            height += 24.0f + (float)actionCount * 76.0f;
        }
        if (this.qqItem != null) {
            height += 10.0f + (float)this.measureLineCount(this.getStringById(R.string.video_support_instant_help), contentWidth - this.dpToPx(8.0f), 13.0f) * 19.0f;
        }
        if (!this.contactInfo.note.isEmpty()) {
            height += 24.0f + this.measureDetailHeight(scale);
        }
        return height + 40.0f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the same content width as onLayout, so the text wraps at the same lines that were
        // measured.
        float contentWidth = Math.max(1.0f, this.getWidth() - this.dpToPx(40.0f));
        this.drawText(canvas, this.getStringById(R.string.video_support_desc), this.dpToPx(20.0f), this.titleY, contentWidth, 15.0f, PRIMARY_TEXT_COLOR, 22.0f);
        // The divider is drawn under the qq row only when an email row follows it.
        if (!this.contactBounds.isEmpty()) {
            this.drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, this.contactBounds);
            if (this.qqItem != null) {
                this.drawContactItem(canvas, this.qqItem, R.string.video_support_qq, this.contactInfo.qq, this.emailItem != null);
            }
            if (this.emailItem != null) {
                this.drawContactItem(canvas, this.emailItem, R.string.video_support_email, this.contactInfo.email, false);
            }
        }
        if (this.qqItem != null) {
            this.drawText(canvas, this.getStringById(R.string.video_support_instant_help), this.dpToPx(24.0f), this.subtitleY, contentWidth - this.dpToPx(8.0f), 13.0f, SECONDARY_TEXT_COLOR, 19.0f);
        }
        if (!this.detailBounds.isEmpty()) {
            this.drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, this.detailBounds);
            float detailTop = this.detailBounds.top + this.dpToPx(16.0f);
            // The title sits 33dp below the panel top (16+22-5), and the note text starts 44dp
            // below it (16+28).
            this.drawFittedText(canvas, this.getStringById(R.string.video_support_detail_title), this.insetFromEnd(this.detailBounds, 20.0f), detailTop + this.dpToPx(22.0f) - this.dpToPx(5.0f), 16.0f, 12.0f, this.detailBounds.width() - this.dpToPx(40.0f), -1, this.getTextAlign(), true);
            this.drawText(canvas, this.contactInfo.note, this.detailBounds.left + this.dpToPx(20.0f), detailTop + this.dpToPx(28.0f), this.detailBounds.width() - this.dpToPx(40.0f), 14.0f, DESCRIPTION_TEXT_COLOR, 20.0f);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions accumulate downward in pixels. The description starts at 24dp with 22dp per
        // line, then come a 24dp gap and 76dp per contact row, with the qq row first.
        float width = this.getWidth();
        float contentWidth = Math.max(1.0f, width - this.dpToPx(40.0f));
        this.titleY = this.dpToPx(24.0f);
        float contentY = this.titleY + this.dpToPx((float)this.measureLineCount(this.getStringById(R.string.video_support_desc), contentWidth, 15.0f) * 22.0f);
        int actionCount = (this.qqItem != null ? 1 : 0) + (this.emailItem != null ? 1 : 0);
        // The rectangle is reset on every pass, so an absent section leaves it empty and onDraw
        // skips it.
        this.contactBounds.setEmpty();
        if (actionCount > 0) {
            contentY += this.dpToPx(24.0f);
            this.contactBounds.set(this.dpToPx(20.0f), contentY, width - this.dpToPx(20.0f), contentY + this.dpToPx((float)actionCount * 76.0f));
            float itemY = contentY;
            if (this.qqItem != null) {
                this.setActionBounds(this.qqItem, new RectF(this.contactBounds.left, itemY, this.contactBounds.right, itemY + this.dpToPx(76.0f)));
                itemY += this.dpToPx(76.0f);
            }
            if (this.emailItem != null) {
                this.setActionBounds(this.emailItem, new RectF(this.contactBounds.left, itemY, this.contactBounds.right, itemY + this.dpToPx(76.0f)));
            }
            // Later sections continue from the bottom of the contact panel.
            contentY = this.contactBounds.bottom;
        }
        if (this.qqItem != null) {
            // The help text sits 10dp below the previous section with 19dp per line, wrapped 8dp
            // narrower than the content.
            this.subtitleY = contentY + this.dpToPx(10.0f);
            contentY = this.subtitleY + this.dpToPx((float)this.measureLineCount(this.getStringById(R.string.video_support_instant_help), contentWidth - this.dpToPx(8.0f), 13.0f) * 19.0f);
        }
        // Reset on every pass, like contactBounds, so the note panel is drawn only when this pass
        // sets it.
        this.detailBounds.setEmpty();
        if (!this.contactInfo.note.isEmpty()) {
            contentY += this.dpToPx(24.0f);
            // The detail height is measured in dp, so the pixel width is converted back first.
            this.detailBounds.set(this.dpToPx(20.0f), contentY, width - this.dpToPx(20.0f), contentY + this.dpToPx(this.measureDetailHeight(width / this.dpToPx(1.0f))));
        }
        // The parent layout runs after every action bound and y position has been assigned.
        super.onLayout(changed, left, top, right, bottom);
    }
}
