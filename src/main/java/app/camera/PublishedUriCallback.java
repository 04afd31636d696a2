package app.camera;

import android.net.Uri;

import app.json.DiagnosticsRecord;

public final class PublishedUriCallback implements UriCallback {
    public final int kind;
    public final CameraLibraryMigrator migrator;
    public final DiagnosticsRecord journal;

    public PublishedUriCallback(CameraLibraryMigrator migrator, DiagnosticsRecord journal, int kind) {
        this.kind = kind;
        this.migrator = migrator;
        this.journal = journal;
    }

    @Override
    public final void onUriReady(Uri uri) {
        // Every kind appends the URI to publishedUris and then writes the whole journal.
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
