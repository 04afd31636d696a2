/*
 * Computes a value through Callable. Mode 0 reads the device's OAID for a SampleRequest and
 * returns it with a status word: request index 0 goes through MdidSdkHelper, any other index goes
 * through DeviceIdentifier, and each waits at most 1500 ms. Any other mode runs the cutout
 * editor's processSource on the controller's current source, backend name and web view, and
 * returns its result.
 */
package app.camera;

import android.app.Application;
import android.content.Context;

import app.editor.CutoutEditorController;
import app.editor.TouchInterceptWebView;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class OaidFetcher implements Callable {
    public final int mode;
    public final Object request;

    public OaidFetcher(int mode, Object request) {
        this.mode = mode;
        this.request = request;
    }

    @Override
    public final Object call() throws IOException, InterruptedException {
        switch (this.mode) {
            case 0: {
                SampleRequest sampleRequest = (SampleRequest) this.request;
                StringPair result;
                switch (sampleRequest.index) {
                    case 0: {
                        Context context = sampleRequest.context;
                        // getClass() only forces a NullPointerException when the host is null.
                        sampleRequest.host.getClass();
                        // The SDK reports back through a callback built with the supported flag,
                        // the id reference and the latch. The result is read only after the latch
                        // opens or the 1500 ms wait runs out.
                        CountDownLatch latch = new CountDownLatch(1);
                        AtomicReference reference = new AtomicReference<>();
                        AtomicBoolean supported = new AtomicBoolean();
                        try {
                            MdidSdkHelper.InitSdk(context.getApplicationContext(), false,
                                    new DeliveryPublisher(supported, reference, latch, 3));
                        } catch (Throwable e) {
                            result = new StringPair(null, "error");
                            break;
                        }
                        if (!latch.await(1500L, TimeUnit.MILLISECONDS)) {
                            result = new StringPair(null, "timeout");
                            break;
                        }
                        if (!supported.get()) {
                            result = new StringPair(null, "unsupported");
                            break;
                        }
                        String oaid = (String) reference.get();
                        // A supported device with no id yields "empty" rather than "success".
                        result = new StringPair(oaid, oaid == null ? "empty" : "success");
                        break;
                    }
                    default: {
                        Context context = sampleRequest.context;
                        sampleRequest.host.getClass();
                        try {
                            Context applicationContext = context.getApplicationContext();
                            // Registration needs the Application object, so any other application
                            // context gives "unavailable".
                            if (!(applicationContext instanceof Application)) {
                                result = new StringPair(null, "unavailable");
                                break;
                            }
                            DeviceIdentifier.register((Application) applicationContext);
                            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500L);
                            // Poll until an id is available or the deadline passes.
                            while (true) {
                                String oaid = DeviceIdentifier.getOAID(applicationContext);
                                String trimmed;
                                // A null or blank id counts as not yet available; any other id is
                                // returned trimmed.
                                if (oaid == null || (trimmed = oaid.trim()).isEmpty()) {
                                    trimmed = null;
                                }
                                if (trimmed != null) {
                                    result = new StringPair(trimmed, "success");
                                    break;
                                }
                                long remaining = deadline - System.nanoTime();
                                if (remaining <= 0L) {
                                    result = new StringPair(null, "timeout");
                                    break;
                                }
                                // Each sleep lasts at most 50 ms and overshoots the deadline by
                                // under a millisecond. With 30 ms left it sleeps 30; with under 1
                                // ms left it sleeps 1.
                                long max = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining));
                                TimeUnit.MILLISECONDS.sleep(Math.min(50L, max));
                            }
                            break;
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Throwable e) {
                            result = new StringPair(null, "error");
                            break;
                        }
                    }
                }
                return result;
            }
            default: {
                CutoutEditorController cutoutEditorController = (CutoutEditorController) this.request;
                String sourceId = cutoutEditorController.currentSourceId;
                TouchInterceptWebView webView = cutoutEditorController.webView;
                return cutoutEditorController.editorView.processSource(sourceId, cutoutEditorController.backendName, webView);
            }
        }
    }
}
