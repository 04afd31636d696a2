/*
 * Mutable storage descriptor with a kind code, a flag, a ratio and two text bounds, plus a
 * byte-count formatter using 1024-based units.
 */
package app.camera;

import app.text.TextRef;

import java.util.Locale;


public final class StorageInfo {
    public int kind;
    public boolean enabled;
    public float ratio;
    public TextRef rangeStart;
    public TextRef rangeEnd;

    public boolean usesRawFormat() {
        // Kinds 2 through 5 count as RAW, and every other kind does not.
        return kind == 2 || kind == 3
                || kind == 4 || kind == 5;
    }

    public static String formatBytes(long bytes) {
        // For example, 1,572,864 prints as "1.5 MB" with the default locale's decimal mark. Values
        // under 1024 print as whole bytes.
        if (bytes >= 1_073_741_824L) {
            return String.format(Locale.getDefault(), "%.2f GB", bytes / (double) 1_073_741_824L);
        }
        if (bytes >= 1_048_576L) {
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (double) 1_048_576L);
        }
        if (bytes >= 1_024L) {
            return String.format(Locale.getDefault(), "%.1f KB", bytes / 1_024d);
        }
        return bytes + " B";
    }
}
