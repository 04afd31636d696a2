/*
 * Runs the two halves of a migration attempt identified by requestId. Mode 0 runs on the
 * activity's executor: it prepares a MigrationSession2 and publishes it as payloadReader. It then
 * renders the session's pairing code as a QR bitmap for the UI thread, serves the session, and
 * posts mode 1. Mode 1 marks the progress view finished. Both halves compare requestId with
 * attemptCounter, so work from a replaced attempt is dropped.
 */
package app.camera;

import app.text.TextRef;

import android.graphics.Bitmap;

import com.mm.camera.MigrationActivity;


public final class MigrationTask implements Runnable {
    public final MigrationActivity activity;
    public final int requestId;
    public final int mode;

    public MigrationTask(MigrationActivity migrationActivity, int requestId, int mode) {
        this.mode = mode;
        this.activity = migrationActivity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MigrationActivity migrationActivity = this.activity;
                int requestId = this.requestId;
                MigrationSession2 session = null;
                try {
                    session = MigrationSession2.prepare(migrationActivity);
                    // A newer attempt started while this session was being prepared, so the
                    // session is closed before it is published.
                    if (requestId != migrationActivity.attemptCounter.get()) {
                        session.close();
                        return;
                    }
                    migrationActivity.payloadReader = session;
                    Bitmap bitmap = MediaPublisher.renderMigrationQr(session.buildPairingCode());
                    migrationActivity.runOnUiThread(new CameraTask(migrationActivity, requestId, session, bitmap, 8));
                    session.serve(new MigrationTarget(migrationActivity, requestId));
                    // Completion is posted only after serve returns without throwing.
                    migrationActivity.runOnUiThread(new MigrationTask(migrationActivity, requestId, 1));
                } catch (Exception e) {
                    // Failures are reported only for the current attempt.
                    if (requestId == migrationActivity.attemptCounter.get()) {
                        migrationActivity.runOnUiThread(new ActionRunnable(29, migrationActivity, e));
                    }
                } finally {
                    // The reference is cleared only while it still points to this attempt's
                    // session, which leaves a newer attempt's session in place.
                    if (migrationActivity.payloadReader == session) {
                        migrationActivity.payloadReader = null;
                    }
                }
                return;
            }
            default: {
                MigrationActivity migrationActivity2 = this.activity;
                int current = migrationActivity2.attemptCounter.get();
                if (this.requestId == current) {
                    migrationActivity2.setKeepScreenOn(false);
                    MigrationScene migrationScene = migrationActivity2.progressView;
                    migrationScene.recycleBitmap();
                    StorageInfo storageInfo = migrationScene.state;
                    // Kind 6 is the finished state that makes ActivityCommand's default action
                    // close the screen; progress is set to full.
                    storageInfo.kind = 6;
                    storageInfo.rangeStart = TextRef.of(2131690321);
                    storageInfo.rangeEnd = TextRef.of(2131690290);
                    storageInfo.ratio = 1.0f;
                    storageInfo.enabled = false;
                    migrationScene.refresh();
                }
                return;
            }
        }
    }
}
