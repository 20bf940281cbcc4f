/*
 * Restores the user backup through the backup/restore repository and posts its Boolean result to
 * the callback. Any Exception is logged, sent to ErrorReporter and posted as false.
 */
package app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter

internal class RestoreDbTask(private val viewModel: BackupRestoreViewModel,
                             private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            // A false return from restoreUserBackup looks the same to observers as a caught
            // exception.
            callback.postValue(viewModel.repository.restoreUserBackup())
        } catch (e: Exception) {
            Log.e("BackupRestoreVM", "Error performing restoreDB.", e)
            LogFormatter.logError("Error performing restoreDB.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
