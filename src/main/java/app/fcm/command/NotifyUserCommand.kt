/*
 * Turns a JSON payload with a title and a message into one system notification showing both. On
 * execute it sets up a notification channel on Android O and later, then builds an auto-cancelling
 * notification with expanded text. The notification carries a PendingIntent that opens
 * SplashActivity.
 */
package app.fcm.command

import androidx.core.content.ContextCompat
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

class NotifyUserCommand(data: JSONObject) : Command {

    var title: String
    var message: String

    /**
     * getString throws JSONException when a key is absent, so a payload missing either field fails
     * here and no command object is made.
     */
    init {
        title = data.getString("title")
        message = data.getString("message")
    }

    override fun execute(ctx: Context) {
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with the same id does not add a second channel, so every
            // call posts to this one channel.
            val channel = NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_DEFAULT)

            notificationManager.createNotificationChannel(channel)
            notificationBuilder = NotificationCompat.Builder(ctx, channel.id)
        } else {
            notificationBuilder = NotificationCompat.Builder(ctx)
        }

        try {
            notificationBuilder.setContentTitle(title)
            notificationBuilder.setContentText(message)
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            notificationBuilder.setAutoCancel(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.color = ContextCompat.getColor(ctx, R.color.colorPrimary)
            }

            val notificationIntent = Intent(ctx, SplashActivity::class.java)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // With FLAG_ONE_SHOT the PendingIntent can be sent only once, so tapping opens
            // SplashActivity a single time.
            val pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
            notificationBuilder.setContentIntent(pendingIntent)

            // A fixed id of 0 makes each new notification replace the one shown before instead of
            // stacking.
            val id = 0
            notificationManager.notify(id, notificationBuilder.build())

        } catch (ex: JSONException) {
            Log.e("NotifyUserCommand", "error doing json parse for NotifyUserCommand", ex)
        }
    }
}
