package widget;

import java.io.File;

import app.editor.Labeled;

/**
 * Resolves the studio's current render source (kind 19): the label names the state the workspace
 * renders (a path, or a name inside the project directory) for the entry it belongs to.
 */
public final class SliderRow {
    public final File directory;
    public final Object entry;
    public final Labeled source;
    public final int kind;
    /** A key the holder may attach (for one, the preview key of a cutout render). */
    public Object tag;

    public SliderRow(File directory, Object entry, Labeled source, int kind) {
        this.directory = directory;
        this.entry = entry;
        this.source = source;
        this.kind = kind;
    }

    public String label() {
        return source == null ? null : source.getLabel();
    }

    /** The file the label names; a relative label lies in the project directory. */
    public File resolve() {
        String label = label();
        if (label == null || label.isEmpty()) return null;
        File file = new File(label);
        return file.isAbsolute() || directory == null ? file : new File(directory, label);
    }
}
