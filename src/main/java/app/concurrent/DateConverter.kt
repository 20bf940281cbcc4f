package app.concurrent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Converts dates to and from the text stored in the database. The fixed-width form, largest unit
 * first, sorts as text in time order, which the queries rely on when they compare FinishDate.
 */
class DateConverter {

    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun fromDate(date: Date?): String? = date?.let { format().format(it) }

    fun toDate(value: String?): Date? = value?.let { format().parse(it) }
}
