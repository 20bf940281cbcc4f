/*
 * Closes the list snackbar and shows the add button at once, without waiting for the delayed task.
 */
package app.ui.activeevents

import android.view.View
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

class SnackbarCloseListener(private val fragment: TabPastEventsFragment) :
    View.OnClickListener {

    override fun onClick(v: View) {
        // The snackbar is always set before this listener is attached to it, so it is non-null
        // here.
        fragment.snackbar!!.dismiss()
        (fragment.activity as MainActivity).showAddButton()
    }
}
