package tech.torbevik.cdt

import android.app.Application
import android.os.Looper
import app.concurrent.BackgroundExecutor
import app.database.backup.EventInserter
import app.notification.db.entity.Event
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers of the tests: the application, events, and waiting for background work. */
object TestSupport {

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    /** Waits for the app's background executor, then runs what it posted to the main thread. */
    fun drain() {
        repeat(2) {
            val done = CountDownLatch(1)
            BackgroundExecutor.runInBackground { done.countDown() }
            done.await()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun inDays(days: Int, hours: Int = 0): Date =
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days); add(Calendar.HOUR_OF_DAY, hours) }.time

    /** Stores an event through the app's own inserter and returns its id. */
    fun addEvent(title: String, finish: Date, reminderWhenId: Int = 1, lastReminderHours: Int = 1): Int {
        drain()
        val event = Event()
        event.title = title
        event.description = "about $title"
        event.categoryId = 1
        event.reminderWhenId = reminderWhenId
        event.lastReminderBeforeXHours = lastReminderHours
        event.creationDate = inDays(-30)
        event.finishDate = finish
        return EventInserter(app).insertEventWithId(event)
    }

    fun prefs() = app.getSharedPreferences("CDT_PREFS", 0)
}
