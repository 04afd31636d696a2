/*
 * Inline control for one perspective correction at a time: a ruler slider, a row of correction
 * modes, and a label shown in their place when disabled. refresh reads the value for correctionKey
 * from values under the output. prefix, clamps it into the slider's range, and syncs visibility
 * and the selected mode. Changes to values, enabled or correctionKey reach the child views only
 * through refresh. Slider and mode events go to the MultiCallback, ImageFilterHandler and
 * MultiSourceDelegate built in the constructor.
 */
package app.editor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import app.camera.ImageStudioSettings;
import app.camera.MultiCallback;
import app.camera.filter.ImageFilterHandler;
import app.strings.StringResources;
import com.mm.camera.editor.PhotoCorrections;

public final class PerspectiveCorrectionView extends LinearLayout {
    /**
     * Last value read by refresh, before clamping; the slider holds the clamped copy.
     */
    public double correctionValue;
    public boolean enabled;
    public String correctionKey = "horizontalCorrection";
    /**
     * Maps keys such as output.horizontalCorrection to Double values. When it is null, every
     * correction reads as 0.
     */
    public LinkedHashMap values;
    public final StraightenSlider ruler;
    public final TransformActionBar modes;
    public final TextView label;

    public PerspectiveCorrectionView(Context context, EditorEventAdapter adapter) {
        super(context);
        this.setTag("imageStudio.outputPerspective.inline");
        this.setOrientation(1);
        this.setGravity(Gravity.TOP);
        this.ruler = new StraightenSlider(context, "imageStudio.output.correction.ruler");
        this.ruler.listener = new MultiCallback(10, this, adapter);
        this.ruler.controller = new ImageFilterHandler(this, adapter, 9, false);
        // -1 is MATCH_PARENT; heights and margins are dp values converted by toPixels.
        LayoutParams rulerParams = new LayoutParams(-1, this.toPixels(38));
        rulerParams.setMargins(this.toPixels(14), 0, this.toPixels(14), 0);
        this.addView(this.ruler, rulerParams);
        this.modes = new TransformActionBar(context, new ImageStudioSettings(context), new MultiSourceDelegate(4, this));
        this.modes.setTag("imageStudio.output.correction.modes");
        this.modes.setItems(Arrays.asList(PhotoCorrections.CORRECTIONS));
        // Tags are assigned by index, so the children must follow the order of
        // PhotoCorrections.CORRECTIONS as passed to setItems.
        for(int i = 0; i < this.modes.getChildCount(); ++i) {
            this.modes.getChildAt(i).setTag("imageStudio.output.correction." + PhotoCorrections.CORRECTIONS[i]);
        }

        LayoutParams modesParams = new LayoutParams(-1, this.toPixels(48));
        modesParams.topMargin = this.toPixels(4);
        this.addView(this.modes, modesParams);
        this.label = new TextView(context);
        this.label.setText(StringResources.get(context, "darkroom.select_photos"));
        this.label.setTextColor(-7829368);
        this.label.setTextSize(12.0F);
        this.label.setGravity(Gravity.CENTER);
        this.addView(this.label, new LayoutParams(-1, this.toPixels(46)));
    }

    /**
     * Converts dp to pixels by display density, with rounding; at density 2.75, 38 becomes 104.5,
     * which rounds to 105.
     */
    public final int toPixels(int value) {
        return Math.round((float) value * this.getResources().getDisplayMetrics().density);
    }

    public final void refresh() {
        LinkedHashMap localValues = this.values;
        // A missing key reads as 0.0.
        this.correctionValue = localValues != null ? ((Double) localValues.getOrDefault("output." + this.correctionKey, 0.0D)).doubleValue() : 0.0D;
        // Stretch is limited to ±30 and every other correction to ±45. A stored 50 for
        // horizontalCorrection shows as 45 on the ruler, while correctionValue keeps 50.
        double limit = "stretchCorrection".equals(this.correctionKey) ? 30.0D : 45.0D;
        double correctionValue = this.correctionValue;
        boolean enabled = this.enabled;
        StraightenSlider slider = this.ruler;
        double minVal = -limit;
        slider.minAngle = minVal;
        slider.maxAngle = limit;
        slider.angle = Math.max(minVal, Math.min(limit, correctionValue));
        slider.setEnabled(enabled);
        slider.invalidate();
        this.ruler.setVisibility(this.enabled ? View.VISIBLE : View.GONE);
        this.modes.setVisibility(this.enabled ? View.VISIBLE : View.GONE);
        this.label.setVisibility(this.enabled ? View.GONE : View.VISIBLE);
        Set selectedIds = Collections.<String>singleton(this.correctionKey);
        // The modes bar gets its own mutable HashSet holding only the current key.
        this.modes.selectedIds = selectedIds == null ? Collections.<String>emptySet() : new HashSet<String>(selectedIds);
        this.modes.refreshItemStates();
        // enabled is set after the first refresh, so only the second call applies it.
        this.modes.enabled = this.enabled;
        this.modes.refreshItemStates();
    }
}
