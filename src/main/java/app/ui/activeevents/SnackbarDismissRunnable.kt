/*
 * showResults posts this to run 3900 ms after the snackbar appears; it shows the add button again
 * and ignores any exception.
 */
package app.ui.activeevents

import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

class SnackbarDismissRunnable (

    public val fragment: ActiveEventsFragment

) : Runnable {
    override fun run() {
        try {
            if(fragment.activity != null)
                (fragment.activity as MainActivity).showAddButton()
        }
        catch(ex: Exception) { }
    }
}
