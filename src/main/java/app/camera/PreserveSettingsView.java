/*
 * Shows four preserve-setting toggles, each backed by a boolean flag in the settings object and
 * shown as a rounded panel with a title, a switch and a wrapped description underneath. The
 * constructor creates one button per key, each wired to a CameraTask that carries the settings,
 * the row index and the handler set. measureHeight records each row's top in rowHeights, and
 * onLayout reads those tops to place the buttons, so a measure pass must run first. refresh syncs
 * the accessibility text and checked state with the stored flags.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.R;
import com.mm.camera.SettingsActivity;

import java.util.ArrayList;

public final class PreserveSettingsView extends CameraControlView {
    public static final String[] PRESERVE_KEYS = {"preserveColorTemperature", "preserveExposure",
        "preserveFocus", "preserveNegative"};
    public static final int[] PRESERVE_TITLES = {R.string.settingsPreserveColorTemperature,
        R.string.settingsPreserveExposure, R.string.settingsPreserveFocus, R.string.settingsPreserveInvert};
    public static final int[] PRESERVE_SUBTITLES = {
        R.string.settingsPreserveColorTemperatureDesc,
        R.string.settingsPreserveExposureDesc, R.string.settingsPreserveFocusDesc,
        R.string.settingsPreserveInvertDesc};
    public final ArrayList<View> rows = new ArrayList<>();
    /**
     * Top of each row in dp, filled by measureHeight and read by onLayout; the values stay zero
     * until the first measure.
     */
    public final float[] rowHeights = new float[4];
    public final LibraryMigration settings;
    public PreserveSettingsView(SettingsActivity context, LibraryMigration settings,
        WorkflowHolder handlerSet) {
        super(context);
        this.settings = settings;
        setTag("settings.preserve.scene");
        for (int index = 0; index < 4; index++) {
              String key = PRESERVE_KEYS[index];
              // Rejects any key that is not one of the four preserve names before its button is
              // built.
              if (!"preserveColorTemperature".equals(key) && !"preserveExposure".equals(key) && !"preserveFocus".equals(key) && !"preserveNegative".equals(key)) throw new IllegalStateException("Unsupported iOS preserve setting " + PRESERVE_KEYS[index]);
              String identifier = CameraMediaUtils.lookupOrThrow(index, "preserve", CameraMediaUtils.attributeNames);
              rows.add(createButton(PRESERVE_TITLES[index], new CameraTask(this, settings, index, handlerSet, 7),
                  identifier));
        }
        refresh();
    }

    @Override
      public final void refresh() {
        for (int index = 0; index < rows.size(); index++) {
              String key = PRESERVE_KEYS[index];
              // The flag is read fresh on each refresh, so the descriptions follow the current
              // settings.
              boolean enabled = settings.getFlag(key);
            rows.get(index).setContentDescription(getStringById(PRESERVE_TITLES[index]) + ", "
                + getStringById(enabled ? R.string.on : R.string.off));
              CameraControlView.setCheckedAccessibility(rows.get(index), enabled);
        }
        invalidate();
    }

    @Override
      public final float measureHeight(float width) {
        // Each row reserves 72 dp plus 19 dp per description line, with 22 dp between rows and 40
        // dp at the end; with two-line descriptions the tops are 24, 156, 288 and 420, and the
        // height is 570.
        float y = 24f;
        for (int index = 0; index < 4; index++) {
              rowHeights[index] = y;
              int lines = measureLineCount(getStringById(PRESERVE_SUBTITLES[index]),
                  dpToPx(Math.max(1f, width - 80f)), 14f);
              y += 72 + lines * 19;
              if (index + 1 < 4) y += 22f;
        }
        return y + 40f;
    }

    @Override
      public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int index = 0; index < rows.size(); index++) {
              View row = rows.get(index);
              RectF rect = CameraControlView.getViewBounds(row);
              drawRoundedPanel(32f, row.isPressed() ? Color.rgb(34, 34, 34) : ActionSceneView.PANEL_COLOR, canvas, rect);
              drawFittedText(canvas, getStringById(PRESERVE_TITLES[index]),
                  insetFromEnd(rect, 20f), centerTextY(rect, 18f), 18f, 12f, rect.width() - dpToPx(125f), Color.WHITE,
                  getTextAlign(), false);
              // In right-to-left layouts the switch goes on the left edge of the panel.
              float x = isRtl() ? rect.left : rect.right;
              drawToggleSwitch(canvas, x, rect.centerY(),
                  getProgress(PRESERVE_KEYS[index], settings.getFlag(PRESERVE_KEYS[index])), true);
              // The description is drawn just below the 64 dp panel, inside the extra height that
              // measureHeight reserved for its lines.
              drawText(canvas, getStringById(PRESERVE_SUBTITLES[index]), rect.left + dpToPx(20f),
                  rect.bottom + dpToPx(8f), rect.width() - dpToPx(40f), 14f,
                  Color.argb(128, 255, 255, 255), 19f);
        }
    }

    @Override
      public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < rows.size(); index++) {
              float y = dpToPx(rowHeights[index]);
              // Each button is a 64 dp tall panel inset 20 dp from both sides, starting at its
              // measured top.
              setActionBounds(rows.get(index), new RectF(dpToPx(20f), y, getWidth() - dpToPx(20f), y + dpToPx(64f)));
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
