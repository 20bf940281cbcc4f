package app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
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

}
