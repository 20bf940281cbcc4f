/*
 * Feeds FCM messages and tokens to FcmListenerService, and checks FcmTokenManager's registration
 * and the research event sent while notifications are off. push builds a RemoteMessage that holds
 * only a data map and passes it straight to onMessageReceived, so the command key alone decides
 * what gets posted. Results are read from the shadowed NotificationManager, the pending job ids,
 * the latest toast and the CDT_PREFS preferences.
 */
package tech.torbevik.cdt.app.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.analytics.ResearchNotifications
import app.fcm.FcmTokenManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.R
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.SplashActivity
import tech.torbevik.cdt.library.fcm.FcmListenerService
import tech.torbevik.cdt.pendingJobIds

/** Push messages, FCM registration and the notifications-off research event. */
class PushTest : AppTest() {

    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Each call creates and starts a new service instance before handing it the message.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FcmListenerService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())

    @Test
    fun notificationCommandPostsANotificationThatOpensTheApp() {
        // The notification command posts id 0 with the pushed title, and tapping it opens
        // SplashActivity.
        push("command" to "notification", "title" to "Hello", "message" to "A new feature")
        val posted = notifications.getNotification(0)
        assertEquals("Hello", shadowOf(posted).contentTitle)
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun updateCommandTellsOfTheNewVersion() {
        // The update command uses id 102, the same id as the new-version notification.
        push("command" to "update", "title" to "Version 2", "message" to "Update now")
        assertEquals("Version 2", shadowOf(notifications.getNotification(102)).contentTitle)
    }

    @Test
    fun unknownOrMissingCommandDoesNothing() {
        // Neither an unknown command nor a missing one may post anything.
        push("command" to "dance", "title" to "x", "message" to "y")
        push("title" to "no command")
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun newTokenRunsTheRegistrationAgain() {
        // A new token enqueues the registration again, seen as pending job 2.
        Robolectric.buildService(FcmListenerService::class.java).create().get().onNewToken("token")
        assertTrue(2 in pendingJobIds())
    }

    @Test
    fun withoutPlayServicesTheUserIsTold() {
        // Gives the manager an activity to show its toast on; AppTest clears currentActivity after
        // each test.
        Application.currentActivity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        FcmTokenManager.register(app)
        TestSupport.drain()
        // In this environment registration fails with the Play Services message, and the receiver
        // is not registered.
        assertEquals(app.getString(R.string.PLAY_SERVICES_NOT_SUPPORTED), ShadowToast.getTextOfLatestToast())
        assertFalse(FcmTokenManager.receiverRegistered)
    }

    @Test
    fun registrationSubscribesTheTopicsOfLanguageLocationAndFlavour() {
        // Topic subscription needs an initialised FirebaseApp, built here with minimal options.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
            .setApiKey("test-key").setProjectId("test-project").setGcmSenderId("1").build())
        // PRO is stored first so the test can show that subscribeTopics replaces it with FREE and
        // stores EN as the language.
        TestSupport.prefs().edit().putString("APP_TYPE", "PRO").commit()
        FcmTokenManager.subscribeTopics(app)
        assertEquals("EN", TestSupport.prefs().getString("APP_LANGUAGE", null))
        assertEquals("FREE", TestSupport.prefs().getString("APP_TYPE", null))
        // The current location is stored again in upper case as the previous location.
        assertEquals(TestSupport.prefs().getString("USER_LOCATION", null)!!.uppercase(), TestSupport.prefs().getString("USER_PREV_LOCATION", null))
    }

    @Test
    fun researchEventIsSentOnceAfterSevenDaysWithNotificationsOff() {
        // With notifications off, an install 3 days old does not send the event, while one 8 days
        // old does and marks it done; 86,400,000 ms is one day.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.firstInstallTime = System.currentTimeMillis() - 3 * 86_400_000L
        ResearchNotifications.performNotificationOffResearch(app)
        assertFalse(TestSupport.prefs().getBoolean("RESEARCH_NOTIFICATIONS_OFF_DONE", false))
        info.firstInstallTime = System.currentTimeMillis() - 8 * 86_400_000L
        ResearchNotifications.performNotificationOffResearch(app)
        assertTrue(TestSupport.prefs().getBoolean("RESEARCH_NOTIFICATIONS_OFF_DONE", false))
    }
}
