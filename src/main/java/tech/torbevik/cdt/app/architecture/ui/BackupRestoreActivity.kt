/*
 * Lets the user back up and restore the app database, with a loading state shown while work runs.
 * Backup runs BackupDbTask on BackgroundExecutor, and once its LiveData yields a flag, that flag
 * goes to BackupShareTask on the UI thread. Restore first needs the write-storage permission, then
 * a zip picked through the system chooser. The picked URI goes to SaveUserBackupTask, and only a
 * true result chains into RestoreDbTask, whose outcome RestoreResultObserver handles. In the free
 * flavor every resume puts a non-cancelable upgrade dialog over the screen.
 */
package tech.torbevik.cdt.app.architecture.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_backup.*
import app.ui.event.edit.BackupShareTask
import app.ui.event.edit.RestoreResultObserver
import app.theme.ThemeActivity
import app.ui.viewmodel.BackupDbTask
import app.ui.viewmodel.BackupRestoreViewModel
import app.ui.viewmodel.RestoreDbTask
import app.ui.viewmodel.SaveUserBackupTask
import app.config.AppFlavor
import app.concurrent.BackgroundExecutor
import app.ui.dialog.SafeAlertDialogBuilder
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import app.ui.dialog.ProPackBackupRestoreListener

class BackupRestoreActivity : ThemeActivity() {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Assigned at the end of onCreate. The click listeners read it only when tapped, after
     * onCreate has returned, so it is set by then.
     */
    lateinit var backupRestoreViewModel: BackupRestoreViewModel

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_basic, menu)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        val preferences : SharedPreferences = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val prefUsername = preferences.getString("USER_NAME", "Unknown")!!

        try {
            val testLabSetting : String? = Settings.System.getString(contentResolver, "firebase.test.lab")
            if ("true" != testLabSetting) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.TERM, "$prefUsername")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_BK_Restore")
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        toolbar.title = "  ${toolbar.title}"

        // Backup Button
        btnBackup.setOnClickListener {
            // Hides both buttons and shows the progress bar, so a second backup or a restore
            // cannot start while this one runs.
            setLoadingState(true)
            // The LiveData is created first and passed, through apply, to the background task, so
            // the task gets the same object that is observed below.
            val result = MutableLiveData<Boolean>().apply {
                BackgroundExecutor.runInBackground(BackupDbTask(backupRestoreViewModel, this))
            }

            // Observing after the task has started still works: a LiveData hands its current value
            // to a new active observer, so a result posted early is still delivered. The observer
            // is bound to this activity's lifecycle.
            result.observe(this, Observer {
                val success = it
                // The share step runs on the UI thread whatever the flag, and gets success or
                // failure as its argument.
                runOnUiThread(BackupShareTask(this, success))
            })
        }

        // Restore Button
        btnRestore.setOnClickListener {
            // Restore is blocked until WRITE_EXTERNAL_STORAGE is granted. When it is missing,
            // request code 456 routes the answer to onRequestPermissionsResult, which opens the
            // picker on a grant.
            val hasWriteExternalStoragePermission: Int =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 456)
                return@setOnClickListener
            }

            openFilePicker()
        }

        backupRestoreViewModel = ViewModelProvider(this).get(BackupRestoreViewModel::class.java)
    }

    // region +++++ BACKUP AND RESTORE FUNC +++++
    private fun openFilePicker() {
        // Asks for any openable content of type application/zip through a chooser. Request code
        // 123 must match the check in onActivityResult.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/zip"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_bk_file)), 123)
    }

    /**
     * Switches between the progress bar and the two action buttons; the two states are exact
     * opposites.
     */
    fun setLoadingState(isLoading: Boolean) {
        if(isLoading){
            progressBar.visibility = ProgressBar.VISIBLE
            btnBackup.visibility = Button.GONE
            btnRestore.visibility = Button.GONE
        }
        else {
            progressBar.visibility = ProgressBar.GONE
            btnBackup.visibility = Button.VISIBLE
            btnRestore.visibility = Button.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick returns here before the request code is even checked, leaving
        // the screen unchanged.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 123 ) { // The ID you registered to identify the task

            if (data != null) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                val uri: Uri? = data.getData()
                val path: String? = uri?.path
                // Both the URI and its path must be present. The path is used only for the debug
                // log, while the URI itself is passed to the save task.
                if(uri != null && path != null){
                    Log.d("BackupRestoreActivity", "Chosen file for DB restoration = $path")
                    setLoadingState(true)

                    val result = MutableLiveData<Boolean>().apply {
                        BackgroundExecutor.runInBackground(SaveUserBackupTask(backupRestoreViewModel, this, uri))
                    }

                    // Runs in two stages. The first flag says whether the chosen file was saved,
                    // and only true starts the restore, whose result goes to
                    // RestoreResultObserver. Otherwise the user gets a toast and the buttons come
                    // back.
                    result.observe(this, Observer {
                        val result: Boolean = it
                        if(result){
                            // Restore Routine --------------------------
                            val restoreTaskResult = MutableLiveData<Boolean>().apply {
                                BackgroundExecutor.runInBackground(RestoreDbTask(backupRestoreViewModel, this))
                            }

                            restoreTaskResult.observe(this, RestoreResultObserver(this))
                        }
                        else{
                            // Feedback if unable to restore an invalid .zip backup
                            val message = getString(R.string.INVALID_BK_FILE)
                            // The toast is posted through Application.currentActivity on its UI
                            // thread. It is skipped when no activity is current or that activity
                            // is finishing, and an exception while posting is logged instead of
                            // crashing.
                            val currentActivity = Application.currentActivity
                            if (currentActivity != null && !currentActivity.isFinishing) {
                                try {
                                    currentActivity.runOnUiThread {
                                        Toast.makeText(currentActivity, message, Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    Log.e("Toaster", "Error to show toast in main thread (#2): ${e.message}", e)
                                }
                            }
                            // Only this failure branch clears the loading state here.
                            setLoadingState(false)
                        }
                    }) }
                else { Log.d("BackupRestoreActivity", "No data on file chosen.") }
            } else { Log.d("BackupRestoreActivity", "No file chosen.") }
        }
    }
    // endregion

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            456 -> {
                // An empty result array is treated as a denial: the picker does not open, and the
                // user must tap Restore again.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i("BackupRestoreActivity", "Permission WRITE_EXTERNAL_STORAGE has been granted by user")
                    openFilePicker()
                }
                else {
                    Log.i("BackupRestoreActivity", "Permission WRITE_EXTERNAL_STORAGE has been denied by user")

                }
                return
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

    // Pro Functions
    private var proDialog: AlertDialog? = null

    /**
     * In the pro flavor, any upgrade dialog left from earlier is dismissed. In the free flavor, a
     * dialog is built only if none is showing, so repeated resumes do not stack copies. It cannot
     * be cancelled by back or outside taps, so the user must pick one of the two buttons, whose
     * listeners differ only in their first argument.
     */
    override fun onResume() {
        super.onResume()

        if(AppFlavor.isPro){
            proDialog?.dismiss()
        }
        else { // FREE VERSION
            if(proDialog?.isShowing == true){
                return
            }

            proDialog = SafeAlertDialogBuilder(this)
                    .setTitle(" ${getString(R.string.get_pro)}")
                    .setCancelable(false)
                    .setMessage(getString(R.string.pro_feature_locked))
                    .setIcon(R.drawable.ic_padlock)
                    .setPositiveButton(R.string.btn_know_more,
                            ProPackBackupRestoreListener(0, this)
                    )
                    .setNegativeButton(R.string.answer_later,
                            ProPackBackupRestoreListener(1, this)
                    )
                    .show()
        }
    }
    // End Pro Functions
}
