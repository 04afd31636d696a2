/*
 * Builds a vertical sticker picker: a category tab strip sits above a pager, and each page lists
 * the stickers of one category. setCatalog turns a catalog into ordered category pages and hands
 * them to the pager adapter. It then restores or picks the selected category and prefetches
 * thumbnails around it. actionsEnabled and selectedSticker are pushed to the page adapters on
 * screen: refreshEnabledState and setSelectedSticker walk the pager's attached page holders.
 * setEnabled feeds the same flag, so enabling the view also enables swiping and tabs.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StickerPanel extends LinearLayout {
    /**
     * Fixed display order for known category keys. Catalog keys outside this list are appended
     * after them.
     */
    public static final List CATEGORIES = CollectionsKt.listOf(new String[]{"headwear", "face", "eyewear", "expression", "animal", "food", "nature", "travel", "sports", "symbol"});
    public final F1.j_2 tabLayout;
    public final ViewPager2 pager;
    public final StickerPagesAdapter panelAdapter;
    /**
     * Current pages in display order, empty until setCatalog runs. The adapter gets the same list,
     * so indices here match pager positions.
     */
    public List categories;
    public ToolCallback listener;
    public Runnable thumbnailLoadListener;
    /**
     * Starts false, matching the pager swiping that the constructor switches off.
     */
    public boolean actionsEnabled;
    /**
     * Key of the chosen category. It survives catalog changes and is restored when the new catalog
     * still has that page.
     */
    public String selectedCategory;
    /**
     * Selected sticker id. setSelectedSticker stores a null id as "off".
     */
    public String selectedSticker;
    /**
     * Holds 28, the same dp value the constructor uses for the selected-tab indicator height.
     */
    public float tabIndicatorHeight;
    public boolean sticking;

    public StickerPanel(Context context) {
        super(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
        F1.j_2 filterTabLayout = new F1.j_2(new ContextThemeWrapper(context, 2131755803));
        filterTabLayout.setBackgroundColor(0);
        filterTabLayout.setMinimumHeight(0);
        filterTabLayout.setTabMode(0);
        filterTabLayout.setTabGravity(2);
        filterTabLayout.setTabIndicatorFullWidth(true);
        filterTabLayout.setSelectedTabIndicatorGravity(1);
        filterTabLayout.setSelectedTabIndicatorHeight(BoundsMath.dpToPx(context, 28.0f));
        filterTabLayout.setTabIndicatorAnimationMode(0);
        // A white rounded shape with 16dp corners, inset 3dp on the left and right, becomes the
        // selected-tab indicator.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-1);
        gradientDrawable.setCornerRadius(BoundsMath.dpToPx(context, 16.0f));
        filterTabLayout.setSelectedTabIndicator(new InsetDrawable(gradientDrawable, BoundsMath.dpToPx(context, 3.0f), 0, BoundsMath.dpToPx(context, 3.0f), 0));
        filterTabLayout.setTabRippleColor(ColorStateList.valueOf(Color.argb(40, 255, 255, 255)));
        filterTabLayout.setSelectedTabIndicatorColor(-1);
        filterTabLayout.setPadding(BoundsMath.dpToPx(context, 8.0f), 0, BoundsMath.dpToPx(context, 8.0f), 0);
        filterTabLayout.setClipToPadding(false);
        this.tabLayout = filterTabLayout;
        this.pager = new ViewPager2(context);
        this.panelAdapter = new StickerPagesAdapter(this);
        this.categories = CollectionsKt.emptyList();
        this.selectedCategory = "headwear";
        this.selectedSticker = "off";
        this.tabIndicatorHeight = 28.0f;
        // 1 is vertical orientation, which stacks the tab strip above the pager.
        setOrientation(1);
        setBackgroundColor(Color.rgb(17, 17, 17));
        setTag("photo.editor.sticker.pager");
        filterTabLayout.setTag("photo.editor.sticker.categories");
        // -1 is MATCH_PARENT width. The strip gets a fixed 36dp height.
        addView(filterTabLayout, new LayoutParams(-1, dpToPx(36.0f)));
        ViewPager2 viewPager = this.pager;
        // The view system saves and restores state only for views with ids, so the pager gets a
        // generated one.
        viewPager.setId(View.generateViewId());
        viewPager.setTag("photo.editor.sticker.pages");
        viewPager.setAdapter(this.panelAdapter);
        // Keeps one page built on each side, the same one-page radius prefetchPages loads.
        viewPager.setOffscreenPageLimit(1);
        // Swiping stays off until refreshEnabledState applies actionsEnabled.
        viewPager.setUserInputEnabled(false);
        // The pager's first child is its internal RecyclerView. Mode 2 turns its overscroll effect
        // off.
        View childAt = viewPager.getChildAt(0);
        if (childAt != null) {
            childAt.setOverScrollMode(2);
        }
        // Height 0 with weight 1 lets the pager fill whatever height the 36dp strip leaves.
        addView(viewPager, new LayoutParams(-1, 0, 1.0f));
        // Link the category tabs to the pages. The pager's adapter must already be set, so
        // setAdapter above has to stay before this line.
        new TabLayoutMediator(filterTabLayout, viewPager, new MultiSourceDelegate(9, this)).attach();
        i0.PageChangeCallback pageChangeCallback = new i0.PageChangeCallback(this, 2);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * Maps a category key to its display label, and returns unknown keys unchanged. "shapes" and
     * "popular" have labels but are not in CATEGORIES; they appear only as extra catalog keys.
     */
    public static String categoryLabel(String str) {
        switch (str) {
            case "expression":
                return "表情";
            case "animal":
                return "动物";
            case "eyewear":
                return "眼镜";
            case "headwear":
                return "头饰";
            case "nature":
                return "自然";
            case "shapes":
                return "形状";
            case "sports":
                return "运动";
            case "symbol":
                return "符号";
            case "travel":
                return "旅行";
            case "popular":
                return "热门";
            case "face":
                return "趣味";
            case "food":
                return "美食";
        }
        return str;
    }

    /**
     * Scales by display density and truncates toward zero. For example, 36dp at density 2.75 gives
     * 99 px, and 8.5dp at 1.5 gives 12 px (12.75 cut down).
     */
    public final int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Finds the page whose category equals the key. A key with no page leaves the selection and
     * the pager unchanged. For example, selecting "eyewear" in [headwear, face, eyewear] resolves
     * to index 2, stores "eyewear" and prefetches pages 1 to 3.
     */
    public final void selectCategory(String category, boolean smooth) {
        Iterator it = this.categories.iterator();
        int i = 0;
        while (true) {
            if (it.hasNext()) {
                if (Intrinsics.areEqual(((CategoryPage) it.next()).category, category)) {
                    break;
                }
                i += 1;
            } else {
                i = -1;
                break;
            }
        }
        if (i < 0) {
            return;
        }
        this.selectedCategory = ((CategoryPage) this.categories.get(i)).category;
        ViewPager2 viewPager = this.pager;
        // Skipping a move to the position already shown avoids a redundant page change.
        if (viewPager.getCurrentItem() != i) {
            viewPager.setCurrentItem(i, smooth);
        }
        prefetchPages(i);
    }

    // Loads thumbnails for the given page and its direct neighbours.
    public final void prefetchPages(int position) {
        // The window runs from position-1 to position+1. getOrNull yields null outside the list,
        // so position 0 loads only pages 0 and 1, and an empty list loads nothing.
        int index = position - 1;
        int last = position + 1;
        if (index <= last) {
            while (true) {
                CategoryPage categoryPage = (CategoryPage) CollectionsKt.getOrNull(this.categories, index);
                if (categoryPage != null) {
                    Iterator it = categoryPage.entries.iterator();
                    while (it.hasNext()) {
                        FilterItem entry = (FilterItem) it.next();
                        ExecutorService executor = ThumbnailLoader.executor;
                        Context applicationContext = getContext().getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                        // Every entry on the page is requested with the application context and a
                        // callback tied to this panel.
                        ThumbnailLoader.load(applicationContext, entry, new ThumbnailReadyCallback(this));
                    }
                }
                if (index != last) {
                    index++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Applies actionsEnabled to swiping, the tab strip, each tab's custom view and the sticker
     * adapters of pages attached to the pager. When disabled, the pager and tabs are dimmed to 35%
     * opacity.
     */
    public final void refreshEnabledState() {
        boolean actions = this.actionsEnabled;
        this.pager.setUserInputEnabled(actions);
        this.pager.setAlpha(actions ? 1.0F : 0.35F);
        this.tabLayout.setAlpha(actions ? 1.0F : 0.35F);
        this.tabLayout.setEnabled(actions);
        int count = this.tabLayout.getTabCount();
        for (int index = 0; index < count; ++index) {
            F1.g_2 tab = this.tabLayout.g(index);
            if (tab != null) {
                View customView = tab.e;
                if (customView != null) {
                    customView.setEnabled(actions);
                }
            }
        }
        StickerPagesAdapter adapter = this.panelAdapter;
        boolean enabled = this.actionsEnabled;
        StickerPanel panel = adapter.editor;
        int childCount = panel.pager.getChildCount();
        // Only page views currently attached to the pager's internal RecyclerView are reached
        // here.
        for (int i = 0; i < childCount; ++i) {
            View childAt = panel.pager.getChildAt(i);
            RecyclerView view2 = childAt instanceof RecyclerView ? (RecyclerView) childAt : null;
            if (view2 != null) {
                int count2 = view2.getChildCount();
                for (int child = 0; child < count2; ++child) {
                    RecyclerView.ViewHolder pageHolder = view2.getChildViewHolder(view2.getChildAt(child));
                    StickerPageHolder stickerPageHolder = pageHolder instanceof StickerPageHolder ? (StickerPageHolder) pageHolder : null;
                    if (stickerPageHolder != null) {
                        StickerAdapter stickerAdapter = stickerPageHolder.adapter;
                        // An adapter is notified only when its flag actually differs. RecyclerView
                        // passes the "enabled" payload to each rebind, which allows a partial
                        // update.
                        if (stickerAdapter != null && stickerAdapter.highlight != enabled) {
                            stickerAdapter.highlight = enabled;
                            int itemCount = stickerAdapter.items.size();
                            stickerAdapter.notifyItemRangeChanged(0, itemCount, "enabled");
                        }
                    }
                }
            }
        }
    }

    public final void setActionsEnabled(final boolean enabled) {
        this.actionsEnabled = enabled;
        refreshEnabledState();
    }

    public final void setCatalog(final StickerCatalog stickerCatalog) {
        Object firstPage = null;
        Map stickersByCategory;
        if (stickerCatalog != null) {
            stickersByCategory = stickerCatalog.stickersByCategory;
        } else {
            stickersByCategory = null;
        }
        // A null catalog or a null map is treated as an empty catalog.
        if (stickersByCategory == null) {
            stickersByCategory = MapsKt.emptyMap();
        }

        // Known categories come first in their fixed order, any others follow.
        B2.c_2 pages = new B2.c_2(10);
        for (String tag : (List<String>) CATEGORIES) {
            List list = (List) stickersByCategory.get(tag);
            // Categories with no stickers get no page.
            if (list != null && !list.isEmpty()) {
                pages.add(new CategoryPage(tag, list));
            }
        }
        outer:
        for (Map.Entry entry : (Set<Map.Entry>) stickersByCategory.entrySet()) {
            String key = (String) entry.getKey();
            List list = (List) entry.getValue();
            // A null sticker list for a key throws here.
            Intrinsics.checkNotNull(list);
            if (!list.isEmpty()) {
                if (!pages.isEmpty()) {
                    ListIterator iterator = pages.listIterator(0);
                    while (true) {
                        B2.a_2 pageIterator = (B2.a_2) iterator;
                        if (!pageIterator.hasNext()) {
                            break;
                        }
                        if (Intrinsics.areEqual(((CategoryPage) pageIterator.next()).category, key)) {
                            continue outer;
                        }
                    }
                }
                Intrinsics.checkNotNull(key);
                pages.add(new CategoryPage(key, list));
            }
        }
        pages.f();
        pages.c = true;
        if (pages.b <= 0) {
            pages = B2.c_2.d;
        }
        this.categories = pages;
        StickerPagesAdapter adapter = this.panelAdapter;
        adapter.getClass();
        Intrinsics.checkNotNullParameter(pages, "value");
        adapter.pages = (List) pages;
        adapter.notifyDataSetChanged();
        // The previous selection is kept if it still has a page. Otherwise the first page's
        // category is chosen, or "headwear" when there are no pages; in that case selectCategory
        // finds nothing and the pager stays where it is.
        boolean containsSelected = false;
        if (!pages.isEmpty()) {
            ListIterator iterator = pages.listIterator(0);
            while (((B2.a_2) iterator).hasNext()) {
                if (Intrinsics.areEqual(((CategoryPage) ((B2.a_2) iterator).next()).category, this.selectedCategory)) {
                    containsSelected = true;
                    break;
                }
            }
        }
        if (containsSelected) {
            selectCategory(this.selectedCategory, false);
            // Prefetches around the page the pager actually shows, then reapplies the enabled
            // state to the attached pages.
            prefetchPages(this.pager.getCurrentItem());
            refreshEnabledState();
            return;
        }

        if (!pages.isEmpty()) {
            firstPage = pages.get(0);
        }
        CategoryPage page = (CategoryPage) firstPage;
        String category;
        if (page == null || (category = page.category) == null) {
            category = "headwear";
        }
        this.selectedCategory = category;
        selectCategory(this.selectedCategory, false);
        prefetchPages(this.pager.getCurrentItem());
        refreshEnabledState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setActionsEnabled(enabled);
    }

    public final void setListener(ToolCallback toolCallback) {
        this.listener = toolCallback;
    }

    /**
     * An unchanged id does nothing. A new id is passed to select on the adapter of every page
     * attached to the pager.
     */
    public final void setSelectedSticker(final String stickerId) {
        String sticker = stickerId;
        if (stickerId == null) {
            sticker = "off";
        }
        if (!sticker.equals(this.selectedSticker)) {
            this.selectedSticker = sticker;
            StickerPagesAdapter adapter = this.panelAdapter;
            adapter.getClass();
            StickerPanel panel = adapter.editor;
            int childCount = panel.pager.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View childAt = panel.pager.getChildAt(i);
                RecyclerView view = childAt instanceof RecyclerView ? (RecyclerView) childAt : null;
                if (view != null) {
                    int count = view.getChildCount();
                    for (int child = 0; child < count; ++child) {
                        RecyclerView.ViewHolder pageHolder = view.getChildViewHolder(view.getChildAt(child));
                        StickerPageHolder stickerPageHolder = pageHolder instanceof StickerPageHolder ? (StickerPageHolder) pageHolder : null;
                        if (stickerPageHolder != null) {
                            StickerAdapter stickerAdapter = stickerPageHolder.adapter;
                            if (stickerAdapter != null) {
                                stickerAdapter.select(sticker);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void setThumbnailLoadListener(final Runnable runnable) {
        this.thumbnailLoadListener = runnable;
    }
}
