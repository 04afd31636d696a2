/*
 * Runs one migration-screen action, chosen by an integer code, against the MigrationActivity
 * reached through the scene's overlay delegate. Codes 0 and 3 close or cancel the screen, 1 starts
 * a new transfer attempt and 2 opens the QR scanner. Any other code either closes a finished
 * screen or resets it to its idle state. Every path that reaches the activity does nothing when
 * the overlay is null.
 */
package app.camera;

import app.text.TextRef;

import android.app.Activity;
import android.content.Intent;

import com.mm.camera.MigrationActivity;
import com.mm.camera.QrScannerActivity;


public final class ActivityCommand implements Runnable {
    public final MigrationScene controller;
    public final int action;

    public ActivityCommand(MigrationScene migrationScene, int action) {
        this.action = action;
        this.controller = migrationScene;
    }

    @Override
    public final void run() {
        MigrationScene migrationScene = this.controller;
        switch (this.action) {
            case 0: {
                UiContract contract = migrationScene.overlay;
                if (contract != null) {
                    ((MigrationActivity) contract.delegate).finish();
                }
                return;
            }
            case 1: {
                UiContract contract = migrationScene.overlay;
                if (contract != null) {
                    MigrationActivity activity = (MigrationActivity) contract.delegate;
                    // The incremented counter becomes this attempt's id. MigrationTask compares it
                    // with the counter again, so work from an earlier attempt is ignored once this
                    // one starts.
                    int requestId = activity.attemptCounter.incrementAndGet();
                    activity.setKeepScreenOn(true);
                    MigrationScene migrationScene2 = activity.progressView;
                    migrationScene2.recycleBitmap();
                    StorageInfo storageInfo = migrationScene2.state;
                    // Every state field is set before refresh is called: kind 2, zero progress,
                    // disabled.
                    storageInfo.kind = 2;
                    storageInfo.rangeStart = TextRef.of(2131690317);
                    storageInfo.rangeEnd = TextRef.of(2131690285);
                    storageInfo.ratio = 0.0f;
                    storageInfo.enabled = false;
                    migrationScene2.refresh();
                    // The transfer itself runs as MigrationTask mode 0 on the activity's executor,
                    // tagged with this attempt's id.
                    activity.executor.execute(new MigrationTask(activity, requestId, 0));
                }
                return;
            }
            case 2: {
                UiContract contract = migrationScene.overlay;
                if (contract != null) {
                    Activity activity = (MigrationActivity) contract.delegate;
                    // 7101 is the request code that the scanner's result carries back to this
                    // activity.
                    activity.startActivityForResult(new Intent(activity, QrScannerActivity.class), 7101);
                }
                return;
            }
            case 3: {
                UiContract contract = migrationScene.overlay;
                if (contract != null) {
                    ((MigrationActivity) contract.delegate).cancelMigration(true);
                }
                return;
            }
            default: {
                StorageInfo storageInfo2 = migrationScene.state;
                // Kind 6 is the state MigrationTask writes when a transfer finishes, so that state
                // closes the screen. Any other state is reset to kind 1 with an empty second text
                // and shown again.
                if (storageInfo2.kind == 6) {
                    UiContract contract = migrationScene.overlay;
                    if (contract != null) {
                        ((MigrationActivity) contract.delegate).finish();
                    }
                } else {
                    storageInfo2.kind = 1;
                    storageInfo2.rangeStart = TextRef.of(2131690316);
                    storageInfo2.rangeEnd = new TextRef(0, new Object[0]);
                    storageInfo2.ratio = 0.0f;
                    storageInfo2.enabled = false;
                    migrationScene.refresh();
                }
                return;
            }
        }
    }
}
