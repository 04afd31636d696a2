package app.credentials;

/** String checks for stored credentials and preference values. */
public final class CredentialStore {
    private CredentialStore() {
    }

    /** Null, empty or whitespace-only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
