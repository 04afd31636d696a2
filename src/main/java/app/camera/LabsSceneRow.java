/*
 * Settings row with a single toggle bound to the viewfinderRealtimeEffects flag. The constructor
 * keeps the preference store, builds the switch button with a click handler that receives the
 * store and the holder, and calls refresh so the accessibility state matches the flag from the
 * start. refresh rebuilds the content description from the title and one of two state strings
 * chosen by the flag, then invalidates. onDraw then repaints the panel, title, switch and divider.
 * onLayout places the switch inside fixed dp insets before the base layout runs.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.mm.camera.SettingsActivity;

public final class LabsSceneRow extends CameraControlView {
    public final PressableView switchView;
    public final LibraryMigration prefs;

    public LabsSceneRow(SettingsActivity settingsActivity, LibraryMigration legacySettingsStore, WorkflowHolder accessibilityAction) {
        super(settingsActivity);

        this.prefs = legacySettingsStore;
        this.setTag("settings.labs.scene");

        // The title comes from defaultRecipeNames under the key labs and is passed as the button's
        // label.
        String labsTitle = CameraMediaUtils.lookupOrThrow(0, "labs", CameraMediaUtils.defaultRecipeNames);

        this.switchView = createButton(2131690877, new androidx.emoji2.text.j_2(this, legacySettingsStore, accessibilityAction, 19),
            labsTitle);

        refresh();
    }

    @Override
    public final void refresh() {
        boolean enabled = this.prefs.getFlag("viewfinderRealtimeEffects");
        // The description is the title, a comma, and one of two strings picked by the current
        // flag.
        this.switchView.setContentDescription(getStringById(2131690877) + ", " + getStringById(enabled ? 2131690773 : 2131690772));
        CameraControlView.setCheckedAccessibility(this.switchView, enabled);
        invalidate();
    }

    @Override
    public final float measureHeight(float f) {
        // Fixed height that ignores the argument.
        return 126.0f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF viewBounds = CameraControlView.getViewBounds(this.switchView);
        float radius = 28.0f;
        drawRoundedPanel(radius, ActionSceneView.PANEL_COLOR, canvas, viewBounds);
        if (this.switchView.isPressed()) {
            drawPressOverlay(canvas, viewBounds, viewBounds);
        }

        String descriptor = this.getStringById(2131690877);
        float textOffset = 18.0f;
        float lineSpacing = 12.0f;
        int textColor = -1;
        boolean boldText = false;
        // The text is inset by 20 from the end edge and centred vertically. Its width is capped at
        // the row width minus 125 dp, which leaves room for the switch.
        this.drawFittedText(canvas, descriptor, insetFromEnd(viewBounds, 20.0f), centerTextY(viewBounds, 18.0f), textOffset, lineSpacing,
            viewBounds.width() - dpToPx(125.0f), textColor, this.getTextAlign(), boldText);

        boolean isRtl = this.isRtl();
        // The switch is anchored to the trailing edge: the left edge in right-to-left layouts and
        // the right edge otherwise.
        float anchorX = isRtl ? viewBounds.left : viewBounds.right;
        float anchorY = viewBounds.centerY();
        String prefKey = "viewfinderRealtimeEffects";
        boolean switchChecked = this.prefs.getFlag(prefKey);
        boolean enabled = true;
        // The toggle is always drawn enabled. Its position comes from getProgress for the key and
        // the current flag.
        this.drawToggleSwitch(canvas, anchorX, anchorY, this.getProgress(prefKey, switchChecked), enabled);

        float lineStart = viewBounds.left + this.dpToPx(20.0f);
        float lineEnd = viewBounds.right - this.dpToPx(20.0f);
        float lineY = viewBounds.bottom;
        this.drawDivider(canvas, lineStart, lineEnd, lineY);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float horizontalPadding = dpToPx(20.0f);
        float rowTop = dpToPx(24.0f);
        // The bounds are recomputed on every layout from the current width, so a width change
        // moves the right edge.
        float rowRight = this.getWidth() - this.dpToPx(20.0f);
        float rowBottom = this.dpToPx(86.0f);
        RectF bounds = new RectF(horizontalPadding, rowTop, rowRight, rowBottom);
        setActionBounds(this.switchView, bounds);
        super.onLayout(changed, left, top, right, bottom);
    }
}
