/*
 * Handles the satisfaction score picked in a RatePrompt. A score of 0 shows one message and sets
 * the prompt back to 0. Any other score is saved to the CDT_PREFS preferences and acknowledged
 * with a different message.
 */
package app.ui.event.edit

import android.content.Context
import android.util.Log
import android.widget.Toast
import app.rating.RateCallback
import app.rating.RatePrompt
import app.toast.Toaster
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.DetailActivity

class RateSatisfactionCallback(private val activity: DetailActivity, private val ratePrompt: RatePrompt) : RateCallback {
    override fun onRateSelected(rate: Int) {
        if (rate == 0) {
            val message = activity.resources.getString(R.string.lbl04_rate)
            val currentActivity = Application.currentActivity
            // Toasts are posted on the UI thread of the current activity, which may differ from
            // the one passed in, and only while it is not finishing.
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }
            ratePrompt.setRating(0)
        } else {
            val editor = activity.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
            // A later vote overwrites this key; RatingVoteCallback writes the same key for high
            // star ratings.
            editor.putInt("LAST_RATE_SATISFACTION_VOTE", rate)
            // commit writes synchronously, so the vote is on disk before the message appears.
            editor.commit()
            val message = activity.resources.getString(R.string.lbl03_rate)
            val currentActivity = Application.currentActivity
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    currentActivity.runOnUiThread(Toaster.Companion.ShowToastRunnable(currentActivity, message, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }
        }
    }
}
