/*
 * Builds and pushes the view for one Widget02 instance. It picks an event from the database: the
 * id remembered through PrefsManager, or else the first row. It saves that event's id back as the
 * current one. It then styles the layout from the dark-mode and theme settings and fills in either
 * a live countdown or the finish date. Every RemoteViews change is only recorded until the final
 * updateAppWidget call, so the home screen gets the whole result in one batch. With no event, the
 * details area stays visible with a dash as the title.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.prefs.PrefsManager
import app.prefs.PrefsManager.PrefKey
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget02
import java.text.DateFormat
import java.util.Calendar

/**
 * Each instance renders only the widgetId it was built with, so one instance is needed per placed
 * widget.
 */
internal class Widget02Updater(
        private val context: Context,
        private val appWidgetManager: AppWidgetManager,
        private val widgetId: Int)
    : () -> Unit {

    /**
     * Steps run in a fixed order: resolve the event, persist its id, record view actions, then
     * publish. Later actions on the same view id override earlier ones when the host applies them.
     */
    override fun invoke() {
        // Built fresh from the layout on every call, so nothing set by a previous update carries
        // over.
        val views = RemoteViews(context.packageName, R.layout.widget_widget02)
        val prefsManager = PrefsManager()

        // Zero is the default when nothing is stored, and the branch below treats any value of 0
        // or less as no selection.
        val currentEventId =
            prefsManager.getIntForKey(context, PrefKey.CURRENT_EVENT_ID_WIDGET_02, 0)

        // Fetch Model
        val eventModel = AppDatabase.getInstance(context)!!.run {
            // A stored id whose row is gone (getById returns null) falls back to the first event,
            // so a deleted event does not blank the widget while other events exist.
            if (currentEventId > 0) {
                // Fetch the one
                this.settingsDao().getById(currentEventId) ?: this.settingsDao()
                    .getFirst()
            } else {
                // Fetch the 01st
                this.settingsDao().getFirst()
            }
        }

        // Put
        eventModel?.let {
            // Writes the resolved id back, so after a fallback the preference names the event
            // actually shown; with no event the old stored id is left untouched.
            prefsManager.putIntForKey(context, PrefKey.CURRENT_EVENT_ID_WIDGET_02, it.event.id)
        }

        // Inside apply the receiver is views, so the unqualified set calls below all record
        // actions on this RemoteViews.
        views.apply {
            // Show content
            setViewVisibility(R.id.btnNext, View.VISIBLE)
            // The placeholder is hidden and the details are shown even when there is no event; the
            // no-event branch then fills them with a dash instead of real data.
            setViewVisibility(R.id.llNotLoad, View.GONE)
            setViewVisibility(R.id.llDetails, View.VISIBLE)

            // If app contains an event
            eventModel?.let { event ->
                setViewVisibility(R.id.llCounter, View.VISIBLE)

                // Fetch shared preferences
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                // Check if switch is enabled
                val isDarkMode =
                    sharedPreferences.getBoolean(context.getString(R.string.pref_dark_mode_id), false)

                // UI
                if (isDarkMode) {
                    // Background
                    setInt(
                            R.id.llDetails,
                            "setBackgroundResource",
                            R.drawable.bg_round_dark_bottom)
                    // Dark mode changes only the details background, the next button background
                    // and the two text colours; the title bar colour comes from the theme switch
                    // below, so the two settings combine independently.
                    setInt(
                            R.id.btnNext,
                            "setBackgroundResource",
                            R.drawable.bg_right_round_widget_next_btn_dark)

                    // Title
                    setTextColor(
                            R.id.lblTitle,
                            ContextCompat.getColor(context, R.color.csTextLight))

                    // Value
                    setTextColor(
                            R.id.lblFinishedEventText,
                            ContextCompat.getColor(context, R.color.csTextLight))
                } else { // Light mode
                    // Background
                    setInt(
                            R.id.llDetails,
                            "setBackgroundResource",
                            R.drawable.bg_round_white_bottom)
                    setInt(
                            R.id.btnNext,
                            "setBackgroundResource",
                            R.drawable.bg_right_round_widget_next_btn)

                    // Title
                    setTextColor(
                            R.id.lblTitle,
                            ContextCompat.getColor(context, R.color.csTextDark))

                    // Value
                    setTextColor(
                            R.id.lblFinishedEventText,
                            ContextCompat.getColor(context, R.color.csTextDark))
                }

                // Category
                setInt(
                        R.id.vCategoryColor,
                        "setBackgroundResource",
                        R.drawable.bg_event_widget_category)

                // Widget Title
                val currentTheme = prefsManager.getStringForKeyOrDefault(
                    context,
                    PrefKey.APP_CURRENT_THEME,
                    "Default"
                )

                // Maps the stored theme name to a title-bar drawable. An unrecognised name hits
                // the empty else and leaves the background defined in the layout XML. A new theme
                // needs a branch here and in Widget03Updater's matching list.
                when (currentTheme) {
                    "Default" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title)
                    }
                    "Black" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_black)
                    }
                    "Blue" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_blue)
                    }
                    "Blue2" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_blue2)
                    }
                    "Blue3" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_blue3)
                    }
                    "Gray" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_gray)
                    }
                    "Gray2" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_gray2)
                    }
                    "Green" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_green)
                    }
                    "Green2" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_green2)
                    }
                    "Green3" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_green3)
                    }
                    "Orange" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_orange)
                    }
                    "Orange2" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_orange2)
                    }
                    "Red" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_red)
                    }
                    "Red2" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_red2)
                    }
                    "Red3" -> {
                        setInt(
                                R.id.llTitle,
                                "setBackgroundResource",
                                R.drawable.bg_round_top_widget_title_red3)
                    }
                    else -> {}
                }

                // Title
                setTextViewText(R.id.lblTitle, event.event.title)

                // Calculate
                val calendar = Calendar.getInstance()
                // Truncating now to the whole minute makes delta count from the start of the
                // current minute. For example, at 10:15:42 now becomes 10:15:00, so an event at
                // 10:20:00 gives a delta of 300000 ms.
                calendar.apply {
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                // finishDate is asserted non-null, so an event without a date throws
                // NullPointerException here and the widget is not updated.
                val delta = event.event.finishDate!!.time - calendar.timeInMillis

                // A delta of zero or less, meaning the finish is at or before the start of this
                // minute, counts as finished.
                if (delta > 0) { // Active Event
                    // Layouts
                    setViewVisibility(R.id.llPastEvent, View.GONE)
                    setViewVisibility(R.id.llActiveEvent, View.VISIBLE)

                    // Values
                    var days = (delta / (1000 * 60 * 60 * 24)).toInt()
                    // The divisors are Int constants well inside range, and dividing the Long
                    // delta yields Long before toInt. Example: a delta of 97500000 ms gives days
                    // 1, and a remainder of 11100000 gives hours 3.
                    var hours = ((delta % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)).toInt()
                    // Continuing the example, the remainder of 300000 ms is 5 whole minutes, shown
                    // as 4. The seconds flipper below supplies the part of the current minute that
                    // remains.
                    var minutes =
                        (((delta % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60)).toInt() - 1

                    // Adjust
                    if (minutes < 0) {
                        // Borrows across units when minutes goes below zero. If delta is exactly 2
                        // h, this shows 01:59. If delta is exactly 1 day, it shows 00 days 23:59.
                        // Under a minute left shows 00 days 00:00.
                        minutes = 59
                        hours -= 1
                        if (hours < 0) {
                            hours = 23
                            days -= 1
                            if (days < 0) {
                                days = 0
                                hours = 0
                                minutes = 0
                            }
                        }
                    }

                    // Update
                    setTextViewText(R.id.lblCounterDays, days.toString().padStart(2, '0'))
                    // padStart only pads, so 5 becomes 05 while 123 days stays three characters
                    // wide.
                    setTextViewText(R.id.lblCounterHours, hours.toString().padStart(2, '0'))
                    setTextViewText(R.id.lblCounterMinutes, minutes.toString().padStart(2, '0'))

                    // Milliseconds counter
                    setInt(R.id.vfCounterMilliseconds00, "setDisplayedChild", 0)
                    // Both millisecond flippers are reset to their first child on each update.
                    setInt(R.id.vfCounterMilliseconds01, "setDisplayedChild", 0)

                    // Seconds
                    val v = 59 - ((Calendar.getInstance().time.time % (1000 * 60) / 1000)).toInt()
                    // v is 59 minus the current second within the minute. For example, at 10:15:42
                    // it is 17, and that index selects the flipper child. The pad-then-parse step
                    // returns the same number. The clock is read again here, so v can drift from
                    // the truncated calendar by the time spent since.
                    setInt(R.id.vfCounterSeconds, "setDisplayedChild", v.toString().padStart(2, '0').toInt())

                    // Show
                    Log.e(
                        "Widget02",
                        "UPDATED: ${
                            days.toString().padStart(2, '0')
                        }:${hours.toString().padStart(2, '0')}:${
                            minutes.toString().padStart(2, '0')
                        }:${v.toString().padStart(2, '0')}")
                } else { // Finished event
                    // Layouts
                    setViewVisibility(R.id.llPastEvent, View.VISIBLE)
                    // Only the finished layout is shown; the counter labels keep whatever the
                    // layout defines because they are not set on this path.
                    setViewVisibility(R.id.llActiveEvent, View.GONE)

                    // Format date
                    val dateFormat1 = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT)

                    // Update
                    setTextViewText(
                            R.id.lblFinishedEventValue,
                            dateFormat1.format(event.event.finishDate!!))
                    // Formats in the default locale with SHORT date and SHORT time styles; the
                    // same text goes to the view above and to the log.
                    val simpleDate1 = dateFormat1.format(event.event.finishDate!!)

                    // Show
                    Log.e("Widget02", "UPDATED: Event ended on: $simpleDate1")
                }
            } ?: run { // No event set yet
                // Category
                setInt(
                        R.id.vCategoryColor,
                        "setBackgroundResource",
                        R.drawable.bg_event_widget_category)

                // Title
                setTextViewText(R.id.lblTitle, "-")
            }

            // Clicking the container opens the app itself
            setOnClickPendingIntent(
                    R.id.llContainer,
                    Widget02.createActionPendingIntent(context, "OPEN_APP_CLICK"))
            // (Show next event)
            setOnClickPendingIntent(
                    R.id.btnNext,
                    Widget02.createActionPendingIntent(context, "NEXT_EVENT_CLICK"))
        }
        // Replaces the widget's whole view with this RemoteViews, including the two click intents
        // set just above, so anything not set on this pass reverts to the layout defaults.
        appWidgetManager.updateAppWidget(widgetId, views)
    }
}
