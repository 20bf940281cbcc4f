/*
 * Runs process-wide startup once per app launch, in a fixed order, before any activity exists. It
 * sets up crash reporting and one-time analytics, unless the device reports itself as a Firebase
 * Test Lab machine. It then registers for push messaging, applies the stored theme, records the
 * device's locale and pro status in preferences, and decides whether to schedule the new-version
 * notification. Last, it schedules the progress notification, refreshes widgets and registers the
 * shared broadcast receivers held in the companion object. Each analytics step re-reads the Test
 * Lab flag itself, so a failure in one guarded block does not stop the later steps.
 */
package tech.torbevik.cdt.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import com.google.firebase.crashlytics.FirebaseCrashlytics

import lib.core.shared.app.monitoring.crash.ErrorReporter
import lib.core.shared.app.monitoring.crash.LogcatReporter
import app.fcm.FcmTokenManager
import app.config.AppFlavor
import app.prefs.PrefsManager
import app.scheduling.NotificationScheduler
import app.scheduling.WidgetUpdateScheduler
import app.analytics.ResearchNotifications
import app.analytics.UserProperties

import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget01
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget02
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget03
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget04
import tech.torbevik.cdt.app.receivers.NewVersionNotificationReceiver
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver
import tech.torbevik.cdt.app.receivers.ScreenStateReceiver
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService

class Application: MultiDexApplication() {
    /**
     * Runs when the instance is constructed, before onCreate, so AppCompat widgets can load vector
     * drawables from resources from the first inflated view.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    companion object {
        /**
         * Kept in the companion, so it outlives any single activity unless it is reset to null.
         */
        @SuppressLint("StaticFieldLeak")
        var currentActivity: Activity? = null

        val instance: Application? = null

        /**
         * These receivers are single shared instances, because unregistering a receiver needs the
         * same object that was registered.
         */
        var widget01Receiver = Widget01()
        var widget02Receiver = Widget02()
        var widget03Receiver = Widget03()
        var widget04Receiver = Widget04()
        var screenStateReceiver = ScreenStateReceiver()

        /**
         * Registers the four widget receivers for the minute tick and the screen-state receiver
         * for screen-on on the given context, so the registrations last only as long as that
         * context.
         */
        fun registerReceivers(ctx: Context) {
            // ACTION_TIME_TICK and ACTION_SCREEN_ON are delivered only to receivers registered in
            // code, not to ones declared in the manifest.
            val filter = IntentFilter(Intent.ACTION_TIME_TICK)
            ctx.registerReceiver(widget01Receiver, filter)
            ctx.registerReceiver(widget02Receiver, filter)
            ctx.registerReceiver(widget03Receiver, filter)
            ctx.registerReceiver(widget04Receiver, filter)

            val filter1 = IntentFilter()
            filter1.addAction(Intent.ACTION_SCREEN_ON)
            ctx.registerReceiver(screenStateReceiver, filter1)
        }
    }

    @SuppressLint("HardwareIds", "SimpleDateFormat")
    override fun onCreate() {
        super.onCreate()

        try {
            // Test Lab devices set this system setting to the string "true"; any other value,
            // including null, counts as a normal device.
            val isTestLab = "true" == Settings.System.getString(applicationContext.contentResolver, "firebase.test.lab")
            if (isTestLab) {
                // Disable crash reporting on pre-launch devices
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
                ErrorReporter.callback = null
                ErrorReporter.timeoutMillis = 3000
                ErrorReporter.isFirebaseTestLab = true
                Log.i("CDT", "Firebase Analytics/Crashlytics is not set because it is a firebase pre-launch device.")
            } else {
                ErrorReporter.callback = null
                ErrorReporter.timeoutMillis = 3000
                ErrorReporter.isFirebaseTestLab = isTestLab
                if (!isTestLab) {
                    // The reporter is given the handler that was installed before, which it
                    // receives as its second argument.
                    Thread.setDefaultUncaughtExceptionHandler(LogcatReporter(1500, Thread.getDefaultUncaughtExceptionHandler()))
                    Log.i("LogcatReporter", "LogcatReporter has been installed")
                }

                try {
                    val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                    var iso_country_code = "Unknown"

                    // From API 24 the primary locale comes from the locale list; older versions
                    // use the single deprecated locale field, and if that read fails the country
                    // stays "Unknown".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val locale = applicationContext.resources.configuration.locales.get(0)
                        iso_country_code = locale.country
                    } else {
                        try {
                            iso_country_code = applicationContext.resources.configuration.locale.country
                        } catch (e: Exception) {
                        }
                    }

                    val IS_FIRST_LOGIN_PREV = "FIRST_LOGIN"

                    // The flag lives in the "CDT_PREFS" file, apart from PrefsManager. It is
                    // committed synchronously before the event is sent, so a failed analytics call
                    // is never retried on a later launch.
                    if (!applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).getBoolean(IS_FIRST_LOGIN_PREV, false)) {
                        val editor = applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
                        editor.putBoolean(IS_FIRST_LOGIN_PREV, true)
                        editor.commit()

                        try {
                            if ("true" != Settings.System.getString(applicationContext.contentResolver, "firebase.test.lab")) {
                                val fbEventParameters = Bundle()
                                fbEventParameters.putString(FirebaseAnalytics.Param.TERM, "u:" + iso_country_code)
                                fbEventParameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "ACTION_FirstLogin")

                                val fbAnalytics = FirebaseAnalytics.getInstance(applicationContext)
                                fbAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, fbEventParameters)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Any exception in identity setup is wrapped and sent to ErrorReporter, so the
                    // research step below still runs.
                    UserProperties.setUserIdentity(applicationContext, deviceId, iso_country_code)
                    UserProperties.recordFirstLaunchDates(applicationContext)

                } catch (e: Exception) {
                    ErrorReporter.report(Exception("Error setting user identifier", e))
                }

                try {
                    ResearchNotifications.performNotificationOffResearch(applicationContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            // Failures anywhere in crash or analytics setup are only printed, and startup
            // continues.
            e.printStackTrace()
        }

        try {
            // Errors from push registration are swallowed, so a missing messaging service cannot
            // block startup.
            FcmTokenManager.register(applicationContext)
            Log.i("CDT", "Application FcmTokenManager.subscribeTopics done")
        } catch (e: Exception) {
            // do nothing
        }



        // Set app theme (Dark or Light)
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(getString(R.string.pref_dark_mode_id), false)) {
            // Set before any activity is created, so the first screen already uses the stored
            // mode; if the preference is absent, the light theme is used.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        val dB = PrefsManager( )

        // FIRST_LOAD is written only once, the first time it is found false or missing.
        if (!dB.getBooleanForKey(applicationContext, PrefsManager.PrefKey.FIRST_LOAD, false)) {
            dB.putBooleanForKey(applicationContext, PrefsManager.PrefKey.FIRST_LOAD, true)
        }

        // Check if pro pack has been bought
        AppFlavor.isPro = dB.getBooleanForKey(applicationContext, PrefsManager.PrefKey.PRO_PACK_BOUGHT, false)

        if (!AppFlavor.isPro) {
            AppFlavor.isPro = false
        }

        // These defaults remain if the pre-API-24 locale read throws.
        var userName = "Unknown"
        var userNameSimple = "Unknown"
        var iso_country_code = "Unknown"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locale = applicationContext.resources.configuration.locales.get(0)
            // For example, a US English locale under an English default locale gives "US United
            // States English (United States)" here and "US United States" for the simple name.
            userName = "${locale.country} ${locale.displayCountry} ${locale.displayName}"
            userNameSimple = "${locale.country} ${locale.displayCountry}"
            iso_country_code = locale.country
        } else {
            try {
                val locale = applicationContext.resources.configuration.locale
                userName = "${locale.country} ${locale.displayCountry} ${locale.displayName}"
                userNameSimple = "${locale.country} ${locale.displayCountry}"
                iso_country_code = locale.country
            } catch (e: Exception) {
            }
        }


        // These three keys are overwritten on every launch with the current locale.
        dB.putStringForKey(applicationContext,PrefsManager.PrefKey.USER_NAME, userName)
        dB.putStringForKey(applicationContext,PrefsManager.PrefKey.USER_NAME_SIMPLE, userNameSimple)
        dB.putStringForKey(applicationContext,PrefsManager.PrefKey.USER_LOCATION, iso_country_code)

        // USER_PREV_LOCATION is written only when absent, so it keeps the first country ever seen
        // while USER_LOCATION follows the current one.
        if (dB.getStringForKey(applicationContext, PrefsManager.PrefKey.USER_PREV_LOCATION) == null) {
            dB.putStringForKey(applicationContext, PrefsManager.PrefKey.USER_PREV_LOCATION, iso_country_code)
        }

        // The !! throws if the database singleton returns null, and the failure is not caught
        // here.
        val room = AppDatabase.getInstance(applicationContext)!!.userDao()
        room.getById(1)


        val PrefsKEY: PrefsManager.PrefKey = PrefsManager.PrefKey.LAST_NEW_VERSION_NOTIFICATION_DATE
        // When present, this holds the timestamp written at the end of the scheduling block below,
        // in the same pattern used for parsing.
        val last_new_version_notif_start: String? = dB.getStringForKey(this, PrefsKEY)
        var notif_not_yet_shown = true

        val todayCalendar = Calendar.getInstance()
        val todayDate = todayCalendar.time

        val startDateCalendar = Calendar.getInstance()
        val installDate = Date(packageManager.getPackageInfo(packageName, 0).firstInstallTime)

        // DAYS.convert truncates, so an install 47 hours ago gives 1 day and counts as under two
        // days.
        val days = TimeUnit.DAYS.convert(todayDate.time - installDate.time, TimeUnit.MILLISECONDS).toInt()

        if (days >= 2) {
            if (last_new_version_notif_start != null) {
                val zsdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

                // Calendar months are zero-based here. Seconds and milliseconds keep the values
                // from getInstance, so the cutoff shifts by under a minute between launches.
                startDateCalendar.set(2020, 3, 19, 0, 0)
                val lastNewVersionNotifStart = zsdf.parse(last_new_version_notif_start!!)

                // True only when the last recorded showing is earlier than the fixed cutoff.
                notif_not_yet_shown = (lastNewVersionNotifStart!!.time < startDateCalendar.time.time)
            }
        } else {
            // Installs younger than two days never count as not yet shown, but the null check
            // below still schedules on the very first launch.
            notif_not_yet_shown = false
        }

        // Schedules when no showing was ever recorded, or when the recorded one predates the
        // cutoff and the user is pro. For example, a pro user installed 5 days ago with a stored
        // time before the cutoff gets scheduled, and a non-pro user in the same state does not.
        if (last_new_version_notif_start == null || ( notif_not_yet_shown && AppFlavor.isPro)) {
            NotificationScheduler.scheduleNewVersionNotification(applicationContext, NewVersionNotificationReceiver::class.java)
            try {
                if ("true" != Settings.System.getString(applicationContext.contentResolver, "firebase.test.lab")) {
                    val fbEventParameters = Bundle()
                    fbEventParameters.putString(FirebaseAnalytics.Param.TERM, "u:" + userNameSimple)
                    fbEventParameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "NewVersionNotif_Shown")
                    val fbAnalytics = FirebaseAnalytics.getInstance(applicationContext)
                    fbAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, fbEventParameters)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Stores now as the latest showing, so on the next launch the timestamp is after the
            // cutoff and the condition above is false.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            val strLastNewVersionNotifStart = sdf.format(todayDate)

            dB.putStringForKey(this, PrefsKEY, strLastNewVersionNotifStart)
        }

        // Blocks the main thread for 250 ms before the progress notification and widget work.
        Thread.sleep(250)

        NotificationScheduler.scheduleProgressNotification(applicationContext, ProgressNotificationReceiver::class.java )

        WidgetUpdateScheduler.updateWidgets(applicationContext)

        // These registrations are tied to the application context, so they last for the whole
        // process.
        val filter = IntentFilter(Intent.ACTION_TIME_TICK)
        applicationContext.registerReceiver(widget01Receiver, filter)
        applicationContext.registerReceiver(widget02Receiver, filter)
        applicationContext.registerReceiver(widget03Receiver, filter)
        applicationContext.registerReceiver(widget04Receiver, filter)

        val filter1 = IntentFilter()
        filter1.addAction(Intent.ACTION_SCREEN_ON)
        applicationContext.registerReceiver(screenStateReceiver, filter1)

        val powerManager: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        var interactive = false
        // isInteractive exists only from API 20; below that, the device is treated as interactive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            interactive = powerManager.isInteractive
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH || interactive) {
            // Widget updates are queued only when the screen is on or the platform is too old to
            // tell.
            WidgetUpdateJobIntentService.enqueueEnabledWidgets(this)
        }

        try {
            // Logged on every launch outside Test Lab, unlike the first-login event, which is sent
            // only once.
            if ("true" != Settings.System.getString(applicationContext.contentResolver, "firebase.test.lab")) {
                val fbEventParameters = Bundle()
                fbEventParameters.putString(FirebaseAnalytics.Param.TERM, "u:" + userNameSimple)
                fbEventParameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppInitialized")
                val fbAnalytics = FirebaseAnalytics.getInstance(applicationContext)
                fbAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, fbEventParameters)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
