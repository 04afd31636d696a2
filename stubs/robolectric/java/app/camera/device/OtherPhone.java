package app.camera.device;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mm.camera.MigrationActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.camera.FilmRollLibrary;
import app.camera.MediaPublisher;
import app.camera.MigrationSession2;
import app.camera.MigrationTarget;

/**
 * Stand-in for the other phone of a migration (host runs only): a second device running this
 * app, in the same process. It has its own storage (files and cache under the host's data
 * directory, "other-phone"), and sends its library with the app's own sender code, as the
 * "send" choice of its migration screen does: MigrationSession2.prepare freezes the library into
 * an archive and listens on the phone's Wi-Fi address (LocalNetwork), buildPairingCode and
 * renderMigrationQr make the QR code it shows, and serve runs the TLS 1.3 PSK exchange and
 * streams the archive to the phone that scans it. screen() is the picture of its display: the QR
 * code in the middle of a wider grey frame, for the camera stand-in (mm.camera.input) of the scanning phone.
 */
public final class OtherPhone {
    public final Context storage;
    public MigrationSession2 session;
    public String pairingCode;
    public Thread sender;
    public volatile Exception failure;
    public volatile boolean delivered;

    public OtherPhone(Context host) {
        storage = new Storage(host, new File(host.getDataDir(), "other-phone"));
    }

    /** Stores a photo in this phone's library, as a capture does. */
    public void takePhoto(byte[] jpeg) throws IOException {
        new FilmRollLibrary(storage).addPhoto(jpeg, null, null, "photo", null, null, System.currentTimeMillis());
    }

    /** Starts sending: the archive is frozen, the code made, and the exchange waits on its own thread. */
    public void send() throws IOException {
        session = MigrationSession2.prepare(storage);
        pairingCode = session.buildPairingCode();
        MigrationActivity display = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        MigrationTarget target = new MigrationTarget(display, display.attemptCounter.get());
        sender = new Thread(() -> {
            try {
                session.serve(target);
                delivered = true;
            } catch (Exception e) {
                failure = e;
            }
        }, "other-phone-sender");
        sender.start();
    }

    /** The phone's display showing the given code as the app renders it, written as a PNG. */
    public static File screen(String code, File png) throws IOException {
        Bitmap qr = MediaPublisher.renderMigrationQr(code);
        int width = 1600;
        int height = 900;
        int side = 800;
        int[] code900 = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(code900, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, Color.rgb(96, 96, 96));
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                pixels[(top + y) * width + left + x] =
                        code900[(y * qr.getHeight() / side) * qr.getWidth() + x * qr.getWidth() / side];
            }
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    public void close() throws InterruptedException {
        if (session != null) {
            session.close();
        }
        if (sender != null) {
            sender.join(10_000);
        }
    }

    /** The other phone's own data: files, cache and preferences apart from the host's. */
    private static final class Storage extends ContextWrapper {
        private final File root;

        Storage(Context base, File root) {
            super(base);
            this.root = root;
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public File getFilesDir() {
            return mkdirs(new File(root, "files"));
        }

        @Override
        public File getCacheDir() {
            return mkdirs(new File(root, "cache"));
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("other-phone." + name, mode);
        }

        private static File mkdirs(File dir) {
            dir.mkdirs();
            return dir;
        }
    }
}
