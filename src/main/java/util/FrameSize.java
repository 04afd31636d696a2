package util;

import java.nio.charset.StandardCharsets;

import app.editor.ExportResult;

/**
 * The studio's preview budget: the largest preview edge it renders (limit) and what the current
 * render used. digest fingerprints a state so that equal states are recognised without a render.
 */
public final class FrameSize {
    public final int kind;
    public int limit;
    public int used;

    public FrameSize(int kind) {
        this.kind = kind;
    }

    /** SHA-256 of the text's UTF-8 bytes, as lowercase hex. */
    public static String digest(String text) {
        return ExportResult.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
