/*
 * Value object pairing a letter style id with its label; n decides only how a null name is
 * handled.
 */
package app.editor;

public final class StyleEntry {
    public final int value;
    public final String label;

    public StyleEntry(int letterStyleId, int n, String letterStyleName) {
        switch (n) {
            // With n equal to 1, a null name becomes an empty label; any other n keeps null.
            case 1: {
                value = letterStyleId;
                label = letterStyleName == null ? "" : letterStyleName;
                return;
            }
            default: {
                value = letterStyleId;
                label = letterStyleName;
            }
        }
    }
}
