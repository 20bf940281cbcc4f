/*
 * Close action on the results snackbar: dismisses it and shows the add button again, which only
 * works inside a MainActivity.
 */
package app.ui.activeevents

import android.view.View
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

class SnackbarActionListener (

    public val fragment: ActiveEventsFragment

) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.snackbar!!.dismiss()
        (fragment.activity as MainActivity).showAddButton()
    }
}
