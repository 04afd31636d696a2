package app.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.device.InputDisplay;
import app.camera.device.InputFrameSource;
import app.camera.device.LocalNetwork;
import app.camera.device.OtherPhone;

/**
 * J16, migration by QR code: this phone scans the code that the old phone (the OtherPhone
 * stand-in, running the app's own sender) shows, the TLS 1.3 PSK exchange runs, the archive
 * arrives, is verified and its photos are imported into this phone's library.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobTest {
    private Application app;
    private OtherPhone oldPhone;

    @Before
    public void setUp() throws Exception {
        StartScreen.installDevice();
        app = RuntimeEnvironment.getApplication();
        LocalNetwork.install(app);
        oldPhone = new OtherPhone(app);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(InputFrameSource.PROPERTY);
        oldPhone.close();
    }

    /**
     * Settings -> Migration -> Receive with the camera showing screen; returns the migration screen
     * once the transfer has ended (state kind 6 or later).
     */
    MigrationActivity scan(File screen) throws Exception {
        System.setProperty(InputFrameSource.PROPERTY, screen.getAbsolutePath());
        // The user allows the camera when the scanner asks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MigrationActivity migration = (MigrationActivity) StartScreen.tap(
                StartScreen.launch(SettingsActivity.class, new Intent()), "settings.migration");
        QrScannerActivity scanner = (QrScannerActivity) StartScreen.tap(migration, "migration.receive");
        InputDisplay.compose(scanner.getWindow().getDecorView());
        await(scanner::isFinishing);
        shadowOf(migration).receiveResult(new Intent(migration, QrScannerActivity.class),
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        await(() -> migration.progressView.state.kind >= 6);
        return migration;
    }

    @Test
    public void scannedCodeImportsTheOldPhonesPhotos() throws Exception {
        byte[] red = jpeg(Color.RED);
        byte[] blue = jpeg(Color.BLUE);
        oldPhone.takePhoto(red);
        oldPhone.takePhoto(blue);
        oldPhone.send();
        File screen = OtherPhone.screen(oldPhone.pairingCode, new File(app.getCacheDir(), "old-phone-screen.png"));
        MigrationActivity migration = scan(screen);

        assertEquals("Imported 2 items, skipped 0",
                migration.progressView.state.rangeEnd.resolve(migration.getResources()));
        assertEquals(6, migration.progressView.state.kind);
        assertTrue(oldPhone.delivered);
        List<String> imported = new ArrayList<>();
        File archives = new File(app.getFilesDir(), "MMCameraLibrary/ImportedArchives");
        for (File source : archives.listFiles()) {
            for (File archive : source.listFiles()) {
                for (File photo : new File(archive, "library/rendered").listFiles()) {
                    imported.add(Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())));
                }
            }
        }
        imported.sort(null);
        List<String> sent = new ArrayList<>(List.of(
                Base64.getEncoder().encodeToString(red), Base64.getEncoder().encodeToString(blue)));
        sent.sort(null);
        assertEquals(sent, imported);
    }

    @Test
    public void codeWithAnotherKeyFailsTheKeyExchange() throws Exception {
        oldPhone.takePhoto(jpeg(Color.GREEN));
        oldPhone.send();
        String prefix = "mmcam-transfer-v1:";
        String invite = new String(Base64.getDecoder().decode(oldPhone.pairingCode.substring(prefix.length())),
                StandardCharsets.UTF_8);
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        String forged = invite.replaceFirst("\"oneTimeKey\":\"[^\"]*\"",
                "\"oneTimeKey\":\"" + Base64.getEncoder().encodeToString(otherKey) + "\"");
        File screen = OtherPhone.screen(prefix + Base64.getEncoder().encodeToString(forged.getBytes(StandardCharsets.UTF_8)),
                new File(app.getCacheDir(), "forged-screen.png"));
        MigrationActivity migration = scan(screen);

        assertEquals(7, migration.progressView.state.kind);
        assertEquals("TLS 1.3 PSK client handshake failed",
                migration.progressView.state.rangeEnd.resolve(migration.getResources()));
        assertFalse(oldPhone.delivered);
        assertFalse(new File(app.getFilesDir(), "MMCameraLibrary/ImportedArchives").exists());
    }

    /** Runs the main looper (and its clock, which paces the camera frames) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
