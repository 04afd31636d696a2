/* Stand-in: the file helpers that the code's copies of Alipay SDK internals name util.FileStore (and support.FileStore),
   handing on to the served Alipay SDK (com.alipay.sdk.m.d0.b, com.alipay.sdk.m.g0.b; alipaysdk-android 15.8.40). */
package util;

import java.lang.reflect.Method;

public final class FileStore {
    // ActivityThread.currentApplication, looked up once by reflection and kept here.
    public static Method currentApplication;

    private FileStore() {
    }

    /** The text of the file name under dir, or null when there is none. */
    public static String join(String dir, String name) {
        return com.alipay.sdk.m.d0.b.a(dir, name);
    }

    /** The text of the file at path, or null. */
    public static String read(String path) {
        return com.alipay.sdk.m.g0.b.a(path);
    }
}
