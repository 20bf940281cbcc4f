/*
 * Adapts a Kotlin lambda to Runnable, invoking it on each run.
 */
package app.concurrent

class ActionRunnable(private val action: () -> Unit) : Runnable {

    override fun run() {
        action.invoke()
    }
}
