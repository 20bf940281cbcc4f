/*
 * Casts each LiveData value to a list of event details and, while the fragment is attached, shows
 * it through showResults.
 */
package app.ui.activeevents

import androidx.lifecycle.Observer
import app.notification.db.entity.detail.EventDetail

class EventsObserver<T> (

    private val fragment: ActiveEventsFragment

) : Observer<T> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(t: T) {
        val lst = t as MutableList<EventDetail?>?
        if(fragment.isAdded)
            ActiveEventsFragment.showResults(
                fragment,
                lst!!
            )
    }
}
