// Stands in for the sticky-headers library's StickyLayoutManager (com.brandongogetap:stickyheaders):
// a vertical LinearLayoutManager that draws the current StickyHeader item pinned at the top, pushed
// up by the next header as it arrives.
package com.brandongogetap.stickyheaders

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

/**
 * Always vertical; the library also takes an orientation and offers elevateHeaders and
 * setStickyHeaderListener, which are absent here.
 */
open class StickyLayoutManager(context: Context, private val headerHandler: StickyHeaderHandler) :
    LinearLayoutManager(context) {

    private val pinnedHeader = PinnedHeader()

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.addItemDecoration(pinnedHeader)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeItemDecoration(pinnedHeader)
        super.onDetachedFromWindow(view, recycler)
    }

    /**
     * The header is only drawn over the list, so it takes no taps; the library places a real
     * header view beside the RecyclerView, which receives touches.
     */
    private inner class PinnedHeader : RecyclerView.ItemDecoration() {
        private var holder: RecyclerView.ViewHolder? = null
        private var boundItem: Any? = null
        private var boundWidth = 0

        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val data = headerHandler.getAdapterData() ?: return
            val first = findFirstVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION || first >= data.size) return
            val position = (first downTo 0).firstOrNull { data[it] is StickyHeader } ?: return
            val view = bind(parent, position, data[position]) ?: return
            var top = 0
            val next = (position + 1 until data.size).firstOrNull { data[it] is StickyHeader }
            val nextView = next?.let { findViewByPosition(it) }
            if (nextView != null && nextView.top < view.height) top = nextView.top - view.height
            canvas.save()
            canvas.translate(parent.paddingLeft.toFloat(), (parent.paddingTop + top).toFloat())
            view.draw(canvas)
            canvas.restore()
        }

        // Builds and binds a view holder for the header item through the app's own adapter.
        private fun bind(parent: RecyclerView, position: Int, item: Any?): View? {
            @Suppress("UNCHECKED_CAST")
            val adapter = parent.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return null
            val type = adapter.getItemViewType(position)
            var current = holder
            if (current == null || current.itemViewType != type) {
                current = adapter.createViewHolder(parent, type)
                holder = current
                boundItem = null
            }
            val width = parent.width - parent.paddingLeft - parent.paddingRight
            if (boundItem !== item || boundWidth != width) {
                adapter.bindViewHolder(current, position)
                boundItem = item
                boundWidth = width
                val view = current.itemView
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            }
            return current.itemView
        }
    }
}
