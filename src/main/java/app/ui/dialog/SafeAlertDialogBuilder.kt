/*
 * Builds AlertDialogs whose show() logs a WindowManager.BadTokenException and returns null, while
 * any other exception is logged, reported to ErrorReporter through LogFormatter and rethrown.
 */
package app.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.WindowManager

import util.logging.LogFormatter

import lib.core.shared.app.monitoring.crash.ErrorReporter

internal class SafeAlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    override fun show(): AlertDialog? {
        return try {
            super.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e("MainActivity", "BadTokenException... Ignoring it!", e)
            null
        } catch (e: Exception) {
            val errorMessage = "Some error occurred when try to show a dialog."
            Log.e("MainActivity", errorMessage, e)
            LogFormatter.logError(errorMessage, e, ErrorReporter)
            // Rethrowing keeps failures other than a bad token visible to the caller after they
            // are reported.
            throw e
        }
    }
}
