/*
 * Fills one row of the active events list from an EventDetail: the title, the finish date, the
 * whole days left until the finish with a plural unit label, and the category colour strip, then
 * starts or stops the row's countdown. Views are looked up once in init and reused as the
 * RecyclerView recycles the holder, so each bind must overwrite every field it shows.
 */
package app.ui.events.list

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.notification.db.entity.detail.EventDetail
import lib.core.shared.app.monitoring.crash.ErrorReporter
import java.text.DateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import tech.torbevik.cdt.R
import tech.torbevik.countview.CountDownView

class ActiveEventViewHolder   internal constructor(
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_active_event, parent, false)) {
    /**
     * Short date plus short time in the default locale, one instance per holder.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT
    )

    /**
     * Each view is null if the layout lacks its id, so every write below goes through ?. and
     * quietly skips a missing view.
     */
    private var titleView: TextView? = null
    private var daysValueView: TextView? = null
    private var daysTitleView: TextView? = null
    private var endDateView: TextView? = null
    private var countDownView: CountDownView? = null
    private var categoryColorView: View? = null

    init {
        titleView = itemView.findViewById(R.id.lblTitle)
        daysValueView = itemView.findViewById(R.id.lblDaysValue)
        daysTitleView = itemView.findViewById(R.id.lblDaysTitle)
        endDateView = itemView.findViewById(R.id.lblEndDate)
        countDownView = itemView.findViewById(R.id.cvCounter)
        categoryColorView = itemView.findViewById(R.id.vCategoryColor)
    }

    fun bind(item: EventDetail, context: Context, startCountDown: Boolean) {
        // Get the data
        titleView?.text = item.event.title
        // finishDate must not be null: !! throws here, the title set above stays, and the adapter
        // reports the exception with the rest of the row left as it was.
        endDateView?.text = dateFormat.format(item.event.finishDate!!)

        val currentDate = Calendar.getInstance().time
        val endDate = item.event.finishDate!!

        val diff = endDate.time - currentDate.time

        // convert truncates toward zero: 2 days 20 hours left gives 2, 20 hours left gives 0, and
        // a finish 30 hours ago gives -1, which is clamped to 0 below.
        var daysCounting = TimeUnit.DAYS
            .convert(diff, TimeUnit.MILLISECONDS).toInt()

        if (daysCounting < 0) {
            daysCounting = 0
        }
        daysValueView?.text = daysCounting.toString()

        if (daysCounting > 0) {
            daysTitleView?.let {
                val pattern = it.context.resources.getQuantityString(
                    R.plurals.lbl_days,
                    daysCounting
                )

                it.text = String.format(pattern, "")
            }
        } else {
            // At zero days the label uses the plural form for a count of 2; the number itself is
            // shown in daysValueView, so the pattern's placeholder is filled with an empty string.
            daysTitleView?.let {
                val pattern = it.context.resources.getQuantityString(R.plurals.lbl_days, 2)

                it.text = String.format(pattern, "")
            }
        }

        // categoryColor is parsed as a colour string. `parseColor` throws on an unparseable value,
        // and that exception is only caught by the adapter.
        categoryColorView?.setBackgroundColor(Color.parseColor(item.categoryColor))

        try {
            if (startCountDown) {
                // Gets the same raw millisecond difference as the day count, which is negative
                // after the finish; a failure starting or stopping is reported here and never
                // reaches the adapter's catch.
                countDownView?.start(endDate.time - currentDate.time)
            } else {
                countDownView?.stop()
            }
        } catch (e: Exception) {
            // Catch this from here.
            ErrorReporter.report(Exception("Error setting cvCounter timer.", e))
        }
    }
}
