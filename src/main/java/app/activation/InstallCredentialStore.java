/*
 * Keeps an install credential in the given SharedPreferences: the install id is stored as plain
 * text and the service token is encrypted with AES/GCM. The key is held in the Android Keystore
 * under a fixed alias and is created the first time it is needed. The preference keys "iv" and
 * "ciphertext" are always written together, and they are removed together when reading fails.
 */
package app.activation;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts the install credential with an Android Keystore AES/GCM key and stores it in SharedPreferences. */
public abstract class InstallCredentialStore {
    // Click-id query parameter names.
    public static final String[] clickIdParams = {
            "gclid", "gbraid", "wbraid", "fbclid", "ttclid", "bd_vid", "click_id"
    };

    /**
     * Returns the decrypted service token, or null if nothing is stored or decryption fails.
     */
    public static String readInstallCredential(SharedPreferences preferences) {
        String ciphertext = preferences.getString("ciphertext", null);
        String iv = preferences.getString("iv", null);
        // Both values are needed, because the IV saved next to the ciphertext is required to
        // decrypt it.
        if (ciphertext == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the GCM default used when encrypting, or doFinal
            // fails the authentication check.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateSecretKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            );
            byte[] plaintext = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // Any failure, such as a regenerated key or tampered data, clears the stored token so
            // later reads return null quickly; "installId" is kept.
            preferences.edit().remove("ciphertext").remove("iv").commit();
            return null;
        }
    }

    public static void storeInstallCredential(
            SharedPreferences preferences, String installId, String serviceToken
    ) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a fresh random IV for each encryption,
            // which randomized-encryption keys require; it is then saved with getIV().
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] ciphertext = cipher.doFinal(serviceToken.getBytes(StandardCharsets.UTF_8));
            preferences.edit()
                    .putString("installId", installId)
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .commit();
        } catch (Exception exception) {
            // A null token or any Keystore failure ends up here, and nothing is written.
            throw new IllegalStateException("Unable to persist install credential", exception);
        }
    }

    public static SecretKey getOrCreateSecretKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before entries can be read; it takes no
        // stream or password.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("mm_camera_install_credential_v2", null);
        // A missing entry is null, so a new key is generated; a new key cannot decrypt ciphertext
        // stored under the old one.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                "mm_camera_install_credential_v2",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

}
