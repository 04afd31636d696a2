// Stand-in under the minified name the code uses for Material's TabLayout.Tab (material 1.12.0, served):
// it holds the real tab; c (custom view) and a (text) are applied to it by a(), and e is the tab's view.
package F1;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

public final class g_2 {
    public final TabLayout.Tab tab;
    /** The custom view to show. */
    public View c;
    /** The text to show. */
    public CharSequence a;
    /** The tab's own view, once the tab is in a layout. */
    public View e;

    g_2(TabLayout.Tab tab) {
        this.tab = tab;
        this.e = tab.view;
    }

    /** Applies the custom view and text to the tab. */
    public void a() {
        if (tab.getCustomView() != c) {
            tab.setCustomView(c);
        }
        if (a != null) {
            tab.setText(a);
        }
        e = tab.view;
    }
}
