/*
 * Turns any incoming batch item into a failed item that keeps its source and carries a trimmed,
 * length-capped message, while its label returns the raw message.
 */
package app.editor;

public final class FailureResult implements Transformer, Labeled {

    public final String message;

    public FailureResult(final String message) {
        this.message = message;
    }

    @Override
    public BatchItem transform(final BatchItem item) {
        // A null or blank message falls back to OUTPUT_FAILED.
        String safeMessage = message == null || message.trim().isEmpty() ? "OUTPUT_FAILED" : message.trim();
        // Longer messages are cut to their first 512 characters.
        if (safeMessage.length() > 512) {
            safeMessage = safeMessage.substring(0, 512);
        }
        return new BatchItem(item.source, "failed", safeMessage, null, null, 0, 0);
    }

    @Override
    public String getLabel() {
        return this.message;
    }
}
