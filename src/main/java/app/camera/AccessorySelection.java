package app.camera;

/**
 * A camera model's lens accessory: id is the model id its settings are stored under, accessory
 * the resolved LensAccessory and state the same values as the quick controls read them.
 */
public final class AccessorySelection {
    public final String id;
    public final LensAccessory accessory;
    public final AccessoryState state;

    public AccessorySelection(String id, LensAccessory accessory) {
        this.id = id;
        this.accessory = accessory;
        this.state = new AccessoryState(accessory);
    }
}
