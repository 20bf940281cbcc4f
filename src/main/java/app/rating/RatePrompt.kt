package app.rating

import android.widget.RatingBar

/**
 * The stars of the rate prompt: a vote the user gives is handed to the callback and the vote
 * listener.
 */
class RatePrompt(private val ratingBar: RatingBar) {

    var callback: RateCallback? = null

    var voteListener: RatingVoteListener? = null

    init {
        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                callback?.onRateSelected(rating.toInt())
                voteListener?.onRatingVote(rating.toInt())
            }
        }
    }

    fun setRating(rating: Int) {
        ratingBar.rating = rating.toFloat()
    }
}
