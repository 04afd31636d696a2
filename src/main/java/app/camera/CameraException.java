/*
 * Exception whose message joins the diagnostics value, " [", the key and "]", keeping the key for
 * callers.
 */
package app.camera;

import util.ListUtil;

public final class CameraException extends Exception {
    public CameraException(KeyValueFlag diagnostics) {
        super(ListUtil.concatToString(new StringBuilder().append(diagnostics.value).append(" ["), diagnostics.key, "]"));
        this.key = diagnostics.key;
    }

    public final String key;
}
