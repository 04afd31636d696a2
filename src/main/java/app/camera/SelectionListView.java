/*
 * Shows a single-choice list for one settings key. Each value/label pair becomes a row button
 * whose ActionTask gets the store, key, values and row index. The row whose value equals
 * store.getSelection(key) is drawn with a checkmark and announced as checked. refresh re-reads the
 * selection to rebuild accessibility text, while onDraw re-reads it for every row on every draw.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class SelectionListView extends CameraControlView {
    public final LibraryMigration store;
    public final String key;
    public final String[] values;
    public final String[] labels;
    public final ArrayList<View> items = new ArrayList<>();

    public SelectionListView(SettingsActivity activity, LibraryMigration store, String key, String[] values, String[] labels, Runnable runnable) {
        super(activity);
        this.store = store;
        this.key = key;
        // Cloning keeps later changes to the caller's arrays out of the labels and checks. The
        // length check below runs before any row is built, so mismatched arrays throw
        // IllegalArgumentException.
        this.values = values.clone();
        this.labels = labels.clone();
        setTag("settings.selection.".concat(key));
        if (values.length != labels.length) {
            throw new IllegalArgumentException("Bad selection");
        }
        for (int i = 0; i < values.length; i++) {
            // Row tags join key and value, so for key k and value v the tag is
            // settings.selection.k.v. Duplicate values therefore give duplicate tags.
            View item = addActionButton("settings.selection." + key + "." + values[i], labels[i], new ActionTask(this, store, key, values, i, runnable));
            item.setSoundEffectsEnabled(false);
            this.items.add(item);
        }
        refresh();
    }

    @Override
    public final void refresh() {
        String currentSetting = store.getSelection(this.key);
        for (int i = 0; i < this.items.size(); i++) {
            View view = this.items.get(i);
            // A null current selection matches no row.
            boolean selected = this.values[i].equals(currentSetting);
            StringBuilder label = new StringBuilder().append(this.labels[i]);
            if (selected) {
                label.append(", ").append(getStringById(2131690826));
            }
            view.setContentDescription(label.toString());
            view.setAccessibilityDelegate(new CheckableAccessibilityDelegate(selected, 1));
        }
        invalidate();
        // 2048 is AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, which tells accessibility
        // services to re-read the changed descriptions.
        sendAccessibilityEvent(2048);
    }

    @Override
    public final float measureHeight(float availableWidth) {
        // The height is the 24 top offset, plus 64 per row, plus 40 below. For example, three
        // values give 256, and an empty list still reserves 64.
        return this.values.length * 64 + 64;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float rowTop = dpToPx(24.0f);
        Iterator<View> it = this.items.iterator();
        while (it.hasNext()) {
            setActionBounds(it.next(), new RectF(dpToPx(20.0f), rowTop, getWidth() - dpToPx(20.0f), dpToPx(64.0f) + rowTop));
            rowTop += dpToPx(64.0f);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returns early because an empty list has no first row to read bounds from.
        if (this.items.isEmpty()) {
            return;
        }
        RectF first = getViewBounds(this.items.get(0));
        RectF last = getViewBounds((View) app.editor.DrawableFactory.ShapeFactory.fromEnd(1, this.items));
        RectF panel = new RectF(first.left, first.top, first.right, last.bottom);
        drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, panel);
        for (int i = 0; i < this.items.size(); i++) {
            View item = this.items.get(i);
            RectF bounds = getViewBounds(item);
            // The pressed overlay is drawn before the label so the text stays on top of it.
            if (item.isPressed()) {
                drawPressOverlay(canvas, bounds, panel);
            }
            drawFittedText(canvas, this.labels[i], insetFromEnd(bounds, 20.0f), centerTextY(bounds, 18.0f), 18.0f, 12.0f, bounds.width() - dpToPx(76.0f), -1, getTextAlign(), false);
            if (this.values[i].equals(this.store.getSelection(this.key))) {
                drawCheckmark(canvas, insetFromStart(bounds, 25.0f), bounds.centerY(), ActionSceneView.ALERT_COLOR);
            }
            drawDivider(canvas, bounds.left + dpToPx(20.0f), bounds.right - dpToPx(20.0f), bounds.bottom);
        }
    }
}
