package app.camera;

/** A camera model's lens accessory: id is the model id its settings are stored under. */
public final class AccessorySelection {
    public final String id;
    public final AccessoryState state;

    public AccessorySelection(String id, AccessoryState state) {
        this.id = id;
        this.state = state;
    }
}
