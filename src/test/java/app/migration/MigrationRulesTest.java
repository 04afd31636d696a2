/*
 * Checks three guards on the migration path under Robolectric. The QR scanner stays open on a code
 * that is not a migration code, and the migration screen rejects a malformed payload. An encrypted
 * frame with one flipped bit fails authentication, while the untouched frame still decodes.
 * Staging refuses a chunk whose bytes differ from the manifest's. The first test points
 * InputFrameSource at an image file through a system property and clears it in its finally block;
 * the third closes its prepared session the same way.
 */
package app.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mm.camera.MigrationActivity;
import com.mm.camera.QrScannerActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.StartScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.camera.EncryptedFrameCache;
import app.camera.MigrationSession2;
import app.camera.device.InputDisplay;
import app.camera.device.InputFrameSource;
import app.camera.device.LocalNetwork;
import app.camera.device.OtherPhone;
import app.channel.ChannelFrame;
import migration.FileEntry;

/** The checks that a migration rests on: what is scanned, what arrives sealed, what is staged. */
@RunWith(RobolectricTestRunner.class)
public class MigrationRulesTest {
    private Application app;

    @Before
    public void setUp() {
        StartScreen.installDevice();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void scannerPassesOverOtherCodesAndTheScreenRefusesAMalformedOne() throws Exception {
        // The image file made here is handed to InputFrameSource through the system property set
        // next, so the scanner's frames come from it.
        File screen = OtherPhone.screen("https://example.com/menu", new File(app.getCacheDir(), "menu.png"));
        System.setProperty(InputFrameSource.PROPERTY, screen.getAbsolutePath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try {
            MigrationActivity migration = (MigrationActivity) StartScreen.tap(
                    StartScreen.launch(SettingsActivity.class, new Intent()), "settings.migration");
            QrScannerActivity scanner = (QrScannerActivity) StartScreen.tap(migration, "migration.receive");
            InputDisplay.compose(scanner.getWindow().getDecorView());
            // Runs at most 400 rounds of 100 ms of main-looper time plus a 10 ms real sleep,
            // stopping once the scanner has recorded a scan time and has no frame in flight.
            for (int i = 0; i < 400 && (scanner.lastScanTime == 0 || scanner.frameInFlight.get()); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            // Drains whatever the last decoded frame posted before the scanner's state is checked.
            ShadowLooper.idleMainLooper();
            // A frame was decoded, but a code that is no migration code keeps the scanner open.
            assertTrue(scanner.lastScanTime > 0);
            assertTrue(!scanner.isFinishing());

            // The payload keeps the prefix, but its body is not valid base64, which the message
            // asserted below names.
            Intent scan = new Intent().putExtra("com.mm.camera.extra.MIGRATION_QR_PAYLOAD", "mmcam-transfer-v1:%%%");
            // -1 is Activity.RESULT_OK, so the migration screen handles this as a successful scan
            // returning that payload.
            shadowOf(migration).receiveResult(new Intent(migration, QrScannerActivity.class), -1, scan);
            // Polls until the progress state's kind reaches 6 or more, at most 400 times; the
            // assertions then require exactly 7 and the base64 error text.
            for (int i = 0; i < 400 && migration.progressView.state.kind < 6; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals(7, migration.progressView.state.kind);
            assertEquals("Invalid MM Cam migration session QR base64",
                    migration.progressView.state.rangeEnd.resolve(migration.getResources()));
        } finally {
            // Cleared here so later tests do not read frames from this file.
            System.clearProperty(InputFrameSource.PROPERTY);
        }
    }

    @Test
    public void alteredFrameFailsAuthenticationAndTheNextGenuineOneStillOpens() throws Exception {
        // Sender and receiver are built from identical key bytes, so a frame sealed by one must
        // open with the other.
        byte[] key = new byte[32];
        key[5] = 9;
        EncryptedFrameCache sender = new EncryptedFrameCache(key);
        EncryptedFrameCache receiver = new EncryptedFrameCache(key);
        UUID fileId = UUID.randomUUID();
        byte[] chunk = {1, 2, 3, 4, 5};
        byte[] frame = sender.encodeFrame(4, chunk, fileId, 0, new byte[12]);
        byte[] altered = frame.clone();
        // One flipped bit inside the frame is enough for decodeFrame to refuse the whole frame.
        altered[altered.length - 20] ^= 1;

        IOException refused = assertThrows(IOException.class, () -> receiver.decodeFrame(altered));
        assertEquals("MM Cam migration frame authentication failed", refused.getMessage());
        // The same receiver is reused after the refusal, so a failed decode must leave it able to
        // open the genuine frame.
        ChannelFrame opened = receiver.decodeFrame(frame);
        assertEquals(4, opened.kind);
        assertEquals(fileId, opened.chunkId);
        assertArrayEquals(chunk, (byte[]) opened.data);
    }

    @Test
    public void stagingRefusesAChunkThatIsNotTheManifests() throws Exception {
        LocalNetwork.install(app);
        OtherPhone oldPhone = new OtherPhone(app);
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        oldPhone.takePhoto(jpeg.toByteArray());
        MigrationSession2 session = MigrationSession2.prepare(oldPhone.storage);
        try {
            migration.Manifest manifest = (migration.Manifest) session.archive.value;
            FileEntry photo = null;
            // Keeps the last manifest entry whose path is "photo".
            for (FileEntry entry : manifest.files) {
                if ("photo".equals(entry.path)) {
                    photo = entry;
                }
            }
            // archive.data maps each file id to the File holding its bytes; flipping one middle
            // byte keeps the length and changes only the content.
            byte[] bytes = Files.readAllBytes(((File) ((java.util.Map<?, ?>) session.archive.data).get(photo.id)).toPath());
            bytes[bytes.length / 2] ^= 1;
            MigrationStaging staging = MigrationStaging.openStaging(app, manifest);
            // Effectively final copies, since photo is reassigned in the loop and the lambda below
            // can only capture effectively final locals.
            UUID id = photo.id;
            byte[] tampered = bytes;
            IOException refused = assertThrows(IOException.class, () -> staging.writeChunk(id, 0, tampered));
            assertEquals("MM Cam migration chunk checksum mismatch: " + photo.name, refused.getMessage());
            // A refused chunk must leave no bytes counted as completed.
            assertEquals(0L, staging.countCompletedBytes());
        } finally {
            // Closes the session even when an assertion above fails.
            session.close();
        }
    }
}
