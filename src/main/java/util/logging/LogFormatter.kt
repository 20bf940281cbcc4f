package util.logging

import android.util.Log
import lib.core.shared.app.monitoring.crash.ErrorReporter

/**
 * Logs an error with its message and hands it to the given reporter.
 */
object LogFormatter {

    @JvmStatic
    fun logError(message: String, error: Throwable, reporter: ErrorReporter) {
        Log.e("LogFormatter", message, error)
        reporter.report(Exception(message, error))
    }
}
