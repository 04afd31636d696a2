/*
 * Immutable pairing of a string key with an enabled flag.
 */
package app.camera;

public final class KeyFlag {
    public final boolean enabled;
    public final String key;

    public KeyFlag(String key, boolean enabled) {
        this.enabled = enabled;
        this.key = key;
    }
}
