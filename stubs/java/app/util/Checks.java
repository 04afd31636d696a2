/* Stand-in: the error reporter that the code's copy of the Alipay SDK's log trimming (ImageFilterHandler.trimLogFiles,
   posted by PostedTask) names app.util.Checks, handing on to the served Alipay SDK's own log helper
   com.alipay.sdk.m.h0.d (alipaysdk-android 15.8.40). */
package app.util;

public final class Checks {
    private Checks() {
    }

    /** Writes the error to the SDK's log. */
    public static void reportError(Throwable error) {
        com.alipay.sdk.m.h0.d.a(error);
    }
}
