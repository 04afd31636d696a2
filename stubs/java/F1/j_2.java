// Stand-in under the minified name the code uses for Material's TabLayout (material 1.12.0, served):
// it is that TabLayout, with the short-named members the code calls; m lists the tabs added through b.
package F1;

import android.content.Context;

import app.editor.StyleChangeEvent;
import app.editor.StyleChangeListener;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class j_2 extends TabLayout {
    /** The tabs added through b, in order. */
    public final ArrayList<g_2> m = new ArrayList<>();

    public j_2(Context context) {
        super(context);
    }

    /** A new tab, not yet added. */
    public g_2 h() {
        return new g_2(newTab());
    }

    /** Adds a tab at the end, selecting it when asked. */
    public void b(g_2 tab, boolean select) {
        m.add(tab);
        addTab(tab.tab, select);
        tab.e = tab.tab.view;
    }

    /** The tab at index, or null; tabs added by others (a TabLayoutMediator) are wrapped as they are met. */
    public g_2 g(int index) {
        Tab tab = getTabAt(index);
        if (tab == null) {
            return null;
        }
        for (g_2 known : m) {
            if (known.tab == tab) {
                return known;
            }
        }
        return new g_2(tab);
    }

    /** Selects a tab. */
    public void j(g_2 tab, boolean updateIndicator) {
        selectTab(tab == null ? null : tab.tab);
    }

    /** Tells the listener each time another tab is selected, with its position. */
    public void a(final StyleChangeListener listener) {
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                listener.onSelectionChanged(new StyleChangeEvent(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }
}
