/*
 * A command whose execute only logs an error line.
 */
package app.fcm.command

import android.content.Context
import android.util.Log

class UnknownCommand : Command {
    override fun execute(ctx: Context) {
        Log.e("UnknownCommand", "Unknown command executed")
    }
}
