/*
 * Stores and fetches string values encrypted with the CryptoUtils default key. A value is either a
 * named entry in JSON text read through FileStore or a key in a named SharedPreferences file. The
 * two methods that go through FileStore run under the class lock, so they never overlap each
 * other; the preference methods take no lock. Empty names, a null context and any thrown error are
 * absorbed, so callers get null or nothing instead of an exception.
 */
package com.alipay.apmobilesecuritysdk.f;

import util.FileStore;
import util.ViewUtils;

import android.content.Context;
import android.os.Environment;

import data.CryptoUtils;
import data.JsonParser;

import device.ExternalStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a_2 {
    /**
     * Parses the FileStore content for str as a JSON object and decrypts the value under key str2.
     * The result is null when a name, the content or the value is empty, or when any step throws.
     * getString throws for a missing key, so a missing key also gives null.
     */
    public static String a(String str, String str2) {
        String obj = null;
        synchronized (a_2.class) {
            if (!ViewUtils.isEmpty(str)) {
                if (!ViewUtils.isEmpty(str2)) {
                    try {
                        String content = FileStore.read(str);
                        if (!ViewUtils.isEmpty(content)) {
                            String string = new JSONObject(content).getString(str2);
                            if (!ViewUtils.isEmpty(string)) {
                                obj = CryptoUtils.decrypt(CryptoUtils.defaultKey(), string);
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
            }
        }
        return obj;
    }

    public static String a(Context context, String str, String str2) {
        if (context != null) {
            if (!ViewUtils.isEmpty(str)) {
                if (!ViewUtils.isEmpty(str2)) {
                    try {
                        // Mode 0 is MODE_PRIVATE. A missing key reads as the empty default and
                        // maps to null; a failed decrypt also gives null through the catch.
                        String string = context.getSharedPreferences(str, 0).getString(str2, "");
                        return ViewUtils.isEmpty(string) ? null : CryptoUtils.decrypt(CryptoUtils.defaultKey(), string);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        return null;
    }

    public static void a(String str, String str2, String str3) {
        synchronized (a_2.class) {
            if (!ViewUtils.isEmpty(str)) {
                if (!ViewUtils.isEmpty(str2)) {
                    try {
                        String content = FileStore.read(str);
                        // Content that is empty or won't parse is replaced by an empty object
                        // rather than aborting, so str2 still gets its encrypted value.
                        JSONObject jSONObject = new JSONObject();
                        if (ViewUtils.isNotEmpty(content)) {
                            try {
                                jSONObject = new JSONObject(content);
                            } catch (Exception e) {
                                jSONObject = new JSONObject();
                            }
                        }
                        jSONObject.put(str2, CryptoUtils.encrypt(CryptoUtils.defaultKey(), str3));
                        jSONObject.toString();
                        try {
                            // Clears any JVM system property named after str. Errors here are
                            // swallowed so the external-storage step still runs.
                            System.clearProperty(str);
                        } catch (Throwable th) {
                        }
                        if (ExternalStorage.isAvailable()) {
                            // The external copy sits at .SystemConfig/<str> under the external
                            // storage root, and only a regular file at that path is deleted.
                            String stringBuilder = new StringBuilder(".SystemConfig").append(File.separator).append(str).toString();
                            // Removes the copy kept on external storage
                            try {
                                if (ExternalStorage.isAvailable()) {
                                    File file = new File(Environment.getExternalStorageDirectory(), stringBuilder);
                                    if (file.exists() && file.isFile()) {
                                        file.delete();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    /**
     * Encrypts str3 and passes a one-entry map to JsonParser.savePreferences for the preference
     * file str. Nothing happens when a name is empty or the context is null.
     */
    public static void a(Context context, String str, String str2, String str3) {
        if (!ViewUtils.isEmpty(str)) {
            if (!ViewUtils.isEmpty(str2)) {
                if (context != null) {
                    try {
                        String encrypted = CryptoUtils.encrypt(CryptoUtils.defaultKey(), str3);
                        Map hashMap = new HashMap();
                        hashMap.put(str2, encrypted);
                        JsonParser.savePreferences(context, str, hashMap);
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }
}
