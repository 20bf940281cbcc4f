/*
 * Handles swipe-to-refresh. observeEvents swaps in a new LiveData and stops the spinner, then any
 * value that LiveData already holds is shown at once, and the countdown views are turned back on.
 */
package app.ui.activeevents

import android.util.Log
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import tech.torbevik.countview.CountDownView

class RefreshListener (

    private val fragment: ActiveEventsFragment

) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        //Get active events again
        fragment.observeEvents()

        if(fragment.viewModel.list.value != null) {
            if (fragment.isAdded)
                ActiveEventsFragment.showResults(
                    fragment,
                    fragment.viewModel.list.value!!
                )
        }
        //END Get active events

        CountDownView.enabled = true
        Log.e("CDT", "Update counter = ${true}")
    }
}
