/*
 * Passes an adapter delete request for a row position on to the fragment's confirmation dialog.
 */
package app.ui.activeevents

import app.notification.db.entity.detail.EventDetail

class PastEventsDeleteRequestHandler(
    private val fragment: TabPastEventsFragment,
    private val events: MutableList<EventDetail?>
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // Position 0, the header row, is ignored inside confirmDelete.
        fragment.confirmDelete(position)
    }

}
