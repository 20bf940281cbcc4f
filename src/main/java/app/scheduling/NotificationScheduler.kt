/*
 * Schedules and posts the app's local notifications through AlarmManager and NotificationManager.
 * The schedule methods disable a broadcast receiver and cancel any alarm held under its request
 * code, then re-enable the receiver and set a one-shot RTC_WAKEUP alarm whose PendingIntent
 * carries a request code again. The show methods build and post the notification the user sees.
 * Request codes link the two halves: 101 for progress, 102 for the new-version message and 300
 * plus the event id for milestones, used both for PendingIntents and as notification ids. No state
 * is kept in the object; everything lives in preferences, alarms and channels.
 */
package app.scheduling

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.preference.PreferenceManager
import app.notification.NotificationItem
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.receivers.NewVersionNotificationReceiver
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Stateless singleton; each method takes the Context it works with, so callers may use any
 * Context, such as a receiver's.
 */
object NotificationScheduler {

    /**
     * Turns the receiver off and removes its pending alarm, so the later re-enable and alarm set
     * start from a clean slate; used by the progress and new-version schedulers.
     */
    private fun disableAndCancel(context: Context, cls: Class<*>) {
        val receiver2 = ComponentName(context, cls)
        context.packageManager
                .setComponentEnabledSetting(receiver2, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        val intent2 = Intent(context, cls)
        // Any class other than the progress receiver maps to 102, the new-version code.
        val requestCode = if (cls == ProgressNotificationReceiver::class.java) 101 else 102
        // With the same component and request code, this PendingIntent matches the one that was
        // scheduled, so AlarmManager.cancel finds that alarm, and cancelling the PendingIntent
        // itself keeps it from being sent later.
        val pendingIntent2 = PendingIntent.getBroadcast(context, requestCode, intent2, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager2 = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager2.cancel(pendingIntent2)
        pendingIntent2.cancel()
    }

    /**
     * Arms one alarm per event that wakes the device and broadcasts to cls with the event id; a
     * date already past is moved to about ten seconds from now and flagged as past.
     */
    fun scheduleMilestoneNotification(ctx: Context, cls: Class<*>, eventId: Int, date: Date) {
        val receiver1 = ComponentName(ctx, cls)
        ctx.packageManager
                .setComponentEnabledSetting(receiver1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        var requestCode = 0

        // Picks the code to cancel under: 101 and 102 for the two fixed receivers, 300 for any
        // other class, which is then offset by the event id.
        requestCode = if (cls == ProgressNotificationReceiver::class.java) {
            101
        } else if (cls == NewVersionNotificationReceiver::class.java) {
            102
        } else
            300

        // only milestone receivers get a per-event request code
        if (requestCode == 300) requestCode += eventId
        val intent1 = Intent(ctx, cls)
        val pendingIntent1 = PendingIntent.getBroadcast(ctx, requestCode, intent1, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager1 = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager1.cancel(pendingIntent1)
        pendingIntent1.cancel()
        // Only used to format the scheduled time in the log line.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

        val dateNow = Calendar.getInstance()
        val dateNotifyCal = Calendar.getInstance()
        var isPast = false

        // Strict comparison, so a date equal to the current millisecond counts as past.
        if (date.time > dateNow.time.time) {
            dateNotifyCal.time = date
        } else {
            // date is lesser than now, show after 10 seconds
            dateNotifyCal.add(Calendar.SECOND, 10)
            isPast = true
            Log.d("NotifScheduler", "Date to notify is lesser than now, this milestone notification will be set to NOW.")
        }

        // Truncates to the start of the minute; MILLISECOND is not part of this set call and keeps
        // the value it already had. Example: now 12:30:55 plus 10 s gives 12:31:05, stored as
        // 12:31:00; now 12:30:20 gives 12:30:30, stored as 12:30:00, already past, so the alarm is
        // delivered at once.
        dateNotifyCal.set(
                dateNotifyCal.get(Calendar.YEAR),
                dateNotifyCal.get(Calendar.MONTH),
                dateNotifyCal.get(Calendar.DAY_OF_MONTH),
                dateNotifyCal.get(Calendar.HOUR_OF_DAY),
                dateNotifyCal.get(Calendar.MINUTE),
                0)


        val receiver2 = ComponentName(ctx, cls)

        // A disabled receiver gets no broadcasts, so it must be enabled again before the alarm can
        // reach it.
        ctx.packageManager
                .setComponentEnabledSetting(receiver2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

        val intent2 = Intent(ctx, cls)
        // The receiver is handed the event id and whether the requested date had already gone by.
        intent2.putExtra("EventId", eventId)
        intent2.putExtra("IsPastEvent", isPast)
        // Always 300 + eventId: event 7 uses 307, so every event keeps its own alarm, and
        // scheduling the same event again replaces its earlier alarm.
        val pendingIntent2 = PendingIntent.getBroadcast(ctx, 300 + eventId, intent2, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager2 = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when it is
        // reached.
        alarmManager2.set(AlarmManager.RTC_WAKEUP, dateNotifyCal.timeInMillis, pendingIntent2)
        Log.e("NotifScheduler", "MilestoneNotification #" + 2 + " set " + sdf.format(dateNotifyCal.time) + ".")
    }

    /**
     * Arms the new-version receiver for the current time, so AlarmManager delivers the broadcast
     * almost immediately rather than at a later date.
     */
    fun scheduleNewVersionNotification(ctx: Context, cls: Class<*>) {
        disableAndCancel(ctx, cls)
        val dateNotifyCal = Calendar.getInstance()

        val receiver2 = ComponentName(ctx, cls)
        ctx.packageManager
                .setComponentEnabledSetting(receiver2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

        val intent2 = Intent(ctx, cls)
        // 102 is the code disableAndCancel cancels for this receiver and also the id
        // showNewVersionNotification posts under.
        val pendingIntent2 = PendingIntent.getBroadcast(ctx, 102, intent2, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager2 = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager2.set(AlarmManager.RTC_WAKEUP, dateNotifyCal.timeInMillis, pendingIntent2)
        Log.e("NotifScheduler", "NewVersionNotification #" + 3 + " set.")
    }

    /**
     * Arms the daily progress alarm at the whole hour taken from the settings, today if that hour
     * is still ahead and no progress notification was saved today, otherwise tomorrow.
     */
    fun scheduleProgressNotification(ctx: Context, cls: Class<*>) {
        disableAndCancel(ctx, cls)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        var wasShownToday = false
        if (cls == ProgressNotificationReceiver::class.java) {
            // just check if last notification saved is from today
            val prefs = ctx.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            // The saved value must be in the sdf pattern above, or the parse below fails.
            val lastNotificationStr = prefs.getString("LAST_PROGRESS_NOTIFICATION", null)

            if (lastNotificationStr != null) {
                // if saved...
                val nowCalAux = Calendar.getInstance()
                // Sets the calendar to midnight at the start of today, the cut-off for "shown
                // today".
                nowCalAux[Calendar.HOUR_OF_DAY] = 0
                nowCalAux[Calendar.MINUTE] = 0
                nowCalAux[Calendar.SECOND] = 0
                nowCalAux[Calendar.MILLISECOND] = 0

                // get day from last notification saved and compare to now
                val lastNotificationDate = sdf.parse(lastNotificationStr!!)

                // Shown today when the saved time is at or after the start of today.
                if (!lastNotificationDate!!.before(nowCalAux.time)) {
                    // the notification was already shown today
                    wasShownToday = true
                }

            }
        }

        val dateCall = Calendar.getInstance()
        // The preference holds an "HH:mm" string, defaulting to "10:00"; only the part before the
        // colon is used, so "10:45" schedules at 10:00.
        val appIds = PreferenceManager.getDefaultSharedPreferences(ctx)
        val progressNotificationTimeStr =
                appIds.getString(ctx.getString(R.string.pref_show_daily_notification_alarm_at_id), "10:00")
        val timeStrSplit = progressNotificationTimeStr!!.split(":")

        // A non-numeric hour makes parseInt throw NumberFormatException, which this method does
        // not catch.
        val hour = Integer.parseInt(timeStrSplit[0])

        // With hour 10: at 09:15 with nothing shown today the alarm is today at 10:00; at 10:00 or
        // later, or after a notification already saved today, it moves to tomorrow at 10:00.
        if (dateCall[Calendar.HOUR_OF_DAY] >= hour || wasShownToday) {
            dateCall.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Minutes and seconds become zero; milliseconds are not part of this set call and keep
        // their current value.
        dateCall.set(
                dateCall[Calendar.YEAR],
                dateCall[Calendar.MONTH],
                dateCall[Calendar.DAY_OF_MONTH],
                hour,
                0,
                0)


        val receiver2 = ComponentName(ctx, cls)
        ctx.packageManager
                .setComponentEnabledSetting(receiver2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

        val intent2 = Intent(ctx, cls)
        // 101 matches the code disableAndCancel uses for the progress receiver, so the next
        // reschedule replaces this alarm.
        val pendingIntent2 = PendingIntent.getBroadcast(ctx, 101, intent2, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager2 = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager2.set(AlarmManager.RTC_WAKEUP, dateCall.timeInMillis, pendingIntent2)
        Log.e("NotifScheduler", "ProgressNotification #" + 2 + " set " + sdf.format(dateCall.time) + ".")
    }


    /**
     * Posts one high-importance notification per event, with the full text expandable, that opens
     * cls with the event id when tapped.
     */
    fun showMilestoneNotification(
            context: Context,
            cls: Class<*>,
            title: String,
            content: String,
            notifEventId: Int) {

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Creates an Intent for the Activity
        val notifyIntent =
                Intent(context, cls)
        notifyIntent.putExtra("FromNotification", true)

        notifyIntent.putExtra("EventId", notifEventId)
        // The two flags are separate bits, so adding them equals or-ing them; NEW_TASK allows the
        // start from a non-activity context such as a receiver.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP
        // addParentStack reads the parent activities declared for cls, so Back from the opened
        // screen leads through them rather than out of the app.
        val notifyPendingIntentStackBuilder = TaskStackBuilder.create(context)

        // Adds the back stack for the Intent (but not the Intent itself)
        notifyPendingIntentStackBuilder.addParentStack(cls)
        // Adds the Intent that starts the Activity to the top of the stack
        notifyPendingIntentStackBuilder.addNextIntent(notifyIntent)

        // The same number is the PendingIntent request code and the notification id, so each event
        // gets its own tap action and notification, and reposting an event replaces its old one.
        val requestCode = 300 + notifEventId

        val notifyPendingIntent =
                notifyPendingIntentStackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same channel id as the progress notifications, so both kinds share one channel.
        val CHANNEL_ID = "CDT_Notification_progress_Channel_id"// The id of the channel.
        val name: CharSequence = "Last reminder"// The user-visible name of the channel.
        val importance = NotificationManager.IMPORTANCE_HIGH
        var mChannel: NotificationChannel

        // Channels exist only from Android O; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(mChannel)
        }

        // BigTextStyle shows the whole content when the notification is expanded.
        val inboxStyle = NotificationCompat.BigTextStyle()

        inboxStyle.setBigContentTitle(title)
        inboxStyle.bigText(content)
        inboxStyle.build()

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(content)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSound(soundUri)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)

        var largeIcon: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_timer_active_colored)

        // Below Lollipop the drawable is wrapped for compat and mutated, so it no longer shares
        // state with other users of the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            largeIcon = DrawableCompat.wrap(largeIcon!!).mutate()
        }

        // Renders the drawable into a bitmap of its intrinsic size for setLargeIcon; the drawable
        // must be non-null and have a positive intrinsic size.
        val bitmap = Bitmap.createBitmap(largeIcon!!.intrinsicWidth, largeIcon!!.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        largeIcon!!.setBounds(0, 0, canvas.width, canvas.height)
        largeIcon!!.draw(canvas)
        notificationBuilder.setLargeIcon(bitmap)

        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
        notificationBuilder.setContentIntent(notifyPendingIntent)
        notificationBuilder.setStyle(inboxStyle)
        // requestCode (300 + event id) is the notification id.
        notificationManager.notify(requestCode, notificationBuilder.build())
    }

    /**
     * Posts the new-version notification on its own channel, with id 102, opening cls when tapped.
     */
    fun showNewVersionNotification(
            context: Context,
            cls: Class<*>,
            title: String,
            content: String
    ) {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Creates an Intent for the Activity
        val notifyIntent =
                Intent(context, cls)
        notifyIntent.putExtra("FromNotification", true)
        // Unlike the milestone version, FLAG_ACTIVITY_NEW_TASK is not set here.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        val notifyPendingIntentStackBuilder = TaskStackBuilder.create(context)

        // Adds the back stack for the Intent (but not the Intent itself)
        notifyPendingIntentStackBuilder.addParentStack(cls)
        // Adds the Intent that starts the Activity to the top of the stack
        notifyPendingIntentStackBuilder.addNextIntent(notifyIntent)

        val notifyPendingIntent =
                notifyPendingIntentStackBuilder.getPendingIntent(102, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val CHANNEL_ID = "CDT_Notification_Channel_id"// The id of the channel.
        val name: CharSequence = "New version notifications" // The user-visible name of the channel.
        var mChannel: NotificationChannel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(mChannel)
        }
        val inboxStyle = NotificationCompat.BigTextStyle()
        inboxStyle.setBigContentTitle(title)
        inboxStyle.bigText(content)
        inboxStyle.build()

        // The literal is the same id as CHANNEL_ID above.
        val notificationBuilder = NotificationCompat.Builder(context, "CDT_Notification_Channel_id")
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(content)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSound(soundUri)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)

        var largeIcon: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_new)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            largeIcon = DrawableCompat.wrap(largeIcon!!).mutate()
        }

        val bitmap = Bitmap.createBitmap(largeIcon!!.intrinsicWidth, largeIcon!!.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        largeIcon!!.setBounds(0, 0, canvas.width, canvas.height)
        largeIcon!!.draw(canvas)
        notificationBuilder.setLargeIcon(bitmap)

        // Sets an ID for the notification
        val nNotifyId = 102
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
        notificationBuilder.setContentIntent(notifyPendingIntent)
        notificationBuilder.setStyle(inboxStyle)
        notificationManager.notify(nNotifyId, notificationBuilder.build())
    }

    /**
     * Posts one grouped conversation listing every item as a message, or only logs when the list
     * is empty.
     */
    fun showProgressNotification(
            context: Context,
            cls: Class<*>,
            lstNotificationEvents: MutableList<NotificationItem>,
            title: String
    ) {
        Log.d("NotifScheduler", "showProgressNotification called.")
        // Empty list: no channel is created and nothing is posted.
        if (lstNotificationEvents.size != 0) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Creates an Intent for the Activity
            val notifyIntent =
                    Intent(context, cls)
            notifyIntent.putExtra("FromNotification", true)
            notifyIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val notifyPendingIntentStackBuilder = TaskStackBuilder.create(context)

            // Adds the back stack for the Intent (but not the Intent itself)
            notifyPendingIntentStackBuilder.addParentStack(cls)
            // Adds the Intent that starts the Activity to the top of the stack
            notifyPendingIntentStackBuilder.addNextIntent(notifyIntent)

            val notifyPendingIntent =
                    notifyPendingIntentStackBuilder.getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val CHANNEL_ID = "CDT_Notification_progress_Channel_id"// The id of the channel.
            val name: CharSequence = "Progress notifications"// The user-visible name of the channel.
            var mChannel: NotificationChannel
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(mChannel)
            }

            val inboxStyle: NotificationCompat.MessagingStyle
            // The conversation's own user is named after the title; each item gets its own sender
            // below.
            val person1 = Person.Builder().setName(title).build()
            inboxStyle = NotificationCompat.MessagingStyle(person1)

            for (notificationItem in lstNotificationEvents) {

                // Each item becomes a bot sender keyed by its id, so items with the same id count
                // as the same sender.
                val personBuilder = Person.Builder()
                        .setName(notificationItem.title)
                        .setKey(notificationItem.id.toString())
                        .setBot(true)
                        .setImportant(true)
                // A positive icon is a drawable resource id in this package for the
                // sender icon.
                if (notificationItem.icon > 0) {
                    personBuilder.setIcon(IconCompat.createWithResource(context.resources, context.packageName, notificationItem.icon))
                }

                // Every message is stamped with the current time, so the order on screen follows
                // the order of the list.
                val messageMe = NotificationCompat.MessagingStyle.Message(notificationItem.message, Date().time, personBuilder.build())
                inboxStyle.addMessage(messageMe)
            }
            // Marks it as a group conversation, so each message is shown with its sender's name.
            inboxStyle.setGroupConversation(true)
            inboxStyle.build()

            val notificationBuilder = NotificationCompat.Builder(context,
                    "CDT_Notification_progress_Channel_id")
            notificationBuilder.setContentTitle(title)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(soundUri)
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)

            // Sets an ID for the notification
            val nNotifyId = 101
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            notificationBuilder.setContentIntent(notifyPendingIntent)
            notificationBuilder.setStyle(inboxStyle)
            notificationManager.notify(nNotifyId, notificationBuilder.build())
        } else {
            Log.d("NotifScheduler", "(showNotification) lstNotificationEvents.size == 0. No notification needed.")
        }
    }
}
