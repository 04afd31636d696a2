/*
 * Immutable value pairing a category name with a list of entries, giving value-based equals,
 * hashCode and toString; the constructor rejects a null category or list.
 */
package app.editor;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryPage {
    public final String category;
    public final List entries;

    public CategoryPage(String category, List entries) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(entries, "entries");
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
        return Intrinsics.areEqual(this.category, categoryPage.category) && Intrinsics.areEqual(this.entries, categoryPage.entries);
    }

    @Override
    public final int hashCode() {
        // Computes 31 × category hash + entries hash, matching equals field for field; the list's
        // hash depends on element order, so the same entries reordered give a different page.
        return this.entries.hashCode() + (this.category.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Page(category=" + this.category + ", entries=" + this.entries + ")";
    }
}
