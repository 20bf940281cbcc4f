/*
 * Deletes the database held by the settings view model's repository and reports the outcome
 * through the callback LiveData: true once deleteDatabase returns, false after any Exception is
 * logged and reported.
 */
package app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter

internal class CleanDatabaseTask(private val viewModel: SettingsViewModel,
                                 private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            viewModel.repository.deleteDatabase()
            Log.i("SettingsViewModel", "Database cleaned.")
            callback.postValue(true)
        } catch (e: Exception) {
            Log.e("SettingsViewModel", "Error cleaning the database.", e)
            LogFormatter.logError("Error cleaning the database.", e, ErrorReporter.instance)
            // Observers only learn that the reset failed, because the exception itself is not
            // passed on.
            callback.postValue(false)
        }
    }
}
