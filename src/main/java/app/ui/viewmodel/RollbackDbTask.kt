package app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter

internal class RollbackDbTask(private val viewModel: BackupRestoreViewModel,
                              private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            // The result is posted to the main thread, and an exception becomes false after
            // logging and reporting.
            callback.postValue(viewModel.repository.rollbackDatabase())
        } catch (e: Exception) {
            Log.e("BackupRestoreVM", "Error performing rollbackDB.", e)
            LogFormatter.logError("Error performing rollbackDB.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
