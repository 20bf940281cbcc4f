/*
 * Stand-in for Google Play's licensing library (LVL): the answer of a licence check.
 */
package com.google.android.vending.licensing

interface LicenseCheckerCallback {
    fun allow(reason: Int)

    fun dontAllow(reason: Int)

    fun applicationError(errorCode: Int)
}
