/*
 * Computes each cell's side offsets from its span index and span size, so every gap between
 * neighbours and at the outer edges adds up to spacing. Only the first row gets a top offset, and
 * every item gets a bottom offset.
 */
package sr.pago.sdk.fragments.months

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing, in pixels, around and between the cells of a GridLayoutManager list, including
 * cells that take several spans.
 */
class GridItemDecoration(private val spacing: Int, private val spanCount: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Items being removed, or not yet bound, have no adapter position, so they get no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val params = view.layoutParams as GridLayoutManager.LayoutParams
        val column = params.spanIndex
        // Example with spacing 12 and spanCount 3: column 0 gets left 12 and right 4, column 1
        // gets 8 and 8, and column 2 gets 4 and 12, so each inner gap totals 12.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + params.spanSize) * spacing / spanCount
        val layoutManager = parent.layoutManager as GridLayoutManager
        // Group index 0 means the first row; asking the span size lookup makes wide cells count
        // correctly.
        if (layoutManager.spanSizeLookup.getSpanGroupIndex(position, spanCount) == 0) {
            outRect.top = spacing
        }
        outRect.bottom = spacing
    }
}
