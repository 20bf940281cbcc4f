/*
 * Handles the positive button of the license dialog: with retry set it reruns the license check,
 * otherwise it follows the checker's last licensing URL, which needs licenseChecker to be
 * non-null.
 */
package app.ui.event.edit

import android.content.DialogInterface
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

internal class LicenseRetryListener(private val activity: SplashActivity, private val retry : Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        if (retry) {
            activity.startLicenseCheck()
        } else {
            // Opens the store page to restore access
            activity.licenseChecker!!.followLastLicensingUrl(activity)
        }
    }

}
