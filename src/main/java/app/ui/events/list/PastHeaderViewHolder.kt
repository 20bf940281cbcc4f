/*
 * Holds the header row of the past events list; its title view is found once in init, and
 * PastEventsAdapter sets its text on each bind.
 */
package app.ui.events.list

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.torbevik.cdt.R

class PastHeaderViewHolder   internal constructor(
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_header, parent, false)) {
    var titleView: TextView? = null

    init {
        titleView = itemView.findViewById(R.id.lblTitle)
    }
}
