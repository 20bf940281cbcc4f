/*
 * Fills one row of the past events list from an EventDetail: the creation and finish dates, the
 * title, the whole days from creation to finish with a plural unit label, and the category colour.
 * Views are looked up once in init and every bind overwrites them, since RecyclerView reuses the
 * holder for other rows.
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
import java.util.concurrent.TimeUnit
import tech.torbevik.cdt.R
import tech.torbevik.countview.CountDownView

class PastEventViewHolder internal constructor(
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_past_event, parent, false)) {
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT
    )

    /**
     * Null when the layout lacks the id; every write below uses ?. and skips such a view.
     */
    private var titleView: TextView? = null
    private var daysValueView: TextView? = null
    private var daysTitleView: TextView? = null
    private var startDateView: TextView? = null
    private var endDateView: TextView? = null
    private var countDownView: CountDownView? = null
    private var categoryColorView: View? = null

    init {
        titleView = itemView.findViewById(R.id.lblTitle)
        daysValueView = itemView.findViewById(R.id.lblDaysValue)
        daysTitleView = itemView.findViewById(R.id.lblDaysTitle)
        startDateView = itemView.findViewById(R.id.lblStartDate)
        endDateView = itemView.findViewById(R.id.lblEndDate)
        countDownView = itemView.findViewById(R.id.cvCounter)
        categoryColorView = itemView.findViewById(R.id.vCategoryColor)
    }

    fun bind(item: EventDetail, context: Context) {
        // Both creationDate and finishDate must be non-null; a null one throws on its !! and the
        // adapter reports it, leaving the row partly written.
        startDateView?.text = dateFormat.format(item.event.creationDate!!)
        endDateView?.text = dateFormat.format(item.event.finishDate!!)
        titleView?.text = item.event.title

        val endDate = item.event.finishDate!!
        val startDate = item.event.creationDate!!

        val diff = endDate.time - startDate.time

        // The span is fixed rather than measured from now, and truncates toward zero: created 3
        // days 5 hours before finishing gives 3; a finish before creation gives a negative count,
        // clamped to 0.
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
            // A zero span uses the plural form for a count of 2; the placeholder gets an empty
            // string because the number is shown in daysValueView.
            daysTitleView?.let {
                val pattern = it.context.resources.getQuantityString(R.plurals.lbl_days, 2)

                it.text = String.format(pattern, "")
            }
        }

        // `parseColor` throws on an unparseable categoryColor, and only the adapter catches it.
        categoryColorView?.setBackgroundColor(Color.parseColor(item.categoryColor))

        try {
            // The countdown gets the full creation-to-finish span and is stopped at once; a
            // failure in either call is reported here instead of reaching the adapter.
            countDownView?.start(endDate.time - startDate.time)
            countDownView?.stop()
        } catch (e: Exception) {
            // Catch this from here.
            ErrorReporter.report(Exception("Error setting cvCounter timer.", e))
        }
    }
}
