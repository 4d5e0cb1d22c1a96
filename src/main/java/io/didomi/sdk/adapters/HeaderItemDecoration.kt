/*
 * Draws, over a RecyclerView, the header that belongs to its top visible row. onDrawOver finds the
 * nearest header at or above that row, headerFor keeps one cached holder and rebinds it only when
 * the header's position or view type changes, and layout measures it to the list width so it can
 * be drawn at the top.
 */
package io.didomi.sdk.adapters

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header row of the part of a list being read drawn at the top of the list. A row is a
 * header when the given function (header or stickyHeaderListener) says so for its position.
 */
class HeaderItemDecoration(
    private val parent: RecyclerView,
    header: ((Int) -> Boolean)? = null,
    stickyHeaderListener: ((Int) -> Boolean)? = null
) : RecyclerView.ItemDecoration() {

    /**
     * header wins over stickyHeaderListener; with neither, no row is a header and nothing is
     * drawn.
     */
    private val isHeader: (Int) -> Boolean = header ?: stickyHeaderListener ?: { false }
    private var headerHolder: RecyclerView.ViewHolder? = null
    private var headerPosition = RecyclerView.NO_POSITION

    override fun onDrawOver(canvas: Canvas, recyclerView: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, recyclerView, state)
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return
        // Walks back from the top row: with the top row at 7 and headers at 0 and 5, position 5 is
        // drawn; with no header at or above it, nothing is.
        val position = (topPosition downTo 0).firstOrNull(isHeader) ?: return
        val header = headerFor(position).itemView
        canvas.save()
        // The view is laid out at 0,0, so it draws at the canvas's top left, over the list's first
        // row.
        header.draw(canvas)
        canvas.restore()
    }

    private fun headerFor(position: Int): RecyclerView.ViewHolder {
        val adapter = parent.adapter!!
        val viewType = adapter.getItemViewType(position)
        var holder = headerHolder
        // A holder made for another view type cannot show this header, so a new one is made and
        // the position is reset to force a bind.
        if (holder == null || holder.itemViewType != viewType) {
            holder = adapter.createViewHolder(parent, viewType)
            headerHolder = holder
            headerPosition = RecyclerView.NO_POSITION
        }
        if (headerPosition != position) {
            adapter.bindViewHolder(holder, position)
            layout(holder.itemView)
            headerPosition = position
        }
        return holder
    }

    private fun layout(view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val params = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(
            ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, params.width),
            ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, params.height)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
