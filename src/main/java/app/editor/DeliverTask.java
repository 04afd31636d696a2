/*
 * Applies one captured string when run. It rechecks owner.canEdit() at that moment, so a change
 * queued earlier is ignored once editing is no longer allowed.
 */
package app.editor;

/**
 * Applies a format or colour-space change to the export settings while editing is allowed.
 */
public final class DeliverTask implements Runnable {
    public final int mode; // 0=setFormat, otherwise setColorSpace
    public final OutputSettingsView owner;
    public final String value;

    public DeliverTask(OutputSettingsView owner, String value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (mode == 0) {
            if (owner.canEdit()) owner.applySettings(owner.settings.withFormat(value));
        } else {
            // Copies every other field of the current settings; value goes in the sixth argument,
            // the colour-space slot.
            if (owner.canEdit()) owner.applySettings(new ExportOptions(
                    owner.settings.presetName, owner.settings.width, owner.settings.height,
                    owner.settings.format, owner.settings.quality,
                    value, owner.settings.progressive));
        }
    }
}
