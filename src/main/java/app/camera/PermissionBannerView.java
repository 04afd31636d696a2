/*
 * Custom view that draws a banner explaining why a permission is needed, as a dark rounded card
 * placed below the top system inset. The purpose picks the title and body text.
 * onApplyWindowInsets tracks the inset, onMeasure sizes the view for the title and up to two body
 * lines, and onDraw uses the same dp offsets, so a spacing change in one method needs the same
 * change in the other.
 */
package app.camera;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowInsets;

public final class PermissionBannerView extends View {

  public final String title;

  public final String body;

  public final TextPaint titlePaint;

  public final TextPaint bodyPaint;

  public final Paint backgroundPaint;

  public final RectF bounds;

  /**
   * Top system window inset in pixels, used by both measuring and drawing to push the card below
   * it.
   */
  public int insetTop;

  public PermissionBannerView(Activity activity, int purpose) {
    super(activity);
    this.titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.bounds = new RectF();
    int purposeTitle;
    // Purpose must be 1 to 4, and each value selects a matching title and body string resource.
    switch (purpose) {
      case 1:
        purposeTitle = 2131690481;
        break;
      case 2:
        purposeTitle = 2131690485;
        break;
      case 3:
        purposeTitle = 2131690483;
        break;
      case 4:
        purposeTitle = 2131690487;
        break;
      default:
        throw null;
    }
    this.title = activity.getString(purposeTitle);
    int purposeBody;
    switch (purpose) {
      case 1:
        purposeBody = 2131690480;
        break;
      case 2:
        purposeBody = 2131690484;
        break;
      case 3:
        purposeBody = 2131690482;
        break;
      case 4:
        purposeBody = 2131690486;
        break;
      default:
        throw null;
    }
    this.body = activity.getString(purposeBody);
    titlePaint.setColor(-1);
    // Sizes use scaledDensity, so 16 and 13 act as sp and follow the user's font scale.
    titlePaint.setTextSize(
        16.0F * activity.getResources().getDisplayMetrics().scaledDensity);
    titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    bodyPaint.setColor(Color.argb(190, 255, 255, 255));
    bodyPaint.setTextSize(
        13.0F * activity.getResources().getDisplayMetrics().scaledDensity);
    setTag("permission.purpose.banner");
    setContentDescription(title + ". " + body);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    setClickable(true);
    setFocusable(true);
    setOutlineProvider(new ClipOutlineProvider(this, 1));
    // Asks for insets at once so onApplyWindowInsets can fill insetTop.
    requestApplyInsets();
  }

  /**
   * Called from both onMeasure and onDraw, so the measured and drawn body heights agree; text
   * beyond two lines is cut.
   */
  public final StaticLayout buildBodyLayout(int widthPx) {
    String body = this.body;
    return StaticLayout.Builder.obtain(body, 0, body.length(), bodyPaint, widthPx)
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setIncludePad(false)
      .setMaxLines(2)
      .setLineSpacing(0.0F, 1.05F)
      .build();
  }

  @Override
  public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
    int t = insets.getSystemWindowInsetTop();
    // Only a changed inset triggers a new layout and outline update; the insets are returned as
    // received.
    if (this.insetTop != t) {
      this.insetTop = t;
      requestLayout();
      invalidateOutline();
    }
    return insets;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The card starts 12 dp below the inset, and nothing is drawn above it here.
    float top = insetTop + PermissionRequester.dpToPx(getContext(), 12.0F);
    float radius = PermissionRequester.dpToPx(getContext(), 14.0F);
    RectF rect = bounds;
    rect.set(0.0F, top, getWidth(), getHeight());
    Paint bg = backgroundPaint;
    bg.setColor(Color.argb(246, 13, 13, 13));
    canvas.drawRoundRect(rect, radius, radius, bg);
    bg.setColor(-1);
    // Accent bar 3 dp wide at x = 12 dp, spanning from 16 dp below the card top to 16 dp above the
    // view bottom.
    float indicatorX = PermissionRequester.dpToPx(getContext(), 12.0F);
    float indicatorTop = top + PermissionRequester.dpToPx(getContext(), 16.0F);
    float indicatorBottom = getHeight() - PermissionRequester.dpToPx(getContext(), 16.0F);
    canvas.drawRoundRect(
      indicatorX,
      indicatorTop,
      indicatorX + PermissionRequester.dpToPx(getContext(), 3.0F),
      indicatorBottom,
      PermissionRequester.dpToPx(getContext(), 1.5F),
      PermissionRequester.dpToPx(getContext(), 1.5F),
      bg);
    float textX = PermissionRequester.dpToPx(getContext(), 24.0F);
    float titleTop = top + PermissionRequester.dpToPx(getContext(), 15.0F);
    // ascent is negative, so subtracting it places the top of the title text at titleTop.
    float titleY = titleTop - titlePaint.ascent();
    canvas.drawText(this.title, textX, titleY, titlePaint);
    float bodyLeft = textX + PermissionRequester.dpToPx(getContext(), 18.0F);
    StaticLayout layout =
        buildBodyLayout(Math.max(1, getWidth() - Math.round(bodyLeft)));
    float titleBlockHeight =
        titlePaint.getFontMetrics().descent - titlePaint.getFontMetrics().ascent;
    canvas.save();
    canvas.translate(textX, titleTop + titleBlockHeight + PermissionRequester.dpToPx(getContext(), 8.0F));
    layout.draw(canvas);
    canvas.restore();
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    StaticLayout layout =
        buildBodyLayout(
            Math.max(
                1, width - Math.round(PermissionRequester.dpToPx(getContext(), 24.0F + 18.0F))));
    float metricsHeight =
        titlePaint.getFontMetrics().descent - titlePaint.getFontMetrics().ascent;
    float titleBlockHeight = PermissionRequester.dpToPx(getContext(), 15.0F) + metricsHeight;
    float contentHeight =
        titleBlockHeight + PermissionRequester.dpToPx(getContext(), 8.0F) + layout.getHeight();
    // Height is max(92 dp, 14 + 15 dp + title height + 8 dp + body height) plus inset plus 12 dp;
    // at density 1 with a 20 px title, 36 px body and 24 px inset: max(92, 93) + 36 = 129.
    int minHeight = Math.round(PermissionRequester.dpToPx(getContext(), 14.0F) + contentHeight);
    int topInset =
        insetTop + Math.round(PermissionRequester.dpToPx(getContext(), 12.0F));
    int minTotal = Math.max(Math.round(PermissionRequester.dpToPx(getContext(), 92.0F)), minHeight);
    setMeasuredDimension(width, minTotal + topInset);
  }
}
