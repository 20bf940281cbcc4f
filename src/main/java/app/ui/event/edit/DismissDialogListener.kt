/*
 * Stateless singleton listener that dismisses the dialog on any button click.
 */
package app.ui.event.edit

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener  {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
