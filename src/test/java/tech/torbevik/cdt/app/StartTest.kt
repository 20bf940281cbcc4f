/*
 * Checks what the Application's start leaves behind and how the launcher behaves: the preferences,
 * alarms and receivers already set before any test code runs, the licence dialog shown by
 * SplashActivity, the chain of crash handlers, the dark mode setting, and the choice between the
 * new-event screen and the main screen. Activities are built with Robolectric, and the main looper
 * is idled so that posted work and dialogs have appeared before the assertions run.
 */
package tech.torbevik.cdt.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import lib.core.shared.app.monitoring.crash.ErrorReporter
import lib.core.shared.app.monitoring.crash.LogcatReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tech.torbevik.cdt.R
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.architecture.ui.SplashActivity
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget01
import tech.torbevik.cdt.app.receivers.ScreenStateReceiver
import tech.torbevik.cdt.app.architecture.ui.StartActivity
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

/** The application start and the launcher with its licence check. */
class StartTest : AppTest() {

    @Test
    fun launcherStartsTheAppAndTheLicenceIsRefused() {
        // Nothing in the test writes these values, so they come from the Application's onCreate,
        // which Robolectric ran before the test.
        assertTrue(TestSupport.prefs().getString("USER_NAME", null)!!.isNotEmpty())
        assertNotNull(TestSupport.prefs().getString("LAST_NEW_VERSION_NOTIFICATION_DATE", null))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.isNotEmpty())
        val receivers = shadowOf(app).registeredReceivers
        // Receivers registered at run time are matched by type and action: the widget must get
        // time ticks, and ScreenStateReceiver must get screen-on broadcasts.
        assertTrue(receivers.any { it.broadcastReceiver is Widget01 && it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
        assertTrue(receivers.any { it.broadcastReceiver is ScreenStateReceiver && it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) })

        // Idling lets the refused licence check reach the main thread and show its dialog.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.lvl_unlicensed_dialog_body), shadowOf(dialog).message)
        // While the dialog is showing, no activity is started; the splash waits for the user's
        // answer.
        assertEquals(null, shadowOf(splash).nextStartedActivity)

        // The positive button opens an ACTION_VIEW intent addressed to the com.android.vending
        // package.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("com.android.vending", store.`package`)
        // The negative button finishes the splash.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun crashHandlerReportsTheCrashThenHandsItOn() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is LogcatReporter)
        val reported = mutableListOf<Throwable>()
        var handedOn: Throwable? = null
        // The callback is cleared again before the assertions, so a failing assertion cannot leave
        // it set for later tests.
        ErrorReporter.callback = { reported += it }
        val crash = IllegalStateException("boom")
        // The second argument is the next handler in the chain; the lambda records the throwable
        // it receives, so the test can check that the crash is reported and then passed on.
        LogcatReporter(0, { _, error -> handedOn = error }).uncaughtException(Thread.currentThread(), crash)
        ErrorReporter.callback = null
        assertEquals(listOf<Throwable>(crash), reported)
        assertEquals(crash, handedOn)
    }

    @Test
    fun startAppliesTheDarkModeChosenInSettings() {
        // commit writes at once, so the value is stored before onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_dark_mode_id), true).commit()
        (app as Application).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is held statically by AppCompatDelegate, so it is set back for
        // the tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    @Test
    fun startOpensTheNewEventScreenUntilThereIsAnEvent() {
        // Lets the start's background work finish so that the database is in its first state when
        // the splash decides.
        TestSupport.drain()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no events stored, the splash opens StartActivity and marks the intent with
        // FromSplash.
        SplashActivity.startMainActivity(splash)
        val first = shadowOf(splash).nextStartedActivity
        assertEquals(StartActivity::class.java.name, first.component!!.className)
        assertTrue(first.getBooleanExtra("FromSplash", false))

        // addEvent stores the event before it returns, so a new splash now finds one event and
        // opens MainActivity.
        addEvent("Holidays", inDays(3))
        val other = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        SplashActivity.startMainActivity(other)
        assertEquals(MainActivity::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }
}
