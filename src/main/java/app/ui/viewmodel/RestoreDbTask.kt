package app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import core.error.ErrorReporter
import util.logging.LogFormatter

internal class RestoreDbTask(private val viewModel: BackupRestoreViewModel,
                             private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            // The repository's boolean result reaches observers directly, and any exception is
            // logged, reported and turned into false.
            callback.value = viewModel.repository.restoreUserBackup()
        } catch (e: Exception) {
            Log.e("BackupRestoreVM", "Error performing restoreDB.", e)
            LogFormatter.logError("Error performing restoreDB.", e, ErrorReporter.instance)
            callback.value = false
        }
    }
}
