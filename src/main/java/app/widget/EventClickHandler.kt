/*
 * Acts as a click callback for an event list: calling it with an event saves that event as the
 * selection through the activity, using the RecyclerView's context.
 */
package app.widget

import androidx.recyclerview.widget.RecyclerView
import app.notification.db.entity.detail.EventDetail
import tech.torbevik.cdt.app.architecture.ui.widgets.WidgetEventSelectionActivity

class EventClickHandler constructor(
    private val recyclerView: RecyclerView,
    private val activity: WidgetEventSelectionActivity,
    private val events: List<EventDetail>
) : (EventDetail) -> Unit {

    override fun invoke(event: EventDetail) {
        activity.saveEventSelection(
            recyclerView.context,
            event.event
        )
    }
}
