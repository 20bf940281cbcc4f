/*
 * Reports the result of a database rollback started after a failed restore. It shows a success or
 * failure message on the current activity's UI thread and, in both cases, ends the loading state
 * that RestoreResultObserver switched on.
 */
package app.ui.event.edit

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Observer
import app.toast.Toaster
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.BackupRestoreActivity

class RollbackResultObserver(
        private val activity: BackupRestoreActivity
) : Observer<Boolean> {

    override fun onChanged(success: Boolean) {
        if (success) {
            val message = activity.getString(R.string.ROLLBACK_SUCCESS)

            val currentActivity = Application.currentActivity
            // No message appears when no activity is current or it is finishing; errors while
            // posting the toast are logged, not thrown.
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }
        } else {
            val message = activity.getString(R.string.ROLLBACK_FAIL)

            val currentActivity = Application.currentActivity
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }
        }

        // Runs for both outcomes, so a failed rollback still unblocks the screen.
        activity.setLoadingState(false)
    }
}
