package tech.torbevik.cdt.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService

/**
 * Registered at run time for SCREEN_ON: when the screen comes on, the enabled widgets are redrawn.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_ON) {
            WidgetUpdateJobIntentService.enqueueEnabledWidgets(context)
        }
    }
}
