/*
 * Shows a long toast with the given message on the current activity's UI thread, so it can be run
 * from any thread. Nothing is shown if no activity is current or it is finishing.
 */
package app.ui.event.edit

import android.util.Log
import android.widget.Toast
import app.toast.Toaster
import tech.torbevik.cdt.app.Application

internal class ToastRunnable(private val message: String) : Runnable {
    override fun run() {
        val currentActivity = Application.currentActivity
        if (currentActivity != null && !currentActivity.isFinishing) {
            try {
                currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
            } catch (e: Exception) {
                Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
            }
        }
    }

}
