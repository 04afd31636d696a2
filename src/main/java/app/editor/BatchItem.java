/*
 * Holds the outcome of one image in a batch export as an immutable record. The constructor checks
 * the fields before it assigns any of them, so an object that exists has a consistent state. The
 * state must be pending, exported or failed. An exported item must carry evidence of its output,
 * and a failed item must carry a reason. createPending is the starting point, with every evidence
 * field null or zero.
 */
package app.editor;

public final class BatchItem {
    public final SourceImage source;
    public final String state;
    public final String failureReason;
    public final String sha256;
    public final String outputFormat;
    public final int width;
    public final int height;

    public BatchItem(SourceImage source, String state, String failureReason,
                     String sha256, String outputFormat, int width, int height) {
        if (source == null) throw new NullPointerException("source");
        // Only these three exact lowercase strings are accepted. Any other spelling, including a
        // null state, throws.
        if (!"pending".equals(state) && !"exported".equals(state) && !"failed".equals(state)) {
            throw new IllegalArgumentException("batch item state is invalid");
        }
        // Evidence is checked only for exported items. A pending or failed item may hold any hash,
        // format or size values.
        if ("exported".equals(state)) {
            // Requires exactly 64 lowercase hex characters. Uppercase digests are rejected.
            if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("sha256 is invalid");
            }
            if (outputFormat == null || !outputFormat.matches("[a-z0-9]{2,8}")
                    || width < 1 || height < 1) {
                throw new IllegalArgumentException("batch output evidence is invalid");
            }
        }
        // A reason made only of whitespace counts as missing.
        if ("failed".equals(state) && (failureReason == null || failureReason.trim().isEmpty())) {
            throw new IllegalArgumentException("batch failure reason is required");
        }
        this.source = source;
        this.state = state;
        this.failureReason = failureReason;
        this.sha256 = sha256;
        this.outputFormat = outputFormat;
        this.width = width;
        this.height = height;
    }

    public static BatchItem createPending(SourceImage source) {
        return new BatchItem(source, "pending", null, null, null, 0, 0);
    }
}
