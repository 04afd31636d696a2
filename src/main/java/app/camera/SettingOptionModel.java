/*
 * Describes one settings option by its cell key, fallback label and icon asset name, and turns
 * these into an asset path and a display title. getIconPath chooses an asset folder from the asset
 * name's prefix or exact value and builds the path with ShapeFactory.concat. getTitle maps known
 * cell keys to string resources and falls back to the stored label.
 */
package app.camera;

import android.content.Context;

import Messages.ShapeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model of a setting option: its cell key, fallback title and icon asset.
 */
public final class SettingOptionModel {
    public final String key;
    public final String defaultLabel;
    public final String assetName;

    /**
     * options must not be null, because ArrayList.addAll throws NullPointerException on a null
     * collection.
     */
    public SettingOptionModel(String key, String defaultLabel, String assetName, List options) {
        super();
        this.key = key;
        this.defaultLabel = defaultLabel;
        this.assetName = assetName;
        List copy = new ArrayList();
        copy.addAll(options);
        Collections.unmodifiableList(copy);
    }

    public final String getIconPath() {
        String name = this.assetName;
        String path;
        // The path is the chosen folder, the asset name and ".png", passed to ShapeFactory.concat.
        // The prefixes are tested in order, and the first match wins.
        if (name.startsWith("option_")) {
            path = ShapeFactory.concat("UIAssets/Settings/OptionTiles/", name, ".png");
        } else if (name.startsWith("icon_135_")) {
            path = ShapeFactory.concat("UIAssets/Settings/CameraSpecific/135/", name, ".png");
        } else if (name.startsWith("icon_dvretro_scanline_")) {
            path = ShapeFactory.concat("UIAssets/Settings/CameraSpecific/DVRetro/", name, ".png");
        } else if (name.equals("icon_lock") || name.equals("icon_mode_p")) {
            path = ShapeFactory.concat("UIAssets/Settings/Capture/", name, ".png");
        } else {
            path = ShapeFactory.concat("UIAssets/Settings/EffectControls/", name, ".png");
        }
        return path;
    }

    /**
     * Returns the localized title for known cell keys, otherwise the default label.
     */
    public final String getTitle(Context context) {
        // A String switch compares with equals and throws NullPointerException on a null key. The
        // ratio and K88 ratio keys share one title, and any unlisted key returns defaultLabel.
        String key = this.key;
        switch (key) {
            case "MMOptionSlideStorySpeedCellModel":   return context.getString(2131690523);
            case "MMOptionLightleakCellModel":         return context.getString(2131690514);
            case "MMOptionRemoveBorderCellModel":      return context.getString(2131690506);
            case "MMOptionLockCellModel":              return context.getString(2131690515);
            case "MMOptionM3DZoomCellModel":           return context.getString(2131690507);
            case "MMOptionInstFrameCellModel":         return context.getString(2131690511);
            case "MMOptionFpsCellModel":               return context.getString(2131690509);
            case "MMOptionK88FrameCellModel":          return context.getString(2131690513);
            case "MMOptionResolutionCellModel":        return context.getString(2131690519);
            case "MMOptionMSlideFrameCellModel":       return context.getString(2131690508);
            case "MMOptionSpeedCellModel":             return context.getString(2131690524);
            case "MMOptionHalationCellModel":          return context.getString(2131690510);
            case "MMOption135PatternCellModel":        return context.getString(2131690503);
            case "MMOptionTimestampCellModel":         return context.getString(2131690525);
            case "MMOptionMonoClassicFrameCellModel":  return context.getString(2131690522);
            case "MMOptionJitterCellModel":            return context.getString(2131690512);
            case "MMOptionOldFilmFrameCellModel":      return context.getString(2131690518);
            case "MMOption135NEFrameCellModel":        return context.getString(2131690502);
            case "MMOptionM67FrameCellModel":          return context.getString(2131690520);
            case "MMOptionDVRetroScanLineRuntime":     return context.getString(2131690521);
            case "MMOptionRatioCellModel":
            case "MMOptionK88RatioCellModel":          return context.getString(2131690497);
            case "MMOptionFilterCellModel":            return context.getString(2131690500);
            case "MMOptionModeCellModel":              return context.getString(2131690517);
            case "MMOptionAudioCellModel":             return context.getString(2131690504);
            default:                                   return this.defaultLabel;
        }
    }
}
