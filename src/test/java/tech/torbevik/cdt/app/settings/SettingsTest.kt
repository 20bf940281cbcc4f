/*
 * Covers SettingsActivity's preferences, the theme picker, the About screen, and backup and
 * restore. Preferences are found through their key strings and read back from the default shared
 * preferences. Pro-only behaviour is switched on by setting AppFlavor.isPro before the screen is
 * built. Background work is finished with TestSupport.drain before any result is checked. Backup
 * and restore run end to end: a backup is shared as a content Uri, copied to a file, and fed back
 * through the restore picker's result, and a failed restore is simulated through
 * RestoreResultObserver.
 */
package tech.torbevik.cdt.app.settings

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlavor
import app.ui.activeevents.ActiveEventsFragment
import app.ui.activeevents.PastEventsRefreshListener
import app.ui.activeevents.RefreshListener
import app.ui.activeevents.TabPastEventsFragment
import app.ui.event.edit.RestoreResultObserver
import app.ui.events.list.ActiveEventsAdapter
import app.ui.events.list.PastEventsAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import java.security.Permission
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.R
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.AboutActivity
import tech.torbevik.cdt.app.architecture.ui.BackupRestoreActivity
import tech.torbevik.cdt.app.architecture.ui.SplashActivity
import tech.torbevik.cdt.app.architecture.ui.SwitchThemeActivity
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.cdt.app.architecture.ui.settings.SettingsActivity
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver
import tech.torbevik.cdt.pendingJobIds

/** Settings, the theme picker, About, and backup and restore. */
class SettingsTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles so the settings fragment has been committed before it is looked up in the
     * R.id.settings container.
     */
    private fun settings(): PreferenceFragmentCompat {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /**
     * Looks a preference up by the string behind its key resource; the !! fails the test if the
     * key is not in the screen.
     */
    private fun <T : Preference> PreferenceFragmentCompat.pref(key: Int) = findPreference<T>(getString(key))!!

    private fun stored(key: Int, default: Boolean) = PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(key), default)

    @Test
    fun settingsShowTheStoredValuesAndStoreTheDailyTime() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_show_reset_notification), true).commit()
        val fragment = settings()
        assertTrue(fragment.pref<SwitchPreferenceCompat>(R.string.key_show_reset_notification).isChecked)
        assertTrue("the delete dialog reads the same switch", stored(R.string.pref_delete_confirmation_id, false))

        val time = fragment.pref<Preference>(R.string.key_notification_time_selector)
        // Calls the change listener directly with "08:00". It must store that string and schedule
        // an alarm for ProgressNotificationReceiver; the last matching alarm is the newest one,
        // and its trigger must fall at hour 8 local time.
        time.onPreferenceChangeListener!!.onPreferenceChange(time, "08:00")
        assertEquals("08:00", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_show_daily_notification_alarm_at_id), null))
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.last {
            shadowOf(it.operation).savedIntent.component!!.className == ProgressNotificationReceiver::class.java.name }
        assertEquals(8, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun freeFlavourUndoesTheProSwitchesWithTheProDialog() {
        val fragment = settings()
        // In the free flavour, the dark-mode tap is undone and the Pro dialog is shown with the
        // enable_working_overtime message.
        fragment.pref<SwitchPreferenceCompat>(R.string.key_dark_mode).performClick()
        assertFalse(stored(R.string.key_dark_mode, false))
        assertEquals(app.getString(R.string.enable_working_overtime_to_use_this_feature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The notification switch, by contrast, is stored as on, and a dialog is shown again after
        // the first one was dismissed.
        fragment.pref<SwitchPreferenceCompat>(R.string.key_notification_switch).performClick()
        assertTrue(stored(R.string.key_notification_switch, false))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun proFlavourStoresAndAppliesTheProSwitches() {
        AppFlavor.isPro = true
        // With WIDGET_1_ENABLED set beforehand, turning on dark mode is also expected to leave job
        // id 1234 pending.
        TestSupport.prefs().edit().putBoolean("WIDGET_1_ENABLED", true).commit()
        val fragment = settings()
        fragment.pref<SwitchPreferenceCompat>(R.string.key_dark_mode).performClick()
        // In Pro, the switch is stored under pref_dark_mode_id and night mode is applied at once.
        assertTrue(stored(R.string.pref_dark_mode_id, false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(1234 in pendingJobIds())
        fragment.pref<SwitchPreferenceCompat>(R.string.key_notification_switch).performClick()
        assertFalse(stored(R.string.key_notification_switch, true))
        // The default night mode is process-wide state in AppCompatDelegate, so it is set back
        // here to keep it from reaching later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    @Test
    fun resetMakesANewSeededDatabaseThatBothListsShow() {
        val id = addEvent("Erased", inDays(3))
        addEvent("Erased past", inDays(-3))
        // Both screens are built before the reset, one switched to the past tab, so the refreshes
        // below prove that screens opened earlier read the new database.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pastTab = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pastTab.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nvPastEvents
        TestSupport.drain()
        settings().pref<Preference>(R.string.key_reset_days).performClick()
        TestSupport.drain()
        val database = AppDatabase.getInstance(app)!!
        assertNull(database.dataDao().getById(id))
        // The new database holds no old events and comes with seven metadata rows.
        assertEquals(7, database.metaDao().count())
        addEvent("Created since", inDays(2))
        addEvent("Past since", inDays(-2))
        RefreshListener(main.supportFragmentManager.findFragmentById(R.id.container) as ActiveEventsFragment).onRefresh()
        TestSupport.drain()
        val listed = (main.findViewById<RecyclerView>(R.id.rvResult).adapter as ActiveEventsAdapter).events
        // Only the events made after the reset are listed: the upcoming one in the active list and
        // the past one in the past list.
        assertEquals(listOf("Created since"), listed.mapNotNull { it?.event?.title })
        PastEventsRefreshListener(pastTab.supportFragmentManager.findFragmentById(R.id.container) as TabPastEventsFragment).onRefresh()
        TestSupport.drain()
        assertEquals(listOf("Past since"), (pastTab.findViewById<RecyclerView>(R.id.rvResult).adapter as PastEventsAdapter).events.mapNotNull { it?.event?.title })
    }

    @Test
    fun themePickerStoresTheThemeAndRestartsThroughTheLauncher() {
        val picker = Robolectric.buildActivity(SwitchThemeActivity::class.java).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.rvThemes)
        grid.measure(0, 0)
        grid.layout(0, 0, 720, 2000)
        // The grid is laid out by hand so view holders exist; it must offer 15 themes.
        assertEquals(15, grid.adapter!!.itemCount)
        // Picking a theme restarts through ProcessPhoenix, which ends the process. This security
        // manager allows every permission but turns the exit into a SecurityException, which is
        // caught, so the test keeps running. finally removes the manager again.
        val exit = object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        System.setSecurityManager(exit)
        try {
            grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // Position 1 is stored as "Orange", and the restart intent must lead back to
        // SplashActivity.
        assertEquals("Orange", TestSupport.prefs().getString("APP_CURRENT_THEME", null))
        val restart = shadowOf(picker).nextStartedActivity
        assertEquals(ProcessPhoenix::class.java.name, restart.component!!.className)
        val next = restart.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        assertEquals(SplashActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new MainActivity must take its colorPrimary from the orange theme.
        val primary = TypedValue().also { main.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(ContextCompat.getColor(app, R.color.colorOrangePrimary), primary.data)
    }

    @Test
    fun aboutShowsTheVersionTheEasterEggAndThePurchaseScreen() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The version label is expected to read "1.0" inside lbl_version_prefix.
        assertEquals(app.getString(R.string.lbl_version_prefix, "1.0"), about.findViewById<TextView>(R.id.txtVersion).text)
        val logo = about.findViewById<ImageView>(R.id.imgLogo)
        // Three taps on the logo start an animation, and the fourth shows the easter-egg dialog.
        repeat(3) { logo.performClick() }
        assertNotNull(logo.animation)
        logo.performClick()
        assertEquals(app.getString(R.string.dialog_msg_easter_egg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        about.findViewById<View>(R.id.btnGetPROVersion).performClick()
        val purchase = shadowOf(about).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, purchase.component!!.className)
        assertEquals("About", purchase.getStringExtra("Origin"))
    }

    private fun backupScreen(): BackupRestoreActivity {
        // Pro is set before the build, because the free flavour shows the locked dialog on this
        // screen instead.
        AppFlavor.isPro = true
        TestSupport.drain()
        return Robolectric.buildActivity(BackupRestoreActivity::class.java).setup().get()
    }

    private fun backUp(screen: BackupRestoreActivity): Uri {
        screen.findViewById<View>(R.id.btnBackup).performClick()
        TestSupport.drain()
        // The backup ends in a chooser; the backup file is the EXTRA_STREAM Uri of the intent it
        // wraps.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return share.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun freeFlavourBackupScreenShowsTheProDialog() {
        Robolectric.buildActivity(BackupRestoreActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.pro_feature_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun backupIsSharedAndRestoredFromThePickedFile() {
        val kept = addEvent("Kept", inDays(4))
        val screen = backupScreen()
        val shared = backUp(screen)
        assertEquals("content", shared.scheme)
        assertEquals("com.example.app", shared.authority)
        assertEquals(app.getString(R.string.BACKUP_SUCCESS), ShadowToast.getTextOfLatestToast())

        val picked = File(app.filesDir, "picked.zip")
        // Copies the shared backup into a local file, then deletes the event through the DAO's
        // deletionAdapter, so only the restore can bring it back.
        app.contentResolver.openInputStream(shared)!!.use { input -> picked.outputStream().use { input.copyTo(it) } }
        AppDatabase.getInstance(app)!!.settingsDao().getById(kept)!!.event.let { event ->
            (AppDatabase.getInstance(app)!!.dataDao() as app.data.dao.EventDaoImpl).deletionAdapter.handle(event)
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.btnRestore).performClick()
        val chooser = shadowOf(screen).nextStartedActivityForResult
        // The restore button starts a picker for a result; receiveResult answers it with the
        // copied file's Uri.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestSupport.drain()
        assertEquals(app.getString(R.string.RESTORE_SUCCESS), ShadowToast.getTextOfLatestToast())
        assertEquals("Kept", AppDatabase.getInstance(app)!!.dataDao().getById(kept)!!.title)
    }

    @Test
    fun fileThatIsNoBackupIsRefused() {
        val screen = backupScreen()
        // Two invalid inputs are tried: plain text saved as a zip, and a real backup zip cut to
        // its first 200 bytes.
        val bad = File(app.filesDir, "photos.zip").apply { writeText("not a backup") }
        assertTrue(AppDatabase.backupDatabase(app))
        // Backing up leaves the zip in the cache directory; single() expects exactly one there.
        val whole = AppDatabase.getDBZipFiles(app.cacheDir.canonicalPath)!!.single().readBytes()
        val cutShort = File(app.filesDir, "cut.zip").apply { writeBytes(whole.copyOf(200)) }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        for (file in listOf(bad, cutShort)) {
            // The toast record is reset for each file, so a toast from the earlier file cannot
            // pass the check; the file name serves as the assertion message.
            ShadowToast.reset()
            screen.findViewById<View>(R.id.btnRestore).performClick()
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            TestSupport.drain()
            assertEquals(file.name, app.getString(R.string.INVALID_BK_FILE), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun failedRestoreRollsBackToThePreviousDatabase() {
        val screen = backupScreen()
        addEvent("Before", inDays(2))
        // The backup holds only "Before". "Lost" is added after it, and onChanged(false) reports a
        // failed restore, which must roll the database back to the backup's content.
        assertTrue(AppDatabase.backupDatabase(app))
        addEvent("Lost", inDays(3))
        RestoreResultObserver(screen).onChanged(false)
        TestSupport.drain()
        assertEquals(app.getString(R.string.ROLLBACK_SUCCESS), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Before"), AppDatabase.getInstance(app)!!.dataDao().getAll().map { it.title })
    }
}
