package app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.concurrent.BackgroundExecutor
import app.database.backup.DatabaseDeleter

/**
 * [ViewModel] used to call the Room methods.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Here we will put the data that we will use.<br></br>
     * A ViewModel knows nothing about the user interface, and the data remains
     * here even when the interface
     * is destroyed, for example during rotation.
     */
    val repository: DatabaseDeleter = DatabaseDeleter(application)

    /** Resets the data: a new, seeded database replaces the current one, in the background. */
    fun changeResetState(): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        BackgroundExecutor.runInBackground(CleanDatabaseTask(this, result))
        return result
    }

}
