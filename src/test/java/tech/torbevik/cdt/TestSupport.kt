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

/** Runs one work item of a JobIntentService, as the system's job scheduler would. */
fun runJob(serviceClass: Class<out androidx.core.app.JobIntentService>, intent: android.content.Intent) {
    val service = org.robolectric.Robolectric.buildService(serviceClass).create().get()
    val handle = androidx.core.app.JobIntentService::class.java.getDeclaredMethod("onHandleWork", android.content.Intent::class.java)
    handle.isAccessible = true
    handle.invoke(service, intent)
    TestSupport.drain()
}

/** The ids of the jobs waiting in the job scheduler. */
fun pendingJobIds(): List<Int> =
    (TestSupport.app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler)
        .allPendingJobs.map { it.id }

/** JobIntentService keeps its job scheduler in a static map: each test starts with a new one. */
fun clearJobEnqueuers() {
    val field = androidx.core.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer")
    field.isAccessible = true
    (field.get(null) as MutableMap<*, *>).clear()
}

/**
 * Base of the app's tests. Robolectric keeps static state from one test to the next in a class:
 * each test ends with the app's singletons reset, so the next start opens a new database.
 */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class AppTest {
    /** Room's live queries run at once on the thread that changed the data; earlier tests' jobs are forgotten. */
    @org.junit.Before
    fun prepare() {
        clearJobEnqueuers()
        androidx.arch.core.executor.ArchTaskExecutor.getInstance().setDelegate(object : androidx.arch.core.executor.TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) {
                if (isMainThread()) runnable.run() else android.os.Handler(Looper.getMainLooper()).post(runnable)
            }
            override fun isMainThread() = Looper.getMainLooper().isCurrentThread
        })
    }

    @org.junit.After
    fun resetApp() {
        TestSupport.drain()
        androidx.arch.core.executor.ArchTaskExecutor.getInstance().setDelegate(null)
        tech.torbevik.cdt.app.architecture.model.room.AppDatabase.instance?.close()
        tech.torbevik.cdt.app.architecture.model.room.AppDatabase.instance = null
        app.config.AppFlavor.isPro = false
        tech.torbevik.countview.CountDownView.enabled = true
        com.android.billingclient.api.BillingClient.clearOwnedPurchases()
        tech.torbevik.cdt.app.Application.currentActivity = null
        app.fcm.FcmTokenManager.receiverRegistered = false
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // The view models' factory keeps the first Application it was given.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }
}
