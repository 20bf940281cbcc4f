/*
 * Observes the outcome of a database restore on the BackupRestoreActivity. Success shows a message
 * and clears the loading state. Failure shows an error, keeps the screen loading and starts a
 * background rollback; RollbackResultObserver then reports that result and clears the loading
 * state.
 */
package app.ui.event.edit

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.concurrent.BackgroundExecutor
import app.toast.Toaster
import app.ui.viewmodel.RollbackDbTask
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.BackupRestoreActivity

class RestoreResultObserver(
        private val activity: BackupRestoreActivity
) : Observer<Boolean> {

    override fun onChanged(success: Boolean) {
        if (success) {
            val message = activity.getString(R.string.RESTORE_SUCCESS)

            val currentActivity = Application.currentActivity
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }

            activity.setLoadingState(false)
        } else {
            val message = activity.getString(R.string.RESTORE_FAIL)

            val currentActivity = Application.currentActivity
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }

            // Loading stays on across the rollback; on this path only RollbackResultObserver turns
            // it off.
            activity.setLoadingState(true)

            // Roll the database back in the background and report the result
            val viewModel = activity.backupRestoreViewModel
            // A fresh LiveData for each failure, so each rollback gets its own observer and
            // result.
            val rollbackResult = MutableLiveData<Boolean>()
            BackgroundExecutor.runInBackground(RollbackDbTask(viewModel, rollbackResult))
            // Observing after starting the task still works, because LiveData delivers its latest
            // value to a newly active observer; the observer is removed when the activity is
            // destroyed.
            rollbackResult.observe(activity, RollbackResultObserver(activity))
        }
    }
}
