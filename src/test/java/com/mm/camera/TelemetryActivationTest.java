package com.mm.camera;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.activation.CrashDiagnostics;
import app.activation.Telemetry;
import app.catalog.CameraCatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J15 activation and telemetry: after the consent the plan screen sends the install activation to the
 * licence stand-in, which refuses it, so the install stays unactivated and the entitlement refresh reports
 * no entitlement; telemetry events wait in the queue for an activation; an uncaught crash is
 * recorded by CrashDiagnostics' handler while diagnostics (the consent) are on.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryActivationTest {
    @Before
    public void freshProcess() {
        Telemetry.instance = null;
        CrashDiagnostics.initialized.set(false);
    }

    @Test
    public void activationAndEntitlementEndRefusedAndACrashIsRecorded() throws Exception {
        StandIns.start();
        Activity main = StandIns.startConsented();
        // The plan screen (the camera screen's Pro entry) activates the install for its restore check.
        StartScreen.launch(ProActivity.class, new Intent(main, ProActivity.class));
        Telemetry telemetry = Telemetry.getInstance(main);
        String installId = telemetry.getInstallIdOrNull();
        StandIns.await(() -> String.join("\n", received()).contains(
                "\"uri\":\"/api/v1/client/activation\""), 20000);
        assertTrue(String.join("\n", received()).contains(installId));
        StandIns.await(() -> !telemetry.flushing, 20000);
        assertFalse(telemetry.isActivated());
        assertNull(telemetry.getUserId());

        AtomicBoolean answered = new AtomicBoolean();
        AtomicReference<CameraCatalog> entitlement = new AtomicReference<>();
        telemetry.fetchInstallReferrer(state -> {
            entitlement.set(state);
            answered.set(true);
        });
        StandIns.await(answered::get, 20000);
        assertNull(entitlement.get());

        CrashDiagnostics.reportError(main, "android_commerce_purchase_failed", "commerce", "refresh_payment",
                new IllegalStateException("purchase_failed"), null, null, null);
        File queue = new File(main.getFilesDir(), "mm-telemetry-queue-v1.json");
        StandIns.await(() -> read(queue).replace("\\/", "/").contains("api/v1/client/events/batch"), 20000);
        assertFalse(String.join("\n", received()).contains("events/batch"));

        // A start with diagnostics on (the consent given) captures the launch diagnostics, as
        // CameraApplication.onCreate does, which installs the crash handler.
        CrashDiagnostics.captureLaunchDiagnostics(main.getApplication(), telemetry);
        Thread crashing = new Thread(() -> {
            throw new IllegalArgumentException("boom");
        });
        crashing.start();
        crashing.join();
        File crash = new File(main.getFilesDir(), "mm-pending-crash-v1.json");
        assertTrue(read(crash).contains("\"error_code\":\"android_uncaught_IllegalArgumentException\""));
    }

    @Test
    public void diagnosticsAreRedactedAndBounded() {
        String redacted = CrashDiagnostics.redact(512,
                "token=abc123 mail me@example.org from 10.1.2.3 at /data/user/0/com.mm.camera/files/x.jpg order_id=ord_9");
        assertEquals("token=<redacted> mail <redacted-email> from <redacted-ip> at <redacted-path> order_id=<redacted-id>", redacted);
        assertEquals("a_b_c", CrashDiagnostics.sanitizeField(96, " a b\u00e9c "));
        assertEquals("abc", CrashDiagnostics.sanitizeField(3, "abcdef"));
    }

    static java.util.List<String> received() {
        try {
            return StandIns.received();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
