/*
 * Supports swiping RecyclerView rows to the left, and on each frame of the swipe paints a red
 * background and a delete icon into the strip the row uncovers. A cancelled swipe clears that
 * strip instead, and the default drawing runs last in both cases.
 */
package app.ui.swipe

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import tech.torbevik.cdt.R

/**
 * Abstract because onSwiped is not implemented here; the constructor allows no drag directions and
 * LEFT as the only swipe direction.
 */
abstract class SwipeDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24)
    /**
     * Both sizes are null when getDrawable returns null, and onChildDraw asserts them non-null.
     */
    private val iconWidth = deleteIcon?.intrinsicWidth
    private val iconHeight = deleteIcon?.intrinsicHeight
    private val background = ColorDrawable()
    private val backgroundColor = Color.parseColor("#f44336")
    /**
     * Drawing with CLEAR mode erases pixels to transparent.
     */
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A row for which viewHolder.adapterPosition returns 0 gets no movement flags, so it can be neither
        // swiped nor dragged.
        if (viewHolder.adapterPosition == 0) return 0
        val swipeFlags = getSwipeDirs(recyclerView, viewHolder)
        return makeMovementFlags(getDragDirs(recyclerView, viewHolder), swipeFlags)
    }

    // Items are only swiped, never dragged.
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        // True when the row is back at rest after the user let go, as with a swipe that was not
        // completed.
        val isCanceled = dX == 0f && !isCurrentlyActive

        if (isCanceled) {
            c.drawRect(
                itemView.right + dX,
                itemView.top.toFloat(),
                itemView.right.toFloat(),
                itemView.bottom.toFloat(),
                clearPaint
            )
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }

        // Draw the action.
        background.color = backgroundColor
        // dX is negative when swiping left, so with right 1080 and dX -300 the red area spans x
        // 780 to 1080, which is exactly the uncovered strip.
        background.setBounds(
            itemView.right + dX.toInt(),
            itemView.top,
            itemView.right,
            itemView.bottom
        )
        background.draw(c)

        /*
         * Set the bounds for the delete icon and then draw it.
         */
        val deleteIconTop = itemView.top + (itemHeight - iconHeight!!) / 2
        // The vertical gap is reused as the right margin, so a 72 px row with a 24 px icon gives a
        // margin of 24 and an icon spanning right-48 to right-24.
        val deleteIconMargin = (itemHeight - iconHeight) / 2
        val deleteIconLeft = itemView.right - deleteIconMargin - iconWidth!!
        val deleteIconRight = itemView.right - deleteIconMargin
        val deleteIconBottom = deleteIconTop + iconHeight

        deleteIcon?.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
        deleteIcon?.draw(c)

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
