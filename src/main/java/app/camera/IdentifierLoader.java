/*
 * Looks up an identifier after a consent check, trying SampleRequest source 0 and then source 1,
 * each bounded by queryWithTimeout's 1800 ms wait. A found key is cached in the volatile field and
 * returned to later callers, while a miss is not cached, so the next call queries again. Each
 * attempt's status string is collected into the result's metadata with a source prefix.
 */
package app.camera;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import identifiers.ImportResult;

public final class IdentifierLoader {
    public volatile ImportResult cachedIdentifiers;

    /**
     * Synchronized so concurrent callers do not start parallel lookups. Consent is checked before
     * the cache, so once consent is no longer accepted even a cached result is withheld.
     */
    public synchronized ImportResult loadIds(Context context) {
        if (!CameraMediaUtils.isConsentAccepted(context)) {
            return new ImportResult(null, "consent_required", new ArrayList<String>());
        }
        if (cachedIdentifiers != null) {
            return cachedIdentifiers;
        }
        List<String> metadata = new ArrayList<>();
        StringPair msaInfo = queryWithTimeout(new SampleRequest(this, context, 0));
        metadata.add("msa_sdk:".concat(msaInfo.value));
        // A key from the first source ends the search; the second source is queried only on a
        // miss.
        if (msaInfo.key != null) {
            cachedIdentifiers = new ImportResult(msaInfo.key, "msa_sdk", metadata);
            return cachedIdentifiers;
        }
        StringPair oaidInfo = queryWithTimeout(new SampleRequest(this, context, 1));
        metadata.add("oaid_device:".concat(oaidInfo.value));
        // When neither source produced a key the label is "none" and metadata holds both status
        // entries.
        ImportResult result = new ImportResult(oaidInfo.key, oaidInfo.key == null ? "none" : "oaid_device", metadata);
        if (oaidInfo.key != null) {
            cachedIdentifiers = result;
        }
        return result;
    }

    /**
     * Runs one request on a fresh single-thread executor and waits at most 1800 ms for it. A
     * submit failure, timeout, interruption or failed task becomes a StringPair with a null key
     * and the status error, timeout or interrupted, so callers receive a status instead of an
     * exception.
     */
    public static StringPair queryWithTimeout(SampleRequest request) {
        ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        Future future;
        try {
            future = service.submit(new OaidFetcher(0, request));
        } catch (RuntimeException err) {
            service.shutdownNow();
            return new StringPair(null, "error");
        }
        StringPair result;
        try {
            result = (StringPair) future.get(1800L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException err) {
            future.cancel(true);
            return new StringPair(null, "timeout");
        } catch (InterruptedException err) {
            // Restores the interrupt flag that the wait consumed, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            future.cancel(true);
            return new StringPair(null, "interrupted");
        } catch (ExecutionException | RuntimeException err) {
            return new StringPair(null, "error");
        } finally {
            // Runs on every path out of the wait, including the early returns, interrupting the
            // worker if it is still busy so its thread can end.
            service.shutdownNow();
        }
        return result;
    }
}
