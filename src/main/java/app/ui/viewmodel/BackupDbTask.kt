/*
 * Backs up the app database as a no-argument task for a background thread and reports the outcome
 * through the callback LiveData. The Boolean from AppDatabase.backupDatabase is posted unchanged.
 * Any Exception is logged, sent to ErrorReporter and posted as false.
 */
package app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import lib.core.shared.app.monitoring.crash.ErrorReporter
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import util.logging.LogFormatter

/**
 * The value is posted through MutableLiveData.postValue, so this task may run on any thread.
 */
internal class BackupDbTask(private val viewModel: BackupRestoreViewModel,
                            private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            // The backup's own false result reaches observers the same way as a caught failure.
            callback.postValue(AppDatabase.backupDatabase(viewModel.repository.appContext))
        } catch (e: Exception) {
            Log.e("BackupRestoreVM", "Error performing backupDB.", e)
            LogFormatter.logError("Error performing backupDB.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
