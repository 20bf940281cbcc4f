package app.ui.activeevents

import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

class ShowFabTask(private val framgment: TabPastEventsFragment) : Runnable {

    /**
     * Runs 3900 ms later, when the fragment may be detached. A null activity or failed cast is
     * ignored.
     */
    override fun run() {
        try {
            if (framgment.activity != null) {
                (framgment.activity as MainActivity).showAddButton()
            }
        } catch (ex: Exception) {
        }
    }
}
