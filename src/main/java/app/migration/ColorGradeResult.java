package app.migration;

/**
 * One answer of the system's OpenID provider: its value, result code and expiry time (ms since
 * the epoch).
 */
public final class ColorGradeResult {
    public Object value;
    public int code;
    public long expiredAt;
}
