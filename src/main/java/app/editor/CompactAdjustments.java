/*
 * Turns one compact-panel edit of a photo into a before/after state pair, and rebuilds the panel
 * state from a project JSON. applyValue validates the incoming state and parameter, parses the
 * project JSON into a fresh EditSession and applies the change through that session. It then calls
 * buildState on the resulting JSON so that every returned snapshot is derived from the same
 * project. buildState reads the colour and filter values back from the parsed session and lays out
 * the panel's values, numbers and choice lists. readValue is the shared range check for numeric
 * parameters.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.camera.ConstantLookups;

/**
 * Two-level photo color and filter controller for the compact secondary panels.
 */
public abstract class CompactAdjustments {

    /**
     * Holds the four basic adjustment names that may be the active parameter, in display order. It
     * is used both to validate adjust.activeParameter and to build that parameter's option list,
     * and it cannot be modified.
     */
    public static final List basicParameters;
    static {
        ArrayList list = new ArrayList();
        String[] values = {"brightness", "contrast", "saturation", "temperature"};
        Collections.addAll(list, values);
        basicParameters = Collections.unmodifiableList(list);
    }

    /**
     * Works on a copy: the project is re-parsed from the state, changed, serialised and wrapped
     * with the old state in an EditorEventAdapter, so the incoming state is not altered. It throws
     * a NullPointerException for a null state, value or parameter, and an IllegalArgumentException
     * for a timestamp of zero or less, an unsupported secondary, or an unknown parameter.
     */
    public static EditorEventAdapter applyValue(ConfigSnapshot state, String parameter, CompactValue value, long nowMs) {
        if (state == null) throw new NullPointerException("state");
        if (value == null) throw new NullPointerException("value");
        if (nowMs <= 0) throw new IllegalArgumentException("timestamp is invalid");
        String secondary = state.key;
        // Only the two photo secondaries are accepted, and the secondary key doubles as the panel
        // to look the parameter up in.
        if (!"adjustFilter".equals(secondary) && !"adjustBasic".equals(secondary)) {
            throw new IllegalArgumentException("Unsupported photo compact secondary");
        }
        if (parameter == null) throw new NullPointerException("parameterId");
        boolean known = false;
        // Under adjustFilter a "color."-prefixed parameter may also be accepted when the
        // adjustBasic panel defines it, so colour sliders can be driven from the filter secondary.
        boolean filterColorAlias = "adjustFilter".equals(secondary) && parameter.startsWith("color.");
        for (Object entry : PanelDefinitions.getCompactPanel(secondary).parameters) {
            if (((CompactParameter) entry).identifier.equals(parameter)) { known = true; break; }
        }
        if (!known && filterColorAlias) {
            for (Object entry : PanelDefinitions.getCompactPanel("adjustBasic").parameters) {
                if (((CompactParameter) entry).identifier.equals(parameter)) { known = true; break; }
            }
        }
        if (!known) throw new IllegalArgumentException("Parameter is not part of the compact secondary");

        // The project JSON travels in the state's title field, and a null value is rejected before
        // parsing.
        String projectJson = state.title;
        if (projectJson == null) throw new NullPointerException("projectJson");
        EditSession session = new EditSession(EditProject.parse(projectJson), false);
        // Starts from the active parameter stored in the incoming state's choices, so it carries
        // over unless this call changes it.
        String active = (String) state.choices.get("adjust.activeParameter");
        EditProject project = session.document;
        // Scope accepts only the text "global" and changes nothing in the project; any other text
        // throws.
        if ("adjust.scope".equals(parameter)) {
            value.requireType(1);
            if (!"global".equals(value.text)) {
                throw new IllegalArgumentException("Photo editor compact adjustment only supports global scope");
            }
        } else if ("adjust.activeParameter".equals(parameter)) {
            value.requireType(1);
            if (!basicParameters.contains(value.text)) throw new IllegalArgumentException("Unknown basic adjustment parameter");
            active = value.text;
        } else if ("adjust.filterIdentifier".equals(parameter)) {
            value.requireType(1);
            // For a known preset the filter changes only when it differs from the current one.
            // Reselecting the current filter therefore adds no history entry and keeps its
            // intensity.
            if (EditSession.filterPresetNames().contains(value.text)) {
                if (!EditSession.filterPresetNames().contains(value.text)) {
                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown studio filter ", value.text));
                }
                if (!value.text.equals(session.getFilter())) {
                    project.setSelection("filter", value.text, null);
                    // A newly chosen preset resets the intensity: 0.0 for "origin" and 0.65 for
                    // any other preset.
                    project.setParameter("filter.intensity", "origin".equals(value.text) ? 0.0 : 0.65, null);
                    session.recordHistory("filter");
                }
            } else {
                // Names that are not presets are passed to EditSession.setFilter, and the JSON
                // before and after is compared to see whether the call changed the project.
                String before = project.toJson();
                session.setFilter(value.text);
                boolean unchanged = before.equals(project.toJson());
                // Reads the session state back; the values are not needed here.
                session.getCropLeft();
                session.getCropTop();
                session.getCropRight();
                session.getCropBottom();
                session.getRotationDegrees();
                session.getStraightenAngle();
                session.getFlipHorizontal();
                session.getFlipVertical();
                session.getBrightness();
                session.getExposure();
                session.getContrast();
                session.getHighlights();
                session.getShadows();
                session.getSaturation();
                session.getTemperature();
                session.getHue();
                session.getFilter();
                session.getFilterIntensity();
                Collections.unmodifiableList(new ArrayList(EditSession.filterNames));
                project.canUndo();
                project.canRedo();
                if (!unchanged) {
                    project.toJson();
                }
            }
        } else if ("adjust.filterIntensity".equals(parameter)) {
            // Intensity cannot be set while the "origin" filter is active, and it is range-checked
            // against the adjustFilter panel before being stored under "filter".
            if ("origin".equals(session.getFilter())) {
                throw new IllegalStateException("Original filter has no adjustable intensity");
            }
            session.setContinuousValue("filter", readValue(parameter, value), true);
            // Reads the session state back; the values are not needed here.
            session.getCropLeft();
            session.getCropTop();
            session.getCropRight();
            session.getCropBottom();
            session.getRotationDegrees();
            session.getStraightenAngle();
            session.getFlipHorizontal();
            session.getFlipVertical();
            session.getBrightness();
            session.getExposure();
            session.getContrast();
            session.getHighlights();
            session.getShadows();
            session.getSaturation();
            session.getTemperature();
            session.getHue();
            session.getFilter();
            session.getFilterIntensity();
            Collections.unmodifiableList(new ArrayList(EditSession.filterNames));
            project.canUndo();
            project.canRedo();
            project.toJson();
        } else {
            int index;
            // Maps the four colour parameters to getAdjustmentName indexes. Any other name is rejected
            // here even if the panel lookup above accepted it.
            if ("color.brightness".equals(parameter)) index = 1;
            else if ("color.contrast".equals(parameter)) index = 3;
            else if ("color.saturation".equals(parameter)) index = 6;
            else if ("color.temperature".equals(parameter)) index = 7;
            else throw new IllegalArgumentException("Unknown compact adjustment parameter");
            // The value is range-checked against the adjustBasic panel definition, because the
            // "color." prefix does not start with "adjust.filter".
            double number = readValue(parameter, value);
            session.setContinuousValue(ConstantLookups.getAdjustmentName(index), number, true);
            // Reads the session state back; the values are not needed here.
            session.getCropLeft();
            session.getCropTop();
            session.getCropRight();
            session.getCropBottom();
            session.getRotationDegrees();
            session.getStraightenAngle();
            session.getFlipHorizontal();
            session.getFlipVertical();
            session.getBrightness();
            session.getExposure();
            session.getContrast();
            session.getHighlights();
            session.getShadows();
            session.getSaturation();
            session.getTemperature();
            session.getHue();
            session.getFilter();
            session.getFilterIntensity();
            Collections.unmodifiableList(new ArrayList(EditSession.filterNames));
            project.canUndo();
            project.canRedo();
            project.toJson();
        }
        // The serialised project is fed to buildState, which parses it again, so the returned
        // snapshot reflects exactly what was written.
        String payload = project.toJson();
        ConfigSnapshot updated = buildState(secondary, payload, active);
        return new EditorEventAdapter(state, updated);
    }

    /**
     * Returns the value's number only when the parameter is defined in the chosen panel and the
     * number lies within its minimum and maximum, both inclusive. For a range of 0 to 1, 1.0
     * passes and 1.01 throws.
     */
    public static double readValue(String parameter, CompactValue value) {
        double number = value.asNumber();
        // Picks the panel by prefix: adjust.filterIntensity and adjust.filterIdentifier map to
        // adjustFilter, and every other name, including the colour parameters, maps to
        // adjustBasic.
        String secondary = parameter.startsWith("adjust.filter") ? "adjustFilter" : "adjustBasic";
        for (Object entry : PanelDefinitions.getCompactPanel(secondary).parameters) {
            CompactParameter definition = (CompactParameter) entry;
            if (definition.identifier.equals(parameter)) {
                if (number < definition.minimum || number > definition.maximum) {
                    throw new IllegalArgumentException("Compact value is outside its range");
                }
                return number;
            }
        }
        throw new IllegalArgumentException("Unknown numeric compact parameter");
    }

    /**
     * Builds a full panel snapshot from the JSON alone. It covers the scope, filter and
     * active-parameter text values, the intensity and four colour numbers, the option lists, and
     * undo/redo availability.
     */
    public static ConfigSnapshot buildState(String secondary, String projectJson, String activeParameter) {
        if (!"adjustFilter".equals(secondary) && !"adjustBasic".equals(secondary)) {
            throw new IllegalArgumentException("Unsupported photo compact secondary");
        }
        if (projectJson == null) throw new NullPointerException("projectJson");
        EditSession session = new EditSession(EditProject.parse(projectJson), false);
        session.getCropLeft();
        session.getCropTop();
        session.getCropRight();
        session.getCropBottom();
        session.getRotationDegrees();
        session.getStraightenAngle();
        session.getFlipHorizontal();
        session.getFlipVertical();
        double brightness = session.getBrightness();
        session.getExposure();
        double contrast = session.getContrast();
        session.getHighlights();
        session.getShadows();
        double saturation = session.getSaturation();
        double temperature = session.getTemperature();
        session.getHue();
        String filter = session.getFilter();
        double intensity = session.getFilterIntensity();
        java.util.List filters = java.util.Collections.unmodifiableList(new ArrayList(EditSession.filterNames));
        EditProject project = session.document;
        boolean canUndo = project.canUndo(), canRedo = project.canRedo();
        // Any active parameter outside basicParameters, null included, falls back to "brightness".
        String active = basicParameters.contains(activeParameter)
                ? activeParameter : "brightness";
        // Insertion-ordered maps keep the key order in the snapshot the same on every build.
        LinkedHashMap values = new LinkedHashMap();
        values.put("adjust.scope", "global");
        values.put("adjust.filterIdentifier", filter);
        values.put("adjust.activeParameter", active);
        LinkedHashMap numbers = new LinkedHashMap();
        numbers.put("adjust.filterIntensity", intensity);
        numbers.put("color.brightness", brightness);
        numbers.put("color.contrast", contrast);
        numbers.put("color.saturation", saturation);
        numbers.put("color.temperature", temperature);
        LinkedHashMap choices = new LinkedHashMap();
        // Both scope options are listed, with the third argument true for global and false for
        // selectedLayer, which matches applyValue accepting only global.
        ToolOption[] scopes = { new ToolOption("global", "global", true, 0),
                new ToolOption("selectedLayer", "selectedLayer", false, 0) };
        ArrayList list = new ArrayList();
        Collections.addAll(list, scopes);
        choices.put("adjust.scope", java.util.Collections.unmodifiableList(list));
        // Preset names come first, then any other filter names not already present, so there are
        // no duplicates. For presets [a, b] and names [b, c] the options are [a, b, c].
        ArrayList filterOptions = new ArrayList();
        ArrayList availableFilters = new ArrayList(EditSession.filterPresetNames());
        for (Iterator availableIterator = filters.iterator(); availableIterator.hasNext();) {
            String file = (String) availableIterator.next();
            if (!availableFilters.contains(file)) {
                availableFilters.add(file);
            }
        }
        for (Object filterObj : availableFilters) {
            String file = (String) filterObj;
            filterOptions.add(new ToolOption(file, file, true, 0));
        }
        choices.put("adjust.filterIdentifier", java.util.Collections.unmodifiableList(filterOptions));
        ArrayList activeOptions = new ArrayList();
        // Offers one option per basic parameter in basicParameters order.
        for (Object parameterObj : basicParameters) {
            String parameter = (String) parameterObj;
            activeOptions.add(new ToolOption(parameter, parameter, true, 0));
        }
        choices.put("adjust.activeParameter", java.util.Collections.unmodifiableList(activeOptions));
        // The snapshot keeps the secondary as its key and the project's own re-serialised JSON.
        return new ConfigSnapshot(secondary, project.toJson(), values, numbers, choices, canUndo, canRedo);
    }
}
