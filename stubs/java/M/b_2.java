// Stand-in under the minified name the code uses for androidx.core.widget.AutoSizeableTextView: a text view
// that can shrink its text to fit.
package M;

public interface b_2 {
    void setAutoSizeTextTypeUniformWithConfiguration(int minTextSize, int maxTextSize, int stepGranularity, int unit);
}
