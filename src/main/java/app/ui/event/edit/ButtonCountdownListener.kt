/*
 * When the dialog is shown, counts down five seconds on its positive button label, then, if the
 * dialog is still showing, dismisses it and opens the app's store listing.
 */
package app.ui.event.edit

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.widget.Button
import tech.torbevik.cdt.app.architecture.ui.DetailActivity
import java.util.Locale
import java.util.concurrent.TimeUnit

class ButtonCountdownListener(private val activity: DetailActivity) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        val positive = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        val capText = positive.text
        object : CountDownTimer(5000, 100) {

            override fun onTick(millisUntilFinished: Long) {
                // Seconds are rounded up so the label runs from 5 down to 1: at 4900 ms left,
                // toSeconds gives 4, plus 1 shows "(5)"; at 900 ms it shows "(1)".
                val text = String.format(Locale.getDefault(), "%s (%d)", capText, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1)
                positive.text = text
                if (!(dialog as AlertDialog).isShowing) {
                    // Stops ticking once the dialog is gone; a cancelled timer never reaches
                    // onFinish, so the store page is not opened.
                    cancel()
                }
            }

            override fun onFinish() {
                if ((dialog as AlertDialog).isShowing) {
                    dialog.dismiss()
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
                    intent.setPackage("com.android.vending")
                    activity.startActivity(intent)
                }
            }
        }.start()
    }
}
