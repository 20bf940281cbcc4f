/*
 * Renders one Widget03 instance as a days-left card. It resolves the event from a per-widget key
 * in CDT_PREFS, falling back to the first database event, and saves the resolved id under that
 * key. It then styles the card from the dark-mode and theme preferences and shows either whole
 * days remaining with a plural label or the finish date. Unlike Widget02Updater, the selection is
 * keyed by widgetId, so several placed copies can each remember a different event. The finished
 * RemoteViews is pushed once at the end through updateAppWidget.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget03
import java.text.DateFormat
import java.util.Calendar

/**
 * The constructor order is context, widgetId, manager, which differs from Widget02Updater, so
 * positional arguments must not be copied across.
 */
internal class Widget03Updater(
        private val context: Context,
        private val widgetId: Int,
        private val appWidgetManager: AppWidgetManager)
    : () -> Unit {

    override fun invoke() {
        // Built fresh from the layout each call, so only what is set below differs from the XML
        // defaults.
        val views = RemoteViews(context.packageName, R.layout.widget_widget03)

        // Fetch the Event
        val currentEventIdKey = "CDT_C_EVENT_W_${this.widgetId}"
        // The key embeds the widget id; widget 42, for example, reads CDT_C_EVENT_W_42.
        val preferences = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // Zero is returned when the key is absent and is treated as no selection by the branch
        // below.
        var currentEventId = preferences.getInt(currentEventIdKey, 0)

        // Fetch Model
        val eventModel = AppDatabase.getInstance(context)!!.run {
            // A stored id with no matching row falls back to the first event, so a deleted event
            // does not leave this copy empty while others remain.
            if (currentEventId > 0) {
                // Fetch the one
                this.settingsDao().getById(currentEventId) ?: this.settingsDao().getFirst()
            } else {
                // Fetch the 01st
                this.settingsDao().getFirst()
            }
        }

        // Put
        eventModel?.let {
            // Rebuilds the same per-widget key so the id stored is the one later read for this
            // widget only.
            val e = "CDT_C_EVENT_W_${widgetId}"
            with(context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)) {
                with(this.edit()) {
                    this.putInt(e, it.event.id)
                    // commit writes synchronously, so the resolved id is persisted before the
                    // views are published; with no event nothing is written and any old id stays.
                    this.commit()
                }
            }
        }

        views.apply {
            // Show content
            setViewVisibility(R.id.llNotLoad, View.GONE)
            // Details are shown even without an event; the no-event branch fills them with
            // placeholders instead.
            setViewVisibility(R.id.llDetails, View.VISIBLE)

            // If app contains an event
            eventModel?.let { event ->
                // Fetch shared preferences
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                // Check if switch is enabled
                val isDarkMode =
                    sharedPreferences.getBoolean(
                        context.getString(R.string.pref_dark_mode_id),
                        false)

                // UI
                if (isDarkMode) {
                    // Background
                    setInt(
                            R.id.llDetails,
                            "setBackgroundResource",
                            R.drawable.bg_round_dark_bottom)

                    // Value
                    setTextColor(
                            R.id.lblFinishedEventText,
                            ContextCompat.getColor(context, R.color.csTextLight))

                    // Days title
                    setTextColor(
                            R.id.lblDaysTitle,
                            ContextCompat.getColor(context, R.color.csTextLight))
                } else { // Light mode
                    // Background
                    setInt(
                            R.id.llDetails,
                            "setBackgroundResource",
                            R.drawable.bg_round_white_bottom)

                    // Value
                    setTextColor(
                            R.id.lblFinishedEventText,
                            ContextCompat.getColor(context, R.color.csTextDark))

                    // Days title
                    setTextColor(
                            R.id.lblDaysTitle,
                            ContextCompat.getColor(context, R.color.csTextDark))
                }

                // Category
                setInt(R.id.vCategoryColor, "setBackgroundResource", R.drawable.bg_event_widget_category)

                // Widget Title
                // Retrieve
                val currentTheme = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).getString("APP_CURRENT_THEME", "Default")
                // The theme is read straight from CDT_PREFS rather than through PrefsManager as in
                // Widget02Updater, so both must resolve to the same stored value for the widgets
                // to match. A null or unknown name falls to the empty else and keeps the layout's
                // title background.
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
                setTextViewText(
                        R.id.lblTitle,
                        event.event.title.toString())

                // Calculate
                val calendar = Calendar.getInstance()
                // Truncating to the whole minute makes delta count from the start of the current
                // minute, matching Widget02Updater's calculation.
                calendar.apply {
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                // finishDate is asserted non-null, so an event without a date throws
                // NullPointerException here and this widget is not updated.
                val delta = event.event.finishDate!!.time - calendar.timeInMillis

                // A delta of zero or less counts as finished.
                if (delta > 0) { // Active Event
                    // Layouts
                    setViewVisibility(R.id.llPastEvent, View.GONE)
                    setViewVisibility(R.id.llActiveEvent, View.VISIBLE)

                    // Calculate days left
                    var daysBetween = (delta / (1000 * 60 * 60 * 24)).toInt()

                    if (daysBetween < 0) {
                        setTextViewText(R.id.lblDaysValue, "< 0")
                        daysBetween = 0
                    } else {
                        setTextViewText(R.id.lblDaysValue, daysBetween.toString())
                    }
                    // Days are truncated to whole days: a delta of 47 hours shows 1, and anything
                    // under 24 hours shows 0.
                    setTextViewText(R.id.lblDaysValue, daysBetween.toString())

                    // Set
                    if (daysBetween > 0) {
                        // getQuantityString picks the plural form that suits the count. It is
                        // formatted with an empty string as its one argument, so the label carries
                        // no number, and the count lives in lblDaysValue.
                        val dd = context.resources.getQuantityString(R.plurals.lbl_days, daysBetween)
                        val ddd = String.format(dd, "")
                        setTextViewText(R.id.lblDaysTitle, ddd)
                    } else {
                        // Zero days uses the quantity-2 form, so 0 is labelled with the same
                        // plural word as 2.
                        val dd = context.resources.getQuantityString(R.plurals.lbl_days, 2)
                        val ddd = String.format(dd, "")
                        setTextViewText(R.id.lblDaysTitle, ddd)
                    }
                } else { // Finished event
                    // Layouts
                    setViewVisibility(R.id.llPastEvent, View.VISIBLE)
                    setViewVisibility(R.id.llActiveEvent, View.GONE)

                    // Format date
                    val dateFormat1 = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT)
                    // Shows the finish moment in the default locale's SHORT date and SHORT time
                    // styles; the same text is also logged.
                    setTextViewText(
                            R.id.lblFinishedEventValue,
                            dateFormat1.format(event.event.finishDate!!))
                    val simpleDate1 = dateFormat1.format(event.event.finishDate!!)

                    // Show
                    Log.e("Widget03", "UPDATED: Event ended on: $simpleDate1")
                }
            } ?: run { // No event set yet
                // Category
                setInt(R.id.vCategoryColor, "setBackgroundResource", R.drawable.bg_event_widget_category)

                // Title
                setTextViewText(R.id.lblTitle, "-")

                // Days
                setTextViewText(R.id.lblDaysValue, "XX")
                // The no-event placeholder pairs XX with the plural label for quantity 2.
                val dd = context.resources.getQuantityString(R.plurals.lbl_days, 2)
                val ddd = String.format(dd, "")
                setTextViewText(R.id.lblDaysTitle, ddd)
            }

            // (Opens the app itself)
            val intent = Intent(context, Widget03::class.java).apply {
                // The click is sent as a broadcast to Widget03 itself with action OPEN_APP_CLICK,
                // and Widget03 decides what the click does.
                action = "OPEN_APP_CLICK"
            }
            // Request code 0 for every instance makes all Widget03 copies produce an equal
            // PendingIntent, and the intent carries no widget id.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
            setOnClickPendingIntent(R.id.llContainer, pendingIntent)
        }

        // Update
        appWidgetManager.updateAppWidget(widgetId, views)
    }
}
