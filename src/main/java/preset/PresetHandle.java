package preset;

/** A loaded capture preset, named by its id. */
public final class PresetHandle {
    public final String id;

    public PresetHandle(String id) {
        this.id = id;
    }
}
