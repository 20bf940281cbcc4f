/*
 * Reports a finished backup to the user from the BackupRestoreActivity. On success it looks in the
 * app cache directory for a .zip archive, shows a success message and opens a share chooser for
 * that file through a FileProvider content URI with read permission granted. If no archive is
 * found, or the backup failed, it shows a failure message instead. Every path ends by clearing the
 * activity's loading state.
 */
package app.ui.event.edit

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import app.notification.db.PatternFileFilter
import app.toast.Toaster
import java.io.File
import java.net.URLConnection
import java.util.regex.Pattern
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.BackupRestoreActivity

class BackupShareTask(val activity: BackupRestoreActivity, val success: Boolean) : Runnable {

    public override fun run() {
        if (success) {
            // Looks for the exported backup archives in the cache directory
            val path = activity.backupRestoreViewModel.repository.appContext.cacheDir
            // The canonical path resolves any symbolic links before listing; fileList stays null
            // if the directory is missing or is not a directory.
            val dir = File(path.canonicalPath)
            var fileList: Array<File>? = null

            if (dir.exists() && dir.isDirectory) {
                val pattern = Pattern.compile(".*\\.zip")
                // Keeps only names matching the .zip pattern; listFiles may return null on an I/O
                // error, which the null checks below cover.
                fileList = dir.listFiles(PatternFileFilter(pattern))
                if (fileList != null && fileList.size > 0) {
                    Log.d("AppDatabase", "getDBZipFiles: " + fileList.size + " files found.")
                } else {
                    Log.d("AppDatabase", "getDBZipFiles: No file found.")
                }
            }

            // Takes the first match; listFiles gives no ordering, so with several archives in the
            // cache any one of them may be shared.
            val file = fileList?.firstOrNull()

            if (null != file) {
                val message = activity.getString(R.string.BACKUP_SUCCESS)
                Toaster.showMessage(message)

                val intent = Intent(Intent.ACTION_SEND)
                // The MIME type is guessed from the file name's extension alone and may be null
                // when the extension is unknown.
                val mediaType = URLConnection.guessContentTypeFromName(file.name)
                intent.type = mediaType
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(activity, "com.example.app", file)
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(
                    Intent.createChooser(
                        intent,
                        activity.getString(R.string.save_bk_file)
                    )
                )
            } else {
                Log.e("BackupRestoreActivity", "Backup file was not found!")
                val message = activity.getString(R.string.BACKUP_FAIL)

                Toaster.showMessage(message)
            }
        } else {
            // The failure toast goes to whichever activity is current, on its UI thread, and only
            // if it is not finishing; otherwise nothing is shown.
            val message = activity.getString(R.string.BACKUP_FAIL)

            val currentActivity = Application.currentActivity
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }
        }

        activity.setLoadingState(false)
    }
}
