/* Stand-in: the preference writer that the code's copy of the Alipay SDK's secure store (com.alipay.apmobilesecuritysdk.f.a_2)
   names data.JsonParser, handing on to the served Alipay SDK's own helper com.alipay.sdk.m.g0.e (alipaysdk-android 15.8.40). */
package data;

import android.content.Context;

import java.util.Map;

public final class JsonParser {
    private JsonParser() {
    }

    /** Writes the values into the shared preferences file name. */
    public static void savePreferences(Context context, String name, Map<String, String> values) {
        com.alipay.sdk.m.g0.e.a(context, name, values);
    }
}
