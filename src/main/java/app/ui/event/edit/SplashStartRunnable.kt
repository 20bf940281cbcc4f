package app.ui.event.edit

import tech.torbevik.cdt.app.architecture.ui.SplashActivity

// Starts the main activity only while the splash screen is still active.
internal class SplashStartRunnable(private val activity: SplashActivity) : Runnable {
    override fun run() {
        // Does nothing once the splash is no longer active, so a late run cannot launch the main
        // activity.
        if (activity.isSplashActive) {
            SplashActivity.startMainActivity(activity)
        }
    }

}
