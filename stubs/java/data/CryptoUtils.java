/* Stand-in: the text cipher that the code's copy of the Alipay SDK's secure store (com.alipay.apmobilesecuritysdk.f.a_2)
   names data.CryptoUtils, handing on to the served Alipay SDK's own cipher helper com.alipay.sdk.m.e0.c
   (alipaysdk-android 15.8.40). */
package data;

public final class CryptoUtils {
    private CryptoUtils() {
    }

    /** The SDK's built-in key for its stored values. */
    public static String defaultKey() {
        return com.alipay.sdk.m.e0.c.a();
    }

    public static String encrypt(String key, String text) {
        return com.alipay.sdk.m.e0.c.a(key, text);
    }

    public static String decrypt(String key, String text) {
        return com.alipay.sdk.m.e0.c.b(key, text);
    }
}
