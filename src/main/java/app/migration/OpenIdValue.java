package app.migration;

/**
 * One open device identifier (udid, oaid, vaid or aaid) as the system's OpenID provider reports it.
 */
public final class OpenIdValue {
    public final String name;

    public OpenIdValue(String name) {
        this.name = name;
    }
}
