/*
 * Runs under Robolectric against private SharedPreferences named "credential". setUp installs the
 * keystore provider before each test, and then InstallCredentialStore writes the credential and
 * reads it back. The second test changes one character of the stored ciphertext and checks what a
 * failed read leaves behind.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Install activation: the install credential is kept encrypted under the keystore key and read
 * back; altered bytes drop the stored ciphertext instead of failing every later read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallCredentialStoreTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Installed before any store call, because the store encrypts under a keystore key.
        AndroidKeyStoreProvider.install();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("credential", Context.MODE_PRIVATE);
    }

    @Test
    public void storesAndReadsTheCredential() {
        InstallCredentialStore.storeInstallCredential(preferences, "install-1", "token-abc");
        assertEquals("install-1", preferences.getString("installId", null));
        // The stored ciphertext differs from the token, so the token is not kept as plain text.
        assertFalse("token-abc".equals(preferences.getString("ciphertext", null)));
        assertEquals("token-abc", InstallCredentialStore.readInstallCredential(preferences));
    }

    @Test
    public void alteredCiphertextIsDropped() {
        InstallCredentialStore.storeInstallCredential(preferences, "install-1", "token-abc");
        String ciphertext = preferences.getString("ciphertext", null);
        // Always picks a different first character: 'A' becomes 'B', and anything else becomes
        // 'A'.
        char flipped = ciphertext.charAt(0) == 'A' ? 'B' : 'A';
        // commit writes at once, so the read below sees the altered value.
        preferences.edit().putString("ciphertext", flipped + ciphertext.substring(1)).commit();
        assertNull(InstallCredentialStore.readInstallCredential(preferences));
        // A failed read removes both ciphertext and iv, so later reads return null instead of
        // failing again.
        assertNull(preferences.getString("ciphertext", null));
        assertNull(preferences.getString("iv", null));
        // The install id is kept; only the encrypted part is dropped.
        assertEquals("install-1", preferences.getString("installId", null));
    }
}
