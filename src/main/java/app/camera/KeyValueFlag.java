/*
 * Immutable holder pairing a key and a value with an enabled flag.
 */
package app.camera;

public final class KeyValueFlag {
  public final boolean enabled; public final String key; public final String value;
  public KeyValueFlag(String key, String value, boolean enabled) {
    this.enabled = enabled; this.key = key; this.value = value;
  }
}
