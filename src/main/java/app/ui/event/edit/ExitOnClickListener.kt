/*
 * Button listener that finishes the splash activity, ignoring which dialog or button sent the
 * click.
 */
package app.ui.event.edit

import android.content.DialogInterface
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

internal class ExitOnClickListener(private val activity: SplashActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        activity.finish()
    }

}
