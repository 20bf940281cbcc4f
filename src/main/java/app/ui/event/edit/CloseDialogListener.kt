/*
 * Shared listener that dismisses the dialog whichever button was pressed.
 */
package app.ui.event.edit

import android.content.DialogInterface

object CloseDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
