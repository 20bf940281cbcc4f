/*
 * Lists ThemeModel entries as color swatches in a RecyclerView and forwards a tapped theme to the
 * ThemeSelectionListener given at construction. The swatch color is chosen by row position, not
 * read from the ThemeModel, so the order of themes has to match the position-to-color table in
 * onBindViewHolder. The themes list is public and mutable, and the adapter calls no notify method
 * itself when it changes.
 */
package app.ui.event.selection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.theme.ThemeModel
import tech.torbevik.cdt.R

class ThemeAdapter(val listener: ThemeSelectionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row count and order both come from this list; the entry at index i is bound to row i.
     */
    var themes = ArrayList<ThemeModel>();

    override fun getItemCount(): Int {
        return themes.size;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only ThemeViewHolder instances.
        val viewHolder = holder as ThemeViewHolder;
        val theme = themes[position];
        // Each position shows the color of its theme
        when (position) {
            // Only positions 0 through 14 have a color; a position of 15 or more matches no
            // branch, so a recycled row keeps the background from its previous binding.
            0 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorPrimary));
            1 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorOrangePrimary));
            2 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorOrange2Primary));
            3 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorGreenPrimary));
            4 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorGreen2Primary));
            5 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorGreen3Primary));
            6 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorBluePrimary));
            7 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorBlue2Primary));
            8 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorBlue3Primary));
            9 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorRedPrimary));
            10 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorRed2Primary));
            11 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorRed3Primary));
            12 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorGrayPrimary));
            13 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorGray2Primary));
            14 -> viewHolder.itemView.findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorBlackPrimary));
        }
        // A new ThemeClickListener is set on each bind, so a recycled row reports the theme it was
        // last bound to.
        viewHolder.itemView.setOnClickListener(ThemeClickListener(this, theme));
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_theme, parent, false);
        return ThemeViewHolder(view);
    }

}
