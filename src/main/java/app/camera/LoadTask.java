/*
 * Runs one storage-settings step, chosen by type. Type 0 computes storage usage and posts a kind 3
 * ActionRunnable with the snapshot; if that fails it posts the storage-settings ActionRunnable
 * with action 1. Any other type backs up the library, recomputes usage and posts a UiTaskRunnable;
 * if that fails it posts action 0. Every post goes through postToUiThread with the same
 * loadGeneration token.
 */
package app.camera;

import app.launch.LaunchRequest;

public final class LoadTask implements Runnable {
    // Selects which load the task performs.
    public final int type;
    public final NavigationStackView navigationView;
    public final StorageSettingsView callback;
    public final EncryptedFrameCache loadGeneration;

    public LoadTask(NavigationStackView navigationView, EncryptedFrameCache loadGeneration, StorageSettingsView callback, int type) {
        this.type = type;
        this.navigationView = navigationView;
        this.loadGeneration = loadGeneration;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                EncryptedFrameCache loadGeneration = this.loadGeneration;
                StorageSettingsView callback = this.callback;
                NavigationStackView view = this.navigationView;
                view.getClass();
                try {
                    LayoutSnapshot layoutSnapshot = view.secondaryPrefs.computeStorageUsage();
                    view.postToUiThread(loadGeneration, new ActionRunnable(3, callback, layoutSnapshot));
                    return;
                } catch (Exception unused) {
                    view.postToUiThread(loadGeneration, new ActionRunnable(view, callback, 1));
                    return;
                }
            default:
                EncryptedFrameCache loadGeneration2 = this.loadGeneration;
                StorageSettingsView callback2 = this.callback;
                NavigationStackView view2 = this.navigationView;
                LibraryMigration libraryMigration = view2.secondaryPrefs;
                try {
                    // The backup runs before usage is recomputed, so the posted snapshot reflects
                    // the library after the backup. If either step throws, the success post is
                    // skipped.
                    LaunchRequest launchRequest = libraryMigration.backupLibrary();
                    LayoutSnapshot layoutSnapshot2 = libraryMigration.computeStorageUsage();
                    view2.postToUiThread(loadGeneration2, new UiTaskRunnable(view2, callback2, layoutSnapshot2, launchRequest, 8));
                    return;
                } catch (Exception unused2) {
                    view2.postToUiThread(loadGeneration2, new ActionRunnable(view2, callback2, 0));
                    return;
                }
        }
    }
}
