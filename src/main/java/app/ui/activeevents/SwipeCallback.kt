/*
 * Passes a swiped row's adapter position to confirmDelete; every other swipe behaviour comes
 * unchanged from SwipeDeleteCallback.
 */
package app.ui.activeevents

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.ui.swipe.SwipeDeleteCallback

class SwipeCallback (

    private val fragment: ActiveEventsFragment,
    context: Context

) : SwipeDeleteCallback(context) {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        fragment.confirmDelete(viewHolder.adapterPosition)
    }
}
