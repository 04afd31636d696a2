/*
 * Builds Typeface objects for a list of font requests and memoises them in a 16-entry LRU cache
 * shared by all callers. fetchTypeface first checks the cache under a caller-built key (see
 * buildKey). On a miss it queries FontLookup and folds the lookup status and per-file result codes
 * into one code. It creates and caches a typeface only when that code is 0.
 */
package app.ui;

import cache.LruTypefaceCache;
import collection.PendingMap;
import app.transfer.TransferTrace;
import support.TypefaceFactory;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {
    public static final Object lock;
    public static final ThreadPoolExecutor executor;
    public static final LruTypefaceCache typefaceCache;
    public static final PendingMap holder;

    static {
        NamedThreadFactory nameThread = new NamedThreadFactory();
        // Core size 0 with an unbounded queue means queued tasks run one at a time on a single
        // worker thread, which exits after 10 seconds idle.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 10000,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(),
                nameThread);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
        lock = new Object();
        typefaceCache = new LruTypefaceCache(16);
        holder = new PendingMap(0);
    }

    /**
     * Joins each entry's identity with the style, separating entries with semicolons; identities a
     * and b with style 2 give a-2;b-2. An empty list gives an empty key.
     */
    public static String buildKey(List<FontEntry> fontRequestList, int style) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fontRequestList.size(); i++) {
            FontEntry fontEntry = (FontEntry) fontRequestList.get(i);
            sb.append(fontEntry.identity);
            sb.append("-");
            sb.append(style);
            if (i < fontRequestList.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    public static FontResult fetchTypeface(
            String key, Context context, List<FontEntry> fontRequests, int typeSet) {
        TransferTrace.begin("getFontSync");
        try {
            // A hit skips the lookup entirely, so the key must encode everything that affects the
            // resulting typeface.
            Typeface cachedTypeface = (Typeface) typefaceCache.get(key);
            if (cachedTypeface != null) {
                return new FontResult(cachedTypeface);
            }
            PanelConfig result = null;
            try {
                result = FontLookup.query(context, fontRequests);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package maps to code -1.
                return new FontResult(-1);
            }
            List<FontFileInfo[]> fontFileInfos = result.sections;

            // Reduce the lookup status and the first family's per-file result codes to one code
            int statusCode;
            if (result.status == 0) {
                FontFileInfo[] firstInfos = (FontFileInfo[]) fontFileInfos.get(0);
                if (firstInfos != null && firstInfos.length != 0) {
                    statusCode = 0;
                    // The first nonzero code wins: codes {0, 3} give 3, while {0, -5} give -3,
                    // because every negative collapses to -3.
                    for (FontFileInfo result2 : firstInfos) {
                        int rc = result2.resultCode;
                        if (rc != 0) {
                            statusCode = rc < 0 ? -3 : rc;
                            break;
                        }
                    }
                } else {
                    statusCode = 1;
                }
            } else {
                // Lookup status 1 becomes -2; any status other than 0 or 1 becomes -3.
                statusCode = result.status == 1 ? -2 : -3;
            }
            if (statusCode != 0) {
                return new FontResult(statusCode);
            }
            Typeface typeface;
            // With one family, or below API 29, only the first family's files are used; otherwise
            // every family is passed to the fallback-capable factory.
            if (fontFileInfos.size() <= 1 || Build.VERSION.SDK_INT < 29) {
                FontFileInfo[] firstFiles = (FontFileInfo[]) fontFileInfos.get(0);
                TransferTrace.begin("TypefaceCompat.createFromFontInfo");
                try {
                    typeface = TypefaceFactory.IMPL.createFromFontFiles(context, firstFiles, typeSet);
                } finally {
                    Trace.endSection();
                }
            } else {
                TransferTrace.begin("TypefaceCompat.createFromFontInfoWithFallback");
                try {
                    typeface = TypefaceFactory.IMPL.createFromFontInfo(typeSet, context, fontFileInfos);
                } finally {
                    Trace.endSection();
                }
            }
            if (typeface != null) {
                // Only successful typefaces are cached, so failed requests are looked up again on
                // every call.
                typefaceCache.put(key, typeface);
                return new FontResult(typeface);
            }
            return new FontResult(-3);
        } finally {
            // Closes the getFontSync section on every exit path, including the early returns
            // above.
            Trace.endSection();
        }
    }
}
