/*
 * Queues actions to run in order on one shared background thread.
 */
package app.concurrent

import java.util.concurrent.Executors

object BackgroundExecutor {

    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun runInBackground(action: () -> Unit) {
        executor.execute(ActionRunnable(action))
    }
}
