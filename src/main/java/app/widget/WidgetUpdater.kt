/*
 * Builds and pushes the display of one home-screen widget instance showing a countdown to an
 * event. The event is chosen from a saved id, falling back to the first stored settings row, and
 * the resolved id is saved back. The chosen event drives the colors, title, days remaining or
 * finished date. With no event, placeholders are shown. Click actions are then attached and the
 * widget manager receives the finished views.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.text.DateFormat
import java.util.Calendar
import app.prefs.PrefsManager
import app.prefs.PrefsManager.PrefKey
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget01

/**
 * Implements a no-argument function type, so an instance can be handed to anything that runs a ()
 * -> Unit; each call rebuilds the whole view for widgetId.
 */
class WidgetUpdater(private val context: Context, private val appWidgetManager: AppWidgetManager,
                    private val widgetId: Int) : () -> Unit {

    override fun invoke() {
        // A fresh RemoteViews starts from the layout, so any view not set below keeps the layout's
        // own values.
        val views = RemoteViews(context.packageName, R.layout.widget_widget01)

        // ========== GET EVENT ==========

        val prefsManager = PrefsManager()
        // 0 is the default and means no event was chosen yet, so the first row is used.
        val settingsId = prefsManager.getIntForKey(context, PrefKey.CURRENT_EVENT_ID_WIDGET_01, 0)

        val eventDetail = AppDatabase.getInstance(context)!!.run {
            if (settingsId > 0) {
                // A saved id whose row no longer exists also falls back to the first row.
                settingsDao().getById(settingsId) ?: settingsDao().getFirst()
            } else {
                settingsDao().getFirst()
            }
        }

        if (eventDetail != null) {
            // Writing the resolved id back keeps later updates on the same event; with no event
            // the stored id is left unchanged.
            prefsManager.putIntForKey(context, PrefKey.CURRENT_EVENT_ID_WIDGET_01, eventDetail.event.id)
        }

        // These three visibilities are set in both branches, so the detail area shows even when
        // there is no event.
        views.setViewVisibility(R.id.btnNext, View.VISIBLE)
        views.setViewVisibility(R.id.llNotLoad, View.GONE)
        views.setViewVisibility(R.id.llDetails, View.VISIBLE)

        if (eventDetail != null) {

            // The dark-mode switch is read from default shared preferences under a key taken from
            // a string resource; if unset, the light styling is used.
            val isDarkTheme = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_dark_mode_id), false)

            when (isDarkTheme) {
                true -> {
                    views.setInt(R.id.llDetails, "setBackgroundResource", R.drawable.bg_round_dark_bottom)
                    views.setInt(R.id.btnNext, "setBackgroundResource", R.drawable.bg_right_round_widget_next_btn_dark)
                    views.setTextColor(R.id.lblTitle, ContextCompat.getColor(context, R.color.csTextLight))
                    views.setTextColor(R.id.lblFinishedEventText, ContextCompat.getColor(context, R.color.csTextLight))
                    views.setTextColor(R.id.lblDaysTitle, ContextCompat.getColor(context, R.color.csTextLight))
                }
                false -> {
                    views.setInt(R.id.llDetails, "setBackgroundResource", R.drawable.bg_round_white_bottom)
                    views.setInt(R.id.btnNext, "setBackgroundResource", R.drawable.bg_right_round_widget_next_btn)
                    views.setTextColor(R.id.lblTitle, ContextCompat.getColor(context, R.color.csTextDark))
                    views.setTextColor(R.id.lblFinishedEventText, ContextCompat.getColor(context, R.color.csTextDark))
                    views.setTextColor(R.id.lblDaysTitle, ContextCompat.getColor(context, R.color.csTextDark))
                }
            }

            views.setInt(R.id.vCategoryColor, "setBackgroundResource", R.drawable.bg_event_widget_category)
            // A missing theme key reads as "Default"; a key matching none of the branches leaves
            // llTitle with the layout's background.
            val csKey = prefsManager.getStringForKeyOrDefault(context, PrefKey.APP_CURRENT_THEME, "Default")
            when (csKey) {
                "Orange" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_orange)
                }
                "Default" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title)
                }
                "Red" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_red)
                }
                "Blue" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_blue)
                }
                "Gray" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_gray)
                }
                "Red2" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_red2)
                }
                "Red3" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_red3)
                }
                "Black" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_black)
                }
                "Blue2" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_blue2)
                }
                "Blue3" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_blue3)
                }
                "Gray2" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_gray2)
                }
                "Green" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_green)
                }
                "Orange2" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_orange2)
                }
                "Green2" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_green2)
                }
                "Green3" -> {
                    views.setInt(R.id.llTitle, "setBackgroundResource", R.drawable.bg_round_top_widget_title_green3)
                }
            }

            views.setTextViewText(R.id.lblTitle, eventDetail.event.title)

            // Zeroing seconds and milliseconds measures from the start of the current minute, e.g.
            // 10:15:42.300 becomes 10:15:00.000.
            val cal = Calendar.getInstance().apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // finishDate is dereferenced with !!, so an event reaching this point must have one.
            val remainingTimestamp = eventDetail.event.finishDate!!.time - cal.timeInMillis
            // A difference of exactly 0 counts as ended and takes the past-event branch.
            if (remainingTimestamp > 0) {
                views.setViewVisibility(R.id.llPastEvent, View.GONE)
                views.setViewVisibility(R.id.llActiveEvent, View.VISIBLE)

                // Integer division by milliseconds per day truncates, e.g. 129,600,000 ms (36
                // hours) gives 1 and 72,000,000 ms (20 hours) gives 0.
                val remainingDays = (remainingTimestamp / 86400000).toInt()
                if (remainingDays < 0) {
                    views.setTextViewText(R.id.lblDaysValue, "< 0")
                } else {
                    views.setTextViewText(R.id.lblDaysValue, remainingDays.toString())
                }

                // For 0 remaining days the quantity-2 plural form is used; the empty-string
                // argument fills any placeholder in the plural text with nothing.
                if (remainingDays > 0) {
                    val formatted1 = String.format(context.resources.getQuantityString(R.plurals.lbl_days, remainingDays), "")
                    views.setTextViewText(R.id.lblDaysTitle, formatted1)
                } else {
                    val formatted2 = String.format(context.resources.getQuantityString(R.plurals.lbl_days, 2), "")
                    views.setTextViewText(R.id.lblDaysTitle, formatted2)
                }

            } else {

                views.setViewVisibility(R.id.llPastEvent, View.VISIBLE)
                views.setViewVisibility(R.id.llActiveEvent, View.GONE)

                // Short date and short time in the device's default locale.
                val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

                views.setTextViewText(R.id.lblFinishedEventValue, dateTimeFormat.format(eventDetail.event.finishDate!!))

                Log.e("Widget01", "UPDATED: Event ended on: " + dateTimeFormat.format(eventDetail.event.finishDate!!))
            }

        } else {
            // Without an event, only placeholders are set; llPastEvent and llActiveEvent keep
            // their layout visibility.
            views.setInt(R.id.vCategoryColor, "setBackgroundResource", R.drawable.bg_event_widget_category)

            views.setTextViewText(R.id.lblTitle, "-")

            views.setTextViewText(R.id.lblDaysValue, "XX")

            val formatted2 = String.format(context.resources.getQuantityString(R.plurals.lbl_days, 2), "")
            views.setTextViewText(R.id.lblDaysTitle, formatted2)
        }

        // Both click actions are attached whether or not an event was found, so the widget can
        // open the app or advance to the next event.
        views.setOnClickPendingIntent(R.id.llContainer, Widget01.createBroadcastIntent(context, "OPEN_APP_CLICK"))
        views.setOnClickPendingIntent(R.id.btnNext, Widget01.createBroadcastIntent(context, "NEXT_EVENT_CLICK"))

        // This replaces the whole displayed view of this one widget instance with the views built
        // above.
        appWidgetManager.updateAppWidget(widgetId, views)

    }
}
