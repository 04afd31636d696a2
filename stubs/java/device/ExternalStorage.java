/* Stand-in: the external-storage check that the code's copy of the Alipay SDK's secure store
   (com.alipay.apmobilesecuritysdk.f.a_2) names device.ExternalStorage, handing on to the served Alipay SDK's own helper
   com.alipay.sdk.m.g0.c (alipaysdk-android 15.8.40). */
package device;

public final class ExternalStorage {
    private ExternalStorage() {
    }

    /** True when external storage is mounted and usable. */
    public static boolean isAvailable() {
        return com.alipay.sdk.m.g0.c.a();
    }
}
