/*
 * Holds one sticker page: a RecyclerView fitted at construction with its own StickerAdapter built
 * for the panel, plus a search query that starts empty.
 */
package app.editor;

import androidx.recyclerview.widget.RecyclerView;

public final class StickerPageHolder extends RecyclerView.ViewHolder {
    public final RecyclerView recyclerView;
    public String query;
    public final StickerAdapter adapter;

    public StickerPageHolder(StickerPanel stickerPanel, RecyclerView recyclerView) {
        super(recyclerView);
        this.recyclerView = recyclerView;
        this.query = "";
        StickerAdapter stickerAdapter = new StickerAdapter(stickerPanel);
        recyclerView.setAdapter(stickerAdapter);
        this.adapter = stickerAdapter;
    }
}
