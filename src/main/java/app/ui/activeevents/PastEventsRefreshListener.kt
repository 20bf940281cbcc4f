/*
 * Handles pull-to-refresh. It re-registers the list observer, redraws right away from any cached
 * value, and switches the shared countdown flag back on.
 */
package app.ui.activeevents

import android.util.Log
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import tech.torbevik.countview.CountDownView

class PastEventsRefreshListener(private val fragment: TabPastEventsFragment) :
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // This also stops the refresh spinner, before any new data arrives.
        fragment.observeEvents()

        // Update events
        if (fragment.viewModel.events.value != null) {
            if (fragment.isAdded) {
                val events = fragment.viewModel.events.value
                // The value is read again into a local so that the null check holds for the call
                // below.
                if (events != null) {
                    fragment.showEvents(events)
                }
            }
        }

        // Enable CountDownTimer
        CountDownView.enabled = true
        Log.e("CDT", "Update counter = ${CountDownView.enabled}")
    }


}
