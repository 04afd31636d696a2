package i0;

import androidx.viewpager2.widget.ViewPager2;

import app.editor.CategoryPage;
import app.editor.StickerPanel;

/**
 * The app's page change callbacks on a ViewPager2, one kind each.
 * Kind 2: the sticker pager settled on a page; its category becomes the selected one and the
 * thumbnails around it are loaded.
 */
public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public final Object owner;
    public final int kind;

    public PageChangeCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onPageSelected(int position) {
        if (kind == 2) {
            StickerPanel panel = (StickerPanel) owner;
            if (position < 0 || position >= panel.categories.size()) {
                return;
            }
            panel.selectedCategory = ((CategoryPage) panel.categories.get(position)).category;
            panel.prefetchPages(position);
        }
    }
}
