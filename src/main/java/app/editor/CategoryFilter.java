package app.editor;

/** A category filter: the selected category (null means "all") and the title its tabs show. */
public final class CategoryFilter {
    public final String selectedCategory;
    public final String title;

    public CategoryFilter(String selectedCategory, String title) {
        this.selectedCategory = selectedCategory;
        this.title = title;
    }
}
