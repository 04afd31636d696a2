package app.camera;

import java.util.Map;

/** A recipe's capture profile: its parameters by name (workflow, border, ...). */
public final class RecipeProfile {
    public final String id;
    public final Map parameters;

    public RecipeProfile(String id, Map parameters) {
        this.id = id;
        this.parameters = parameters;
    }
}
