/*
 * Builds a colour picker panel that keeps the starting colour as HSV in the shared hsv array, with
 * two HueSliderView panels above a row of swatches. pushColor repaints every part, converts hsv
 * back to an int colour and passes it to the BottomMenuCallback. The swatch row is rebuilt from
 * recent colours stored in SharedPreferences. loadPalette separately reads a palette asset and
 * falls back to black and white. createSheet wraps a new picker in a MoreSheetView.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import I1.p_2;
import I1.q_2;
import app.camera.ClickActionListener;
import app.camera.ViewTaskRunnable;
import app.strings.StringResources;

public final class ColorPickerView extends LinearLayout {
    private static final String PALETTE_ASSET_PATH = "CCDCamera/Resources/Collage/background_palette.json";
    public final BottomMenuCallback listener;
    /**
     * Public and mutable; pushColor reads it, so any change must be made before that call to reach
     * the listener.
     */
    public final float[] hsv = new float[3];
    public final HueSliderView satPanel;
    public final HueSliderView huePanel;
    public final LinearLayout recentRow;

    public ColorPickerView(Context context, int color, BottomMenuCallback listener) {
        super(context);
        this.listener = listener;
        Color.colorToHSV(color, hsv);
        setTag("imageStudio.collage.colorPicker");
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(20), dp(20), dp(12));

        satPanel = new HueSliderView(this, false);
        huePanel = new HueSliderView(this, true);
        // -1 is MATCH_PARENT, so both panels span the full width, at fixed heights of 120 and 48
        // dp.
        addView(satPanel, new LayoutParams(-1, dp(120)));
        LayoutParams hueParams = new LayoutParams(-1, dp(48));
        hueParams.topMargin = dp(12);
        addView(huePanel, hueParams);

        recentRow = new LinearLayout(context);
        recentRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(recentRow, new LayoutParams(-1, dp(56)));
        rebuildSwatches();
    }

    public static List<String> loadPalette(Context context) {
        try (InputStream input = context.getAssets().open(PALETTE_ASSET_PATH)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the asset in 4 KB chunks until read returns -1, so the whole file is in memory
            // before it is decoded as UTF-8.
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            p_2 colors = w0.a_2.q(output.toString("UTF-8")).h().r("colors");
            List<String> result = new ArrayList<>();
            for (Object color : colors.a) {
                result.add(((q_2) color).k());
            }
            return result;
        } catch (IOException | RuntimeException exception) {
            return Arrays.asList("#000000", "#FFFFFF");
        }
    }

    public static MoreSheetView createSheet(Context context, int color, BottomMenuCallback listener) {
        MoreSheetView sheet = new MoreSheetView(context);
        sheet.showContent(new ColorPickerView(context, color, listener), new ViewTaskRunnable(10, listener));
        return sheet;
    }

    public void rebuildSwatches() {
        recentRow.removeAllViews();
        ColorSwatchView custom = new ColorSwatchView(this, null, true);
        custom.setTag("imageStudio.colorPicker.add");
        custom.setContentDescription(StringResources.get(getContext(), "common.add"));
        custom.setOnClickListener(new app.input.ClickActionListener(14, this));
        // Width 0 with weight 1 gives all eight children of the row, this button and seven slots,
        // equal shares of its width.
        recentRow.addView(custom, new LayoutParams(0, dp(44), 1));

        List<String> recent = loadRecentColors();
        // There are always seven slots: with three stored colours, slots 0 to 2 show them and
        // slots 3 to 6 are disabled with a null colour; entries past the seventh are not shown.
        for (int index = 0; index < 7; index++) {
            String value = index < recent.size() ? recent.get(index) : null;
            ColorSwatchView swatch = new ColorSwatchView(this, value == null ? null : Color.parseColor(value), false);
            swatch.setTag("imageStudio.colorPicker.recent." + index);
            swatch.setEnabled(value != null);
            if (value != null) {
                swatch.setContentDescription(value);
            }
            recentRow.addView(swatch, new LayoutParams(0, dp(44), 1));
            swatch.setOnClickListener(new ClickActionListener(11, this, value));
        }
    }

    public void pushColor() {
        satPanel.invalidate();
        huePanel.invalidate();
        recentRow.invalidate();
        for (int index = 0; index < recentRow.getChildCount(); index++) {
            recentRow.getChildAt(index).invalidate();
        }
        // HSVToColor without an alpha argument returns an opaque colour, so the listener always
        // gets full opacity.
        listener.onItemSelected(Color.HSVToColor(hsv));
    }

    public int dp(float value) {
        // Rounds to whole pixels; at density 2.75, dp(20) is 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public ArrayList<String> loadRecentColors() {
        String raw = getContext().getSharedPreferences("imageStudio", Context.MODE_PRIVATE)
                .getString("collageBackgroundRecent", "[]");
        ArrayList<String> colors = new ArrayList<>();
        try {
            for (Object value : w0.a_2.q(raw).g().a) {
                colors.add(((q_2) value).k());
            }
        } catch (RuntimeException ignored) {
        }
        return colors;
    }
}
