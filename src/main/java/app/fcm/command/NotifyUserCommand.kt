package app.fcm.command

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import j.h.b.m_2
import j.h.b.n_2
import org.json.JSONException
import org.json.JSONObject
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

/**
 * "title" and "message" are required: getString throws JSONException when either is missing, so a
 * bad payload fails at construction, not in execute.
 */
class NotifyUserCommand(data: JSONObject) : Command {

    var title: String
    var message: String

    init {
        title = data.getString("title")
        message = data.getString("message")
    }

    override fun execute(ctx: Context) {
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder: n_2
        // Channels exist from Android O; the fixed id "ID" means every call targets the same
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_DEFAULT)

            notificationManager.createNotificationChannel(channel)
            notificationBuilder = n_2(ctx, channel.id)
        } else {
            notificationBuilder = n_2(ctx, null)
        }

        try {
            notificationBuilder.e(title)
            notificationBuilder.d(message)
            notificationBuilder.r_2.icon = R.mipmap.ic_launcher
            val style = m_2()
            style.e(message)
            if (notificationBuilder.k !== style) {
                notificationBuilder.k = style
                style.d(notificationBuilder)
            }
            notificationBuilder.c(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.n = j.h.c.a.b(ctx, R.color.colorPrimary)
            }

            val notificationIntent = Intent(ctx, SplashActivity::class.java)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // FLAG_ONE_SHOT lets the pending intent be sent only once.
            val pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
            notificationBuilder.f = (pendingIntent)

            // With a fixed id each new notification replaces the previous one.
            val id = 0
            notificationManager.notify(id, notificationBuilder.a())

        } catch (ex: JSONException) {
            Log.e("NotifyUserCommand", "error doing json parse for NotifyUserCommand", ex)
        }
    }
}
