/*
 * Records an analytics view_item event named ACTION_RATE_Later when the rate-later view is
 * clicked.
 */
package app.ui.event.edit

import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.app.architecture.ui.DetailActivity

class RateLaterClickListener(private val activity: DetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        try {
            // Events are not sent while running in Firebase Test Lab
            if ("true" != Settings.System.getString(activity.contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString("item_name", "ACTION_RATE_Later")
                FirebaseAnalytics.getInstance(activity).logEvent("view_item", bundle)
            }
        } catch (e: Exception) {
            // Any failure in the settings lookup or the logging is printed and swallowed, so the
            // click never throws.
            e.printStackTrace()
        }
    }
}
