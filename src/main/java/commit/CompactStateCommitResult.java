package commit;

import java.util.Objects;

import app.editor.StickerConfig;

/**
 * A compact panel edit: the state it started from and the state it produced (CompactStateBridge).
 * changed tells whether the edit changed the document.
 */
public final class CompactStateCommitResult {
    public final StickerConfig previous;
    public final StickerConfig value;
    public final boolean changed;

    public CompactStateCommitResult(StickerConfig previous, StickerConfig value) {
        this.previous = previous;
        this.value = value;
        this.changed = value != null
                && (previous == null || !Objects.equals(previous.document, value.document));
    }
}
