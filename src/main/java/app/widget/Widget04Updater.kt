/*
 * Rebuilds and pushes the layout of one countdown widget each time it is invoked. It picks the
 * event for this widget from a per-widget id in CDT_PREFS, falls back to the first stored event,
 * and saves the chosen id back. It then styles the card from the dark-mode and theme preferences.
 * A future event gets its remaining time split into days, hours and minutes plus a seconds frame
 * from the clock; an ended event shows its finish date instead. Each call ends by setting a tap
 * broadcast to Widget04 and handing the views to AppWidgetManager.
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
import app.notification.db.entity.detail.EventDetail
import java.text.DateFormat
import java.util.Calendar
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget04

class Widget04Updater(
    private val context: Context,
    private val widgetId: Int,
    private val appWidgetManager: AppWidgetManager
) : () -> Unit {

    override fun invoke() {
        val views = RemoteViews(context.packageName, R.layout.widget_widget04)
        // Use the event saved for this widget, or fall back to the first one
        val savedEventId = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            .getInt("CDT_C_EVENT_W_$widgetId", 0)
        val database = AppDatabase.getInstance(context)!!
        // Only ids above 0 count as a saved choice, since 0 is the default when nothing is stored;
        // an id whose row no longer exists also falls back to getFirst.
        val result: EventDetail? = if (savedEventId > 0) {
            database.settingsDao().getById(savedEventId) ?: database.settingsDao().getFirst()
        } else {
            database.settingsDao().getFirst()
        }
        // Writing the resolved id back turns a fallback choice into the stored selection, so later
        // updates show the same event; commit writes synchronously.
        if (result != null) {
            val editor = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
            editor.putInt("CDT_C_EVENT_W_$widgetId", result.event.id)
            editor.commit()
        }

        // The loading section is hidden and the details shown whether or not an event was found.
        views.setViewVisibility(R.id.llNotLoad, View.GONE)
        views.setViewVisibility(R.id.llDetails, View.VISIBLE)
        if (result != null) {
            views.setViewVisibility(R.id.llCounter, View.VISIBLE)
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val key = context.getString(R.string.pref_dark_mode_id)
            // The dark-mode key comes from a string resource; a missing value reads as false and
            // gives the light background and dark text.
            if (sp.getBoolean(key, false)) {
                views.setInt(R.id.llDetails, "setBackgroundResource", R.drawable.bg_round_dark_bottom)
                views.setTextColor(R.id.lblFinishedEventText, ContextCompat.getColor(context, R.color.csTextLight))
            } else {
                views.setInt(R.id.llDetails, "setBackgroundResource", R.drawable.bg_round_white_bottom)
                views.setTextColor(R.id.lblFinishedEventText, ContextCompat.getColor(context, R.color.csTextDark))
            }
            views.setInt(R.id.vCategoryColor, "setBackgroundResource", R.drawable.bg_event_widget_category)

            val sp2 = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            // A theme name that matches no branch, such as an unknown value, leaves the title
            // background as the layout defines it.
            when (sp2.getString("APP_CURRENT_THEME", "Default")) {
                "Orange" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_orange)
                "Default" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title)
                "Red" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_red)
                "Red2" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_red2)
                "Red3" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_red3)
                "Blue" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_blue)
                "Blue2" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_blue2)
                "Blue3" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_blue3)
                "Gray" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_gray)
                "Gray2" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_gray2)
                "Green" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_green)
                "Green2" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_green2)
                "Green3" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_green3)
                "Black" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_black)
                "Orange2" -> views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_orange2)
            }

            views.setTextViewText(R.id.lblTitle, result.event.title.toString())
            val now = Calendar.getInstance()
            now.set(Calendar.SECOND, 0)
            now.set(Calendar.MILLISECOND, 0)
            // Because now is cut to the start of its minute, diff is measured from that boundary;
            // finishDate must be non-null here.
            val diff = result.event.finishDate!!.time - now.timeInMillis
            // A finish time at or before the start of the current minute takes the ended-event
            // branch.
            if (diff > 0) {
                views.setViewVisibility(R.id.llPastEvent, View.GONE)
                views.setViewVisibility(R.id.llActiveEvent, View.VISIBLE)
                var minutes: Int
                var hours: Int
                // Worked example: diff 90,061,000 ms gives days 1, hours 3,661,000/3,600,000 = 1,
                // and minutes 61,000/60,000 = 1 minus 1 = 0. This shows 01 01 00, with the seconds
                // view covering the partial minute.
                var days: Int = (diff / (1000 * 60 * 60 * 24)).toInt()
                hours = ((diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)).toInt()
                minutes = ((diff % (1000 * 60 * 60)) / (1000 * 60)).toInt() - 1
                // Borrow across units when the subtraction goes below zero. Example: diff
                // 3,600,000 ms gives minutes -1, which becomes 59 with 0 hours. Under a minute
                // left shows 00 00 00.
                if (minutes < 0) {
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

                views.setTextViewText(R.id.lblCounterDays, days.toString().padStart(2, '0'))
                views.setTextViewText(R.id.lblCounterHours, hours.toString().padStart(2, '0'))
                views.setTextViewText(R.id.lblCounterMinutes, minutes.toString().padStart(2, '0'))
                // Both millisecond flippers are reset to their first child on every update.
                views.setInt(R.id.vfCounterMilliseconds00, "setDisplayedChild", 0)
                views.setInt(R.id.vfCounterMilliseconds01, "setDisplayedChild", 0)

                // Calculate the actual seconds
                val now2 = Calendar.getInstance()
                val ms = now2.time.time
                // Counts the seconds left in the current minute: at 15,400 ms into the minute,
                // 15,400/1000 = 15, so seconds is 44. The flipper child index equals this 0–59
                // value.
                val seconds = 59 - (ms % (1000 * 60) / 1000).toInt()
                views.setInt(
                    R.id.vfCounterSeconds,
                    "setDisplayedChild",
                    seconds.toString().padStart(2, '0').toInt()
                )

                Log.e(
                    "Widget04",
                    "UPDATED: ${days.toString().padStart(2, '0')}:${
                        hours.toString().padStart(2, '0')
                    }:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
                )
            } else {
                // This branch shows the ended state in place of the counter.
                views.setViewVisibility(R.id.llPastEvent, View.VISIBLE)
                views.setViewVisibility(R.id.llActiveEvent, View.GONE)
                // Uses the default locale's short date and short time format.
                val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                views.setTextViewText(R.id.lblFinishedEventValue, df.format(result.event.finishDate!!))
                Log.e(
                    "Widget04",
                    "UPDATED: Event ended on: ${df.format(result.event.finishDate!!)}"
                )
            }
        } else {
            // When no event exists, the title becomes "-"; the counter section is not made visible
            // here.
            views.setInt(R.id.vCategoryColor, "setBackgroundResource", R.drawable.bg_event_widget_category)
            views.setTextViewText(R.id.lblTitle, "-")
        }

        // Tapping anywhere on the container sends an OPEN_APP_CLICK broadcast to the Widget04
        // receiver.
        val intentForOpenApp = Intent(context, Widget04::class.java).apply {
            action = "OPEN_APP_CLICK"
        }
        // Request code 0 is used for every widget id, so all of them share one PendingIntent for
        // the same intent.
        val pendingIntentForOpenApp = PendingIntent.getBroadcast(context, 0, intentForOpenApp, 0)
        views.setOnClickPendingIntent(R.id.llContainer, pendingIntentForOpenApp)

        // The whole RemoteViews built above replaces whatever this widget id showed before.
        appWidgetManager.updateAppWidget(widgetId, views)
    }
}
