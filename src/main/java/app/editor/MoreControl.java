/*
 * Describes one control of the More panel and rejects inconsistent definitions at construction.
 * The constructor stores every field first and then checks by controlType. Type 3 needs a finite
 * range and in-range values, 4 a toggle value, 5 a color value, and 1 or 2 options from the list
 * or an options source. System pickers are limited to kinds 3 and 5, and option values must be
 * unique.
 */
package app.editor;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui.PanelConfig;

public final class MoreControl {
    public final int kind;
    public final String name;
    public final int title;
    public final int controlType;
    public final double minValue;
    public final double maxValue;
    public final Double defaultValue;
    public final Boolean toggleValue;
    public final Integer colorValue;
    public final String label;
    public final String optionsSource;
    public final List options;
    public final boolean required;
    public final boolean readOnly;
    public final boolean systemPicker;

    public MoreControl(String name, int title, int controlType, int kind, double minValue, double maxValue, double value, Double defaultValue, Boolean toggleValue, Integer colorValue, String label, String optionsSource, boolean required, boolean readOnly, boolean systemPicker, MoreOption[] options) {
        PanelConfig.requireValidId(name, "parameter");
        this.name = name;

        PanelConfig.requireTitle(title, "control title");
        this.title = title;

        this.controlType = controlType;
        this.kind = kind;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        this.toggleValue = toggleValue;
        this.colorValue = colorValue;
        this.label = label;
        this.optionsSource = optionsSource;
        // options is an unmodifiable view over the given array, in its order; a null array throws
        // here.
        this.options = Collections.unmodifiableList(Arrays.asList(options));

        this.required = required;
        this.readOnly = readOnly;
        this.systemPicker = systemPicker;

        if (this.controlType == 3) {
            // The range must be non-empty with min below max, and both value and defaultValue must
            // fall inside it; e.g. min 0, max 1, value 0.5 passes, while value 0.5 with
            // defaultValue 2 fails.
            if (!Double.isFinite(minValue) || !Double.isFinite(maxValue) || minValue >= maxValue
                    || !Double.isFinite(value) || value < minValue || value > maxValue
                    || defaultValue == null || defaultValue < minValue || defaultValue > maxValue) {
                throw new IllegalArgumentException("Invalid More numeric control ".concat(this.name));
            }
        }

        if (this.controlType == 4 && this.toggleValue == null) {
            throw new IllegalArgumentException("More toggle has no value ".concat(this.name));
        }

        if (this.controlType == 5 && this.colorValue == null) {
            throw new IllegalArgumentException("More color has no value ".concat(this.name));
        }

        if (this.controlType == 1 || this.controlType == 2) {
            if (this.options.isEmpty() && this.optionsSource == null) {
                throw new IllegalArgumentException("More option control has no options ".concat(this.name));
            }
        }

        // Passes only when systemPicker is false or kind is 3 or 5.
        if (this.systemPicker && this.kind != 3) {
            if (this.kind != 5) {
                throw new IllegalArgumentException("System picker control must be host-owned");
            }
        }

        AbstractMap seen = new LinkedHashMap();
        for (MoreOption option : (List<MoreOption>) this.options) {
            // put returns the earlier entry for a repeated value, so the second option with the
            // same value throws.
            if (seen.put(option.value, Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Duplicate More option " + option.value);
            }
        }
    }
}
