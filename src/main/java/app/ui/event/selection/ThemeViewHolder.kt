/*
 * Plain holder for a theme row; ThemeAdapter looks up the swatch view again on every bind.
 */
package app.ui.event.selection

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
