/*
 * Renders one of two settings screens, chosen by the constructor used: a list of three
 * capture-style rows, or a centered message dialog with a single close button. Every override
 * branches on variant, and each branch casts the four Object fields to what its own constructor
 * stored, so a branch must never read the other variant's types. Layout places the child buttons,
 * measurement sizes the dialog's button, and drawing paints panels, labels and checkmarks over
 * those bounds. refresh rebuilds accessibility text from the shared settings objects and then
 * redraws.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class CaptureStyleSettingsView extends CameraControlView {
    /**
     * styleKeys and styleLabelIds are parallel by index. refresh and onDraw also hard-code index 1
     * as the entry whose availability depends on isNaturalNegativeRawSupported, so reordering
     * these arrays moves that check onto another style.
     */
    public static final String[] styleKeys = {"standard", "natural_negative", "street_snap"};
    public static final int[] styleLabelIds = {2131690763, 2131690762, 2131690764};
    // 0 = capture style list, 1 = message dialog; the fields below hold different objects per variant
    public final int variant;
    public final Object items;
    public final Object mode;
    public final Object closeControl;
    public final Object settingsState;

    /**
     * List variant: builds one row per style key, each running a PageSwitchRunnable with its row
     * index. It stores the row list, assist settings, store and handlers into the shared fields.
     */
    public CaptureStyleSettingsView(SettingsActivity activity, CameraAssistSettings assistSettings, SettingsStore settingsStore, WorkflowHolder handlers) {
        super(activity);
        this.variant = 0;
        ArrayList<View> items = new ArrayList<>();
        this.items = items;
        this.mode = assistSettings;
        this.closeControl = settingsStore;
        this.settingsState = handlers;
        setTag("settings.creator.captureStyle.scene");
        for (int i = 0; i < styleKeys.length; i++) {
            String label = CameraMediaUtils.lookupOrThrow(i, "capture style", CameraMediaUtils.captureStyleKeys);
            View item = createButton(styleLabelIds[i], new SwitchActions.PageSwitchRunnable(this, i, 7), label);
            // A disabled row still stays in the list, so list positions keep matching style
            // indices.
            if ("natural_negative".equals(styleKeys[i])) {
                item.setEnabled(settingsStore.isNaturalNegativeRawSupported());
            }
            items.add(item);
        }
        // Runs once here so content descriptions and checked state exist before the first display.
        refresh();
    }

    /**
     * Dialog variant: items holds the dialog rectangle that onLayout fills in, mode holds the
     * title, closeControl the message and settingsState the close button.
     */
    public CaptureStyleSettingsView(SettingsActivity activity, String title, String message, Runnable closeAction) {
        super(activity);
        this.variant = 1;
        this.items = new RectF();
        this.mode = title;
        this.closeControl = message;
        setTag("settings.message");
        // The background is transparent because onDraw paints its own dimming layer. Making the
        // view clickable and focusable lets it take taps that fall outside the button.
        setBackgroundColor(0);
        setClickable(true);
        setFocusable(true);
        this.settingsState = createButton(2131689564, closeAction, "settings.message.close");
    }

    @Override
    public void refresh() {
        switch (this.variant) {
            case 0: {
                ArrayList<View> items = (ArrayList<View>) this.items;
                for (int i = 0; i < items.size(); i++) {
                    // A row counts as selected when its key equals originalCaptureStyle, so a null
                    // style selects no row.
                    boolean selected = styleKeys[i].equals(((CameraAssistSettings) this.mode).originalCaptureStyle);
                    String baseDescription = getStringById(styleLabelIds[i]);
                    // The unsupported note outranks the selected suffix. If index 1 is selected
                    // but unsupported, only the note is appended, while the delegate below still
                    // reports the row as checked.
                    String description = (i == 1 && !((SettingsStore) this.closeControl).isNaturalNegativeRawSupported()) ? new StringBuilder(baseDescription).append(", ").append(getStringById(2131690805)).toString() : selected ? new StringBuilder(baseDescription).append(", ").append(getStringById(2131690826)).toString() : baseDescription;
                    items.get(i).setContentDescription(description);
                    items.get(i).setAccessibilityDelegate(new CheckableAccessibilityDelegate(selected, 1));
                }
                invalidate();
                return;
            }
            default:
                super.refresh();
                return;
        }
    }

    @Override
    public final float measureHeight(float width) {
        switch (this.variant) {
            case 0: {
                // 216 is the 24 top offset plus three 64-high rows from onLayout. When raw is
                // unsupported, the note adds its line count times the 19 line height plus an 8
                // gap. For example, a two-line note gives 216 + 46 + 40 = 302, and with support
                // the result is 256.
                float heightPx = 216.0f + (((SettingsStore) this.closeControl).isNaturalNegativeRawSupported() ? 0.0f : (measureLineCount(getStringById(2131690805), dpToPx(Math.max(1.0f, width - 80.0f)), 14.0f) * 19 + 8));
                return heightPx + 40.0f;
            }
            default:
                // The dialog variant reports a fixed height whatever the width.
                return 220.0f;
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        switch (this.variant) {
            case 0: {
                // Rows stack from 24 dp with 20 dp side margins, each 64 dp high, so three rows
                // end at 216 dp, the same figure measureHeight uses.
                float rowTop = dpToPx(24.0f);
                Iterator<View> it = ((ArrayList<View>) this.items).iterator();
                while (it.hasNext()) {
                    setActionBounds(it.next(), new RectF(dpToPx(20.0f), rowTop, getWidth() - dpToPx(20.0f), dpToPx(64.0f) + rowTop));
                    rowTop += dpToPx(64.0f);
                }
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            default: {
                // The dialog is centered, 194 dp high, and as wide as the view minus 40 dp, capped
                // at 353 dp. For example, on a 400 dp wide view it is 353 dp wide with 23.5 dp on
                // each side.
                float dialogWidth = Math.min(getWidth() - dpToPx(40.0f), dpToPx(353.0f));
                float dialogHeight = dpToPx(194.0f);
                RectF dialog = (RectF) this.items;
                dialog.set((getWidth() - dialogWidth) / 2.0f, (getHeight() - dialogHeight) / 2.0f, (getWidth() + dialogWidth) / 2.0f, (getHeight() + dialogHeight) / 2.0f);
                // The close button spans the dialog width less 14 dp on each side and ends 14 dp
                // above the dialog's bottom, which makes it 52 dp tall.
                setActionBounds((PressableView) this.settingsState, new RectF(dpToPx(14.0f) + dialog.left, dialog.bottom - dpToPx(66.0f), dialog.right - dpToPx(14.0f), dialog.bottom - dpToPx(14.0f)));
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.variant) {
            case 1: {
                // The dialog variant fills whatever size the parent offers and measures only the
                // close button. The button is capped at 280 by 52 dp through AT_MOST, whose value
                // is Integer.MIN_VALUE.
                setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
                int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.round(dpToPx(280.0f)), Integer.MIN_VALUE);
                int buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.round(dpToPx(52.0f)), Integer.MIN_VALUE);
                ((PressableView) this.settingsState).measure(buttonWidthSpec, buttonHeightSpec);
                return;
            }
            default:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.variant) {
            case 0: {
                super.onDraw(canvas);
                ArrayList<View> items = (ArrayList<View>) this.items;
                // The list variant always holds three rows, so the first row exists. The panel
                // runs from that row down to the row returned by fromEnd.
                RectF first = getViewBounds(items.get(0));
                RectF last = getViewBounds((View) app.editor.DrawableFactory.ShapeFactory.fromEnd(1, items));
                RectF panel = new RectF(first.left, first.top, first.right, last.bottom);
                drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, panel);
                SettingsStore settingsStore = (SettingsStore) this.closeControl;
                for (int i = 0; i < items.size(); i++) {
                    RectF bounds = getViewBounds(items.get(i));
                    // Follows the refresh rule: only index 1 can be disabled. A disabled label is
                    // drawn white at alpha 82 instead of opaque white (-1).
                    boolean enabled = i != 1 || settingsStore.isNaturalNegativeRawSupported();
                    int labelColor = enabled ? -1 : Color.argb(82, 255, 255, 255);
                    drawFittedText(canvas, getStringById(styleLabelIds[i]), insetFromEnd(bounds, 20.0f), centerTextY(bounds, 18.0f), 18.0f, 12.0f, bounds.width() - dpToPx(76.0f), labelColor, getTextAlign(), false);
                    if (styleKeys[i].equals(((CameraAssistSettings) this.mode).originalCaptureStyle)) {
                        drawCheckmark(canvas, insetFromStart(bounds, 25.0f), bounds.centerY(), ActionSceneView.ALERT_COLOR);
                    }
                    drawDivider(canvas, bounds.left + dpToPx(20.0f), bounds.right - dpToPx(20.0f), bounds.bottom);
                }
                if (!settingsStore.isNaturalNegativeRawSupported()) {
                    // The note is drawn 8 below the last row, the same gap that measureHeight
                    // reserves for it.
                    drawText(canvas, getStringById(2131690805), dpToPx(40.0f), dpToPx(8.0f) + last.bottom, getWidth() - dpToPx(80.0f), 14.0f, Color.argb(122, 255, 255, 255), 19.0f);
                }
                return;
            }
            default: {
                Paint paint = this.fillPaint;
                // A scrim at alpha 166 darkens the whole view before the dialog panel is drawn on
                // top.
                paint.setColor(Color.argb(166, 0, 0, 0));
                canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
                RectF dialog = (RectF) this.items;
                drawRoundedPanel(28.0f, Color.rgb(30, 30, 30), canvas, dialog);
                drawText(dpToPx(20.0f) + dialog.left, dialog.top + dpToPx(39.0f), 19.0f, -1, canvas, Paint.Align.LEFT, (String) this.mode, true);
                drawText(canvas, (String) this.closeControl, dpToPx(20.0f) + dialog.left, dpToPx(55.0f) + dialog.top, dialog.width() - dpToPx(40.0f), 15.0f, Color.argb(184, 255, 255, 255), 21.0f);
                View closeButton = (PressableView) this.settingsState;
                RectF buttonBounds = getViewBounds(closeButton);
                // A pressed close button is filled slightly lighter, 57 instead of 47.
                int shade = closeButton.isPressed() ? 57 : 47;
                drawRoundedPanel(26.0f, Color.rgb(shade, shade, shade), canvas, buttonBounds);
                drawText(buttonBounds.centerX(), centerTextY(buttonBounds, 16.0f), 16.0f, -1, canvas, Paint.Align.CENTER, getStringById(2131689564), true);
                return;
            }
        }
    }
}
