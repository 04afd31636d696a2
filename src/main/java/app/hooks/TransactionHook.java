package app.hooks;

/**
 * The marker CameraLibraryMigrator holds as its default lock: one shared instance per kind, so
 * every migrator made from a Context takes the same one.
 */
public final class TransactionHook {
    public final int kind;

    public TransactionHook(int kind) {
        this.kind = kind;
    }
}
