/*
 * Logs a one-time analytics event for users who have had the app installed for at least seven days
 * and have notifications turned off. performNotificationOffResearch works out the install age from
 * the package's first install time. It then checks a shared-preferences flag so the check runs
 * only once. The event carries the formatted install date and is skipped on devices that report
 * Firebase Test Lab. The flag is set whether or not notifications were off.
 */
package app.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import lib.core.shared.app.monitoring.crash.ErrorReporter
import com.google.firebase.analytics.FirebaseAnalytics
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object ResearchNotifications {

    /**
     * Shared formatter for the install date that goes into the event's TERM parameter, using the
     * device's default locale.
     */
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())

    @JvmStatic
    fun performNotificationOffResearch(context: Context) {
        var installTime: Long = -1
        try {
            installTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            // Counts whole days since install by integer division, so 6 days 23 hours gives 6; the
            // install time is then reset to -1 and nothing runs until day 7.
            val diffDays = (Calendar.getInstance().timeInMillis - installTime) / (24 * 60 * 60 * 1000)
            installTime = if (diffDays >= 7) installTime else -1 // Se tiver mais de 7 dias de instalado
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
        }

        // Stays -1 when the package lookup fails or the app is under seven days old.
        if (installTime > 0) {
            try {
                val done: Boolean = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).getBoolean("RESEARCH_NOTIFICATIONS_OFF_DONE", false)
                if (!done) {
                    val notificationOn: Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    if (!notificationOn) {
                        val installDate = "iDate:" + dateFormat.format(Date(installTime))

                        // Notification OFF
                        try
                        {
                            val isTestLab = Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true"
                            if (!isTestLab)
                            {
                                val params = Bundle()
                                params.putString(FirebaseAnalytics.Param.TERM, installDate)
                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ResearchNotificationsOFF_01")
                                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                            }
                        }
                        catch (ex: Exception)
                        {
                            ex.printStackTrace()
                        }
                    }
                    val editor = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("RESEARCH_NOTIFICATIONS_OFF_DONE", true)
                    editor.commit()
                }
            } catch (ex: Exception) {
                ErrorReporter.report(Exception("Error on performNotificationOffResearch method.", ex))
            }
        }
    }
}
