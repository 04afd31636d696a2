/*
 * Static factories that turn option keys and their stored values into CameraCatalog cell models
 * for option tiles. Value cells get an icon from CameraPickerActivity and a label from
 * PromptState. Switch and toggle cells count only the exact string "on" as selected and take
 * UiState's on or none label. createCell special-cases the resolution, audio and fps option types
 * by class name.
 */
package app.camera;

import app.catalog.CameraCatalog;
import app.labels.UiState;

import com.mm.camera.CameraPickerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

public abstract class OptionCells {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(
                "MMOption135NEFrameCellModel",
                "MMOption135PatternCellModel",
                "MMOptionAudioCellModel",
                "MMOptionM3DZoomCellModel",
                "MMOptionDVRetroScanLineRuntime",
                "MMOptionMSlideFrameCellModel",
                "MMOptionFilterCellModel",
                "MMOptionFpsCellModel",
                "MMOptionHalationCellModel",
                "MMOptionInstFrameCellModel",
                "MMOptionJitterCellModel",
                "MMOptionK88FrameCellModel",
                "MMOptionK88RatioCellModel",
                "MMOptionLightleakCellModel",
                "MMOptionLockCellModel",
                "MMOptionModeCellModel",
                "MMOptionOldFilmFrameCellModel",
                "MMOptionRatioCellModel",
                "MMOptionRemoveBorderCellModel",
                "MMOptionResolutionCellModel",
                "MMOptionM67FrameCellModel",
                "MMOptionMonoClassicFrameCellModel",
                "MMOptionSlideStorySpeedCellModel",
                "MMOptionSpeedCellModel",
                "MMOptionTimestampCellModel",
                "MMOptionBlackMistCellModel",
                "MMOptionCCDNoiseCellModel")));
    }

    public static CameraCatalog createValueCell(String key, Map values, String fallbackIcon,
                                                PromptState catalog, boolean usePatternIcon) {
        // A missing key is treated as the value "0" for both the icon lookup and the label.
        String value = (String) values.get(key);
        if (value == null) value = "0";
        // Only when usePatternIcon is false is catalog.primary cast to CameraModel and the
        // per-value icon looked up. A null or empty result falls back to fallbackIcon on the next
        // line.
        String icon = usePatternIcon ? fallbackIcon : CameraPickerActivity
                .resolveOptionIcon(((CameraModel) catalog.primary).id, key, value);
        if (icon == null || icon.isEmpty()) icon = fallbackIcon;
        String label = catalog.formatLabel(key, value);
        // The formatted label fills both text slots, and the cell is always marked selected.
        return new CameraCatalog(label, icon, label, true);
    }

    public static CameraCatalog createSwitchCell(String key, Map values, String icon, String fallbackLabel, UiState labels) {
        // Only the exact string "on" counts as selected; a missing key, "off" or "ON" all yield
        // the none label.
        boolean selected = "on".equals(values.get(key));
        return new CameraCatalog(icon, fallbackLabel, (String) (selected ? labels.onLabel : labels.noneLabel), selected);
    }

    public static CameraCatalog createToggleCell(String[] keys, Map values, String icon, String fallbackLabel, UiState labels) {
        boolean selected = false;
        // The cell is selected if any listed key is "on"; an empty keys array leaves it false and
        // produces the none label.
        for (String key : keys) selected |= "on".equals(values.get(key));
        return new CameraCatalog(icon, fallbackLabel, (String) (selected ? labels.onLabel : labels.noneLabel), selected);
    }

    public static CameraCatalog createCell(String type, int selectedIndex, String resolution, boolean selected, String icon, String label, UiState catalog) {
        // A String switch on null throws NullPointerException, so null is mapped to the empty
        // string and lands in the default case.
        String className = type == null ? "" : type;
        String displayLabel;
        String valueLabel;
        String cellIcon;
        switch (className) {
            case "MMOptionResolutionCellModel":
                // Upper-casing lets lowercase input match. For example, "720p" becomes "720P" and
                // labels the cell 720P, while an unrecognised value such as "2K" is shown as
                // given.
                switch (resolution == null ? "" : resolution.toUpperCase(Locale.ROOT)) {
                    case "4000":
                    case "4K":
                        displayLabel = valueLabel = "4K";
                        break;
                    case "720":
                    case "720P":
                        displayLabel = valueLabel = "720P";
                        break;
                    case "1080":
                    case "HD":
                        displayLabel = valueLabel = "HD";
                        break;
                    default:
                        displayLabel = valueLabel = resolution != null ? resolution : "";
                        break;
                }
                if (resolution == null) {
                    cellIcon = null;
                } else {
                    // The icon switch has no HD case of its own: 1080, HD and any unrecognised
                    // value, including the empty string, all get the HD tile.
                    switch (resolution.toUpperCase(Locale.ROOT)) {
                        case "4000":
                        case "4K":
                            cellIcon = "UIAssets/Settings/OptionTiles/option_4k.png";
                            break;
                        case "720":
                        case "720P":
                            cellIcon = "UIAssets/Settings/OptionTiles/option_720p.png";
                            break;
                        default:
                            cellIcon = "UIAssets/Settings/OptionTiles/option_hd.png";
                            break;
                    }
                }
                // The cell counts as active only for a non-empty resolution; null yields empty
                // labels and a null icon.
                return new CameraCatalog(displayLabel, cellIcon, valueLabel, resolution != null && !resolution.isEmpty());
            case "MMOptionAudioCellModel":
                // When the option is off, the passed icon is replaced by catalog.offValue, and the
                // tile path gains an on or off suffix, as in option_soundoff.png.
                if (!selected) icon = (String) catalog.offValue;
                cellIcon = new StringBuilder().append("UIAssets/Settings/OptionTiles/option_sound").append(selected ? "on" : "off").append(".png").toString();
                valueLabel = (String) (selected ? catalog.onLabel : catalog.noneLabel);
                return new CameraCatalog(icon, cellIcon, valueLabel, selected);
            case "MMOptionFpsCellModel":
                // Negative indices clamp to 0, so -1 gives "FPS 0" and option_videofps0.png, while
                // 24 gives "FPS 24" and option_videofps24.png. Only a positive index marks the
                // cell enabled.
                String fps = "FPS " + Math.max(0, selectedIndex);
                String fpsIcon = "UIAssets/Settings/OptionTiles/option_videofps" + Math.max(0, selectedIndex) + ".png";
                boolean enabled = selectedIndex > 0;
                return new CameraCatalog(fps, fpsIcon, fps, enabled);
            default:
                // Any other type, null included, returns icon in the first and third slots and
                // label in the second, unselected.
                return new CameraCatalog(icon, label, icon, false);
        }
    }
}
