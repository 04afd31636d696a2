/*
 * Copies the option lists given to a recipe and derives the set of setting keys that apply to it.
 * A key is enabled only when its feature has something to choose or is switched on, and the
 * resulting key set cannot be modified.
 */
package app.camera;

import util.ListUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RecipeFeatures {
    /**
     * The lists are raw List types; their element type is not stated here.
     */
    public final List captureOptions;
    public final List borderOptions;
    public final List dateOptions;
    public final Set enabledKeys;

    public RecipeFeatures(String recipeId,
                   List borders,
                   List captureExports,
                   boolean hasBlackMist,
                   boolean hasCcdNoise) {
        // No date options are supplied, so the date keys are never enabled.
        dateOptions = ListUtil.copyList(Collections.EMPTY_LIST);
        borderOptions = ListUtil.copyList(borders);
        captureOptions = ListUtil.copyList(captureExports);
        // A LinkedHashSet keeps the keys in the order added: date, border, capture, black mist,
        // then CCD noise.
        LinkedHashSet keys = new LinkedHashSet();
        if (!dateOptions.isEmpty()) {
            keys.add("recipe132_date_enabled");
            keys.add("recipe132_date_format");
            keys.add("recipe132_date_year");
        }
        // A border or capture list with zero or one entry adds no key. Two or more entries enable
        // the matching selector.
        if (borderOptions.size() > 1) {
            keys.add("recipe132_border");
        }
        if (captureOptions.size() > 1) {
            keys.add("recipe132_capture_workflow");
        }
        if (hasBlackMist) {
            keys.add("recipe132_black_mist_grade");
        }
        if (hasCcdNoise) {
            keys.add("recipe132_ccd_noise_enabled");
        }
        enabledKeys = Collections.unmodifiableSet(keys);
    }
}
