/*
 * Fills a pager of category pages for the collage template sheet. Each page is a vertical
 * ScrollView from onCreateViewHolder that onBindViewHolder fills with a five-column grid of
 * PreviewView tiles. Binding also registers the scroll view in the editor's scrollViews under its
 * page position. The tile list comes from the editor's selectedTemplateIndex, not from the page,
 * so the position only picks which ASPECT_RATIOS name is passed to the tiles, their click handlers
 * and their content descriptions.
 */
package app.editor;

import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.camera.editor.FilterSheetLayout;
import com.mm.camera.editor.ImageStudioActivity;

import java.util.ArrayList;

import util.MessageBuilder;
import app.camera.ClickHandler2;
import app.camera.PreviewView;

public final class CollageCategoryPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final FilterSheetLayout editor;
    public final ImageStudioActivity activity;

    public CollageCategoryPagerAdapter(FilterSheetLayout filterSheetLayout, ImageStudioActivity imageStudioActivity) {
        this.editor = filterSheetLayout;
        this.activity = imageStudioActivity;
    }

    /**
     * TemplateRegistry.ASPECT_RATIOS must hold at least eight entries, because onBindViewHolder indexes it by
     * position.
     */
    @Override
    public final int getItemCount() {
        // The pager always shows eight category pages
        String[] categories = TemplateRegistry.ASPECT_RATIOS;
        return 8;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ScrollView scrollView = (ScrollView) ((LabelViewHolder) viewHolder).itemView;
        FilterSheetLayout filterEditor = this.editor;
        // A rebind replaces the entry for this position, so the map holds the scroll view
        // currently showing that page.
        filterEditor.scrollViews.put(position, scrollView);
        scrollView.setVerticalScrollBarEnabled(false);
        // A recycled holder still has the previous page's grid, so it is removed before a new one
        // is added.
        scrollView.removeAllViews();
        GridLayout gridLayout = new GridLayout(this.activity);
        gridLayout.setColumnCount(5);
        gridLayout.setPadding(filterEditor.dpToPx(8.0f), 0, filterEditor.dpToPx(8.0f), 0);
        scrollView.addView(gridLayout);
        String categoryName = TemplateRegistry.ASPECT_RATIOS[position];
        ArrayList templates = TemplateRegistry.templatesOfKind(filterEditor.selectedTemplateIndex);
        int templateCount = templates.size();
        for (int j = 0; j < templateCount; j++) {
            LayoutTemplate template = (LayoutTemplate) templates.get(j);
            PreviewView previewView = new PreviewView(filterEditor, filterEditor.getContext(), template, categoryName, 5);
            previewView.setContentDescription(MessageBuilder.begin(categoryName, " ").append(template.layoutId).toString());
            previewView.setOnClickListener(new ClickHandler2(filterEditor, template, categoryName, 6));
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 makes the five tiles in a row share the width
            // equally. Every tile is 64dp tall.
            layoutParams.width = 0;
            layoutParams.height = filterEditor.dpToPx(64.0f);
            layoutParams.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0f);
            gridLayout.addView(previewView, layoutParams);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ScrollView scrollView = new ScrollView(this.activity);
        // -1 for both sides is MATCH_PARENT, so each page fills the pager.
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        return new LabelViewHolder(scrollView);
    }
}
