/*
 * Reacts to spinner selections for a watermark settings view, storing a timestamp format at once
 * or scheduling a delayed refresh.
 */
package app.camera;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener2 implements AdapterView.OnItemSelectedListener {
    public final WatermarkSettingsView owner;
    public final String key;

    public SpinnerSelectionListener2(WatermarkSettingsView owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
        if ("format".equals(key)) {
            // The position indexes the timestampFormats table directly, so the spinner's items
            // must line up with that table.
            owner.settings.setSelection("timestampFormat", LibraryMigration.timestampFormats[position]);
            owner.onSettingChanged();
            return;
        }
        // For other keys, the pending refresher is removed and posted again at 120 ms, so rapid
        // selections lead to a single refresh.
        owner.removeCallbacks(owner.refresher);
        owner.postDelayed(owner.refresher, 120L);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
