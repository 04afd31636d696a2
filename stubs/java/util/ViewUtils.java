/* Stand-in: the string helpers that the code's copies of Alipay SDK internals name util.ViewUtils (and support.ViewUtils),
   handing on to the served Alipay SDK's own helper class com.alipay.sdk.m.d0.a (alipaysdk-android 15.8.40). */
package util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ViewUtils {
    private ViewUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmpty(String value) {
        return com.alipay.sdk.m.d0.a.a(value);
    }

    public static boolean isNotEmpty(String value) {
        return com.alipay.sdk.m.d0.a.b(value);
    }

    public static boolean hasText(String value) {
        return com.alipay.sdk.m.d0.a.b(value);
    }

    /** The SDK's wire form of a log text (length-prefixed, gzipped, Base64). */
    public static String encode(String value) {
        return com.alipay.sdk.m.d0.a.f(value);
    }

    /** Copies the rest of in to out (the photo editor's file copies use it too). */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Closes quietly; null is allowed. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
