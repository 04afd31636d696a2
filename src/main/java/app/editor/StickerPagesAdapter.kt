/*
 * Shows one page per sticker category, and each page is its own grid RecyclerView held by a
 * StickerPageHolder. Binding gives the holder's adapter the page's entries, the panel's selected
 * sticker and its actionsEnabled flag. Recycling saves the grid's first visible position and pixel
 * offset under the page's category, and a later bind of that category restores them.
 */
package app.editor

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

@SuppressLint("NotifyDataSetChanged")
class StickerPagesAdapter(
    @JvmField val editor: StickerPanel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @JvmField var pages: List<CategoryPage> = emptyList()
    /**
     * Keyed by category, written on recycle and read on bind; nothing here removes entries.
     */
    private val scrollStates = mutableMapOf<String, GridScrollState>()



    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = pages.size

    /**
     * The id comes from the category's hash, so a page keeps its id when pages are reordered.
     */
    override fun getItemId(position: Int): Long = pages[position].category.hashCode().toLong()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = StickerPageHolder(
        editor,
        RecyclerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Four columns while the panel is sticking, five otherwise; this is read only at
            // creation, so existing holders keep their count.
            layoutManager = GridLayoutManager(
                context,
                if(editor.sticking) 4 else 5
            )

            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = true
            setPadding(editor.dpToPx(10f), 0, editor.dpToPx(10f), editor.dpToPx(4f))
            itemAnimator = null
            isNestedScrollingEnabled = true
        }
    )

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder as StickerPageHolder

        val rv = holder.recyclerView

        val glm = (rv.layoutManager as? GridLayoutManager)
        val position = glm?.findFirstVisibleItemPosition() ?: 0
        // Child top minus padding, e.g. a first child at top -30 with top padding 0 saves offset
        // -30; with no child found it saves 0.
        val offset = (rv.layoutManager?.findViewByPosition(position)?.top ?: rv.paddingTop) - rv.paddingTop

        // An empty query means the holder was never bound, so there is no position to save.
        if (holder.query.isNotEmpty()) {
            scrollStates[holder.query] = GridScrollState(position, offset)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as StickerPageHolder
        val page = pages[position]
        val previousQuery = holder.query
        holder.query = page.category
        val query = page.category

        val tag = "photo.editor.sticker.page.$query"

        holder.recyclerView.tag = tag
        holder.adapter.items = page.entries
        holder.adapter.select(editor.selectedSticker)
        val enabled = editor.actionsEnabled

        // Only a change of flag triggers a rebind, and the "enabled" payload allows a partial
        // update of each item.
        if (holder.adapter.highlight != enabled) {
            holder.adapter.highlight = enabled
            holder.adapter.notifyItemRangeChanged(0, holder.adapter.items.size, "enabled")
        }

        // A category not seen before opens at the top.
        // A holder rebound to the category it already shows keeps its current scroll position.
        if (previousQuery != query) {
            val state = scrollStates[query] ?: GridScrollState(0, 0)
            val lm = holder.recyclerView.layoutManager as GridLayoutManager
            lm.scrollToPositionWithOffset(state.position, state.offset)
        }
    }
}
