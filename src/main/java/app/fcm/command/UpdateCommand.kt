package app.fcm.command

import android.content.Context
import app.scheduling.NotificationScheduler
import org.json.JSONObject
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

/**
 * The push command "update": tells the user of the new version, with the message's "title" and
 * "message".
 */
class UpdateCommand(data: JSONObject) : Command {

    private val title: String = data.getString("title")
    private val message: String = data.getString("message")

    override fun execute(ctx: Context) {
        NotificationScheduler.showNewVersionNotification(ctx, SplashActivity::class.java, title, message)
    }
}
