package app.rating

/** Told the stars the user gave in the rate prompt (0 when the prompt was cleared). */
interface RateCallback {
    fun onRateSelected(rate: Int)
}
