/*
 * Builds and shows the unlicensed-app dialog on the splash screen. The retry flag selects both the
 * body text and the positive button label, and is passed on to LicenseRetryListener, so the
 * button's action matches its label. The negative button quits by finishing the splash activity
 * through ExitOnClickListener.
 */
package app.ui.event.edit

import android.app.AlertDialog
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

internal class LicenseDialogRunnable(private val activity: SplashActivity,
                                     private val retry : Boolean) : Runnable {
    override fun run() {
        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.lvl_unlicensed_dialog_title)
                .setMessage(
                        if (retry) R.string.lvl_unlicensed_dialog_retry_body
                        else R.string.lvl_unlicensed_dialog_body)
                .setPositiveButton(
                        if (retry) R.string.lvl_btn_retry
                        else R.string.lvl_restore_access_button,
                        LicenseRetryListener(activity, retry)
                )
                .setNegativeButton(R.string.lvl_btn_quit, ExitOnClickListener(activity))
                .create()
        alertDialog.show()
    }

}
