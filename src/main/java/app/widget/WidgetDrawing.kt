package app.widget

import app.concurrent.BackgroundExecutor

/** Draws a widget now, or on the background executor (the per-minute tick). */
fun drawWidget(renderer: () -> Unit, inBackground: Boolean) {
    if (inBackground) BackgroundExecutor.runInBackground(renderer) else renderer()
}
