/*
 * Reacts to a star rating from the rating UI. Ratings of 4 or more are saved together with an
 * app-rated flag and followed by a non-cancelable dialog whose countdown opens the store listing.
 * Every rating, high or low, is also logged as an analytics event.
 */
package app.ui.event.edit

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import app.rating.RatePositiveListener
import app.rating.RatingVoteListener
import app.ui.dialog.SafeAlertDialogBuilder
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.DetailActivity

class RatingVoteCallback(private val activity: DetailActivity) : RatingVoteListener {

    override fun onRatingVote(rating: Int) {
        // For example, 4 or 5 stars enter this branch, while 3 stars only reach the analytics
        // logging below.
        if (rating >= 4) {
            val voteEditor = activity.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
            voteEditor.putInt("LAST_RATE_SATISFACTION_VOTE", rating)
            voteEditor.commit()
            // Two separate editors on the same preferences file, each committed synchronously, so
            // the vote is written before the flag.
            val ratedEditor = activity.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
            ratedEditor.putBoolean("APP_WAS_RATED", true)
            ratedEditor.commit()
            val dialog = SafeAlertDialogBuilder(activity)
                    .setTitle(activity.resources.getString(R.string.lbl06_rate))
                    .setIcon(R.drawable.ic_rate)
                    .setMessage(activity.resources.getString(R.string.lbl07_rate))
                    .setCancelable(false)
                    .setPositiveButton(activity.resources.getString(R.string.answer_ok), RatePositiveListener(activity))
                    .create()
            // Set before show, so the listener runs when the dialog appears and starts the
            // five-second countdown on its positive button.
            dialog.setOnShowListener(ButtonCountdownListener(activity))
            dialog.show()
        }

        val params = "Stars: $rating"
        try {
            // Events are not sent while running in Firebase Test Lab
            if ("true" != Settings.System.getString(activity.contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString("term", params)
                bundle.putString("item_name", "ACTION_RATE_OK")
                FirebaseAnalytics.getInstance(activity).logEvent("view_item", bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
