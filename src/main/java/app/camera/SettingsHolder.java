/*
 * Holds one SettingsScene reference in a final field.
 */
package app.camera;

public final class SettingsHolder {
    public final SettingsScene settings;

    public SettingsHolder(SettingsScene settings) {
        this.settings = settings;
    }
}
