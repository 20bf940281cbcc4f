package app.rating

/** Told the user's vote in the rate prompt, to ask for a store rating when it is high. */
interface RatingVoteListener {
    fun onRatingVote(rating: Int)
}
