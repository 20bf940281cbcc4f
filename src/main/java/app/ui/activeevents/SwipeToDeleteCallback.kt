/*
 * Turns a finished swipe on a list row into a delete confirmation for that row's adapter position.
 */
package app.ui.activeevents

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.ui.swipe.SwipeDeleteCallback

class SwipeToDeleteCallback(
    private val fragment: TabPastEventsFragment,
    context: Context
) : SwipeDeleteCallback(context) {

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // A swipe on the header row arrives as position 0, which confirmDelete ignores.
        fragment.confirmDelete(viewHolder.adapterPosition)
    }
}
