package app.ui.event.edit

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

/**
 * With retry set, runs the license check again. Otherwise it opens the store page.
 */
internal class LicenseRetryListener(private val activity: SplashActivity, private val retry : Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        if (retry) {
            activity.startLicenseCheck()
        } else {
            // Opens the store page to restore access
            val checker = activity.licenseChecker!!
            val context: Context = activity
            // Falls back to the store listing for this package when b() returns null.
            val url = checker.d.b()
                    ?: "https://play.google.com/store/apps/details?id=" + context.packageName
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.setPackage("com.android.vending")
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

}
