/*
 * Dismisses the dialog, then opens the store listing for the running app's own package name, with
 * the intent pinned to the Play Store app by its package.
 */
package app.rating

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/** OK on the store-rating dialog: opens the app's store page. */
class RatePositiveListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
        intent.setPackage("com.android.vending")
        activity.startActivity(intent)
    }
}
