/*
 * Serves two separate jobs through the same untyped fields, depending on how the instance is
 * filled. evaluate turns camera readings into an exposure value, smooths it over time and flips
 * the active flag with hysteresis and dwell delays, reporting the result through ToggleState. The
 * catalog methods build filtered and ordered model lists, track the selected model and option, and
 * hide or show entries. Each use casts the fields to its own types, so one instance cannot serve
 * both.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import app.catalog.CameraCatalog;

/**
 * Shared holder: depending on the constructor, the fields carry either the
 * exposure toggle state used by {@link #evaluate} or the preset catalog,
 * stored profiles and current selection used by the other methods.
 */
public final class FilterPresetSelector {
    /**
     * In evaluate mode these fields hold the following: smoothed is the smoothed EV, presets is
     * the time of the last sample, profiles is a hold-until time, and selectedKey is when
     * adjusting began. selectedValue and lastChoice record when and towards which state a pending
     * flip started. In catalog mode, in the same order, they hold the CameraCatalog, the model map
     * by id, the settings map, the selected model id, the selected option id and the filter text.
     */
    public Object smoothed;
    public Serializable presets;
    public Serializable profiles;
    public Object selectedKey;
    public Object selectedValue;
    public boolean active;
    public Object lastChoice;

    public FilterPresetSelector(File file, File file2, String str) {
        this(str, file, file2, null, null, false, null);
    }

    /**
     * Only the first string is lowercased, so the second must already be lowercase; a null first
     * string never matches. Locale.ROOT keeps casing independent of the device language.
     */
    public static boolean containsIgnoreCase(String str, String str2) {
        return str != null && str.toLowerCase(Locale.ROOT).contains(str2);
    }

    /** Moves the items named in {@code list} to the end of {@code arrayList}, keeping the order of {@code list}. */
    public static void applyPreferredOrder(ArrayList arrayList, List list) {
        if (list != null) {
            // Walking the list forwards and appending each match gives [x, a, b, y] with list [a,
            // b] becoming [x, y, a, b].
            for (int size = 0; size < list.size(); size++) {
                // An id with no match is skipped. An id listed twice moves its item to the end
                // again, so [x, a, b] with list [a, b, a] becomes [x, b, a].
                String str = (String) list.get(size);
                int i = 0;
                while (true) {
                    if (i >= arrayList.size()) {
                        break;
                    }
                    CameraModel model = (CameraModel) arrayList.get(i);
                    if (model.id.equals(str)) {
                        arrayList.remove(i);
                        arrayList.add(model);
                        break;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * A null option id never matches; otherwise this is a linear scan of the model's options by
     * id.
     */
    public static boolean hasOption(CameraModel model, String str) {
        if (str == null) {
            return false;
        }
        for (CameraOption cameraOption : model.options) {
            if (cameraOption.id.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In evaluate mode this drops any pending state flip. In catalog mode the same fields hold the
     * selected option and the filter text, which are cleared too.
     */
    public void clearSelection() {
        this.lastChoice = null;
        this.selectedValue = null;
    }

    /**
     * d acts as a monotonic timestamp, and the delays 0.6, 0.75, 1.25 and 1.5 below are in its
     * unit. Readiness in the result is false while a hold time or the adjusting delay has not
     * passed.
     */
    public ToggleState evaluate(Measurement measurement, double d) {
        if (Double.isFinite(measurement.iso) && measurement.iso > 0.0d && Double.isFinite(measurement.exposureTime) && measurement.exposureTime > 0.0d && Double.isFinite(measurement.aperture) && measurement.aperture > 0.0d) {
            // This is the exposure value at ISO 100 plus exposure bias: log2(N²·100 / (t·ISO)).
            // For f/2, 1/50 s and ISO 400 it is log2(400 / 8) = log2 50 ≈ 5.64.
            double log = Math.log(((measurement.aperture * measurement.aperture) * 100.0d) / (measurement.exposureTime * measurement.iso)) / Math.log(2.0d) + (Double.isFinite(measurement.exposureBias) ? measurement.exposureBias : 0.0d);
            if (Double.isFinite(d) && Double.isFinite(log)) {
                // The first sample, or one whose time does not move forward, replaces the smoothed
                // value outright. Later samples move it toward the new value by 1 − e^(−Δt/0.6):
                // with Δt 0.6, a smoothed 6 and a new 4, it becomes about 4.74.
                if ((Double) this.smoothed == null || (Double) this.presets == null || d <= (Double) this.presets) {
                    this.smoothed = log;
                } else {
                    double previous = (Double) this.smoothed;
                    this.smoothed = (log - previous) * (1.0d - Math.exp(-((d - (Double) this.presets) / 0.6d))) + previous;
                }
                this.presets = d;
                Double holdUntil = (Double) this.profiles;
                // Before the hold time stored in profiles, the sample still updates the smoothing,
                // but the result is not ready and any pending flip is dropped. Once that time is
                // reached, the hold is cleared.
                if (holdUntil != null && d < holdUntil) {
                    clearSelection();
                    ((Double) this.profiles).doubleValue();
                    return createResult(false);
                }
                this.profiles = null;
                // While the camera reports adjusting, the first such time is kept and results stay
                // not ready until 1.5 has passed; for example, adjusting started at 10 is still
                // waiting at 11. Leaving the adjusting state resets that start time.
                if (measurement.adjusting || (Double.isFinite(0.0d) && Math.abs(0.0d) > 0.35d)) {
                    double d2;
                    if ((Double) this.selectedKey != null) {
                        d2 = (Double) this.selectedKey;
                    } else {
                        d2 = d;
                    }
                    this.selectedKey = d2;
                    double max = Math.max(0.0d, d - d2);
                    if (max < 1.5d) {
                        clearSelection();
                        Math.min(0.25d, 1.5d - max);
                        return createResult(false);
                    }
                } else {
                    this.selectedKey = null;
                }
                if ((Double) this.smoothed == null) {
                    return createResult(true);
                }
                // This is the hysteresis band. At or below 4.8 the wanted state is true, at or
                // above 5.6 it is false, and in between no change is asked for.
                Boolean valueOf = (Double) this.smoothed <= 4.8d ? Boolean.TRUE : (Double) this.smoothed >= 5.6d ? false : null;
                // When no change is asked for, or active already equals the wanted state, any
                // pending flip is dropped.
                if (valueOf == null || valueOf.booleanValue() == this.active) {
                    clearSelection();
                    Double current = (Double) this.smoothed;
                    if (current != null) {
                        Math.abs(current.doubleValue() - log);
                    }
                    return createResult(true);
                }
                // A new direction, or a missing start time, restarts the dwell timer.
                if (!valueOf.equals((Boolean) this.lastChoice) || (Double) this.selectedValue == null) {
                    this.lastChoice = valueOf;
                    this.selectedValue = d;
                }
                // Turning on needs 1.25 of steady request and turning off needs 0.75. For example,
                // a request for true that starts at 20 flips active at 21.25 or later.
                double d3 = valueOf.booleanValue() ? 1.25d : 0.75d;
                double max2 = Math.max(0.0d, d - ((Double) this.selectedValue).doubleValue());
                if (max2 >= d3) {
                    this.active = valueOf.booleanValue();
                    clearSelection();
                    return createResult(true);
                }
                double d4 = d3 - max2;
                Double d5 = (Double) this.smoothed;
                Double settle = null;
                if (d5 != null && !(Math.abs(d5.doubleValue() - log) <= 0.05d)) {
                    settle = 0.2d;
                }
                if (settle != null) {
                    Math.min(d4, settle.doubleValue());
                }
                return createResult(true);
            }
        }
        // Unusable readings leave the smoothed value untouched and report ready only once any hold
        // time has passed. These are a non-positive or non-finite ISO, exposure time or aperture,
        // or a non-finite time or EV.
        clearSelection();
        Double holdUntil = (Double) this.profiles;
        return createResult(holdUntil == null || d >= holdUntil.doubleValue());
    }

    public ToggleState createResult(boolean z) {
        return new ToggleState(this.active, z);
    }

    public boolean matchesFilter(CameraModel model) {
        // The filter text lives in lastChoice and is lowercased once here; an empty filter matches
        // every model. Otherwise a model matches on any substring hit in its text fields, tags or
        // aliases, or in its options' title, label or id.
        String lowerCase = ((String) this.lastChoice).toLowerCase(Locale.ROOT);
        if (lowerCase.isEmpty()) {
            return true;
        }
        if (containsIgnoreCase(model.title, lowerCase) || containsIgnoreCase(model.id, lowerCase) || containsIgnoreCase(model.subtitle, lowerCase) || containsIgnoreCase(model.description, lowerCase)) {
            return true;
        }
        for (String str : model.tags) {
            if (containsIgnoreCase(str, lowerCase)) {
                return true;
            }
        }
        for (String str2 : model.aliases) {
            if (containsIgnoreCase(str2, lowerCase)) {
                return true;
            }
        }
        for (CameraOption cameraOption : model.options) {
            if (containsIgnoreCase(cameraOption.title, lowerCase) || containsIgnoreCase(cameraOption.label, lowerCase) || containsIgnoreCase(cameraOption.id, lowerCase)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the stored profile of the model, falling back to its default, and keeps the stored value in sync. */
    public String resolveProfile(CameraModel model) {
        // The stored profile lives under "<model id>.profile". When neither the stored value nor
        // the model's default is a real option, the key is removed and null is returned.
        String key = model.id.concat(".profile");
        LinkedHashMap linkedHashMap = (LinkedHashMap) this.profiles;
        String profile = (String) linkedHashMap.get(key);
        if (!hasOption(model, profile)) {
            profile = model.defaultOption;
        }
        if (hasOption(model, profile)) {
            linkedHashMap.put(key, profile);
        } else {
            linkedHashMap.remove(key);
        }
        if (hasOption(model, profile)) {
            return profile;
        }
        return null;
    }

    public void refreshSelection() {
        // Picks the first model, in the map's insertion order, that is not hidden, and restores
        // its stored or default option. When every model is hidden, both selection fields become
        // null.
        for (CameraModel model : (Collection<CameraModel>) ((LinkedHashMap) this.presets).values()) {
            String str = model.id;
            if (!((CameraCatalog) this.smoothed).hiddenIds.contains(str)) {
                this.selectedKey = model.id;
                this.selectedValue = resolveProfile(model);
                return;
            }
        }
        this.selectedKey = null;
        this.selectedValue = null;
    }

    /**
     * Only an id that exists on the selected model is accepted and stored under "<model
     * id>.profile". A null id, an unknown id or no selection leaves everything unchanged.
     */
    public void selectOption(String optionKey) {
        CameraModel selectedPreset = getSelectedPreset();
        if (selectedPreset == null || optionKey == null) {
            return;
        }
        for (CameraOption cameraOption : selectedPreset.options) {
            if (cameraOption.id.equals(optionKey)) {
                this.selectedValue = optionKey;
                ((LinkedHashMap) this.profiles).put(selectedPreset.id.concat(".profile"), optionKey);
                return;
            }
        }
    }

    public WorkflowHolder buildDisplay(TripleList tripleList) {
        String key = (String) this.selectedKey;
        // With no selected model, the display falls back to the "none" look with no variant and an
        // empty list.
        if (key == null) {
            return LensAccessory.resolve("none", null, 100, Collections.emptyList());
        }
        LinkedHashMap linkedHashMap = (LinkedHashMap) this.profiles;
        String look = (String) linkedHashMap.get(MediaExporter.lensKey(key));
        // The variant is looked up only when a look is stored for the selected id.
        String str = look != null ? (String) linkedHashMap.get(MediaExporter.lensVariantKey(key, look)) : null;
        return LensAccessory.resolve(look, str, 100, tripleList.primary);
    }

    public CameraModel getSelectedPreset() {
        return (CameraModel) ((LinkedHashMap) this.presets).get((String) this.selectedKey);
    }

    public CameraOption getSelectedOption() {
        CameraModel selectedPreset = getSelectedPreset();
        if (selectedPreset != null) {
            CameraOption[] cameraOptionArr = selectedPreset.options;
            for (CameraOption cameraOption : cameraOptionArr) {
                // An unknown or null selected option falls back to the model's first option. A
                // model with no options, or no selected model, gives null.
                if (cameraOption.id.equals((String) this.selectedValue)) {
                    return cameraOption;
                }
            }
            if (cameraOptionArr.length != 0) {
                return cameraOptionArr[0];
            }
        }
        return null;
    }

    public void toggleItem(String str) {
        if (((LinkedHashMap) this.presets).containsKey(str)) {
            CameraCatalog catalog = (CameraCatalog) this.smoothed;
            boolean contains = catalog.hiddenIds.contains(str);
            // Hiding is refused when at most one entry is still visible across the first 38 camera
            // profiles and 13 presets, so the last visible entry cannot be hidden. This count is
            // skipped when showing an entry.
            if (!contains) {
                // At least one item has to stay visible.
                CameraModel[] cameraModelArr = CameraMediaUtils.cameraProfiles;
                int i = 0;
                for (int i2 = 0; i2 < 38; i2++) {
                    if (!((CameraCatalog) this.smoothed).hiddenIds.contains(cameraModelArr[i2].id)) {
                        i++;
                    }
                }
                ExtendedRecipe[] extendedRecipeArr = CameraMediaUtils.cameraPresets;
                int i3 = 0;
                for (int i4 = 0; i4 < 13; i4++) {
                    if (!((CameraCatalog) this.smoothed).hiddenIds.contains(extendedRecipeArr[i4].id)) {
                        i3++;
                    }
                }
                if (i3 + i <= 1) {
                    return;
                }
            }
            // Only ids the catalog allows to hide are toggled, in either direction; other ids keep
            // their state.
            if (CameraCatalog.isHideable(str)) {
                LinkedHashSet hidden = catalog.hiddenIds;
                if (contains) {
                    hidden.remove(str);
                } else {
                    hidden.add(str);
                }
            }
            // After a hide request for the current selection, the selection is recomputed from the
            // first visible model.
            if (!contains && str.equals((String) this.selectedKey)) {
                refreshSelection();
            }
        }
    }

    public List getVisibleItems() {
        ArrayList arrayList = new ArrayList();
        CameraCatalog catalog = (CameraCatalog) this.smoothed;
        // The order follows catalog.orderedIds(). Ids with no model, hidden ids and filter misses
        // are dropped, and the returned list cannot be modified.
        for (String str : (List<String>) catalog.orderedIds()) {
            CameraModel model = (CameraModel) ((LinkedHashMap) this.presets).get(str);
            if (model != null && !catalog.hiddenIds.contains(str) && matchesFilter(model)) {
                arrayList.add(model);
            }
        }
        return Collections.unmodifiableList(arrayList);
    }

    public List getTopItems() {
        ArrayList arrayList = new ArrayList();
        CameraModel[] cameraModelArr = CameraMediaUtils.cameraProfiles;
        // Only the first 38 profile entries are considered. Unless the catalog keeps the default
        // order, the preferred order moves the named entries to the end.
        for (int i = 0; i < 38; i++) {
            CameraModel cameraModel = cameraModelArr[i];
            String str = cameraModel.id;
            if (!((CameraCatalog) this.smoothed).hiddenIds.contains(str) && matchesFilter(cameraModel)) {
                arrayList.add(cameraModel);
            }
        }
        CameraCatalog cameraCatalog = (CameraCatalog) this.smoothed;
        if (!cameraCatalog.keepDefaultOrder) {
            applyPreferredOrder(arrayList, cameraCatalog.preferredOrder());
        }
        return Collections.unmodifiableList(arrayList);
    }

    public List getSecondaryItems() {
        ArrayList arrayList = new ArrayList();
        ExtendedRecipe[] extendedRecipeArr = CameraMediaUtils.cameraPresets;
        // Works like getTopItems, but over the first 13 preset entries, each of which is a
        // CameraModel.
        for (int i = 0; i < 13; i++) {
            CameraModel extendedRecipe = extendedRecipeArr[i];
            String str = extendedRecipe.id;
            if (!((CameraCatalog) this.smoothed).hiddenIds.contains(str) && matchesFilter(extendedRecipe)) {
                arrayList.add(extendedRecipe);
            }
        }
        CameraCatalog cameraCatalog = (CameraCatalog) this.smoothed;
        if (!cameraCatalog.keepDefaultOrder) {
            applyPreferredOrder(arrayList, cameraCatalog.preferredOrder());
        }
        return Collections.unmodifiableList(arrayList);
    }

    public FilterPresetSelector(String str, File file, String str2, File file2) {
        this(str, file, null, str2, file2, false, null);
    }

    /**
     * Both shorter constructors delegate here, leaving the remaining fields null and active false.
     */
    public FilterPresetSelector(String smoothed, File presets, File profiles, String selectedKey, File selectedValue, boolean active, String lastChoice) {
        this.smoothed = smoothed;
        this.presets = presets;
        this.profiles = profiles;
        this.selectedKey = selectedKey;
        this.selectedValue = selectedValue;
        this.active = active;
        this.lastChoice = lastChoice;
    }

    public FilterPresetSelector() {
    }
}
