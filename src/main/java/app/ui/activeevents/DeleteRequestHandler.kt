/*
 * Passes the adapter position from a row's delete request to confirmDelete, which ignores
 * positions below one.
 */
package app.ui.activeevents

import app.notification.db.entity.detail.EventDetail

class DeleteRequestHandler (

    private val fragment: ActiveEventsFragment,
    private val events: MutableList<EventDetail?>

) : Function1<Int, Unit> {
    override fun invoke(position: Int) {
        fragment.confirmDelete(position)
    }
}
