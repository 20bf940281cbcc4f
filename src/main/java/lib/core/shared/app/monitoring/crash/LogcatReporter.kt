package lib.core.shared.app.monitoring.crash

import android.util.Log

/**
 * The uncaught-exception handler that sits in front of the previous one: it logs and reports the
 * crash, gives the report up to [flushMillis] to be handed on, then passes the crash on.
 */
class LogcatReporter(
    private val flushMillis: Long,
    private val previous: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            Log.e("LogcatReporter", "Uncaught exception in thread ${thread.name}", error)
            ErrorReporter.report(error)
            Thread.sleep(minOf(flushMillis, ErrorReporter.timeoutMillis))
        } catch (ignored: Throwable) {
        }
        previous?.uncaughtException(thread, error)
    }
}
