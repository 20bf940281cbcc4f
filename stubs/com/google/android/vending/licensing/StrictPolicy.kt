/*
 * Stand-in for Google Play's licensing library (LVL): the policy that allows only a licensed answer.
 */
package com.google.android.vending.licensing

class StrictPolicy : Policy {
    override fun getLicensingUrl(): String? = null
}
