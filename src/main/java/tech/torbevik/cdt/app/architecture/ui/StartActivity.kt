/*
 * Screen for creating a new timed event or editing an existing one, chosen by the event id in the
 * launch intent: zero shows Start, while a positive id shows Save and Cancel and loads the event
 * through FetchEventTask into EventViewModel, which EventFormBinder binds to the form. The finish
 * date is kept as epoch milliseconds in a tag on the finish-date button, with a formatted copy in
 * a label, and FinishDateClickListener writes both through a date picker followed by a time
 * picker. Start runs StartEventTask in the background and waits for its LiveData result before
 * closing. Save queues UpdateEventTask and the widget and notification refreshes, then closes at
 * once.
 */
package tech.torbevik.cdt.app.architecture.ui

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Layout
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.config.AppFlavor
import app.concurrent.BackgroundExecutor
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.notification.db.entity.ReminderWhenOption
import app.theme.ThemeActivity
import app.ui.dialog.SafeAlertDialogBuilder
import app.ui.event.edit.EventFormBinder
import app.ui.viewmodel.EventViewModel
import app.ui.viewmodel.FetchEventTask
import app.ui.viewmodel.StartEventTask
import app.ui.viewmodel.UpdateEventTask
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.cdt.app.services.NotificationJobIntentService
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService
import app.ui.dialog.ProPackStartListener

class StartActivity : ThemeActivity() {
    /**
     * Stays at DEFAULT_ID (0) for a new event; any positive value switches onCreate and both
     * listeners into edit mode.
     */
    private var eventId = DEFAULT_ID
    /**
     * Assigned in onCreate after the click listeners are attached, so only clicks, which cannot
     * arrive until onCreate returns, may read it.
     */
    private lateinit var startViewModel: EventViewModel
    private var fromSplash = false
    /**
     * Short date and short time in the default locale; labels are written with this format, and
     * the date listener parses them back with it.
     */
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    /**
     * Key for the finish-date tag on the finish-date button, which holds a Long of epoch
     * milliseconds. For a new event, onCreate and each picker open write it. The picker and cancel
     * handlers rewrite it.
     */
    val finishDateTagKey = R.string.tag_finish_date

    /**
     * The shown finish date, from the button tag, which keeps the full year that the label's short
     * date may show in two digits. It is cut to the whole minute, as the label shows it, so a tag
     * value of 10:30:45.500 gives 10:30:00.000.
     */
    fun shownFinishDate() = Date(findViewById<Button>(R.id.btnFinishDatetime).getTag(finishDateTagKey) as Long / 60000 * 60000)

    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Settings.System returns null when the key is absent, so only the exact string "true"
        // selects the Test Lab logo.
        val testLab: String? = Settings.System.getString(contentResolver, "firebase.test.lab")
        if ("true" == testLab) {
            supportActionBar!!.setLogo(R.mipmap.ic_launcher_bevel)
        } else {
            supportActionBar!!.setLogo(R.mipmap.ic_launcher_white)
        }

        try {
            val extras = intent.extras
            if (extras != null) {
                if (extras.containsKey("FromSplash")) {
                    fromSplash = extras.getBoolean("FromSplash")
                }

                // Bundle.getInt yields 0 when "EventId" is missing, which equals DEFAULT_ID and so
                // opens the screen in new-event mode.
                eventId = extras.getInt("EventId")
                val userName = readUserName()
                logViewItem("OPENED_Start_Edit", userName)
            } else {
                logViewItem("OPENED_Start", readUserName())
            }
        } catch (e: Exception) {
            logViewItem("OPENED_Start", readUserName())
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        // Order and category controls are hidden, so the order field normally stays empty and both
        // Start and Save fall back to order 1.
        findViewById<TextView>(R.id.lblOrder).visibility = View.GONE
        findViewById<EditText>(R.id.txtOrder).visibility = View.GONE
        findViewById<TextView>(R.id.lblCategory).visibility = View.GONE
        findViewById<Spinner>(R.id.spnCategory).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlCategory).visibility = View.GONE

        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "  ${toolbar.title}"

        // Only one action set is visible: Start for a new event, or Save and Cancel when editing.
        if (eventId > 0) {
            findViewById<Button>(R.id.btnStart).visibility = View.GONE
            findViewById<Button>(R.id.btnSave).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnCancel).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btnStart).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnSave).visibility = View.GONE
            findViewById<Button>(R.id.btnCancel).visibility = View.GONE
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener(ButtonClickListener(0, this))

        findViewById<Button>(R.id.btnCancel).setOnClickListener(ButtonClickListener(1, this))

        findViewById<Button>(R.id.btnStart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val title = findViewById<EditText>(R.id.txtTitle).text.toString().trim()
                val description = findViewById<EditText>(R.id.txtDescription).text.toString().trim()
                val order = findViewById<EditText>(R.id.txtOrder).text.toString()
                // An empty order field gives 1; any other text is passed to Integer.parseInt.
                val orderInt = if (order.isNotEmpty()) {
                    Integer.parseInt(order)
                } else {
                    1
                }

                // A title of only spaces trims to empty; the field is cleared so the error shows
                // on an empty box, and the handler stops before anything is logged or started.
                if (title.isEmpty()) {
                    findViewById<EditText>(R.id.txtTitle).setText("")
                    findViewById<EditText>(R.id.txtTitle)
                        .error = getString(R.string.THIS_FIELD_IS_MANDATORY)
                    logViewItem("CHECK_FAIL_StartScreen_TitleIsMandatory")
                    return
                }

                val sdkInt = Build.VERSION.SDK_INT

                // LocaleList exists only from API 24 (N); older devices report "Unknown" in the
                // analytics term.
                val userLocale = if (sdkInt >= Build.VERSION_CODES.N) {
                    val locale = resources.configuration.locales.get(0)
                    val country = locale.country
                    val displayCountry = locale.displayCountry
                    val displayName = locale.displayName
                    "$country $displayCountry $displayName"
                } else {
                    "Unknown"
                }
                val term = "T:$title, U:$userLocale"

                logViewItem("ACTION_1stEventStarted", term)


                // Read from the tag rather than the label, so the full year survives; the time is
                // cut to the whole minute.
                val finishDate = shownFinishDate()
                val liveData = MutableLiveData<Boolean>()
                val runnable = StartEventTask(
                    startViewModel,
                    title,
                    1,
                    description,
                    finishDate,

                    ReminderWhenOption.values()[findViewById<Spinner>(R.id.spnReminderWhen).selectedItemPosition].value,
                    findViewById<Spinner>(R.id.spnLastReminderBeforeXHours).selectedItemPosition,
                    orderInt,
                    liveData
                )
                BackgroundExecutor.runInBackground(runnable)
                // Closing waits for the background task's result; on false the screen stays open
                // and only an error report is sent.
                liveData.observe(this@StartActivity, Observer { t: Boolean? ->
                    if (t!!) {
                        // When opened from the splash flow, MainActivity is started before this
                        // activity finishes.
                        if (fromSplash) {
                            val intent = Intent(baseContext, MainActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                        NotificationJobIntentService
                            .enqueueScheduleMilestone(this@StartActivity, true, null)
                        finish()
                    } else {
                        ErrorReporter.instance.report(Exception("Some error occurred starting an event."))
                    }
                })
            }
        })

        findViewById<Button>(R.id.btnFinishDatetime).setOnClickListener(FinishDateClickListener(this))

        findViewById<ImageView>(R.id.imgStartHelp).setOnClickListener(ButtonClickListener(2, this))

        findViewById<EditText>(R.id.txtTitle).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    findViewById<EditText>(R.id.txtTitle).error = null
                }
            }
        findViewById<EditText>(R.id.txtTitle).setOnClickListener(ButtonClickListener(3, this))

        startViewModel = ViewModelProvider(this).get(EventViewModel::class.java)

        // The welcome dialog appears on every open until its OK button stores
        // WELCOME_DIALOG_SHOWN.
        val sharedPref = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val welcomeShown = sharedPref.getBoolean("WELCOME_DIALOG_SHOWN", false)
        if (!welcomeShown) {
            showWelcomeDialog()
        }

        // Drops focus from the title so the focus listener does not run on launch.
        findViewById<EditText>(R.id.txtTitle).clearFocus()

        // Builds the values 0 to 24 for the last-reminder spinner; 25 entries make each position
        // equal to its hour value.
        val hourValues = IntArray(25)
        for (i in 0 until 25) {
            hourValues[i] = i
        }

        val hours: MutableList<Int> = ArrayList<Int>(25)
        for (i in 0 until 25) {
            hours.add(hourValues[i])
        }

        val hoursAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, hours)
        hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner>(R.id.spnLastReminderBeforeXHours).adapter = hoursAdapter

        // Labels come from each option's string resource in values() order, which the Start and
        // Save handlers rely on when mapping a position back to an option.
        val reminderWhenOptions = ReminderWhenOption.values()
        val reminderWhenLabels: MutableList<String> = ArrayList<String>(reminderWhenOptions.size)
        for (i in 0 until reminderWhenOptions.size) {
            reminderWhenLabels.add(resources.getString(reminderWhenOptions[i].labelResId))
        }
        val reminderWhenAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, reminderWhenLabels)
        reminderWhenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spnReminderWhen).adapter = reminderWhenAdapter

        // Edit mode fills the form once the fetch posts the event to the view model; new mode
        // starts with a finish date one month from now.
        if (eventId > 0) {
            startViewModel.event.observe(this, EventFormBinder(this))

            BackgroundExecutor.runInBackground(FetchEventTask(startViewModel, eventId))
        } else {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MONTH, 1)

            // Stores full milliseconds in the tag; shownFinishDate later cuts them to the minute.
            findViewById<Button>(R.id.btnFinishDatetime).setTag(finishDateTagKey, calendar.time.time)

            findViewById<TextView>(R.id.lblFinishDatetime).text = dateFormat.format(calendar.time)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the Up arrow through the back dispatcher, so Up and Back close the screen the
        // same way; true marks the event handled.
        onBackPressedDispatcher.onBackPressed()

        return true
    }

    private fun showWelcomeDialog() {
        val view = View.inflate(this, R.layout.dialog_welcome, null)
        // Justification modes exist only from API 26 (O); older devices show the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<TextView>(R.id.lbl03)
                .justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            view.findViewById<TextView>(R.id.lbl16)
                .justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            view.findViewById<TextView>(R.id.lbl17)
                .justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }

        // OK saves the flag with commit, which writes synchronously, so the next onCreate reads it
        // even if the process ends right after.
        SafeAlertDialogBuilder(this)
            .setView(view)
            .setPositiveButton(R.string.answer_ok) { dialog, _ ->
                with(applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()) {
                    putBoolean("WELCOME_DIALOG_SHOWN", true)
                    commit()
                }
                dialog.dismiss()
            }
            .show()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate has already chosen its mode from the intent, so this value only
        // reaches later click handlers.
        eventId = savedInstanceState.getInt("eventId")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("eventId", eventId)
    }

    // Analytics events are skipped when running in Firebase Test Lab
    private fun logViewItem(itemName: String, term: String? = null) {
        try {
            val testLab = Settings.System.getString(contentResolver, "firebase.test.lab")
            if ("true" != testLab) {
                val bundle = Bundle()
                if (term != null) bundle.putString("term", term)
                bundle.putString("item_name", itemName)
                FirebaseAnalytics.getInstance(this)
                    .logEvent("view_item", bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Falls back to "Unknown" when no name is stored.
     */
    private fun readUserName(): String {
        val sharedPreferences = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val userName = sharedPreferences.getString("USER_NAME", "Unknown")
        return userName!!
    }

    // action: 0 = save, 1 = cancel, 2 = help, 3 = clear title error
    private class ButtonClickListener(
        private val action: Int,
        private val host: StartActivity
    ) : View.OnClickListener {
        /**
         * Dispatches on the action fixed at construction; the instances made in onCreate use 0 to
         * 3.
         */
        override fun onClick(view: View) {
            when (action) {
                0 -> {
                    val title = host.findViewById<EditText>(R.id.txtTitle).text.toString().trim()
                    val description = host.findViewById<EditText>(R.id.txtDescription).text.toString().trim()
                    val order = host.findViewById<EditText>(R.id.txtOrder).text.toString()
                    // Same order rule as Start: an empty field becomes 1.
                    val orderInt = if (order.isNotEmpty()) {
                        Integer.parseInt(order)
                    } else {
                        1
                    }

                    if (title.isEmpty()) {
                        host.findViewById<EditText>(R.id.txtTitle).setText("")
                        host.findViewById<EditText>(R.id.txtTitle).error = host.getString(R.string.THIS_FIELD_IS_MANDATORY)
                        host.logViewItem("CHECK_FAIL_StartScreen_TitleIsMandatory")
                        return
                    }

                    val finishDate = host.shownFinishDate()
                    val runnable = UpdateEventTask(
                        host.startViewModel,
                        title,
                        1,
                        description,
                        finishDate,

                        ReminderWhenOption.values()[host.findViewById<Spinner>(R.id.spnReminderWhen).selectedItemPosition].value,
                        host.findViewById<Spinner>(R.id.spnLastReminderBeforeXHours).selectedItemPosition,
                        orderInt
                    )
                    BackgroundExecutor.runInBackground(runnable)

                    // Queued behind the update on the same single thread, so both read the saved event.
                    BackgroundExecutor.runInBackground {
                        WidgetUpdateJobIntentService.enqueueEnabledWidgets(host)
                        NotificationJobIntentService.enqueueScheduleMilestone(host, true, null)
                    }

                    // Closes without waiting for the queued update or refreshes.
                    host.finish()
                }
                1 -> host.finish()
                2 -> {
                    host.logViewItem("ACTION_StartHelpButton_Clicked")
                    host.showWelcomeDialog()
                }
                3 -> host.findViewById<EditText>(R.id.txtTitle).error = null
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Opens the finish-date date picker, then the time picker, keeping the button tag and the
     * label in step. It restores a fallback date on cancel or on a time that is not in the future.
     */
    private class FinishDateClickListener(private val host: StartActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            var edit = true
            // Only free builds editing an existing event are checked: a stored finish date at or
            // before now blocks editing. For example, a finish one hour ago gives a negative
            // difference, so edit becomes false.
            if (!AppFlavor.isPro && host.eventId > 0) {
                val now = Calendar.getInstance().time
                // The event comes from the FetchEventTask started in onCreate in edit mode.
                // Taps before that fetch has delivered the event are ignored.
                val endTime = host.startViewModel.event.value?.finishDate ?: return
                if (endTime.time - now.time <= 0) {
                    edit = false
                }
            }

            // The pro prompt cannot be dismissed by tapping outside; each of its two buttons uses
            // ProPackStartListener with a different action number.
            if (!edit) {
                SafeAlertDialogBuilder(host)
                    .setTitle(StringBuilder(" ").append(host.getString(R.string.get_pro)).toString())
                    .setCancelable(false)
                    .setMessage(host.getString(R.string.ONLY_PRO_USERS_CAN_EDIT_PAST_EVENTS))
                    .setIcon(R.drawable.ic_padlock)
                    .setPositiveButton(R.string.btn_know_more,
                        ProPackStartListener(0, host))
                    .setNegativeButton(R.string.answer_later,
                        ProPackStartListener(1, host))
                    .show()

                return
            }

            // For a new event, each open resets the date to one month ahead. In edit mode the
            // shown date is used instead. endTime becomes the value restored on cancel or on a
            // rejected time.
            val oneMonthFromNow = Calendar.getInstance()
            oneMonthFromNow.add(Calendar.MONTH, 1)
            var endTime = oneMonthFromNow.time

            // Captured when the pickers open; it serves as the picker's earliest day and as the
            // lower bound in the time check.
            val nowDate = Calendar.getInstance().time
            if (host.eventId <= 0) {
                host.findViewById<Button>(R.id.btnFinishDatetime).setTag(host.finishDateTagKey, endTime.time)
                host.findViewById<TextView>(R.id.lblFinishDatetime).text = host.dateFormat.format(endTime)
            } else {
                endTime = host.shownFinishDate()
            }

            val calendar = Calendar.getInstance()
            calendar.time = endTime
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            val minuteOfHour = calendar.get(Calendar.MINUTE)

            // The parsed label only supplies hour and minute, because year, month and day are then
            // overwritten from the picker, so a two-digit year in the label does no harm.
            val dpLstnr = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val shownDate = host.dateFormat.parse(host.findViewById<TextView>(R.id.lblFinishDatetime).text.toString())!!
                calendar.time = shownDate

                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth

                // The chosen day is written at once, before a time is picked, so the time dialog's
                // cancel and rejection paths must restore endTime.
                host.findViewById<Button>(R.id.btnFinishDatetime).setTag(host.finishDateTagKey, calendar.time.time)
                host.findViewById<TextView>(R.id.lblFinishDatetime).text = host.dateFormat.format(calendar.time)

                val dialog = TimePickerDialog(
                        host,
                        TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                            calendar[Calendar.MINUTE] = minute

                            // The picker bars past days but not earlier hours of today. For
                            // example, at 15:00 today, choosing today at 14:00 fails this test and
                            // the fallback date is restored with a warning.
                            if (nowDate.time < calendar.time.time) {
                                host.findViewById<Button>(R.id.btnFinishDatetime).setTag(host.finishDateTagKey, calendar.time.time)
                                host.findViewById<TextView>(R.id.lblFinishDatetime).text =
                                    host.dateFormat.format(calendar.time)
                            } else {
                                host.findViewById<Button>(R.id.btnFinishDatetime).setTag(host.finishDateTagKey, endTime.time)
                                host.findViewById<TextView>(R.id.lblFinishDatetime).text =
                                    host.dateFormat.format(endTime)

                                SafeAlertDialogBuilder(host)
                                    .setTitle(StringBuilder(" ").append(host.getString(R.string.app_name)).toString())
                                    .setMessage(host.getString(R.string.FINISH_DATETIME_ERROR))
                                    .setIcon(R.drawable.ic_warning)
                                    .setPositiveButton(R.string.answer_ok) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .show()
                            }
                        },
                        hourOfDay,
                        minuteOfHour,
                        true
                )

                // Cancel on the time dialog undoes the day already written by the date step,
                // putting back endTime: the one-month default for a new event or the shown date
                // when editing.
                dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        host.getString(R.string.answer_cancel)
                ) { _, button ->
                    if (button == DialogInterface.BUTTON_NEGATIVE) {
                        host.findViewById<Button>(R.id.btnFinishDatetime).setTag(host.finishDateTagKey, endTime.time)
                        host.findViewById<TextView>(R.id.lblFinishDatetime).text =
                            host.dateFormat.format(endTime)
                    }
                }

                dialog.show()
            }

            val dpDialog = DatePickerDialog(host, dpLstnr, year, month, day)
            // Limits selection to between now and 100 years ahead.
            val inHundredYears = Calendar.getInstance()
            inHundredYears.add(Calendar.YEAR, 100)
            dpDialog.datePicker.minDate = nowDate.time
            dpDialog.datePicker.maxDate = inHundredYears.time.time

            // Cancel here restores endTime, which for a new event was already written when this
            // listener started.
            dpDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    host.getString(R.string.answer_cancel)
            ) { _, button ->
                if (button == DialogInterface.BUTTON_NEGATIVE) {
                    host.findViewById<Button>(R.id.btnFinishDatetime).setTag(host.finishDateTagKey, endTime.time)
                    host.findViewById<TextView>(R.id.lblFinishDatetime).text =
                        host.dateFormat.format(endTime)
                }
            }

            dpDialog.show()
        }
    }

    companion object {
        /**
         * Zero marks new-event mode; onCreate and the listeners treat only a positive id as an
         * existing event.
         */
        const val DEFAULT_ID = 0

    }
}
