/*
 * Forwards each observed value to the selection activity's handleEventList after casting it to a
 * list of EventDetail.
 */
package app.widget

import androidx.lifecycle.Observer
import app.notification.db.entity.detail.EventDetail
import tech.torbevik.cdt.app.architecture.ui.widgets.WidgetEventSelectionActivity

class EventListObserver<T>(private val activity: WidgetEventSelectionActivity) : Observer<T> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(t: T) {
        // Only the List type is checked at runtime, so a non-list value throws ClassCastException
        // here, while the element type is not checked.
        val events = t as List<EventDetail>
        WidgetEventSelectionActivity.handleEventList(activity, events)
    }
}
