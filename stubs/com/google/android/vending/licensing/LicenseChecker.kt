/*
 * Stand-in for Google Play's licensing library (LVL). No licence server can be reached here, so
 * every check is answered with a refusal (NOT_LICENSED); nothing lets a check pass.
 */
package com.google.android.vending.licensing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

class LicenseChecker(
    private val context: Context,
    private val policy: Policy,
    @Suppress("unused") private val encodedPublicKey: String
) {
    fun checkAccess(callback: LicenseCheckerCallback) {
        callback.dontAllow(Policy.NOT_LICENSED)
    }

    /** Opens the store page where the user can get the app. */
    fun followLastLicensingUrl(context: Context) {
        val url = policy.getLicensingUrl()
            ?: "https://play.google.com/store/apps/details?id=" + context.packageName
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.setPackage("com.android.vending")
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun onDestroy() {
    }
}
