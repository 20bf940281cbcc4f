/*
 * Fills the event edit form of a StartActivity from an observed Event: each time the observed
 * value changes, onChanged writes the title, description, both reminder spinners, the finish date
 * and the order into their views. The finish date is set twice, as a millisecond tag on the date
 * button under activity.finishDateTagKey and as text in its label formatted with
 * activity.dateFormat. A null Event leaves the form untouched and is logged and reported instead.
 */
package app.ui.event.edit

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.Observer
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.notification.db.entity.Event
import app.notification.db.entity.ReminderWhenOption
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.StartActivity

class EventFormBinder(private val activity: StartActivity) : Observer<Event?> {
    override fun onChanged(event: Event?) {
        if (event != null) {
            (activity.findViewById<View>(R.id.txtTitle) as EditText).setText(if (event.title != null) event.title else "")
            (activity.findViewById<View>(R.id.spnLastReminderBeforeXHours) as Spinner).setSelection(event.lastReminderBeforeXHours!!)
            (activity.findViewById<View>(R.id.txtDescription) as EditText).setText(if (event.description != null) event.description else "")
            (activity.findViewById<View>(R.id.btnFinishDatetime) as Button).setTag(activity.finishDateTagKey, event.finishDate!!.time)
            (activity.findViewById<View>(R.id.lblFinishDatetime) as TextView).text = activity.dateFormat.format(event.finishDate!!)
            // Position of the option whose value matches the event's reminder setting, first one if none
            var selectedValue = 0
            for (i in ReminderWhenOption.values().indices) {
                // Matches by option value, not by position: if the third option's value converts
                // to the event's reminderWhenId, selectedValue becomes 2.
                if (ReminderWhenOption.values()[i].value.toInt() == event.reminderWhenId) {
                    selectedValue = i
                    break
                }
            }
            val reminderWhenSpn = activity.findViewById<View>(R.id.spnReminderWhen) as Spinner
            reminderWhenSpn.setSelection(selectedValue)
            (activity.findViewById<View>(R.id.txtOrder) as EditText).setText(event.order.toString())
        } else {
            Log.e("StartActivity", "Event not found")
            ErrorReporter.report(Exception("Event not found for edition."))
        }
    }
}
