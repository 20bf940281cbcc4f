/*
 * Brings back the host activity's add button, which showEvents hid.
 */
package app.ui.activeevents

import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

class ShowFabTask(private val fragment: TabPastEventsFragment) : Runnable {

    override fun run() {
        try {
            // Any exception, including a failed MainActivity cast, is caught and ignored.
            if (fragment.activity != null) {
                (fragment.activity as MainActivity).showAddButton()
            }
        } catch (ex: Exception) {
        }
    }
}
