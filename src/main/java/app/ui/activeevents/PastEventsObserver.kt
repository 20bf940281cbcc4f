/*
 * Redraws the fragment's list each time the observed event list changes.
 */
package app.ui.activeevents

import androidx.lifecycle.Observer
import app.notification.db.entity.detail.EventDetail

class PastEventsObserver(private val fragment: TabPastEventsFragment) :
    Observer<MutableList<EventDetail?>> {

    override fun onChanged(events: MutableList<EventDetail?>) {
        // The fragment must be attached, because showEvents uses requireView and requireContext.
        if (fragment.isAdded) {
            fragment.showEvents(events)
        }
    }
}
