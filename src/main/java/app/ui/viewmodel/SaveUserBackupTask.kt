/*
 * Saves a user backup to the given Uri through the backup/restore repository and posts the
 * returned Boolean to the callback LiveData. Any Exception is logged, sent to ErrorReporter and
 * posted as false, so observers get a value on both paths.
 */
package app.ui.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter

internal class SaveUserBackupTask(private val viewModel: BackupRestoreViewModel,
                                  private val callback: MutableLiveData<Boolean>,
                                  private val uri: Uri) : () -> Unit {
    override fun invoke() {
        try {
            callback.postValue(viewModel.repository.saveUserBackup(uri))
        } catch (e: Exception) {
            Log.e("BackupRestoreVM", "Error performing saveUserBackup.", e)
            LogFormatter.logError("Error performing saveUserBackup.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
