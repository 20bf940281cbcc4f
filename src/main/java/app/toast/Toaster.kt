/*
 * Shows toasts on an activity's UI thread, cancelling the previous toast first so only the latest
 * message stays on screen. showToast drops the request when the activity is null or finishing.
 * showMessage sends a long toast to the app's current activity.
 */
package app.toast

import android.app.Activity
import android.util.Log
import android.widget.Toast
import tech.torbevik.cdt.app.Application

/** The runnable that shows a toast, under the name its callers import. */
typealias ShowToastRunnable = Toaster.Companion.ShowToastRunnable

class Toaster {
    companion object {

    /**
     * Holds the last toast shown through any ShowToastRunnable, shared so that the next run can
     * cancel it.
     */
    private var lastToast: Toast? = null

    class ShowToastRunnable(private var activity: Activity?, private var message: String, private var duration: Int) : Runnable {
        override fun run() {
            try {
                if (lastToast != null) {
                    lastToast!!.cancel()
                    lastToast = null
                }
                lastToast = Toast.makeText(activity, message, duration)
                lastToast!!.show()
            } catch (ex: Exception) {
                Log.e("Toaster", "Error to show toast in main thread (#1): ${ex.message}", ex)
            }
        }
    }

    fun showToast(activity: Activity?, message: String, duration: Int) {
        if (activity != null && !activity.isFinishing) {
            try {
                activity.runOnUiThread(ShowToastRunnable(activity, message, duration))
            } catch (ex: Exception) {
                Log.e("Toaster", "Error to show toast in main thread (#2): ${ex.message}", ex)
            }
        }
    }

    fun showMessage(message: String) {
        showToast(Application.currentActivity, message, Toast.LENGTH_LONG)
    }
}
}
