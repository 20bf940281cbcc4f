/*
 * Holds one event row, inflated from list_item_event_widget_selection without attaching it to the
 * parent. Its title and color views are nullable lookups, so EventSelectionAdapter checks each
 * before use.
 */
package app.ui.event.selection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.torbevik.cdt.R

class EventViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_event_widget_selection, parent, false)) {
    val titleView: TextView? = itemView.findViewById(R.id.lblTitle);
    val colorView: View? = itemView.findViewById(R.id.vCategoryColor);
}
