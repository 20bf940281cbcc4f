/*
 * Shows a list of EventDetail items in a RecyclerView, each row with the event title and a
 * category color swatch, and passes a tapped item to an optional callback. Every row uses the same
 * view type and an EventViewHolder. Exceptions thrown while binding are caught and reported, not
 * rethrown.
 */
package app.ui.event.selection

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.notification.db.entity.detail.EventDetail

class EventSelectionAdapter(private val events: List<EventDetail>, private val context: Context,
                            private var clickListener: ((event: EventDetail) -> Unit)?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A single constant view type is returned for every position, so any holder can be recycled
     * for any row.
     */
    private val viewType = 1
    override fun getItemCount(): Int {
        return events.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is EventViewHolder) {
                val event = getItem(position)
                // getItem returns null for a position past the end of the list, and the row is
                // then left unbound.
                if (event != null) {
                    if (holder.titleView != null) holder.titleView.text = event.event.title
                    // categoryColor goes to Color.parseColor, so it must hold a color string such
                    // as "#FF0000". Any other value throws IllegalArgumentException, which the
                    // catch below reports.
                    if (holder.colorView != null) holder.colorView.setBackgroundColor(Color.parseColor(event.categoryColor))
                    // The listener keeps the position from bind time and looks the item up again
                    // on click; if the list no longer reaches that index, for example position 5
                    // in a list of 5, the click is reported instead of reaching clickListener.
                    holder.itemView.setOnClickListener {
                        val event1 = getItem(position)
                        if (event1 != null) {
                            Log.d("EventAdapter", "EventWidgetSelectionAdapter click: Position = $position, List size = ${events.size}.")
                            clickListener?.invoke(event1)
                        } else ErrorReporter.report(Exception("Event not found (EventWidgetSelectionAdapter click). Position = $position, List size = ${events.size}."))
                    }
                }
            }
        } catch (ex: Exception) {
            ErrorReporter.report(Exception("EventWidgetSelectionAdapter: Error on onBindViewHolder.", ex))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return EventViewHolder(inflater, parent)
    }

    /**
     * Positions at or beyond events.size give null instead of throwing.
     */
    fun getItem(position: Int): EventDetail? {
        return if (position < events.size) events[position] else null
    }

}
