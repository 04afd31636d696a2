package com.mm.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in servers (stubs/servers) for the tests that talk to the app's servers: started once
 * per test JVM by stubs/servers/start.sh into target/standin (binding 127.0.0.1:443 needs root,
 * as CI runs), stopped when the JVM exits. The server names resolve to 127.0.0.1 through the
 * surefire argLine's jdk.net.hosts.file (stubs/servers/hosts); the app's HTTPS connections trust
 * the stand-in's certificate through the default socket factory set here.
 */
public final class StandIns {
    private static final File RUN = new File("target/standin").getAbsoluteFile();
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        new File(RUN, "data/received.jsonl").delete();
        new File(RUN, "data/app.jsonl").delete();
        Process process = new ProcessBuilder("bash", "stubs/servers/start.sh", RUN.getPath())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException("stand-in servers did not start: " + output);
        }
        long pid = Long.parseLong(new String(Files.readAllBytes(new File(RUN, "server.pid").toPath())).trim());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy)));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(RUN, "truststore.p12"))) {
            trust.load(in, "standin-pass".toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        started = true;
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    public static void await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The start up to the privacy consent: the launcher's MainActivity, with the consent dialog's
     * accept tapped (the onboarding that it then starts is not walked).
     */
    public static android.app.Activity startConsented() throws Exception {
        StartScreen.installDevice();
        android.app.Activity main = StartScreen.launch(MainActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER));
        android.view.View accept = StartScreen.find(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "privacy.consent.accept");
        accept.performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The requests the stand-ins received so far, one JSON line each (host, method, uri, body). */
    public static List<String> received() throws Exception {
        return lines("received.jsonl");
    }

    /** What app.example stored: activations, device reports and event batches, one line each with its uid. */
    public static String stored() {
        try {
            return String.join("\n", lines("app.jsonl"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> lines(String name) throws Exception {
        File log = new File(RUN, "data/" + name);
        return log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }
}
