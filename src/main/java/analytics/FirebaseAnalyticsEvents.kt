/*
 * Builds one view_item event per logEvent call, with the term and item name as its parameters, and
 * sends it through the Firebase Analytics instance of the given context.
 */
package analytics

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs the app's view_item analytics events for one screen, except on Firebase Test Lab devices.
 */
class FirebaseAnalyticsEvents(private val context: Context, @Suppress("unused") private val screen: Int) {

    fun logEvent(itemName: String, term: String) {
        try {
            // Only the exact text "true" skips the event; a missing setting reads as null, so the
            // event is sent.
            if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.TERM, term)
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: Exception) {
            // Failures are printed, not thrown, so a caller never sees an analytics error.
            e.printStackTrace()
        }
    }
}
