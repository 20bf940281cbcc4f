/*
 * Stand-in for Google Play's licensing library (LVL), which no registry here serves. The licence
 * server is not reached: every check is refused.
 */
package com.google.android.vending.licensing

/** Decides whether the app may run, from the licence server's answers. */
interface Policy {
    /** The store page to show after a refusal, or null for the app's own page. */
    fun getLicensingUrl(): String?

    companion object {
        const val LICENSED = 0x0100
        const val NOT_LICENSED = 0x0231
        const val RETRY = 0x0123
    }
}
