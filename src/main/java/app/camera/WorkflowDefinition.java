/*
 * Definition of a workflow: identifying text, a set of states, named dialogs, a list of
 * transitions, ordered steps and export options. findTransition looks up the single transition for
 * a state and shortcut, matched against each transition's title and subtitle.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorkflowDefinition {
    public final String id;
    public final String name;
    public final String category;
    public final String description;
    public final Set<String> states;
    public final Map<String, NamedSet> dialogs;
    public final List<ResultBundle> transitions;
    public final List<String> steps;
    public final MediaExporter options;

    public WorkflowDefinition(
            String id,
            String name,
            String category,
            String description,
            LinkedHashSet<String> states,
            LinkedHashMap<String, NamedSet> dialogs,
            ArrayList<ResultBundle> transitions,
            ArrayList<String> steps,
            MediaExporter options
    ) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.description = description;
        // The collections are read-only views over the caller's insertion-ordered containers, so
        // later changes the caller makes to them still show through.
        this.states = Collections.unmodifiableSet(states);
        this.dialogs = Collections.unmodifiableMap(dialogs);
        this.transitions = Collections.unmodifiableList(transitions);
        this.steps = Collections.unmodifiableList(steps);
        this.options = options;
    }

    public ResultBundle findTransition(String state, String shortcut) {
        // Scans every transition instead of stopping at the first match, so duplicates are caught.
        // Two matches throw IllegalStateException, and no match returns null.
        ResultBundle found = null;
        for (ResultBundle transition : transitions) {
            if (transition.title.equals(state) && transition.subtitle.equals(shortcut)) {
                if (found != null) {
                    throw new IllegalStateException("Ambiguous workflow transition for "
                            + state + "/" + shortcut);
                }
                found = transition;
            }
        }
        return found;
    }
}
