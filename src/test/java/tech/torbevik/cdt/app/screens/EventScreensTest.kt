/*
 * Exercises the event form (StartActivity) and the detail screen (DetailActivity): validation,
 * saving new and edited events, the Pro limits on past events, and the welcome, rate and
 * notification prompts. open() sets the welcome flag, builds the activity with an optional
 * EventId, then drains TestSupport's background work and idles the main looper so the loaded event
 * is bound to the views. pickFinish answers the form's own date and time dialogs, so the form's
 * validation runs as it would for a user. Results are read back through the AppDatabase DAOs,
 * pending job ids, the shadow AlarmManager and the shared preferences.
 */
package tech.torbevik.cdt.app.screens

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import app.concurrent.BackgroundExecutor
import app.data.dao.EventDaoImpl
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.R
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.DetailActivity
import tech.torbevik.cdt.app.architecture.ui.StartActivity
import tech.torbevik.cdt.app.services.NotificationJobIntentService
import tech.torbevik.cdt.pendingJobIds
import tech.torbevik.cdt.runJob

/** Creating and editing an event, and its detail screen. */
class EventScreensTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The welcome flag is written before the build so the first-use dialog appears only when a
     * test passes false. An eventId of 0 or less leaves the extra out, which opens an empty form.
     * drain runs the event load and idle then delivers its result on the main thread, so the order
     * of these two calls matters.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, eventId: Int = 0, welcomeShown: Boolean = true): T {
        TestSupport.prefs().edit().putBoolean("WELCOME_DIALOG_SHOWN", welcomeShown).commit()
        val intent = Intent(app, cls)
        if (eventId > 0) intent.putExtra("EventId", eventId)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        TestSupport.drain()
        idle()
        return activity
    }

    /** Sets the finish date and time through the form's own pickers. */
    private fun pickFinish(form: StartActivity, at: Calendar) {
        // Clicking the finish button opens the date dialog first; the time dialog only follows
        // once a date is set.
        form.findViewById<View>(R.id.btnFinishDatetime).performClick()
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calls the dialog's stored OnDateSetListener directly, as its OK button would.
        // Calendar.MONTH is zero-based like the picker's month, so no adjustment is needed.
        shadowOf(datePicker).onDateSetListenerCallback.onDateSet(datePicker.datePicker,
            at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        // Setting the date opened the time dialog, which is now the latest dialog; its positive
        // button hands the time to the form.
        val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
        timePicker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        timePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Message of the most recent AlertDialog, which is where the form and detail screen show their
     * errors and prompts.
     */
    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun newEventNeedsATitleThenIsSavedWithItsRemindersAndItsMilestone() {
        val form = open(StartActivity::class.java)
        // Saving with an empty title only sets an error on the field; the single() check below
        // shows that this tap saved nothing.
        form.findViewById<View>(R.id.btnStart).performClick()
        assertEquals(app.getString(R.string.THIS_FIELD_IS_MANDATORY), form.findViewById<EditText>(R.id.txtTitle).error)

        form.findViewById<EditText>(R.id.txtTitle).setText("Marathon")
        // Spinner positions map to stored ids that differ from the positions: position 6 of the
        // reminder spinner is saved as reminderWhenId 10, and position 5 of the last-reminder
        // spinner as 5.
        form.findViewById<Spinner>(R.id.spnReminderWhen).setSelection(6)
        form.findViewById<Spinner>(R.id.spnLastReminderBeforeXHours).setSelection(5)
        val far = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
        pickFinish(form, far)
        form.findViewById<View>(R.id.btnStart).performClick()
        TestSupport.drain()
        val saved = AppDatabase.getInstance(app)!!.dataDao().getAll().single()
        assertEquals("Marathon", saved.title)
        // Only the year is compared, because the minute picked can differ from the stored date
        // once the clock moves during the test.
        assertEquals(far.get(Calendar.YEAR), Calendar.getInstance().apply { time = saved.finishDate!! }.get(Calendar.YEAR))
        assertEquals(10, saved.reminderWhenId)
        assertEquals(5, saved.lastReminderBeforeXHours)
        assertTrue(saved.finishDate!!.after(inDays(27)))
        // Saving a new event is expected to leave job id 1000 pending, and the form finishes.
        assertTrue(1000 in pendingJobIds())
        assertTrue(form.isFinishing)
    }

    @Test
    fun finishTimeInThePastIsRefused() {
        val form = open(StartActivity::class.java)
        val shown = form.findViewById<TextView>(R.id.lblFinishDatetime).text.toString()
        // A finish time 61 minutes in the past is rejected with FINISH_DATETIME_ERROR, and the
        // label keeps the value it showed before the pick.
        pickFinish(form, Calendar.getInstance().apply { add(Calendar.MINUTE, -61) })
        assertEquals(app.getString(R.string.FINISH_DATETIME_ERROR), latestMessage())
        assertEquals(shown, form.findViewById<TextView>(R.id.lblFinishDatetime).text.toString())
    }

    @Test
    fun welcomeDialogShowsOnFirstUseAndFromTheHelpIcon() {
        val form = open(StartActivity::class.java, welcomeShown = false)
        // The welcome dialog is recognised by containing lbl03, and the help dialog below by
        // lbl16.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.lbl03))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(TestSupport.prefs().getBoolean("WELCOME_DIALOG_SHOWN", false))
        // Clears the shadow's record of dialogs, so the next lookup can only find the dialog that
        // the help icon opens.
        ShadowAlertDialog.reset()
        form.findViewById<View>(R.id.imgStartHelp).performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.lbl16))
    }

    @Test
    fun editFillsTheFormAndSavesTheChanges() {
        val id = addEvent("Trip", inDays(8), reminderWhenId = 4, lastReminderHours = 2)
        val form = open(StartActivity::class.java, id)
        // Opening with an EventId puts the form in edit mode, titled "Event".
        assertEquals("Event", form.title.toString().trim())
        assertEquals("Trip", form.findViewById<EditText>(R.id.txtTitle).text.toString())
        // The stored ids are mapped back to spinner positions: reminderWhenId 4 shows at position
        // 3, and lastReminderHours 2 at position 2.
        assertEquals(3, form.findViewById<Spinner>(R.id.spnReminderWhen).selectedItemPosition)
        assertEquals(2, form.findViewById<Spinner>(R.id.spnLastReminderBeforeXHours).selectedItemPosition)
        form.findViewById<EditText>(R.id.txtTitle).setText("Road trip")
        form.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.drain()
        assertEquals("Road trip", AppDatabase.getInstance(app)!!.dataDao().getById(id)!!.title)
    }

    @Test
    fun postponedEventGetsItsLastReminderAgain() {
        // The cast gives access to updateEvent, so the test can mark the last reminder as done
        // without going through a screen.
        val dao = AppDatabase.getInstance(app)!!.dataDao() as EventDaoImpl
        val id = addEvent("Moved", inDays(1), reminderWhenId = 10)
        dao.updateEvent(dao.getById(id)!!.apply { lastReminderDone = true })
        val form = open(StartActivity::class.java, id)
        // Moving the finish date four days out and saving clears lastReminderDone, which makes the
        // event eligible for its last reminder again.
        pickFinish(form, Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 4) })
        form.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.drain()
        assertFalse(dao.getById(id)!!.lastReminderDone)
        // runJob runs the service's milestone scheduling synchronously. The test then looks for an
        // alarm whose PendingIntent carries this EventId and fires more than three days from now.
        runJob(NotificationJobIntentService::class.java, Intent("action.ACTION_SCHEDULE_MILESTONE"))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.getIntExtra("EventId", 0) == id && it.triggerAtTime > inDays(3).time })
    }

    @Test
    fun freeFlavourCannotMoveThePastEventsFinishDate() {
        val id = addEvent("Done", inDays(-1))
        TestSupport.prefs().edit().putBoolean("WELCOME_DIALOG_SHOWN", true).commit()
        // A background task waits on the latch for up to ten seconds while the first form is built
        // and tapped, so the tap lands before the event is loaded; countDown then lets the task
        // end.
        val loading = java.util.concurrent.CountDownLatch(1)
        BackgroundExecutor.runInBackground { loading.await(10, java.util.concurrent.TimeUnit.SECONDS) }
        val early = Robolectric.buildActivity(StartActivity::class.java, Intent(app, StartActivity::class.java).putExtra("EventId", id)).setup().get()
        early.findViewById<View>(R.id.btnFinishDatetime).performClick()
        loading.countDown()
        assertEquals("a tap before the event is loaded does nothing", null, ShadowDialog.getLatestDialog())
        // A second form, opened with drain and idle, has the past event loaded, and the free
        // flavour answers the tap with the Pro message.
        val form = open(StartActivity::class.java, id)
        form.findViewById<View>(R.id.btnFinishDatetime).performClick()
        assertEquals(app.getString(R.string.ONLY_PRO_USERS_CAN_EDIT_PAST_EVENTS), latestMessage())
    }

    @Test
    fun detailShowsTheEventAndOpensItsFilledForm() {
        val id = addEvent("Birthday", inDays(6))
        val detail = open(DetailActivity::class.java, id)
        assertEquals("Birthday", detail.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("about Birthday", detail.findViewById<TextView>(R.id.lblDescription).text)
        // Either prefix is accepted, because the time that passes after the event is created can
        // leave just under six full days.
        assertTrue(detail.findViewById<TextView>(R.id.cvCounter).text.startsWith("5d") || detail.findViewById<TextView>(R.id.cvCounter).text.startsWith("6d"))
        detail.findViewById<View>(R.id.btnEdit).performClick()
        val edit = shadowOf(detail).nextStartedActivity
        assertEquals(StartActivity::class.java.name, edit.component!!.className)
        assertEquals(id, edit.getIntExtra("EventId", 0))
    }

    @Test
    fun detailOfAPastEventAsksForProBeforeEditing() {
        // For a past event, the edit button shows the Pro message instead of starting the form.
        val detail = open(DetailActivity::class.java, addEvent("Past", inDays(-2)))
        detail.findViewById<View>(R.id.btnEdit).performClick()
        assertEquals(app.getString(R.string.ONLY_PRO_USERS_CAN_EDIT_PAST_EVENTS), latestMessage())
    }

    @Test
    fun ratePromptStoresTheVoteAndTheLaterDate() {
        val id = addEvent("Rated", inDays(6))
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        // The last rate-prompt date is written eight days back with the same pattern the test
        // later parses, and with it the detail screen opens with the rate prompt.
        TestSupport.prefs().edit().putString("LAST_RATE_DIALOG_NOTIFICATION_DATE", format.format(inDays(-8))).commit()
        open(DetailActivity::class.java, id)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        val stars = prompt.findViewById<RatingBar>(R.id.rbRating)
        // A five-star change reported as coming from the user stores the vote, marks the app as
        // rated and switches the dialog's message to lbl07_rate.
        stars.onRatingBarChangeListener.onRatingChanged(stars, 5f, true)
        assertEquals(5, TestSupport.prefs().getInt("LAST_RATE_SATISFACTION_VOTE", 0))
        assertTrue(TestSupport.prefs().getBoolean("APP_WAS_RATED", false))
        assertEquals(app.getString(R.string.lbl07_rate), latestMessage())
        // Walks the dialog's view tree and counts the buttons labelled answer_later, so the test
        // proves that exactly one is shown after the rating.
        fun laterButtons(v: View): Int = if (v is android.view.ViewGroup) (0 until v.childCount).sumOf { laterButtons(v.getChildAt(it)) }
            else if (v is android.widget.Button && v.text.toString() == app.getString(R.string.answer_later)) 1 else 0
        assertEquals(1, laterButtons(prompt.window!!.decorView))
        // The negative button closes the prompt and stores a new prompt date, which is parsed back
        // and must fall after inDays(0, -1).
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        val later = format.parse(TestSupport.prefs().getString("LAST_RATE_DIALOG_NOTIFICATION_DATE", null)!!)!!
        assertTrue(later.after(inDays(0, -1)))
    }

    @Test
    fun detailNotificationsPromptOpensTheAppsNotificationSettings() {
        // With notifications turned off on the shadow manager, the detail screen opens with the
        // turn-on prompt. Its positive button must start the app notification settings for this
        // package.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val detail = open(DetailActivity::class.java, addEvent("Muted", inDays(6)))
        assertEquals(app.getString(R.string.turn_on_notifications_message), latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(detail).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }
}
