package app.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mm.camera.GalleryActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MigrationActivity;
import com.mm.camera.QrScannerActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.StandIns;
import com.mm.camera.StartScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.FilmRollLibrary;
import app.camera.MigrationScene;
import app.camera.MigrationSession2;
import app.camera.SessionMetadata;
import app.camera.device.InputDisplay;
import app.camera.device.InputFrameSource;
import app.camera.device.LocalNetwork;
import app.camera.device.OtherPhone;

/**
 * Migration by QR code, from the start: this phone scans the code that the old phone (the
 * OtherPhone stand-in, running the app's own sender) shows, the TLS 1.3 PSK exchange runs, the
 * archive arrives, is verified and its photos are imported into this phone's library, where the
 * library screen lists them; a failed receive is tried again from the same screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobTest {
    private Application app;
    private OtherPhone oldPhone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalNetwork.install(app);
        oldPhone = new OtherPhone(app);
        // The user allows the camera when the scanner asks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(InputFrameSource.PROPERTY);
        oldPhone.close();
    }

    /** From the start: the camera screen with the consent accepted, then Settings -> Migration. */
    MigrationActivity openMigration() throws Exception {
        Activity main = StandIns.startConsented();
        return (MigrationActivity) StartScreen.tap(
                StartScreen.launch(SettingsActivity.class, new Intent(main, SettingsActivity.class)), "settings.migration");
    }

    /** Receive, with the camera showing screen; returns once the transfer has ended (state kind 6 or later). */
    static void receive(MigrationActivity migration, File screen) throws Exception {
        System.setProperty(InputFrameSource.PROPERTY, screen.getAbsolutePath());
        QrScannerActivity scanner = (QrScannerActivity) StartScreen.tap(migration, "migration.receive");
        InputDisplay.compose(scanner.getWindow().getDecorView());
        await(scanner::isFinishing);
        shadowOf(migration).receiveResult(new Intent(migration, QrScannerActivity.class),
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        await(() -> migration.progressView.state.kind >= 6);
    }

    @Test
    public void scannedCodeImportsTheOldPhonesPhotosIntoTheLibrary() throws Exception {
        byte[] red = jpeg(Color.RED);
        byte[] blue = jpeg(Color.BLUE);
        MigrationActivity migration = openMigration();
        oldPhone.takePhoto(red);
        oldPhone.takePhoto(blue);
        oldPhone.send();
        receive(migration, OtherPhone.screen(oldPhone.pairingCode, new File(app.getCacheDir(), "old-phone-screen.png")));

        assertEquals("Imported 2 items, skipped 0",
                migration.progressView.state.rangeEnd.resolve(migration.getResources()));
        assertEquals(6, migration.progressView.state.kind);
        await(() -> oldPhone.delivered);
        // The library (the camera's Gallery button) lists the received photos, kept byte for byte
        // in their archive under MMCameraLibrary/ImportedArchives.
        GalleryActivity gallery = (GalleryActivity) StartScreen.launch(GalleryActivity.class,
                new Intent(migration, GalleryActivity.class));
        await(() -> gallery.galleryView.library.status != 1);
        List<String> shown = new ArrayList<>();
        for (Object item : gallery.galleryView.visibleItems()) {
            File photo = new File(((SessionMetadata) item).prefix);
            assertTrue(photo.getPath().startsWith(new File(app.getFilesDir(), "MMCameraLibrary/ImportedArchives").getPath()));
            shown.add(Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())));
        }
        shown.sort(null);
        List<String> sent = new ArrayList<>(List.of(
                Base64.getEncoder().encodeToString(red), Base64.getEncoder().encodeToString(blue)));
        sent.sort(null);
        assertEquals(sent, shown);

        // A received photo starred in its full-screen view stays starred: this phone's Send
        // (MigrationSession2.prepare) sends the received photos on, the star kept.
        SessionMetadata first = (SessionMetadata) gallery.galleryView.visibleItems().get(0);
        gallery.galleryView.listener.openImageDetail(first);
        ImageDetailActivity detail = (ImageDetailActivity) StartScreen.follow(gallery);
        await(() -> detail.currentItem != null);
        StartScreen.tap(detail, "darkroom.photoDetailFavorite");
        await(detail.pendingFavorites::isEmpty);
        MigrationSession2 onward = MigrationSession2.prepare(app);
        try {
            assertTrue(((Map<?, ?>) onward.archive.data).values().contains(new File(first.prefix)));
            assertTrue(Files.readString(new File((File) onward.archive.file, "metadata/library.json").toPath())
                    .contains("\"favorite\":true"));
        } finally {
            onward.close();
        }

        // A received photo deleted from its full-screen view leaves its archive and the library.
        StartScreen.tap(detail, "darkroom.photoDetailDelete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !new File(first.prefix).exists());
        assertEquals(1, new FilmRollLibrary(app).items().size());
    }

    @Test
    public void afterAFailedKeyExchangeTheReceiveIsTriedAgainOnTheSameScreen() throws Exception {
        MigrationActivity migration = openMigration();
        oldPhone.takePhoto(jpeg(Color.GREEN));
        oldPhone.send();
        String prefix = "mmcam-transfer-v1:";
        String invite = new String(Base64.getDecoder().decode(oldPhone.pairingCode.substring(prefix.length())),
                StandardCharsets.UTF_8);
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        String forged = invite.replaceFirst("\"oneTimeKey\":\"[^\"]*\"",
                "\"oneTimeKey\":\"" + Base64.getEncoder().encodeToString(otherKey) + "\"");
        receive(migration, OtherPhone.screen(prefix + Base64.getEncoder().encodeToString(forged.getBytes(StandardCharsets.UTF_8)),
                new File(app.getCacheDir(), "forged-screen.png")));

        MigrationScene scene = migration.progressView;
        assertEquals(7, scene.state.kind);
        assertEquals("TLS 1.3 PSK client handshake failed", scene.state.rangeEnd.resolve(migration.getResources()));
        assertFalse(oldPhone.delivered);
        assertFalse(new File(app.getFilesDir(), "MMCameraLibrary/ImportedArchives").exists());

        // Close on the failure page returns to the choice, where Send and Receive can be tapped again.
        StartScreen.tap(migration, "migration.terminal");
        assertEquals(1, scene.state.kind);
        assertTrue(scene.sendButton.isShown() && scene.sendButton.isEnabled());
        assertTrue(scene.receiveButton.isShown() && scene.receiveButton.isEnabled());
        assertFalse(scene.terminalButton.isShown());
        // The genuine code, scanned again from the same screen, is received.
        receive(migration, OtherPhone.screen(oldPhone.pairingCode, new File(app.getCacheDir(), "old-phone-screen.png")));
        assertEquals("Imported 1 items, skipped 0", scene.state.rangeEnd.resolve(migration.getResources()));
    }

    /** Runs the main looper (and its clock, which paces the camera frames) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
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
