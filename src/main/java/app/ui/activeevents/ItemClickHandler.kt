/*
 * Runs when an event row is tapped. It pauses the countdown views with CountDownView.enabled,
 * opens DetailActivity with the event's id under the "EventId" extra, and replaces the default
 * activity transition with a fade.
 */
package app.ui.activeevents

import android.content.Intent
import android.util.Log
import app.notification.db.entity.detail.EventDetail
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.DetailActivity
import tech.torbevik.countview.CountDownView

class ItemClickHandler (

    private val fragment: ActiveEventsFragment,
    private val events: MutableList<EventDetail?>

) : Function1<EventDetail, Unit> {
    override fun invoke(item: EventDetail) {
        CountDownView.enabled = false
        Log.e("CDT", "Update counter = false")
        val intent = Intent(fragment.requireContext(), DetailActivity::class.java)
        intent.putExtra("EventId", item.event.id)
        fragment.startActivity(intent)
        fragment.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
