/*
 * Opens the detail screen for a tapped event. It first switches off the shared CountDownView flag
 * and then starts DetailActivity with a fade transition. The adapter calls it as an (EventDetail)
 * -> Unit.
 */
package app.ui.activeevents

import android.content.Intent
import android.util.Log
import app.notification.db.entity.detail.EventDetail
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.DetailActivity
import tech.torbevik.countview.CountDownView

class EventClickHandler(
    private val fragment: TabPastEventsFragment,
    private val events: MutableList<EventDetail?>
) : (EventDetail) -> Unit {

    override fun invoke(eventDetail: EventDetail) {
        // Disable counter
        CountDownView.enabled = false
        // The fragment must still be attached, because requireContext and requireActivity throw
        // otherwise.
        Log.e("CDT", "Update counter = " + CountDownView.enabled)

        // Go to Detail Activity
        val intent = Intent(fragment.requireContext(), DetailActivity::class.java)
        // The detail screen gets only the event's id, under the "EventId" key, not the EventDetail
        // object.
        intent.putExtra("EventId", eventDetail.event.id)
        fragment.startActivity(intent)
        fragment.requireActivity()
            .overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

}
