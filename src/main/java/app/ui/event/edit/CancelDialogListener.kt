/*
 * Stateless shared listener; any button it is attached to just dismisses the dialog.
 */
package app.ui.event.edit

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
