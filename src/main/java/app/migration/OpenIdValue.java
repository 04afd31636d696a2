package app.migration;

/**
 * One open device identifier (udid, oaid, vaid or aaid) as the system's OpenID provider reports it:
 * its value and the time (ms since the epoch) at which it expires.
 */
public final class OpenIdValue {
    public final String name;
    public Object value;
    public long expiredAt;

    public OpenIdValue(String name) {
        this.name = name;
    }
}
