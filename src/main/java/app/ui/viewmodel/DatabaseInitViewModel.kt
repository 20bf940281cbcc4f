/*
 * Opens or gets the shared AppDatabase as soon as this view model is created.
 */
package app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

/**
 * ViewModel to initialize the database.
 */
class DatabaseInitViewModel(application: Application) : AndroidViewModel(application) {

    init {
        // The !! throws if getInstance returns null.
        AppDatabase.getInstance(application)!!
    }

}
