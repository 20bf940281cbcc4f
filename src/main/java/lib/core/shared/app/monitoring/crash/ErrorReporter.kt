package lib.core.shared.app.monitoring.crash

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The app's one error reporter: logs each error and hands it to crash reporting, except on
 * Firebase Test Lab devices.
 */
object ErrorReporter {

    /** Called with each reported error after it was logged. */
    @JvmStatic
    var callback: ((Throwable) -> Unit)? = null

    /** How long a crash may wait for its report to be handed on. */
    @JvmStatic
    var timeoutMillis: Long = 3000

    @JvmStatic
    var isFirebaseTestLab = false

    @JvmStatic
    val instance: ErrorReporter
        get() = this

    @JvmStatic
    fun report(error: Throwable) {
        Log.e("ErrorReporter", error.message, error)
        if (!isFirebaseTestLab) {
            FirebaseCrashlytics.getInstance().recordException(error)
        }
        callback?.invoke(error)
    }
}
