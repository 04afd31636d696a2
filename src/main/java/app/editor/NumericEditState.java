/*
 * A plain field holder with no methods, so nothing keeps amount between low and high.
 */
package app.editor;

public final class NumericEditState {
    public String label;
    public double amount;
    public double low;
    public double high;
    public double offset;
    public boolean enabled;
    public long revision;
    public long stamp;
}
