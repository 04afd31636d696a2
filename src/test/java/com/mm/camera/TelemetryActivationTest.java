package com.mm.camera;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.activation.CrashDiagnostics;
import app.activation.Telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Activation and telemetry: the start activates the install, the app's sign-in, and the stand-in
 * gives it a user id; the device report and telemetry events queued before
 * that reach the stand-in, which stores them under that uid; the plan screen's entitlement refresh
 * ends inactive; an uncaught crash is recorded by CrashDiagnostics' handler while diagnostics (the
 * consent) are on, and the next start reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryActivationTest {
    @Before
    public void freshProcess() {
        Telemetry.instance = null;
        CrashDiagnostics.initialized.set(false);
    }

    @Test
    public void activationSignsInTelemetryIsStoredEntitlementStaysInactiveAndACrashIsRecorded() throws Exception {
        StandIns.start();
        // From the launcher through the consent and the onboarding (whose Pro page activates the install)
        // to the camera screen.
        Activity main = CameraFlow.start();
        Telemetry telemetry = Telemetry.getInstance(main);
        StandIns.await(telemetry::isActivated, 20000);
        String stored = "{\"uid\":\"" + telemetry.getUserId() + "\",\"install_id\":\"" + telemetry.getInstallIdOrNull() + "\",\"uri\":";
        assertTrue(StandIns.stored().contains(stored + "\"/api/v1/client/activation\""));
        // app_open goes in a batch of its own, which may be stored after another event batch.
        StandIns.await(() -> StandIns.stored().contains(stored + "\"/api/v1/client/device\"")
                && StandIns.stored().contains(stored + "\"/api/v1/client/events/batch\"")
                && StandIns.stored().contains("\"name\":\"app_open\""), 20000);

        // The plan screen (the camera screen's Pro entry) refreshes the entitlements: checked, inactive.
        ProActivity pro = (ProActivity) StartScreen.launch(ProActivity.class, new Intent(main, ProActivity.class));
        StandIns.await(() -> !pro.syncInProgress, 20000);
        assertTrue(pro.entitlementStore.prefs.getLong("entitlementCheckedAt", 0L) > 0L);
        assertFalse(pro.entitlementStore.isEntitlementActive());
        assertFalse(pro.purchaseState.isUnlocked());
        assertTrue(String.join("\n", StandIns.received()).contains("/api/v1/client/entitlements?install_id=" + telemetry.getInstallIdOrNull()));

        // A start with diagnostics on (the consent given) installs the crash handler, as
        // CameraApplication.onCreate does; the crash is recorded, and the next start reports it.
        Thread crashing = new Thread(() -> {
            throw new IllegalArgumentException("boom");
        });
        crashing.start();
        crashing.join();
        File crash = new File(main.getFilesDir(), "mm-pending-crash-v1.json");
        assertTrue(read(crash).contains("\"error_code\":\"android_uncaught_IllegalArgumentException\""));
        CrashDiagnostics.initialized.set(false);
        CrashDiagnostics.captureLaunchDiagnostics(main.getApplication(), telemetry);
        StandIns.await(() -> StandIns.stored().contains("\"error_code\":\"android_uncaught_IllegalArgumentException\""), 20000);
        assertFalse(crash.exists());
    }

    @Test
    public void diagnosticsAreRedactedAndBounded() {
        String redacted = CrashDiagnostics.redact(512,
                "token=abc123 mail me@example.org from 10.1.2.3 at /data/user/0/com.mm.camera/files/x.jpg order_id=ord_9");
        assertEquals("token=<redacted> mail <redacted-email> from <redacted-ip> at <redacted-path> order_id=<redacted-id>", redacted);
        assertEquals("a_b_c", CrashDiagnostics.sanitizeField(96, " a b\u00e9c "));
        assertEquals("abc", CrashDiagnostics.sanitizeField(3, "abcdef"));
    }

    static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
