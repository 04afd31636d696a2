package app.editor;

import java.util.List;

/**
 * Value type pairing a category name with its entries; equality and hashing use both fields.
 */
public final class CategoryPage {
    public final String category;
    public final List entries;

    public CategoryPage(String category, List entries) {
        G2.d_2.e("category", category);
        G2.d_2.e("entries", entries);
        this.category = category;
        this.entries = entries;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CategoryPage)) {
            return false;
        }
        CategoryPage categoryPage = (CategoryPage) other;
        return G2.d_2.a(this.category, categoryPage.category) && G2.d_2.a(this.entries, categoryPage.entries);
    }

    @Override
    public final int hashCode() {
        // Built from the same two fields equals compares, so equal pages hash alike.
        return this.entries.hashCode() + (this.category.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Page(category=" + this.category + ", entries=" + this.entries + ")";
    }
}
