/*
 * Loads one event by the EventId extra and keeps the views and the edit button in step with it.
 * onResume starts a background fetch into the view model, and its events stream calls show. show
 * fills the views and stores the event that edit later reads, so edit does nothing until the first
 * load arrives. At most one prompt opens per creation: the notifications prompt, or the rating
 * prompt when that one does not show. Both prompts are timed by dates kept in the CDT_PREFS
 * preferences.
 */
package tech.torbevik.cdt.app.architecture.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.concurrent.BackgroundExecutor
import app.config.AppFlavor
import app.notification.db.entity.detail.EventDetail
import app.rating.RatePrompt
import app.theme.ThemeActivity
import app.ui.dialog.SafeAlertDialogBuilder
import app.ui.event.edit.RateSatisfactionCallback
import app.ui.event.edit.RatingVoteCallback
import app.ui.viewmodel.EventLoaderViewModel
import app.ui.viewmodel.FetchLastEventIdTask
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import tech.torbevik.countview.CountDownView
import tech.torbevik.cdt.R
import app.ui.dialog.NotificationSettingsDetailListener
import app.ui.dialog.ProPackDetailListener
import app.ui.dialog.RateDialogListener

/**
 * The event-detail screen: one event with its countdown, its edit action, and the rate and
 * notifications prompts.
 */
class DetailActivity : ThemeActivity() {

    /**
     * Set in onCreate, before onResume uses it for the fetch.
     */
    private lateinit var viewModel: EventLoaderViewModel

    /**
     * Null until the first load; edit returns early while it is null.
     */
    private var event: EventDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The action bar is non-null here because the toolbar was set as the action bar just
        // above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.btnEdit).setOnClickListener { edit() }
        viewModel = ViewModelProvider(this).get(EventLoaderViewModel::class.java)
        // Null emissions are skipped; each non-null one redraws the screen and replaces event.
        viewModel.events.observe(this, Observer { it?.let { show(it) } })
        // Only one dialog per creation: the rating prompt is tried only when the notifications
        // prompt did not open.
        if (!promptNotifications()) promptRating()
    }

    override fun onResume() {
        super.onResume()
        // The list's click handlers pause every counter before they open this screen.
        CountDownView.enabled = true
        // Runs on each resume, so the event is reloaded after returning from another screen; a
        // missing extra asks for id 0.
        BackgroundExecutor.runInBackground(FetchLastEventIdTask(viewModel, intent.getIntExtra("EventId", 0)))
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun show(detail: EventDetail) {
        event = detail
        // A loaded event must have a finish date; the !! throws otherwise.
        val finish = detail.event.finishDate!!
        findViewById<TextView>(R.id.lblTitle).text = detail.event.title
        findViewById<TextView>(R.id.lblDescription).text = detail.event.description
        findViewById<TextView>(R.id.lblEndDate).text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(finish)
        // categoryColor must be text that Color.parseColor accepts, such as #RRGGBB; any other
        // text throws IllegalArgumentException.
        findViewById<View>(R.id.vCategoryColor).setBackgroundColor(Color.parseColor(detail.categoryColor))
        // Counts down from the milliseconds left, clamped at 0 so a past event shows zero rather
        // than a negative count. For example, a finish 90 s ahead starts the counter at 90000.
        findViewById<CountDownView>(R.id.cvCounter).start(maxOf(0L, finish.time - System.currentTimeMillis()))
    }

    /** Opens the filled form; on the free flavour a past event is locked behind the Pro prompt. */
    private fun edit() {
        val current = event ?: return
        // Past means the finish is not after now, so an event finishing at this exact millisecond
        // also counts as past.
        if (!AppFlavor.isPro && !current.event.finishDate!!.after(Date())) {
            // The dialog cannot be cancelled, so it closes only through its two buttons, which
            // pass 0 and 1 to the same listener type.
            SafeAlertDialogBuilder(this)
                .setTitle(" " + getString(R.string.get_pro))
                .setCancelable(false)
                .setMessage(getString(R.string.ONLY_PRO_USERS_CAN_EDIT_PAST_EVENTS))
                .setIcon(R.drawable.ic_padlock)
                .setPositiveButton(R.string.btn_know_more, ProPackDetailListener(0, this))
                .setNegativeButton(R.string.answer_later, ProPackDetailListener(1, this))
                .show()
            return
        }
        // StartActivity receives this event's id, which fills its form.
        startActivity(Intent(this, StartActivity::class.java).putExtra("EventId", current.event.id))
    }

    /** True when the date stored under the key is missing (then it is stored now) or 7 days old. */
    private fun sevenDaysSince(key: String, whenMissing: Boolean): Boolean {
        val prefs = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val stored = prefs.getString(key, null)
        if (stored == null) {
            // On the first call only now is recorded, and whenMissing is returned. As a result the
            // notifications prompt opens at once, while the rating prompt waits 7 days.
            prefs.edit().putString(key, format.format(Date())).commit()
            return whenMissing
        }
        // Counts whole days, truncated: a date stored 6 days 23 hours ago gives 6, so there is no
        // prompt yet. The date is not rewritten here, so once 7 days pass every later call returns
        // true. Writing and reading use the same pattern and locale, so the parse matches.
        return TimeUnit.MILLISECONDS.toDays(Date().time - format.parse(stored)!!.time) >= 7
    }

    /** With notifications off, asks to turn them on, as the main screen does. */
    private fun promptNotifications(): Boolean {
        // Returns false, which lets the rating prompt run, when notifications are on or the last
        // ask is under 7 days old.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() ||
            !sevenDaysSince("ASK_4_NOTIFICATION_ON_DATE", true)) return false
        SafeAlertDialogBuilder(this)
            .setTitle(" " + getString(R.string.turn_on_notifications_title))
            .setMessage(getString(R.string.turn_on_notifications_message))
            .setIcon(R.drawable.ic_warning)
            .setPositiveButton(R.string.answer_ok, NotificationSettingsDetailListener(0, this))
            .setNegativeButton(R.string.answer_cancel, NotificationSettingsDetailListener(1, this))
            .show()
        return true
    }

    /** Until the app is rated, asks for a vote every 7 days; the first visit starts the clock. */
    private fun promptRating() {
        val prefs = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // APP_WAS_RATED stops the prompt for good; a missing date only starts the clock.
        if (prefs.getBoolean("APP_WAS_RATED", false) || !sevenDaysSince("LAST_RATE_DIALOG_NOTIFICATION_DATE", false)) return
        val view = View.inflate(this, R.layout.view_rate_prompt, null)
        val prompt = RatePrompt(view.findViewById<RatingBar>(R.id.rbRating))
        // The stars go to two handlers: the satisfaction callback, which also receives the prompt
        // itself, and the vote listener.
        prompt.callback = RateSatisfactionCallback(this, prompt)
        prompt.voteListener = RatingVoteCallback(this)
        SafeAlertDialogBuilder(this)
            .setTitle(R.string.rate_prompt_title)
            .setIcon(R.drawable.ic_rate)
            .setView(view)
            .setPositiveButton(R.string.btn_rate, RateDialogListener(0, this))
            .setNegativeButton(R.string.answer_later, RateDialogListener(1, this))
            .show()
    }
}
