/*
 * Appends the published uri to the journal's publishedUris array and writes the journal through
 * the migrator; every kind value takes the same path. If the write throws, the uri is already in
 * the in-memory journal.
 */
package app.camera;

import android.net.Uri;


public final class PublishedUriCallback implements UriCallback {
    public final int kind;
    public final CameraLibraryMigrator migrator;
    public final I1.t_2 journal;

    public PublishedUriCallback(CameraLibraryMigrator migrator, I1.t_2 journal, int kind) {
        this.kind = kind;
        this.migrator = migrator;
        this.journal = journal;
    }

    @Override
    public final void onUriReady(Uri uri) throws java.io.IOException {
        switch (kind) {
            case 0 -> {
                journal.getArray("publishedUris").add(uri.toString());
                migrator.writeJournal(journal);
            }
            case 1 -> {
                journal.getArray("publishedUris").add(uri.toString());
                migrator.writeJournal(journal);
            }
            default -> {
                journal.getArray("publishedUris").add(uri.toString());
                migrator.writeJournal(journal);
            }
        }
    }
}
